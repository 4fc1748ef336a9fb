/*
 * Opens one Parquet split on a thread pool and decides how its data is held. Files no larger than
 * the configured small-file limit become a SmallParquetFile; all others become a LargeParquetFile
 * built from a footer read from cache or from storage. The worker thread takes on the caller's
 * Spark TaskContext, and metrics gathered while opening are merged into the returned file's
 * metrics. The base class keeps the settings shared by subclasses and readers, creates a row index
 * reader when a provider is given, and close releases both readers.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.io.RowIndexFilterProvider;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.parquet.CachingParquetFileReader;
import com.nortevik.sql.io.parquet.CachingParquetFooterReader;
import com.nortevik.sql.io.parquet.FileStatsContainer;
import com.nortevik.sql.io.parquet.Footer;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.FileSplit;
import org.apache.parquet.HadoopReadOptions;
import org.apache.parquet.ParquetReadOptions;
import org.apache.spark.TaskContext;
import org.apache.spark.TaskContext$;
import org.apache.spark.sql.execution.datasources.parquet.ParquetFilterPredicateFactory;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.memory.MemoryAllocator;
import org.apache.spark.util.JavaFrameProfiler;

/**
 * An abstract base class for file data, which may or may not be cached in
 * its entirety.
 */
public abstract class ParquetFile implements Closeable {

  /**
   * Per-file metrics. open gathers its own metrics in a separate object and merges them in once
   * the file exists.
   */
  public final ParquetFileMetrics metrics = new ParquetFileMetrics();
  final Path filePath;
  /**
   * Null when the footer came from cache, because open resolves no file system on that path.
   */
  FileSystem fileSystem;
  /**
   * Status supplied by the caller of open; it may be null.
   */
  FileStatus providedStatus;
  final RowIndexFilterProvider rowIndexFilterProvider;
  final FileStatsContainer fileStatsContainer;
  final StructType requestedFields;
  final ParquetFilterPredicateFactory filterFactory;
  final ParquetReadOptions options;
  final Configuration configuration;
  final ParquetPrefetchQueue prefetchQueue;
  final MemoryAllocator allocator;
  /**
   * Set by subclasses, for example by the LargeParquetFile constructor, and reset to null by
   * close.
   */
  protected PrefetchingParquetFileReader fileReader = null;
  /**
   * Created only when a row index filter provider is supplied.
   */
  protected PrefetchingRowIndexReader prefetchingRowIndexReader = null;

  public static Future<ParquetFile> open(
      final FileSplit split,
      StructType requestedFields,
      ParquetFilterPredicateFactory filterFactory,
      Configuration parentConf,
      ParquetPrefetchQueue prefetchQueue,
      FileStatus status,
      RowIndexFilterProvider rowIdxGen,
      ExecutorService threadPool,
      MemoryAllocator allocator) {
    // TaskContext.get is thread-local, so the context is captured on the caller's thread and
    // installed on the worker thread, so code run there sees the same task.
    final TaskContext parentTaskContext = TaskContext.get();
    final Path path = split.getPath();
    final Configuration conf = parentConf;
    // Read options are limited to the split's byte range. For example, start 100 and length 50
    // give the range 100 to 150.
    ParquetReadOptions options = HadoopReadOptions
        .builder(conf)
        .withRange(split.getStart(), split.getStart() + split.getLength())
        .build();
    return threadPool.submit(() -> {
      TaskContext$.MODULE$.setTaskContext(parentTaskContext);
      final ParquetFileMetrics metrics = new ParquetFileMetrics();
      final FileStatsContainer fileStatsContainer = new FileStatsContainer();
      CachingParquetFooterReader footerReader = new CachingParquetFooterReader(
          conf, new CachingParquetFileReader.FooterByteReader(metrics)
      );
      // The cache is consulted only when caching is on for this path. A null footer, whether from
      // a cache miss or from caching being off, leads to the storage path below.
      boolean useCache = CachingUtils.isParquetCachingOnForPath(path, conf);
      Footer footer;
      if (useCache) {
        footer = footerReader.readFooterFromCache(null, conf, path, fileStatsContainer, true /* enable file status caching */);
      } else {
        footer = null;
      }

      final FileSystem fileSystem;

      // Uses the caller's status when one was given; otherwise it fetches the status from the file
      // system.
      if (footer == null) {
        fileSystem = path.getFileSystem(conf);
        final long fileSizeSmallThreshold = CachingUtils.smallFileLimit(conf);

        final FileSystem loadFileSystem = fileSystem;
        FileStatus loadStatus = JavaFrameProfiler.record("ParquetFile", "getFileStatus",
                () -> status != null ? status : loadFileSystem.getFileStatus(path));

        long fileSize = loadStatus.getLen();
        // The limit is inclusive. With a limit of 1000 bytes, a 1000-byte file becomes a
        // SmallParquetFile, which is returned without reading a footer here, while a 1001-byte
        // file goes on to read its footer.
        if (fileSize <= fileSizeSmallThreshold) {
          fileStatsContainer.setFromFileStatus(loadStatus);
          SmallParquetFile file = new SmallParquetFile(
              path,
              fileSystem,
              fileStatsContainer,
              requestedFields,
              filterFactory,
              options,
              conf,
              loadStatus,
              rowIdxGen,
              prefetchQueue,
              allocator);
          file.metrics.fileScanMetrics.merge(metrics.fileScanMetrics);
          return file;
        }
        // The footer is read from storage using the status loaded above, and useCache is passed
        // along.
        footer = footerReader.readFooterFromStorage(
            conf,
            path,
            loadStatus,
            fileSystem,
            fileStatsContainer,
            useCache);
      } else {
        fileSystem = null;
      }

      // These final copies let the lambda below capture values that were assigned on different
      // branches.
      final FileSystem loadFileSystem = fileSystem;
      final Footer loadFooter = footer;
      // The status passed here is the caller's parameter, which may be null, not the loadStatus
      // fetched on the storage path.
      LargeParquetFile file = JavaFrameProfiler.record("ParquetFile", "LargeParquetFile",
              () -> new LargeParquetFile(
                      path,
                      loadFileSystem,
                      fileStatsContainer,
                      loadFooter,
                      requestedFields,
                      filterFactory,
                      options,
                      conf,
                      status,
                      rowIdxGen,
                      prefetchQueue,
                      allocator));
      file.metrics.fileScanMetrics.merge(metrics.fileScanMetrics);
      return file;
    });
  }

  protected ParquetFile(
      final Path filePath,
      final FileSystem fileSystem,
      final FileStatsContainer fileStatsContainer,
      final StructType requestedFields,
      final ParquetFilterPredicateFactory filterFactory,
      final ParquetReadOptions readOptions,
      final Configuration configuration,
      final FileStatus providedStatus,
      final RowIndexFilterProvider rowIndexFilterProvider,
      final ParquetPrefetchQueue prefetchQueue,
      MemoryAllocator allocator) {
    this.filePath = filePath;
    this.fileSystem = fileSystem;
    this.providedStatus = providedStatus;
    this.rowIndexFilterProvider = rowIndexFilterProvider;
    this.fileStatsContainer = fileStatsContainer;
    this.requestedFields = requestedFields;
    this.filterFactory = filterFactory;
    this.options = readOptions;
    this.configuration = configuration;
    this.prefetchQueue = prefetchQueue;
    this.allocator = allocator;
    // Only when a row index filter provider exists is a row index reader created, and it receives
    // this file.
    if (rowIndexFilterProvider != null) {
      prefetchingRowIndexReader = new PrefetchingRowIndexReader(this);
    }
  }

  public abstract void queueFetches(ParquetPrefetchQueue queue);

  public abstract PrefetchingParquetFileReader getReader() throws IOException;

  @Override
  public void close() throws IOException {
    if (prefetchingRowIndexReader != null) {
      prefetchingRowIndexReader.close();
      prefetchingRowIndexReader = null;
    }
    if (fileReader != null) {
      fileReader.close();
      fileReader = null;
    }
  }
}
