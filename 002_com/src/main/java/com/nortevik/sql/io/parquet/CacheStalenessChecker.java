package com.nortevik.sql.io.parquet;

import com.nortevik.service.JsonUtil;
import com.nortevik.spark.util.ExecutorFrameProfiler;
import com.nortevik.spark.util.MetricDefinitions;
import com.nortevik.spark.util.UsageLogging;
import com.nortevik.sql.DatabricksSQLConf;
import com.nortevik.sql.execution.ThreadLocalFileScanMetrics;
import com.google.common.annotations.VisibleForTesting;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.spark.util.ThreadUtils;
import org.apache.spark.util.Utils;

import scala.collection.immutable.Map$;

/**
 * Checks asynchronously whether cached data of a file is stale and needs to be invalidated.
 * We do this by fetching the file status on the provided filesystem path in a background thread
 * and comparing it with the file stats of the cached footer and entries.
 *
 * In case the cache is stale invalidate it and do not use.
 */

public class CacheStalenessChecker implements UsageLogging {
  private Path filePath;
  private FileStatsContainer cachedFileStats; // from cache loading time
  private FileSystem fileSystem;
  // At most one of allBlocks and serializedFooter is non-null; the footer is parsed into blocks
  // only when needed.
  private List<BlockMetaData> allBlocks;
  private byte[] serializedFooter;
  private long fileStatusFetchTimeoutMs;

  private Future<FileStatsContainer> fileStatsFuture = null;
  // True if this checker submitted the fetch task, in which case it removes the shared future
  // once the check is done.
  private boolean fileStatsFutureOwner = false;

  static final AtomicLong totalStalenessChecks = new AtomicLong(0);

  private static ParquetMetadataConverter converter = new ParquetMetadataConverter();

  // Shared across checkers: file path -> pending or completed file status fetch.
  private static ConcurrentHashMap<String, Future<FileStatsContainer>> fetchedFileStats =
    new ConcurrentHashMap<>();

  private static final Object threadPoolLock = new Object();
  private static ThreadPoolExecutor threadPool;

  private static int artificialAdditionalRecordedWaitingTimeMs = 0;

  // Test hook: adds extra time to the recorded waiting time of the file status fetch.
  public static void setArtificialAdditionalRecordedWaitingTimeMs(int ms) {
    artificialAdditionalRecordedWaitingTimeMs = ms;
  }
  /**
   * Pending and completed fetches are dropped, so the next checker for any path submits a new
   * fetch.
   */
  public static void invalidateFileStatusCache() {
    CacheStalenessChecker.fetchedFileStats.clear();
  }

  public static boolean isStaleDataEvictionEnabled(Configuration conf) {
    boolean enabled = conf.getBoolean(DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_ENABLED().key(),
      (Boolean) DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_ENABLED().defaultValue().get());
    boolean isDelta =
      conf.getBoolean(DatabricksSQLConf.IO_CACHE_PARQUET_IS_DELTA_SOURCE().key(), false);
    boolean deltaEnabled =
      conf.getBoolean(DatabricksSQLConf.IO_CACHE_DELTA_STALE_DATA_EVICTION_ENABLED().key(), false);
    // Eviction needs the main flag. Delta sources also need the Delta flag: main on and non-Delta
    // gives true, main on and Delta without the Delta flag gives false.
    return enabled && (!isDelta || deltaEnabled);
  }

  public static boolean isNeeded(Configuration conf, FileStatsContainer fileStatsContainer) {
    // The check only applies to data that was actually loaded from the cache.
    return fileStatsContainer.isSetFromCache() && isStaleDataEvictionEnabled(conf);
  }

  public static CacheStalenessChecker create(
    Configuration conf,
    byte[] serializedFooter,
    Path filePath,
    FileSystem fileSystem,
    FileStatsContainer fileStatsContainer
  ) throws IOException {
    // Java assertions only run when enabled with -ea.
    assert(fileSystem != null);
    return new CacheStalenessChecker(conf, serializedFooter, filePath, fileSystem, fileStatsContainer);
  }

  /**
   * Create instance of cache invalidation checker only if required (for cases where data was cached).
   */
  public static CacheStalenessChecker createIfNeeded(Configuration conf, ParquetMetadata footer, Path filePath,
    FileStatsContainer fileStatsContainer) throws IOException {
    if (!isNeeded(conf, fileStatsContainer)) {
      return null;
    }
    FileSystem fs = CacheStalenessChecker.getFileSystemWithFileStatusCacheDisabled(filePath, conf);
    List<BlockMetaData> blocks = footer.getBlocks();
    return new CacheStalenessChecker(conf, blocks, filePath, fs, fileStatsContainer);
  }

  /**
   * Clone the filesystem of the filePath and disable file status caching, if enabled by default.
   * This is done because we want to get the very-latest filestatus of the file and not the one cached by filesystem.
   */
  public static FileSystem getFileSystemWithFileStatusCacheDisabled(Path filePath,
    Configuration conf) throws IOException {
    // The flags are set on a copy so the caller's configuration is left unchanged.
    Configuration cloneConf = new Configuration(conf);
    cloneConf.set("databricks.loki.fileStatusCache.s3a.enabled", "false");
    cloneConf.set("databricks.loki.fileStatusCache.abfs.enabled", "false");
    cloneConf.set("databricks.loki.fileStatusCache.gcs.enabled", "false");
    return filePath.getFileSystem(cloneConf);
  }

  private CacheStalenessChecker(
    Configuration conf,
    Path filePath,
    FileSystem fileSystem,
    FileStatsContainer fileStatsContainer
  ) throws IOException {
    this.fileStatusFetchTimeoutMs =
      conf.getLong(DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_FILESTATUS_FETCH_TIMEOUT_MS().key(),
        (Long) DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_FILESTATUS_FETCH_TIMEOUT_MS().defaultValue().get());
    this.filePath = filePath;
    this.cachedFileStats = fileStatsContainer;
    this.fileSystem = fileSystem;
  }

  /**
   * The footer bytes are kept unparsed and only parsed if invalidation is actually needed.
   */
  private CacheStalenessChecker(
    Configuration conf,
    byte[] serializedFooter,
    Path filePath,
    FileSystem fileSystem,
    FileStatsContainer fileStatsContainer
  ) throws IOException {
    this(conf, filePath, fileSystem, fileStatsContainer);
    this.allBlocks = null;
    this.serializedFooter = serializedFooter;
    this.ensureThreadPoolIsInitialized();
    this.setOrCreateFileStatsFuture();
  }

  private CacheStalenessChecker(
    Configuration conf,
    List<BlockMetaData> allBlocks,
    Path filePath,
    FileSystem fileSystem,
    FileStatsContainer fileStatsContainer
  ) throws IOException {
    this(conf, filePath, fileSystem, fileStatsContainer);
    this.allBlocks = allBlocks;
    this.serializedFooter = null;
    this.ensureThreadPoolIsInitialized();
    this.setOrCreateFileStatsFuture();
  }

  /**
   * This is called at most once per check, in either the stale branch or the fetch-failure branch,
   * because the stale branch's IOException is not caught by the ExecutionException handler.
   */
  private List<BlockMetaData> getOrComputeAllBlocks() throws IOException {
    if (allBlocks != null) {
      assert(serializedFooter == null);
      return allBlocks;
    } else {
      assert(serializedFooter != null);
      Configuration configuration = fileSystem.getConf();
      Footer footer = new Footer(configuration, serializedFooter);
      List<BlockMetaData> blocks = footer.parseMetadata().getBlocks();
      // The serialized bytes are dropped once parsed. The parsed blocks are not kept.
      serializedFooter = null;
      return blocks;
    }
  }

  private void ensureThreadPoolIsInitialized() {
    synchronized (threadPoolLock) {
      if (threadPool == null) {
        // The pool is created lazily once under the lock and shared by all checkers. With 8
        // processors it has 16 daemon threads, which do not keep the JVM alive.
        threadPool =
          ThreadUtils.newDaemonFixedThreadPool(
            2 * Runtime.getRuntime().availableProcessors(), "cache-invalidation-fetch-filestats");
      }
    }
  }

  // Number of fetch tasks completed by the shared thread pool.
  @VisibleForTesting
  public static long getNumCompletedFutures() {
    // This returns 0 until the first checker creates the pool.
    return (threadPool == null) ? 0 : threadPool.getCompletedTaskCount();
  }

  private static class FetchFileStatsTask implements Callable<FileStatsContainer> {
    private Path filePath;
    private FileSystem fileSystem;
    FetchFileStatsTask(Path file, FileSystem fileSystem) {
      this.filePath = file;
      this.fileSystem = fileSystem;
    }

    @Override
    public FileStatsContainer call() throws IOException {
      FileStatus currentStatus = fileSystem.getFileStatus(this.filePath);
      return new FileStatsContainer(currentStatus);
    }
  }

  private void setOrCreateFileStatsFuture() {
    // This counts every checker, including those that reuse another checker's pending fetch.
    this.totalStalenessChecks.incrementAndGet();
    // Reuse a pending fetch for the same file, otherwise submit a new one and become its owner.
    this.fileStatsFuture = this.fetchedFileStats.compute(this.filePath.toString(), (path, oldFuture) -> {
      if (oldFuture == null) {
        fileStatsFutureOwner = true;
        return threadPool.submit(new FetchFileStatsTask(filePath, fileSystem));
      } else {
        // Old future is returned as is.
        return oldFuture;
      }
    });
  }

  /*
   * Waits for the file status fetch, up to the configured timeout, and records the waiting time.
   */
  private FileStatsContainer getAndMeasureFileStatsFuture() throws
    ExecutionException, TimeoutException, InterruptedException, CancellationException {
    ExecutorFrameProfiler.recordStart("Executor", "CacheStalenessChecker.getAndMeasureFileStatsFuture");
    long startNs = System.nanoTime();

    FileStatsContainer res = null;
    try {
       // This waits at most the configured fetch timeout. A TimeoutException leaves the fetch
       // running until the caller cancels it.
       res = this.fileStatsFuture.get(this.fileStatusFetchTimeoutMs, TimeUnit.MILLISECONDS);
    } finally {
      ExecutorFrameProfiler.recordEnd("Executor", "CacheStalenessChecker.getAndMeasureFileStatsFuture");
      long endNs = System.nanoTime();
      // The time is recorded in finally, so timeouts and failures are counted too. For example, a
      // 30 ms wait with the test hook set to 100 records 130 ms.
      ThreadLocalFileScanMetrics.incThreadAsyncFileStatusFetchWaitingTimeMs(
        TimeUnit.NANOSECONDS.toMillis(endNs - startNs) + artificialAdditionalRecordedWaitingTimeMs
      );
    }
    return res;
  }

  public void checkForStaleness() throws IOException {
    // Without a started fetch there is nothing to compare, so the cache is used as is.
    if (fileStatsFuture == null) {
      return;
    }

    FileStatsContainer fileStatsFromFileSystem = null;
    Exception causeForException = null;
    CachingPageReadStore.PageCache.InvalidationResult invalidationResult = null;
    try {
      fileStatsFromFileSystem = getAndMeasureFileStatsFuture();
      // On a mismatch the cached footer and pages are invalidated and an IOException is thrown, so
      // the caller does not read the stale cached data.
      if (cachedFileStats.isStale(fileStatsFromFileSystem)) {
        invalidationResult =
          CachingParquetFileReader.handleStaleCache(filePath, cachedFileStats.getModificationTime(), getOrComputeAllBlocks());
        causeForException = new IOException(
          "Disk cache contains a stale footer and stale page entries for the file " + filePath + "," +
            " these will be removed (" + invalidationResult.numStaleEntries +
            " stale page cache entries). " + "Fetched file stats (" + fileStatsFromFileSystem +
            ") do not match file stats of cached footer and entries (" + cachedFileStats + ")."
        );
        throw (IOException) causeForException;
      }
    } catch (ExecutionException e) {
      // The file status could not be fetched, so the cached entries are treated as stale.
      invalidationResult =
        CachingParquetFileReader.handleStaleCache(filePath, cachedFileStats.getModificationTime(), getOrComputeAllBlocks());
      String errorMessage =
        "Disk cache contains a stale footer and stale page entries for the file " + filePath + "," +
          " these will be removed (" + invalidationResult.numStaleEntries +
          " stale page cache entries). " + "Unable to fetch original file stats " + e.getCause();

      // The FileNotFoundException type is kept so callers can tell a deleted file from other fetch
      // failures.
      if (e.getCause() instanceof FileNotFoundException) {
        causeForException = new FileNotFoundException(errorMessage);
      } else {
        causeForException = new IOException(errorMessage);
      }
      throw (IOException) causeForException;
    } catch (TimeoutException | InterruptedException e) {
      // Cancel the future and don't invoke invalidation.
      this.fileStatsFuture.cancel(true);
      causeForException = e;
    } catch (CancellationException e) {
      // The fetch was cancelled; record it without invalidating.
      causeForException = e;
    } finally {
      // The owner removes the shared future once the check is done.
      if (fileStatsFutureOwner) {
        this.fetchedFileStats.remove(filePath.toString());
      }
      // An event is logged only for staleness, fetch failure, timeout, interruption or
      // cancellation. A fresh cache logs nothing.
      if (causeForException != null) {
        this.recordCacheInvalidatedEvent(fileStatsFromFileSystem, invalidationResult, causeForException);
      }
    }
  }


  public class CacheInvalidatedBlob {
    public String filePath;
    public FileStatsContainer cachedFileStats;
    public FileStatsContainer fetchedFileStats;
    public CachingPageReadStore.PageCache.InvalidationResult invalidationResult;
    public String exception;
    public String threadPoolState;
    public String invalidationType;

    CacheInvalidatedBlob(String filePath, FileStatsContainer cachedFileStats,
      FileStatsContainer fetchedFileStats,
      CachingPageReadStore.PageCache.InvalidationResult invalidationResult, String exception,
      String threadPoolState) {
      this.filePath = filePath;
      this.cachedFileStats = cachedFileStats;
      this.fetchedFileStats = fetchedFileStats;
      this.invalidationResult = invalidationResult;
      this.exception = exception;
      this.threadPoolState = threadPoolState;
      // Every event from this class is tagged as an asynchronous invalidation.
      this.invalidationType = "async";
    }
  }

  /*
   * Logs a cache invalidation event.
   * fetchedFileStats and invalidationResult may be null if the check failed before they were available.
   */
  private void recordCacheInvalidatedEvent(FileStatsContainer fetchedFileStats,
      CachingPageReadStore.PageCache.InvalidationResult invalidationResult, Throwable exception) {
    // ThreadPoolExecutor.toString reports pool size, active threads, queued and completed tasks.
    // This helps explain timeouts.
    this.recordEvent(MetricDefinitions.EVENT_DELTA_CACHE_INVALIDATED(),
      Map$.MODULE$.empty(),
        JsonUtil.toJson(
          new CacheInvalidatedBlob(
            filePath.toString(),
            cachedFileStats,
            fetchedFileStats,
            invalidationResult,
            Utils.exceptionString(exception),
            threadPool.toString()
          )
        ),
      false
    );
  }
}
