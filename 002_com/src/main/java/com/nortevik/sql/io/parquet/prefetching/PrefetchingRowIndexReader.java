package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.execution.ThreadLocalFileScanMetrics;
import com.nortevik.sql.io.RowIndexFilter;
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.spark.TaskContext;
import org.apache.spark.TaskContext$;

/**
 * A class to read and prefetch the row index filter for deletion vectors in an async manner.
 */
public class PrefetchingRowIndexReader implements ParquetPrefetchQueue.Chunk {
  private final ParquetFile file;

  /**
   * Volatile because a fetch thread writes it and the reading thread reads it.
   */
  private volatile RowIndexFilter rowIndexFilter = null;

  // A future for the prefetching task. {@code rowIndexFilterFuture == null} implies that the prefetching has not been
  // scheduled.
  //
  // The result of the future should be ignored, but exceptions thrown during the fetch should be forwarded to the
  // reading thread.
  private Future<Void> rowIndexFilterFuture = null;

  /**
   * A provider is required because every fetch and retrieve path calls it.
   */
  PrefetchingRowIndexReader(ParquetFile file) {
    if (file.rowIndexFilterProvider == null) {
      throw new IllegalArgumentException("Row index filter provider cannot be null.");
    }

    this.file = file;
  }

  /**
   * Queue this reader so that the rowIndexFilter gets prefetched.
   *
   * If deletion vector prefetching is disabled, nothing is queued.
   */
  public void queueFetches(ParquetPrefetchQueue prefetchQueue) {
    // The reader is queued only when deletion vector prefetching is on. Otherwise retrieve falls
    // back to a synchronous fetch.
    if (file.configuration.getBoolean(
        DeltaSQLConf.DELTA_DELETION_VECTORS_PREFETCHING_ENABLED().key(),
        Boolean.parseBoolean(
            DeltaSQLConf.DELTA_DELETION_VECTORS_PREFETCHING_ENABLED().defaultValueString()))) {
      prefetchQueue.add(this);
    }
  }

  @Override
  public long getSize() {
    return file.rowIndexFilterProvider.getSize();
  }

  @Override
  public void fetch(ExecutorService executor) {
    // TaskContext is thread-local, so the caller's context is captured here and installed on the
    // pool thread before fetching.
    final TaskContext taskContext = TaskContext.get();
    rowIndexFilterFuture  = executor.submit(() -> {
      TaskContext$.MODULE$.setTaskContext(taskContext);
      fetchSync();
      return null;
    });
  }

  /**
   * Retrieve the row index filter synchronously.
   */
  public void fetchSync() {
    // Record metrics in rowIndexFilterProvider.retrieve() without storing them in the result of the future.
    ThreadLocalFileScanMetrics.setMetrics(file.metrics.fileScanMetrics);
    // Metrics recorded during retrieve go to this file's scan metrics, and the thread gets fresh
    // local metrics afterwards.
    rowIndexFilter = file.rowIndexFilterProvider.retrieve(file.configuration);
    ThreadLocalFileScanMetrics.setNewLocalMetrics();
  }

  /**
   * Retrieve the row index filter.
   *
   * If the prefetching task was scheduled, it will wait for the task to complete, otherwise it will perform a
   * synchronous fetch.
   */
  RowIndexFilter retrieve() throws IOException {
    long start = System.nanoTime();
    RowIndexFilter filter = doRetrieve();
    long end = System.nanoTime();
    file.metrics.fileScanMetrics.incDeletionVectorFetchWaitTimeNs(end - start);
    return filter;
  }

  private RowIndexFilter doRetrieve() throws IOException {
    // if the prefetching task was scheduled, the rowIndexFilterFuture won't be null.
    if (rowIndexFilterFuture != null) {
      try {
        rowIndexFilterFuture.get();
      } catch (InterruptedException | ExecutionException e) {
        // Any failure of the prefetch, including interruption, reaches the reader as an
        // IOException.
        throw new IOException(e);
      }
    }

    // if the row index filter was already retrieved by the prefetching task, return it, otherwise, retrieve it
    // synchronous.
    if (rowIndexFilter != null) {
      return rowIndexFilter;
    } else {
      // The synchronous result is not stored, so every call made without a prefetched filter
      // fetches again.
      return file.rowIndexFilterProvider.retrieve(file.configuration);
    }
  }

  public void close() {
    rowIndexFilter = null;
    // Queue memory is freed only when a fetch was scheduled. Resetting the future turns a second
    // close into a no-op for the queue.
    if (rowIndexFilterFuture != null) {
      // Free the memory of the prefetched rowIndexFilter in the prefetch queue.
      file.prefetchQueue.free(this);
      rowIndexFilterFuture = null;
    }
  }
}
