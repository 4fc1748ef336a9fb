package com.nortevik.photon;

import static org.apache.spark.unsafe.Platform.BYTE_ARRAY_OFFSET;
import static org.apache.spark.unsafe.Platform.copyMemory;
import static org.apache.spark.unsafe.Platform.putInt;
import static org.apache.spark.unsafe.Platform.putLong;

import com.nortevik.io.RangeFetcher;
import com.nortevik.service.JsonUtil;
import com.nortevik.spark.util.MetricDefinitions;
import com.nortevik.spark.util.TagDefinitions;
import com.nortevik.spark.util.UsageLogging;
import com.nortevik.sql.DatabricksSQLConf;
import com.nortevik.sql.catalyst.BadFilesWriter;
import com.nortevik.sql.execution.FileScanMetrics;
import com.nortevik.sql.execution.ThreadLocalFileScanMetrics;
import com.nortevik.sql.io.FileReadException;
import com.nortevik.sql.io.FileSystemCache;
import com.nortevik.sql.io.RowIndexFilterProvider;
import com.nortevik.sql.io.RowIndexFilterType;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.caching.DiskCache;
import com.nortevik.sql.io.parquet.CacheStalenessChecker;
import com.nortevik.sql.io.parquet.CachingPageReadStore;
import com.nortevik.sql.io.parquet.CachingParquetFileReader;
import com.nortevik.sql.io.parquet.CachingParquetFooterReader;
import com.nortevik.sql.io.parquet.FileStatsContainer;
import com.nortevik.sql.io.parquet.Footer;
import com.nortevik.sql.io.parquet.prefetching.ParquetFileMetrics;
import com.nortevik.sql.transaction.tahoe.storage.dv.DVReadCacheStatus;
import com.nortevik.sql.transaction.tahoe.storage.dv.GlobalDeletionVectorCaches;
import com.nortevik.sql.transaction.tahoe.storage.dv.SerializedBitmap;
import com.google.common.annotations.VisibleForTesting;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.format.CompressionCodec;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.io.ParquetDecodingException;
import org.apache.spark.SparkUpgradeException;
import org.apache.spark.TaskContext;
import org.apache.spark.TaskContextEdge;
import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.executor.TaskMetricsEdge;
import org.apache.spark.util.TaskCompletionListener;
import org.apache.spark.util.ThreadUtils;
import org.apache.spark.util.Utils;
import org.apache.spark.util.UtilsEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Enumeration;
import scala.Function1;
import scala.Option;

public class NativeIOBroker implements UsageLogging, AutoCloseable {

  private static final int MAX_AWAIT_TERMINATE_ATTEMPTS = 60;
  private static final long TERMINATE_AWAIT_DURATION_SECONDS = 10;

  private static final Logger logger = LoggerFactory.getLogger(NativeIOBroker.class);

  // Number of threads in the fixed-size fetch thread pool.
  private final int numThreads;

  /**
   * Each running read task allocates one buffer of this size. The logged maximum is bufferSize *
   * numThreads, for example 16 KiB * 4 = 64 KiB.
   */
  private static final int bufferSize = 16 * 1024;

  /////////////////////////
  // Start of data-class definitions
  /////////////////////////

  // Builds a FileStatus from a path, file size and modification time given as arguments
  private FileStatus createFileStatus(Path path, long fileSize, long modificationTime) {
    // The status carries no block locations, replication or block size; only length, modification
    // time and path are set.
    BlockLocation[] emptyBlocks = new BlockLocation[0];
    return new LocatedFileStatus(
      new FileStatus(fileSize, false, 0, 0, modificationTime, path),
      emptyBlocks
    );
  }

  // Holds all required information for the context in which a cache entry may be used:
  // - Is enabled?
  // - Minimum compression ratio for pages to be placed in cache
  // - Also provides a disk cache observer
  static class DiskCacheContext {
    DiskCache cache = null;
    boolean enabled = false;
    double minPageCompressionRatio = 0.0;
    DiskCache.Observer observe = null;
  }

  /**
   * These three values are the return codes of lockCacheObject().
   */
  private static final long NOT_IN_CACHE = 0L;
  private static final long IN_CACHE_AND_READABLE = 1L;
  private static final long IN_CACHE_AND_WRITABLE = 2L; // Locked for exclusive write access

  private static class IOResponse {
    // READ_RANGE_REQUEST uses numBytesRead
    // READ_FOOTER_ASYNC uses NativeFooter
    // READ_SMALL_FILE_ASYNC uses NativeFooter
    // READ_ROW_INDEX_FILTER_ASYNC uses NativeRowIndexFilter
    enum ResponseKind {
      READ_RANGE_REQUEST,
      READ_FOOTER_ASYNC,
      READ_SMALL_FILE_ASYNC,
      READ_ROW_INDEX_FILTER_ASYNC
    }

    private final ResponseKind responseKind;
    @Nullable private final PhotonAsyncFooterReader.NativeFooter footer;
    @Nullable private final PhotonAsyncRowIndexFilterReader.NativeRowIndexFilter rowIndexFilter;

    // Only used for reporting total bytes read to upper layers
    private final long numBytesRead;

    public IOResponse(ResponseKind responseKind, long numBytesRead) {
      this.responseKind = responseKind;
      this.footer = null;
      this.numBytesRead = numBytesRead;
      this.rowIndexFilter = null;
    }

    public IOResponse(ResponseKind responseKind,
        @Nonnull PhotonAsyncFooterReader.NativeFooter footer) {
      this.responseKind = responseKind;
      this.footer = footer;
      this.numBytesRead = 0;
      this.rowIndexFilter = null;
    }

    public IOResponse(ResponseKind responseKind,
        @Nonnull PhotonAsyncRowIndexFilterReader.NativeRowIndexFilter rowIndexFilter) {
      this.responseKind = responseKind;
      this.footer = null;
      // Constant filters carry an empty array, so they report 0 bytes read.
      this.numBytesRead = rowIndexFilter.byteArray.length;
      this.rowIndexFilter = rowIndexFilter;
    }
  }

  /**
   * The path is kept next to the future so errors can name the file after the future fails.
   */
  private static final class TaggedIOFutureContainer<T> {
    public final Future<T> future;
    public final String path; // File path for this read

    public TaggedIOFutureContainer(Future<T> future, String path) {
      this.future = future;
      this.path = path;
    }
  }

  // Throws if the range [offset, offset + length) extends past the end of the file.
  public static void checkReadRange(FileStatus fileStatus, long offset, long length)
      throws IOException {
    // The range is half-open, so it may end exactly at the file size. For example, offset 900 and
    // length 200 in a 1,000-byte file end at 1,100 and throw.
    long fileSize = fileStatus.getLen();
    if (offset + length <= fileSize) {
      return;
    }
    throw new IOException(String.format("Invalid read range [%d, %d) exceeds file size %d",
        offset, offset + length, fileSize));
  }

  // Builds the hint appended to the message of a FileNotFoundException.
  private final Function1<String, String> generateFileNotFoundHint;

  private final NativeIOBrokerMetrics brokerMetrics;

  // Passed in from Spark configuration settings
  private final Configuration configuration;

  // Cache of open file systems
  private final FileSystemCache fileSystemCache;
  private final Option<BadFilesWriter> badFilesWriter;
  boolean ignoreCorruptFiles;
  boolean ignoreMissingFiles;

  // Maps row index filter ids to their RowIndexFilterProvider instances
  private final Map<String, RowIndexFilterProvider> rowIndexFilterProviderMap;

  // Current Spark context (may be null)
  private final TaskContext taskContext;

  // Pool of all threads doing asynchronous work for a specific scan.
  private final ThreadPoolExecutor fetchThreadPool;

  private long currentUniqueId = 0;

  // Flag indicating if this broker has already been closed to facilitate idempotent closes.
  private boolean isClosed = false;

  // Maps from consecutive ID numbers to pending responses from background read calls.
  private final HashMap<Long, TaggedIOFutureContainer<IOResponse>> pendingResponses = new HashMap<>();

  // Maps from consecutive int ID numbers to a pending/completed FileSystem.getFileStatus call.
  // see all use-sites of cacheFileStatus()
  private final HashMap<Long, TaggedIOFutureContainer<FileStatus>> pendingFileStatuses =
      new HashMap<>();

  // Enables testing-only delays and counters.
  private final boolean isTesting;

  // For testing purposes only. See readRangeRequestsFinished()
  private final AtomicInteger testingFinishedReadRangeRequests;

  // A map from consecutive int ID numbers to pending/completed CacheStalenessChecks.
  private final HashMap<Long, CacheStalenessChecker> cacheStalenessCheckers = new HashMap<>();

  // Canonical instances of path strings, so that cache keys for the same path share
  // one string for the duration of a task.
  private final HashMap<String, String> paths = new HashMap<>();

  /**
   * The writer is created by openCacheEntry() only when the entry is not usable. It stays null for
   * read-only use.
   */
  private static class NativeCacheEntry {
    public final CachingPageReadStore.CacheEntry entry;
    // Null until the entry is opened for writing.
    @Nullable
    public CachingPageReadStore.CacheEntryWriter writer;

    public NativeCacheEntry(CachingPageReadStore.CacheEntry entry,
        CachingPageReadStore.CacheEntryWriter writer) {
      this.entry = entry;
      this.writer = writer;
    }
  }

  private final HashMap<Long, NativeCacheEntry> entryIdToCacheEntry = new HashMap<>();

  // Used to decide whether to cache compressed/uncompressed columns
  private final double autoCompressionRatio;

  private final long smallFileLimitBytes;

  // If true, only existing cache entries are used and missing ones are not created.
  private final boolean bypassDeltaCacheOnMissForOptimize;

  // Constructor with default options for missing/corrupt file handling.
  public NativeIOBroker(
      NativeIOBrokerMetrics metrics,
      Configuration defaultConfiguration,
      /* Expected to be true in all testing environments. Toggles on special async testing. */
      boolean isTesting) {
    this(
        metrics,
        defaultConfiguration,
        null /* generateFileNotFoundHint */,
        Option.apply(null) /* badFilesWriter */,
        true /* ignoreMissingFiles */,
        true /* ignoreCorruptFiles */,
        null, /* rowIndexFilterProviderMap */
        isTesting);
  }

  public NativeIOBroker(
      NativeIOBrokerMetrics metrics,
      Configuration defaultConfiguration,
      Function1<String, String> generateFileNotFoundHint,
      Option<BadFilesWriter> badFilesWriter,
      boolean ignoreMissingFiles,
      boolean ignoreCorruptFiles,
      Map<String, RowIndexFilterProvider> rowIndexFilterProviderMap,
      boolean isTesting) {
    // Outside tests, a task context is required; listener registration and file error handling use
    // it.
    assert isTesting || TaskContext.get() != null;

    this.brokerMetrics = metrics;
    this.generateFileNotFoundHint = generateFileNotFoundHint;

    this.isTesting = isTesting;
    testingFinishedReadRangeRequests = isTesting ? new AtomicInteger() : null;

    // Null only in tests. The helpers that use it check for null first.
    this.taskContext = TaskContext.get();
    this.configuration = defaultConfiguration;
    this.badFilesWriter = badFilesWriter;
    this.ignoreMissingFiles = ignoreMissingFiles;
    this.ignoreCorruptFiles = ignoreCorruptFiles;
    this.rowIndexFilterProviderMap = rowIndexFilterProviderMap;
    this.fileSystemCache = new FileSystemCache(configuration);

    // Defaults to one thread, which runs all async work for this broker in submission order.
    this.numThreads = this.configuration.getInt(
        DatabricksSQLConf.PREFETCHING_PARQUET_READER_NUM_THREADS_PER_TASK().key(),
        1
    );

    logger.debug("Initializing " + numThreads + " reader threads, max memory usage = " +
        Utils.bytesToString((long) bufferSize * numThreads));

    this.fetchThreadPool = ThreadUtils.newDaemonFixedThreadPool(numThreads, "Photon IO");

    String autoCompressionEnabled =
      configuration.get(DatabricksSQLConf.IO_COMPRESSED_CACHE_ENABLED().key());
    double configAutoCompressionRatio = configuration.getDouble(
      DatabricksSQLConf.IO_CACHE_AUTO_COMPRESSION_RATIO().key(),
      (Double)DatabricksSQLConf.IO_CACHE_AUTO_COMPRESSION_RATIO().defaultValue().get());

    // An explicit compressed-cache setting overrides the configured ratio.
    if (autoCompressionEnabled != null) {
      this.autoCompressionRatio = CachingPageReadStore.getAutoCompressionRatioOverrideValue(
        Boolean.parseBoolean(autoCompressionEnabled));
    } else {
      this.autoCompressionRatio = configAutoCompressionRatio;
    }

    this.numTaskFailuresBeforeIgnoringFiles = this.configuration.getInt(
      DatabricksSQLConf.NUM_TASK_FAILURES_BEFORE_IGNORING_FILE().key(),
      0);

    this.smallFileLimitBytes = CachingUtils.smallFileLimit(configuration);

    this.bypassDeltaCacheOnMissForOptimize =
        CachingUtils.shouldBypassDeltaCacheOnMiss(configuration);
    if (CachingUtils.isParquetCachingOn(configuration)) {
      CachingPageReadStore.startWriters();
    }
    // The listener runs at task completion, so staleness checkers never consumed through
    // checkForStaleness() are still checked. Tests call the checks themselves.
    if (!isTesting) {
      // If testing, checks are made manually. Otherwise, add task completion listener.
      // The listener cannot declare the checked IOException, so it is rethrown as it is.
      TaskContext.get().addTaskCompletionListener((TaskCompletionListener)ctx -> {
        try {
          this.checkForStalenessAll();
        } catch (IOException e) {
          org.apache.spark.unsafe.Platform.throwException(e);
        }
      });
    }
  }

  @VisibleForTesting
  public FileSystem getFileSystemFromCache(Path path) throws IOException {
    return fileSystemCache.getFileSystemMaybeCached(path);
  }

  @VisibleForTesting
  public int getNumThreads() {
    return numThreads;
  }

  // Number of read range requests that have been consumed or cancelled.
  @VisibleForTesting
  public int readRangeRequestsFinished() {
    return testingFinishedReadRangeRequests.get();
  }

  // Whether or not the thread pool has terminated.
  @VisibleForTesting
  public boolean threadPoolIsTerminated() {
    return fetchThreadPool.isTerminated();
  }

  // For interruptibility...
  private void killTaskIfInterrupted() {
    if (taskContext != null) {
      taskContext.killTaskIfInterrupted();
    }
  }

  private void incBytesRead(long bytesRead) {
    if (taskContext != null) {
      taskContext.taskMetrics().inputMetrics().incBytesRead(bytesRead);
    }
    brokerMetrics.incBytesRead(bytesRead);
  }

  // Adds a cached completed FileStatus to pendingFileStatus map
  private long cacheFileStatus(FileStatsContainer container) {
    assert (container != null);
    assert (container.getFileStatus() != null);
    final long fileStatusHandle = getNextUniqueId();
    final FileStatus result = container.getFileStatus();
    final Future<FileStatus> f = Futures.complete(result);
    pendingFileStatuses
        .put(fileStatusHandle, new TaggedIOFutureContainer<>(f, result.getPath().toString()));
    return fileStatusHandle;
  }

  // Testing-only method to waste time if isTesting
  private void sleepIfTesting() throws InterruptedException {
    if (!isTesting) {
      return;
    }
    Thread.sleep((long) (Math.random() * 30L)); // Sleep for up to 30ms
  }

  // Testing-only method to waste time if isTesting
  private void busyIfTesting() {
    if (!isTesting) {
      return;
    }
    long startTime = System.nanoTime();
    long delta = (long) (Math.random() * 30000); // Wait up to 30us
    long targetTime = startTime + delta;
    while (targetTime > System.nanoTime()) {
      // Burn cycles...
    }
    logger.debug("Waited {}ns during testing (target = {}ns", System.nanoTime() - startTime,
        targetTime - startTime);
  }

  // Returns the configured maximum ignored gap for prefetching reads.
  public long getMaxIgnoredGap() {
    return configuration.getLong(
        DatabricksSQLConf.PREFETCHING_PARQUET_READER_MAX_IGNORED_GAP().key(),
        0);
  }

  // Retrieves a FileStatus for a given pathString and returns a handle to retrieve it
  public long getFileStatusAsync(String pathString) {
    final long fileStatusHandle = getNextUniqueId();

    Future<FileStatus> f = fetchThreadPool.submit(() -> {
      TaskContextEdge.setTaskContext(taskContext);
      try {
        Path path = new Path(new URI(pathString));
        return fileSystemCache.getFileSystemMaybeCached(path).getFileStatus(path);
      } catch (URISyntaxException e) {
        throw new IOException("Could not parse path " + pathString);
      }
    });
    pendingFileStatuses.put(fileStatusHandle, new TaggedIOFutureContainer<>(f, pathString));
    return fileStatusHandle;
  }

  // Retrieves a FileStatus for a given pathString and writes the length, modification time and
  // handle out to the specified offsets.
  // All the offsets that are passed in are used to write out the results that this method
  // computes. These results are then picked up by the bridge by reading these offsets.
  public void getFileStatus(String pathString,
                            long lengthOut,
                            long modificationTimeOut,
                            long handleOut)
      // Checked by JNI
      throws IOException, InterruptedException, RuntimeException {
    long fileStatusHandle = getFileStatusAsync(pathString);
    TaggedIOFutureContainer<FileStatus> taggedFuture = pendingFileStatuses.get(fileStatusHandle);
    assert(taggedFuture != null);
    Future<FileStatus> f = taggedFuture.future;
    try {
      FileStatus fileStatus = f.get();
      putLong(null, lengthOut, fileStatus.getLen());
      putLong(null, modificationTimeOut, fileStatus.getModificationTime());
      putLong(null, handleOut, fileStatusHandle);
    } catch (ExecutionException e) {
      throw unwrapExecutionException(e, taggedFuture.path);
    }

    updateTaskMetrics();
  }

  // Reads a range of bytes into a provided ByteBuffer.
  // Returns a request id that can be consumed by consumeReadRangeRequest() calls.
  //
  // Note: The given ByteBuffer is used directly, so all bytes will be stored to memory referenced
  // by ByteBuffer object during completion of call. The number of bytes read is the space
  // remaining in the buffer.
  public long readRangeRequest(long fileStatusHandle, long offset, final ByteBuffer byteBuffer)
      // checked by JNI
      throws RuntimeException {
    // Get actual FileStatus from its handle.
    final TaggedIOFutureContainer<FileStatus> taggedFuture = pendingFileStatuses.get(fileStatusHandle);

    if (taggedFuture == null)
      throw new RuntimeException("Invalid file status handle");

    final Future<FileStatus> statusFuture = taggedFuture.future;
    final long requestId = getNextUniqueId();
    final Future<IOResponse> f = fetchThreadPool.submit(() -> {
        // length is the space remaining in the byte buffer being written to.
        int length = byteBuffer.remaining();
        // Wait for FileStatus to become available before accessing it.
        FileStatus fileStatus = statusFuture.get();

        // TaskContext is thread-local, so each pool task installs the owning task's context before
        // calling code that looks it up.
        TaskContextEdge.setTaskContext(taskContext);
        JniApi.init();
        checkReadRange(fileStatus, offset, length);
        FileSystem fs = fileSystemCache.getFileSystemMaybeCached(fileStatus.getPath());
        sleepIfTesting();
        try (FSDataInputStream inputStream = RangeFetcher.fetch(fs, fileStatus, offset, length)) {
          final byte[] buffer = new byte[bufferSize];
          // Fills the buffer in chunks of at most bufferSize and tolerates short reads. For
          // example, 40,000 remaining bytes take reads of 16,384, 16,384 and 7,232 bytes if the
          // stream returns full chunks. A negative count means the stream ended before the
          // requested range was filled, even though checkReadRange accepted it.
          while (byteBuffer.hasRemaining()) {
            int n = inputStream.read(buffer, 0, (int) Math.min(byteBuffer.remaining(), bufferSize));
            if (n < 0) {
              throw new EOFException();
            }
            byteBuffer.put(buffer, 0, n);
          }
        }
        busyIfTesting();
        return new IOResponse(IOResponse.ResponseKind.READ_RANGE_REQUEST, length);
      });
    // Maps requestId to the actual data being read.
    pendingResponses.put(requestId, new TaggedIOFutureContainer<>(f, taggedFuture.path));
    return requestId;
  }

  /**
   * Consumes a read range request, waiting for it to complete and raising any IOExceptions.
   */
  public void consumeReadRangeRequest(long requestId)  // Checked by JNI
      throws IOException, InterruptedException, CancellationException {
    killTaskIfInterrupted();
    // Removing the entry makes each request id consumable once. A second consume, or a consume
    // after cancelRequest(), throws "Invalid request ID".
    final TaggedIOFutureContainer<IOResponse> taggedFuture = pendingResponses.remove(requestId);
    if (taggedFuture == null)
      throw new RuntimeException("Invalid request ID");
    final Future<IOResponse> f = taggedFuture.future;

    try {
      final IOResponse response = f.get();
      if (isTesting) testingFinishedReadRangeRequests.incrementAndGet();

      // Records the largest number of threads the pool has had at once.
      brokerMetrics.setMaxReaderThreadsForBroker(fetchThreadPool.getLargestPoolSize());

      if (response.responseKind != IOResponse.ResponseKind.READ_RANGE_REQUEST) {
        throw new RuntimeException("consumeReadRangeRequest() called on invalid future kind");
      }
      incBytesRead(response.numBytesRead);
    } catch (ExecutionException e) {
      throw unwrapExecutionException(e, taggedFuture.path);
    }

    updateTaskMetrics();
  }

  /**
   * A non-IOException cause is thrown as a RuntimeException rather than returned. A
   * FileNotFoundException is rebuilt with the hint appended to its message when a hint function
   * is set.
   */
  private IOException unwrapExecutionException(ExecutionException e, String path) {
    Throwable cause = e.getCause();
    if (cause instanceof FileNotFoundException) {
      if (generateFileNotFoundHint == null) {
        return (FileNotFoundException) cause;
      }
      String message = generateFileNotFoundHint.apply(path);
      return new FileNotFoundException(cause.getMessage() + ". " + message);
    } else if (cause instanceof IOException) {
      return (IOException) cause;
    } else {
      throw new RuntimeException("unexpected error while resolving future", e);
    }
  }

  /**
   * Cancels a request if not already completed. No-op if already completed.
   */
  public void cancelRequest(long requestId) {
    // Removes the entry before cancelling, so a repeated cancel is a no-op and a later consume
    // fails.
    final TaggedIOFutureContainer<IOResponse> taggedFuture = pendingResponses.remove(requestId);
    if (taggedFuture == null) {
      return;
    }
    final Future<IOResponse> f = taggedFuture.future;
    f.cancel(true);
    try {
      // 10 * 60 = 600 seconds, the same ten-minute limit close() reaches through its retry loop.
      f.get(10 * 60, TimeUnit.SECONDS);  // Maximum time to wait for the request to finish.
      if (isTesting) {
        testingFinishedReadRangeRequests.incrementAndGet();
      }
    } catch (TimeoutException e) {
      // Not good. The thread didn't finish cancellation requests even after 10 minutes.
      // Just kill the executor.
      logger.error("Failed to cancel executing tasks, killing executor");
      System.exit(1);
    } catch (Exception e) { /* Ignore cancellation exceptions */ }
  }

  /////////////////////////
  // Start of footer async read calls
  /////////////////////////

  public long readFooterAsync(String pathString, boolean isDefined, long preFetchedLen,
      long preFetchedLastModified, boolean shouldReadFully) {
    final long requestId = getNextUniqueId();
    final Future<IOResponse> f = fetchThreadPool.submit(() -> {
      TaskContextEdge.setTaskContext(taskContext);
      try {
        Path path = new Path(new URI(pathString));
        FileStatus fileStatus = null;
        if (isDefined) {
          fileStatus = createFileStatus(path, preFetchedLen, preFetchedLastModified);
        } // end if
        return new IOResponse(IOResponse.ResponseKind.READ_FOOTER_ASYNC,
            PhotonAsyncFooterReader.readFooterBytes(fileSystemCache, path, fileStatus,
                configuration, smallFileLimitBytes, shouldReadFully));
      } catch (URISyntaxException e) {
        throw new IOException("Could not parse path " + pathString);
      }
    });
    pendingResponses.put(requestId, new TaggedIOFutureContainer<>(f, pathString));
    return requestId;
  }

  /**
   * Consumes a completed footer read request, raising any possible IOExceptions.
   *
   * Depending on the kind of response, this method returns either:
   * - null if the footer read was deferred and the file should be read later
   * - the footer bytes, read from the cache or from storage
   */
  public byte[] consumeReadFooterRequest(long requestId,
      // @Output
      long modificationTimestampOutBuffer,
      // @Output
      long fileSizeOutBuffer, // Always updated
      // @Output
      long isDeferredReadOutBufferOut,
      // @Output
      long footerLengthOut,
      // @Output
      long fileStatusHandleOut,
      // @Output
      long stalenessCheckerIdOut,
      // @Output
      long isCachedOutBuffer,
      // @Output
      long cloudStoreReqsOut
      )
      throws IOException, InterruptedException, CancellationException {
    killTaskIfInterrupted();
    final TaggedIOFutureContainer<IOResponse> taggedFuture = pendingResponses.remove(requestId);

    final Future<IOResponse> f = taggedFuture.future;
    try {
      // Holds nanoseconds despite the name. It measures only the time spent blocked on the future,
      // and the result is added to the metric only for deferred reads.
      long startTimeMs = System.nanoTime();
      IOResponse response = f.get();

      long fetchMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeMs);
      brokerMetrics.setMaxReaderThreadsForBroker(fetchThreadPool.getLargestPoolSize());

      if (response.responseKind != IOResponse.ResponseKind.READ_FOOTER_ASYNC ||
          response.footer == null) {
        throw new IllegalStateException("consume read footer called on invalid future kind");
      }
      final PhotonAsyncFooterReader.NativeFooter nativeFooter = response.footer;

      // DEFERRED_READ means the file is small enough to be read whole. The caller gets a file
      // status handle for readSmallFileAsync, a footer length of -1 and no staleness checker.
      switch (response.footer.kind) {
      case DEFERRED_READ:
          assert (nativeFooter.footerBytes == null);
          assert (nativeFooter.fileStatsContainer.getFileStatus() != null);

          FileStatus fileStatus = nativeFooter.fileStatsContainer.getFileStatus();
          // The footer read was deferred; report the file status so the caller can read
          // the file later.
          putLong(null, modificationTimestampOutBuffer, fileStatus.getModificationTime());
          putLong(null, fileSizeOutBuffer, fileStatus.getLen());
          putLong(null, isDeferredReadOutBufferOut, 1L); // True
          putLong(null, footerLengthOut, -1L);
          // Registers an already-completed future, so readSmallFileAsync() and readRangeRequest()
          // can use the handle without another getFileStatus call.
          putLong(null, fileStatusHandleOut, cacheFileStatus(nativeFooter.fileStatsContainer));
          putLong(null, stalenessCheckerIdOut, -1L);
          putLong(null, isCachedOutBuffer, 0L);  // False
          putLong(null, cloudStoreReqsOut, 0L);
          brokerMetrics.incAsyncFileStatusFetchWaitingTimeMs(fetchMs);
          return null;
        case UNCACHED_FOOTER:
          assert(nativeFooter.footerBytes != null);
          assert(nativeFooter.fileStatsContainer.getFileStatus() != null);
          FileStatus fileStatus2 = nativeFooter.fileStatsContainer.getFileStatus();
          putLong(null, modificationTimestampOutBuffer, fileStatus2.getModificationTime());
          putLong(null, fileSizeOutBuffer, fileStatus2.getLen());
          putLong(null, isDeferredReadOutBufferOut, 0L);  // False
          putLong(null, footerLengthOut, nativeFooter.footerBytes.length);
          putLong(null, fileStatusHandleOut, cacheFileStatus(nativeFooter.fileStatsContainer));
          putLong(null, stalenessCheckerIdOut, -1L);
          putLong(null, isCachedOutBuffer, 0L);  // False
          putLong(null, cloudStoreReqsOut, nativeFooter.footerCloudStoreReqs);

          // Only footers read from storage count toward bytes read. Cached footers report 0 cloud
          // store requests and add nothing.
          incBytesRead(nativeFooter.footerBytes.length);

          return nativeFooter.footerBytes;
        case FULL_FILE:
          throw new IllegalStateException("read footer should not return full file");
        case CACHED_FOOTER:
          assert(nativeFooter.footerBytes != null);
          FileStatus fileStatus3 = nativeFooter.fileStatsContainer.getFileStatus();
          putLong(null, modificationTimestampOutBuffer,
              nativeFooter.fileStatsContainer.getModificationTime());
          // A cached footer may come without a FileStatus. The file size and handle are then
          // reported as -1.
          putLong(null, fileSizeOutBuffer, fileStatus3 == null ? -1 : fileStatus3.getLen());
          putLong(null, isDeferredReadOutBufferOut, 0L);  // False
          putLong(null, footerLengthOut, nativeFooter.footerBytes.length);
          putLong(null, cloudStoreReqsOut, 0L);

          if (fileStatus3 != null) {
            putLong(null, fileStatusHandleOut, cacheFileStatus(nativeFooter.fileStatsContainer));
          } else {
            putLong(null, fileStatusHandleOut, -1);
          }

          // The checker is kept until checkForStaleness() is called with this id, or until task
          // completion.
          if (nativeFooter.cacheStalenessCheckerNeeded) {
            FileSystem fs = CacheStalenessChecker.getFileSystemWithFileStatusCacheDisabled(
                nativeFooter.filePath, configuration);
            final long stalenessCheckerId = getNextUniqueId();
            this.cacheStalenessCheckers.put(
                stalenessCheckerId,
                CacheStalenessChecker.create(configuration, nativeFooter.footerBytes,
                    nativeFooter.filePath, fs, nativeFooter.fileStatsContainer));
            putLong(null, stalenessCheckerIdOut, stalenessCheckerId);
          } else {
            putLong(null, stalenessCheckerIdOut, -1L);
          }

          putLong(null, isCachedOutBuffer, 1L);  // True
          return nativeFooter.footerBytes;
        default:
          throw new IllegalStateException("read footer should not return full file");
      }
    } catch (ExecutionException e) {
      throw unwrapExecutionException(e, taggedFuture.path);
    }
  }

  /**
   * Consumes a small file read request, raising any possible IOExceptions.
   *
   * This operation differs from consumeReadFooterRequest with respect to return types:
   * In this case, the full file contents are returned, not just the footer.
   * The footer length is written to footerLengthOut.
   */
  public byte[] consumeReadSmallFileRequest(long requestId,
      // @OUTPUT
      long footerLengthOut)
      throws IOException, InterruptedException, CancellationException {
    killTaskIfInterrupted();
    final TaggedIOFutureContainer<IOResponse> taggedFuture = pendingResponses.remove(requestId);
    final Future<IOResponse> f = taggedFuture.future;
    try {
      final IOResponse response = f.get();
      validateSmallFileResponse(response);
      assert(response.footer != null);
      assert(response.footer.footerBytes != null);
      // Set up the results to be passed back to JNI
      // So they can be passed back to the native thread
      putLong(null, footerLengthOut /* @OUTPUT */, response.footer.footerLength);
      brokerMetrics.setMaxReaderThreadsForBroker(fetchThreadPool.getLargestPoolSize());
      incBytesRead(response.footer.footerBytes.length);

      return response.footer.footerBytes;
    } catch (ExecutionException e) {
      throw unwrapExecutionException(e, taggedFuture.path);
    }
  }

  // Throws if the response is not a valid full-file small file read.
  private static void validateSmallFileResponse(IOResponse response) {
    if (response.responseKind != IOResponse.ResponseKind.READ_SMALL_FILE_ASYNC) {
      throw new IllegalStateException("small file read called on invalid future kind");
    } else if (response.footer == null) {
      throw new IllegalStateException("small file read returned null footer");
    } else if (response.footer.kind != PhotonAsyncFooterReader.NativeFooterKind.FULL_FILE) {
      throw new IllegalStateException("small file read did not return full file");
    } else if (response.footer.fileStatsContainer.getFileStatus() == null) {
      throw new IllegalStateException("small file read has null FileStatus");
    }
  }

  /**
   * Starts an asynchronous read of an entire small file whose FileStatus was fetched earlier.
   *
   * @return an identifier used as a handle for this request.
   */
  public long readSmallFileAsync(boolean shouldReadFully, long fileStatusHandle)
      // Checked by JNI
      throws ExecutionException, InterruptedException {
    final long requestId = getNextUniqueId();
    // The handle must refer to a FileStatus that has already completed; get() runs on the caller's
    // thread.
    final Future<FileStatus> statusFuture = pendingFileStatuses.get(fileStatusHandle).future;
    assert(statusFuture.isDone());
    final FileStatus status = statusFuture.get();
    final Future<IOResponse> readFooterFuture = fetchThreadPool.submit(() -> {
      TaskContextEdge.setTaskContext(taskContext);
      return new IOResponse(
          IOResponse.ResponseKind.READ_SMALL_FILE_ASYNC,
          PhotonAsyncFooterReader.readSmallFileBytes(configuration, smallFileLimitBytes,
            shouldReadFully, fileSystemCache.getFileSystemMaybeCached(status.getPath()), status));
    });

    this.pendingResponses
        .put(requestId, new TaggedIOFutureContainer<>(readFooterFuture, status.getPath().toString()));
    return requestId;
  }

  /**
   * Moves the wait time collected in the thread-local scan metrics into the broker metrics, then
   * subtracts it locally so a later call does not count it twice. For example, 120 ms pending
   * gives broker +120 and thread-local 120 - 120 = 0.
   */
  private void updateAsyncStatusFetchMetric() {
    Option<FileScanMetrics> fileScanMetrics = ThreadLocalFileScanMetrics.getThreadLocalInputMetrics();
    if (fileScanMetrics.isDefined()) {
      long elapsedTimeMs = fileScanMetrics.get().getAsyncFileStatusFetchWaitingTimeMs();
      brokerMetrics.incAsyncFileStatusFetchWaitingTimeMs(elapsedTimeMs);
      fileScanMetrics.get().incAsyncFileStatusFetchWaitingTimeMs(-elapsedTimeMs);
    }
  }

  /**
   * Consumes a specific CacheStalenessChecker to check for staleness.
   *
   * @throws IOException if staleness check is positive
   */
  public void checkForStaleness(long stalenessCheckerId) throws IOException {
    // -1 is the value written to stalenessCheckerIdOut when no checker was registered.
    if (stalenessCheckerId == -1) {
      return;
    }

    // Removed so each checker runs at most once. An unknown or already-consumed id is a no-op.
    final CacheStalenessChecker checker = this.cacheStalenessCheckers.remove(stalenessCheckerId);
    if (checker == null) {
      return;
    }
    checker.checkForStaleness();
    updateAsyncStatusFetchMetric();
  }

  /////////////////////////
  // Start of DiskCache related calls
  /////////////////////////

  /**
   * Lock a cache object for future reads or writes, given a path, start index and length.
   *
   * Returns the state of the object in the cache (with respect to the requestor):
   *  - NOT_IN_CACHE
   *  - IN_CACHE_AND_READABLE
   *  - IN_CACHE_AND_WRITABLE (this implies that the object has been locked for exclusive write
   *    access)
   */
  public long lockCacheObject(
      String path,
      long modificationTime,
      long fileLength,
      String[] columnPath,
      long startIdx,
      long length,
      int codec,
      // out
      long isCompressedAddress,
      // out
      long entryIdAddress) {
    final ColumnPath pathObj = ColumnPath.get(columnPath);

    // Reuse the canonical instance of this path string.
    path = paths.computeIfAbsent(path, p -> p);

    final List<String> key = CachingParquetFileReader.generateEntryKey(
        path,
        modificationTime,
        fileLength,
        pathObj);

    final CompressionCodec codecS = CompressionCodec.findByValue(codec);

    CachingPageReadStore.CacheEntry entry = null;
    // On a miss, this mode never creates an entry, so NOT_IN_CACHE is returned instead of a
    // writable one.
    if (bypassDeltaCacheOnMissForOptimize) {
      entry = CachingPageReadStore.cache.getEntryIfExists(
          key, startIdx, length, codecS, autoCompressionRatio);
    } else {
      entry = CachingPageReadStore.cache.getOrCreateEntry(
          key, startIdx, length, codecS, autoCompressionRatio);
    }

    if (entry == null) {
      // Neither out-address is written when the entry is absent.
      return NOT_IN_CACHE;
    }

    // Any result other than NOT_IN_CACHE registers an entry id that must be released with
    // unlockCacheObject(), or by close(). IN_CACHE_AND_WRITABLE means this caller holds exclusive
    // write access.
    final long result =
        entry.isUsable() ? IN_CACHE_AND_READABLE : IN_CACHE_AND_WRITABLE;

    putLong(null, isCompressedAddress, entry.isCompressed() ? 1L : 0L);

    final long entryId = getNextUniqueId();
    putLong(null, entryIdAddress, entryId);
    entryIdToCacheEntry.put(entryId, new NativeCacheEntry(entry, null));
    return result;
  }

  /**
   *  Opens a cache entry record.
   *
   *  If the cache entry is usable, the location of the cache entry file is returned and
   *  a writer is not instantiated. Otherwise, a writer is instantiated and null is returned.
   *
   *  @return the location of the cache file or null if a cache writer has been instantiated.
   */
  public String openCacheEntry(long id) {
    final NativeCacheEntry entry = entryIdToCacheEntry.get(id);
    // At most one open per entry id, since a second open would find a writer already set.
    assert(entry.writer == null);
    if (entry.entry.isUsable()) {
      final File location = CachingPageReadStore.cache.getEntryLocation(entry.entry);
      return location.getAbsolutePath();
    } else {
      // create a writer
      entry.writer = new CachingPageReadStore.CacheEntryWriter(entry.entry);
      return null;
    }
  }

  /**
   * Sends a dictionary page to the cache entry's writer.
   */
  public void writeDictionaryPage(
      long entryId,
      int size,
      long address,
      int compressed,
      int encoding,
      int numRows) {
    byte[] data = null;
    // An address of 0 sends a null dictionary page to the writer.
    if (address != 0) {
      data = new byte[size];
      // Copies the native bytes into a heap array, so the writer holds no pointer into native
      // memory after this call returns.
      copyMemory(null, address, data, BYTE_ARRAY_OFFSET, size);
    }
    final NativeCacheEntry entry = entryIdToCacheEntry.get(entryId);
    entry.writer.sendDictionaryPageRequest(numRows, data, compressed, encoding);
  }

  /**
   * Sends a data page to the cache entry's writer.
   */
  public void writeDataPage(
      long entryId,
      int size,
      long address,
      int compressed,
      int encoding,
      int numRows) {
    final byte[] data = new byte[size];
    copyMemory(null, address, data, BYTE_ARRAY_OFFSET, size);
    final NativeCacheEntry entry = entryIdToCacheEntry.get(entryId);
    entry.writer.sendDataPageRequest(numRows, data, compressed, encoding);
  }

  /**
   * Unlocks a cache object for reading or writing. If a writer exists, it is also "sealed."
   */
  public void unlockCacheObject(long id) {
    final NativeCacheEntry entry = entryIdToCacheEntry.remove(id);
    // The writer is finished before the entry is released.
    if (entry.writer != null) {
      entry.writer.finish();
    }
    CachingPageReadStore.cache.releaseEntry(entry.entry);
  }

  /**
   * Sets the error bit for a cache entry. Has no effect if the entry has already been released.
   */
  public void setCacheReadError(long id) {
    final NativeCacheEntry nEntry = entryIdToCacheEntry.get(id);
    if (nEntry != null) {
      nEntry.entry.error = true;
    }
  }

  // Checks all CacheStalenessCheckers in the map and throws an IOException on the first
  // stale entry found.
  private void checkForStalenessAll() throws IOException {
    // Stops at the first stale entry. The exception propagates, so the remaining checkers are not
    // run and the map is not cleared. Metrics are refreshed after each checker, whether or not it
    // throws.
    for (CacheStalenessChecker cacheStalenessChecker : this.cacheStalenessCheckers.values()) {
      try {
        cacheStalenessChecker.checkForStaleness();
      } finally {
        updateAsyncStatusFetchMetric();
        updateTaskMetrics();
      }
    }
    this.cacheStalenessCheckers.clear();
  }

  // Tries to terminate the thread pool. Returns true if termination was successful.
  private boolean tryTerminateThreadPool() {
    try {
      return fetchThreadPool.awaitTermination(
          TERMINATE_AWAIT_DURATION_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      logger.warn("got exception " + e.getMessage() + " while terminating thread pool. Ignoring it.");
      return fetchThreadPool.isTerminated();
    }
  }

  /**
   * Releases unfreed cache entries, cancels pending requests and waits for the thread pool to
   * terminate. Kills the executor if the pool does not terminate.
   */
  @Override
  public void close() {
    // Makes close() idempotent. The flag is a plain field, so concurrent closes are not guarded.
    if (isClosed) // Don't close again...
      return;
    isClosed = true;
    // remove all hashmap references so that GC can free them more quickly
    this.paths.clear();
    // Close the bad files writer, if any.
    if (badFilesWriter.isDefined()) {
      badFilesWriter.get().close();
    }
    // Entries locked by lockCacheObject() but never unlocked would otherwise stay held in the
    // shared cache. Their writers are not finished here.
    if (entryIdToCacheEntry.size() != 0) {
      logger.warn("Cleaning up " + entryIdToCacheEntry.size() + " unfreed cache entries");
      for (Map.Entry<Long, NativeCacheEntry> p : entryIdToCacheEntry.entrySet()) {
        NativeCacheEntry pair = p.getValue();
        CachingPageReadStore.cache.releaseEntry(pair.entry);
      }
      entryIdToCacheEntry.clear();
    }

    // If the fetch operations haven't been cancelled yet, attempt to do so now.
    for (TaggedIOFutureContainer<FileStatus> statusFuture : pendingFileStatuses.values()) {
      statusFuture.future.cancel(true /* interrupt */);
    }
    for (TaggedIOFutureContainer<IOResponse> ioFuture : pendingResponses.values()) {
      ioFuture.future.cancel(true /* interrupt */);
    }

    fetchThreadPool.shutdown();

    int attempts = 0;
    while (true) {
      // 60 attempts of up to 10 seconds each allow about 600 seconds before the process exits.
      if (attempts == MAX_AWAIT_TERMINATE_ATTEMPTS) {
        logger.error("Failed to kill executing fetch tasks, killing executor");
        System.exit(1);
      }
      logger.warn("Trying to shut down running tasks (attempt={})", attempts);
      if (tryTerminateThreadPool()) {
        break;
      }
      attempts++;
    }
    // Cleared only after the pool has terminated, so no task still references a future being
    // dropped.
    pendingResponses.clear();
    pendingFileStatuses.clear();
    updateTaskMetrics();
  }

  /////////////////////////
  // Start of file error handling
  /////////////////////////

  private final int numTaskFailuresBeforeIgnoringFiles;

  private boolean canIgnoreFile() {
    return taskContext.attemptNumber() >= this.numTaskFailuresBeforeIgnoringFiles;
  }

  private static class FileReadFailureBlob {
    // The following fields are JSON serialized.
    public String filePath;
    public String exceptionString;
    public String redactedExceptionString;

    FileReadFailureBlob(String filePath, String exceptionString,
                        String redactedExceptionString) {
      this.filePath = filePath;
      this.exceptionString = exceptionString;
      this.redactedExceptionString = redactedExceptionString;
    }
  }

  // This function should only be called from recordMissingOrCorruptFile.
  private void logFailedFile(
      String filePath,
      Throwable t,
      boolean isSkipped) throws Throwable {
    String message;
    // Any Throwable other than FileNotFoundException is counted as a corrupt file, whatever its
    // type.
    if (t instanceof FileNotFoundException) {
      brokerMetrics.recordMissingFile(filePath);
      message = "Skipping it.";
    } else {
      brokerMetrics.recordCorruptFile(filePath);
      message = "Skipping (the rest of) it.";
    }

    if (isSkipped) {
      logger.warn(FileReadException.constructMessage(filePath, Option.apply(message)));
    } else {
      logger.error(t.getMessage());
    }

    final String exceptionString = Utils.exceptionString(t);
    final String redactedExceptionString = UtilsEdge.redactedExceptionString(exceptionString, t);
    recordEvent(
        MetricDefinitions.EVENT_FILE_READ_FAILURE(),
        new scala.collection.immutable.Map.Map2<>(
            // attemptNumber is an int, so make it string.
            TagDefinitions.TAG_TASK_ATTEMPT_NUMBER(),
            String.valueOf(taskContext.attemptNumber()),
            TagDefinitions.TAG_FILE_SKIPPED(),
            String.valueOf(isSkipped)),
        JsonUtil.toJson(new FileReadFailureBlob(filePath, exceptionString, redactedExceptionString)),
        false);
  }

  /**
   * Records a missing or corrupt file.
   *
   * Once the task has failed often enough that files may be ignored, the file is skipped if a
   * bad files writer is set, or if it is missing or corrupt and such files are ignored (never
   * for files under _delta_log). Otherwise the failure is logged and the exception rethrown.
   */
  public void recordMissingOrCorruptFile(String filePath, Throwable t) throws Throwable {
    // With the default threshold of 0, even the first attempt (attemptNumber 0) may skip files.
    // With a threshold of 2, attempts 0 and 1 log and rethrow, and attempt 2 onward may skip.
    boolean taskRetry = taskContext.attemptNumber() >= this.numTaskFailuresBeforeIgnoringFiles;

    // A bad files writer takes precedence over the ignore flags. It accepts any Throwable,
    // including ones for paths under /_delta_log/, but not once the task has been interrupted.
    if (taskRetry && this.badFilesWriter.isDefined() && !taskContext.isInterrupted()) {
      this.badFilesWriter.get().addBadFile(filePath, t);
      logFailedFile(filePath, t, true);
    } else if (taskRetry && t instanceof FileNotFoundException && ignoreMissingFiles &&
      !filePath.contains("/_delta_log/")) {
      logFailedFile(filePath, t, true);
    } else if (taskRetry && t instanceof FileReadException && ignoreCorruptFiles
      && !filePath.contains("/_delta_log/")) {
      logFailedFile(filePath, t, true);
    } else if (t instanceof SparkUpgradeException) {
      throw t;
    } else if (t instanceof ParquetDecodingException &&
        t.getCause() instanceof SparkUpgradeException) {
      throw t.getCause();
    } else {
      logFailedFile(filePath, t, false);
      throw t;
    }
  }

  private void updateTaskMetrics() {
    // Looks up the thread-local context rather than the field, so it is a no-op on threads with no
    // task.
    TaskContext taskContext = TaskContext.get();
    if (taskContext == null) {
      return;
    }
    TaskMetrics taskMetrics = taskContext.taskMetrics();
    TaskMetricsEdge.setParquetCacheDiskUsage(taskMetrics, CachingPageReadStore.cache.getDiskUsage());
    TaskMetricsEdge.setParquetCacheMetadataSize(taskMetrics, CachingParquetFooterReader.getMetadataCacheSize());
    TaskMetricsEdge.setDVMemCacheSize(taskMetrics, GlobalDeletionVectorCaches.getMemCacheSize());
    TaskMetricsEdge.setDVDiskCacheSize(taskMetrics, GlobalDeletionVectorCaches.getDiskCacheSize());
  }

  private long getNextUniqueId() {
    // One counter serves file status handles, request ids, staleness checker ids and cache entry
    // ids, so an id never collides across the maps. It is not synchronized; every call site runs
    // on the caller's thread, never inside a task submitted to fetchThreadPool. Ids start at 0, so
    // -1 is free to mean "none" in the out-values.
    return currentUniqueId++;
  }

  /**
   * Helper methods for reading (meta)data for a given file.
   */
  private static class PhotonAsyncFooterReader {

    /**
     * Type of file results returned for either footer fetch operations or small file fetches
     * - If footer data was served from cache
     * - If footer data was read from storage
     * - Data from an entire file was read ("small file" or "full reads")
     * - The reading of footer data was deferred
     */
    public enum NativeFooterKind {
      DEFERRED_READ, CACHED_FOOTER, UNCACHED_FOOTER, FULL_FILE
    }

    /**
     * Container class for all relevant metadata for a (subsection) of a file.
     *
     * Invariants:
     *  FULL_FILE, CACHED_FOOTER, UNCACHED_FOOTER => footerBytes != null
     *  FULL_FILE    => fileStatus != null
     **/
    public static class NativeFooter {
      public final NativeFooterKind kind;
      // Path to the file
      public final Path filePath;
      // Bytes read -- if type is appropriate. Nonempty if FULL_FILE or
      // normal footer
      @Nullable public final byte[] footerBytes;
      public final long footerLength;
      public final boolean cacheStalenessCheckerNeeded;
      public final FileStatsContainer fileStatsContainer;
      public final long footerCloudStoreReqs;

      /**
       * A deferred footer has no bytes and a length of -1.
       */
      public static NativeFooter deferred(
          Path filePath, FileStatsContainer fileStatsContainer) {
        return new NativeFooter(
            NativeFooterKind.DEFERRED_READ, filePath, null, -1L, fileStatsContainer, false, 0L);
      }

      /**
       * @param kind type of footer result to be passed into JNI
       * @param filePath path of the file
       * @param footerBytes footer bytes, or the whole file for FULL_FILE
       * @param fileStatsContainer auxiliary FileStatus metadata
       */
      public NativeFooter(
          NativeFooterKind kind,
          Path filePath,
          @Nullable byte[] footerBytes,
          long footerLength,
          FileStatsContainer fileStatsContainer,
          boolean cacheStalenessCheckerNeeded,
          long footerCloudStoreReqs) {
        this.kind = kind;
        this.filePath = filePath;
        this.footerBytes = footerBytes;
        this.footerLength = footerLength;
        this.fileStatsContainer = fileStatsContainer;
        this.cacheStalenessCheckerNeeded = cacheStalenessCheckerNeeded;
        this.footerCloudStoreReqs = footerCloudStoreReqs;
      }
    }

    /**
     * Reads a footer. Creates a FileStatus as needed.
     */
    public static NativeFooter readFooterBytes(
        FileSystemCache fileSystemCache, Path path, @Nullable FileStatus fileStatus, Configuration conf,
        long smallFileLimitBytes, boolean checkCache
    ) throws IOException {
      final ParquetFileMetrics pfm = new ParquetFileMetrics();
      final FileStatsContainer fileStatsContainer = new FileStatsContainer();

      final CachingParquetFooterReader reader = new CachingParquetFooterReader(
          conf, new CachingParquetFileReader.FooterByteReader(pfm));

      Footer footer = null;
      // When checkCache is false, the footer always comes from storage or the read is deferred,
      // and a CACHED_FOOTER is never returned.
      if (checkCache) {
        footer = reader.readFooterFromCache(fileSystemCache, conf, path, fileStatsContainer, true);
      }

      if (footer == null) {
        FileSystem fs = fileSystemCache.getFileSystemMaybeCached(path);
        // getFileStatus is called only when no prefetched status was passed in.
        if (fileStatus == null) {
          fileStatus = fs.getFileStatus(path);
        }
        // Files at or below the limit are deferred for a whole-file read. For example, with a
        // 1,048,576-byte limit, a file of exactly 1,048,576 bytes is deferred.
        if (fileStatus.getLen() > smallFileLimitBytes) {
          final Footer footerFromStorage = reader.readFooterFromStorage(
            conf, path, fileStatus, fs, fileStatsContainer, checkCache);
          return new NativeFooter(
              NativeFooterKind.UNCACHED_FOOTER, path, footerFromStorage.getBytes(),
              footerFromStorage.getBytes().length,
              fileStatsContainer, false,
              pfm.fileScanMetrics.getFooterCloudStoreReqs());
        } else {
          fileStatsContainer.setFromFileStatus(fileStatus);
          return NativeFooter.deferred(path, fileStatsContainer);
        }
      }

      final boolean cacheStalenessCheckerNeeded = CacheStalenessChecker.isNeeded(
          conf, fileStatsContainer);
      return new NativeFooter(
        NativeFooterKind.CACHED_FOOTER,
        path,
        footer.getBytes(),
        footer.getBytes().length,
        fileStatsContainer,
        cacheStalenessCheckerNeeded, 0 /* footerCloudStoreReqs */);
    }

    /**
     * Reads an entire small file, returning its bytes along with the footer length.
     */
    public static NativeFooter readSmallFileBytes(
        Configuration conf, long smallFileLimitBytes, boolean checkCache,
        FileSystem fs, FileStatus status
    ) throws IOException {
      final FileStatsContainer fileStatsContainer = new FileStatsContainer();

      if (fs == null || status == null) {
        throw new RuntimeException("Unexpected null fileSystem or fileStatus");
      }

      final Path path = status.getPath();
      final long fileLength = status.getLen();
      // Only warns; the whole file is still read into memory.
      if (fileLength > smallFileLimitBytes) {
        logger.warn(
            "{}: trying to fetch an unexpectedly large Parquet file (Size: {})",
            path, fileLength);
      }
      final SmallParquetFileFooterReader sPPFooterReader = new SmallParquetFileFooterReader();
      final CachingParquetFooterReader footerReader = new CachingParquetFooterReader(
          conf, sPPFooterReader);
      byte[] footerData =
          footerReader.readFooterFromStorage(
              conf, path, status, fs, fileStatsContainer, checkCache).getBytes();

      byte[] fullData = sPPFooterReader.getFullFileBytes();
      // When the footer reader did not call read() itself, the file is read whole here, and
      // footerData is replaced by the footer cut from those bytes.
      if (fullData == null) {
        // The footer reader did not read the file itself; read the whole file directly.
        footerData = sPPFooterReader.read(fs, status);
        fullData = sPPFooterReader.getFullFileBytes();
      }
      // footerBytes holds the whole file and footerLength the length of its footer, so the footer
      // is the last footerLength bytes.
      return new NativeFooter(
          NativeFooterKind.FULL_FILE,
          path,
          fullData,
          footerData.length,
          fileStatsContainer,
          false,
          0 /* footerCloudStoreReqs */);
    }

    /**
     * Implementation of a ByteReader that keeps the "full file byte array."
     */
    private static class SmallParquetFileFooterReader implements CachingParquetFooterReader.ByteReader {
      private byte[] fullFileBytes = null;
      private long footerLength;

      /**
       * For example, 10,000 file bytes with a 1,200-byte footer give an offset of 8,800.
       */
      public long getFileMetadataOffset() {
        assert(fullFileBytes != null);
        return fullFileBytes.length - footerLength;
      }

      public byte[] getFullFileBytes() {
        return fullFileBytes;
      }

      @Override
      public byte[] read(FileSystem fs, FileStatus status) throws IOException {
        // Parquet expects the whole file data to include the footer
        final long len = Footer.checkFileLen(status);
        try (FSDataInputStream stream = RangeFetcher.fetch(fs, status, 0L, len)) {
          // Reads from offset 0 through len, so the array holds every byte of the file, footer
          // included.
          fullFileBytes = new byte[(int) len];
          stream.readFully(fullFileBytes);
        }

        byte[] thriftFooterBytes = Footer.getFooterBytes(status, fullFileBytes);
        footerLength = thriftFooterBytes.length;
        return thriftFooterBytes;
      }
    }
  }

  private static class PhotonAsyncRowIndexFilterReader {
    public static class NativeRowIndexFilter {
      /**
       * the serialized RowIndexFilter
       */
      private final byte[] byteArray;

      /**
       * the type of RowIndexFilter
       */
      private final RowIndexFilterType rowIndexFilterType;

      /**
       * the state of the cache entry
       */
      private final Enumeration.Value cacheState;

      /**
       * the number of rows referenced by the RowIndexFilter
       */
      private final long rowsRead;

      /**
       * the number of bytes read
       */
      private final long bytesRead;

      /**
       * the time spent in reading
       */
      private final long readTimeNs;

      NativeRowIndexFilter(
          byte[] byteArray,
          RowIndexFilterType rowIndexFilterType,
          Enumeration.Value cacheState,
          long rowsRead,
          long bytesRead,
          long readTimeNs) {
        this.byteArray = byteArray;
        this.rowIndexFilterType = rowIndexFilterType;
        this.cacheState = cacheState;
        this.rowsRead = rowsRead;
        this.bytesRead = bytesRead;
        this.readTimeNs = readTimeNs;
      }
    }

    /**
     * Reads a RowIndexFilter from a RowIndexFilterProvider.
     *
     * @param id the id of the RowIndexFilter
     * @param rowIndexFilterProviderMap the map from id to RowIndexFilterProvider
     * @param configuration the configuration for the Spark cluster
     * @return the RowIndexFilter as a byte array and metadata about the filter
     * @throws IOException if the RowIndexFilter cannot be read
     */
    public static NativeRowIndexFilter readRowIndexFilter(
        String id,
        Map<String, RowIndexFilterProvider> rowIndexFilterProviderMap,
        Configuration configuration) throws IOException {
      if (rowIndexFilterProviderMap == null) {
        throw new IOException("No rowIndexFilterProviderMap was provided to NativeIOBroker");
      }
      final RowIndexFilterProvider rowIndexFilterProvider = rowIndexFilterProviderMap.get(id);
      if (rowIndexFilterProvider == null) {
        throw new IOException("Missing RowIndexFilterProvider for id " + id);
      }
      final RowIndexFilterType rowIndexFilterType = rowIndexFilterProvider.getRowIndexFilterType();

      switch (rowIndexFilterType) {
      case IF_CONTAINED:
      case IF_NOT_CONTAINED:
        final SerializedBitmap serializedBitmap =
            rowIndexFilterProvider.retrieveSerialized(configuration);
        return new NativeRowIndexFilter(serializedBitmap.buffer(), rowIndexFilterType,
            serializedBitmap.cacheStatus(),
            rowIndexFilterProvider.getCardinality(), rowIndexFilterProvider.getSize(),
            serializedBitmap.readTimeNs());
      // Constant filters need no stored bitmap. They report no bytes, rows or read time, with the
      // cache state set to CACHE_MISS.
      case CONSTANT_FALSE_VECTOR_FILTER: case CONSTANT_TRUE_VECTOR_FILTER:
        return new NativeRowIndexFilter(
            new byte[0], rowIndexFilterType, DVReadCacheStatus.CACHE_MISS(), 0, 0, 0);
      default:
        throw new IOException("Unsupported RowIndexFilterType: " + rowIndexFilterType);
      }
    }
  } // end of PhotonAsyncRowIndexFilterReader

  public long readRowIndexFilterAsync(String id) {
    final long requestId = getNextUniqueId();
    final Future<IOResponse> f = fetchThreadPool.submit(() -> new IOResponse(
        IOResponse.ResponseKind.READ_ROW_INDEX_FILTER_ASYNC,
        PhotonAsyncRowIndexFilterReader.readRowIndexFilter(
            id, rowIndexFilterProviderMap, configuration)));
    // The tag holds the filter id, not a file path, and appears in any FileNotFoundException
    // message.
    pendingResponses.put(requestId, new TaggedIOFutureContainer<>(f, id));
    return requestId;
  }

  public byte[] consumeReadRowIndexFilterRequest(
      long requestId,
      long rowsReadOutBuffer,
      long bytesReadOutBuffer,
      long readTimeNsOutBuffer,
      long cacheStateOutBuffer,
      long filterTypeOutBuffer) throws IOException, InterruptedException {
    // Interruption is checked before blocking on the future, so a killed task stops here.
    killTaskIfInterrupted();
    final TaggedIOFutureContainer<IOResponse> taggedFuture = pendingResponses.remove(requestId);

    final Future<IOResponse> f = taggedFuture.future;
    try {
      IOResponse response = f.get();

      if (response.responseKind != IOResponse.ResponseKind.READ_ROW_INDEX_FILTER_ASYNC ||
          response.rowIndexFilter == null) {
        throw new IllegalStateException("consume read row index filter on invalid future kind");
      }
      final PhotonAsyncRowIndexFilterReader.NativeRowIndexFilter rowIndexFilter =
          response.rowIndexFilter;

      putLong(null, rowsReadOutBuffer, rowIndexFilter.rowsRead);
      putLong(null, bytesReadOutBuffer, rowIndexFilter.bytesRead);
      putLong(null, readTimeNsOutBuffer, rowIndexFilter.readTimeNs);
      // Cache state and filter type are 4-byte ints; the other out-values are 8-byte longs.
      putInt(null, cacheStateOutBuffer, rowIndexFilter.cacheState.id());
      putInt(null, filterTypeOutBuffer, rowIndexFilter.rowIndexFilterType.getId());

      return rowIndexFilter.byteArray;
    } catch (ExecutionException e) {
      throw unwrapExecutionException(e, taggedFuture.path);
    }
  }


  /*
   * Return status and configuration about the DiskCache subsystem.
   */
  public DiskCacheContext getDiskCacheContext() {
    // Each call builds a new context with its own TaskObserver.
    DiskCacheContext context = new DiskCacheContext();
    context.cache = DiskCache.global();
    context.enabled = CachingUtils.isUnifiedCacheOn(configuration);
    context.minPageCompressionRatio = autoCompressionRatio;
    context.observe = new DiskCache.TaskObserver();
    return context;
  }
}
