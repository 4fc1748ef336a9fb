package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.DatabricksSQLConf;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext$;
import org.apache.spark.TaskContext;
import org.apache.spark.internal.config.ConfigEntry;
import org.apache.spark.memory.MemoryMode;
import org.apache.spark.memory.TaskMemoryManager;
import org.apache.spark.memory.UnifiedMemoryManager;
import org.apache.spark.sql.execution.datasources.parquet.ParquetFilterPredicateFactory;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.memory.MemoryAllocator;
import org.apache.spark.unsafe.memory.TrackedMemoryAllocator;
import org.apache.spark.util.ThreadUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and manages multiple ParquetFileReaders, prefetching the files ahead of reading them.
 */
public class PrefetchingParquetFileReaderFactory implements AutoCloseable {

  private final ExecutorService fetchThreadPool;
  private final TrackedMemoryAllocator allocator;

  // Files need to process using the future PrefetchingParquetFileReader
  private final Queue<Future<ParquetFile>> files = new ArrayDeque<>();

  // Currently read by Spark
  private ParquetFile currentFile = null;

  private final ParquetPrefetchQueue prefetchQueue;

  private final Logger logger = LoggerFactory.getLogger(PrefetchingParquetFileReaderFactory.class);

  // Only the driver can have one instance of taskMemoryManager per JVM.
  // The constructor is accessed by multiple threads on the driver, so we need to make this volatile.
  private static volatile TaskMemoryManager taskMemoryManagerOnDriver = null;

  public PrefetchingParquetFileReaderFactory(
      List<PrefetchingFileSplit> fileSplits,
      StructType parquetRequestedSchema,
      ParquetFilterPredicateFactory parquetFilterFactory,
      Configuration configuration) {

    // Enforce memory mode agreement between the task and the allocator.
    if (getMemoryMode(TaskContext.get()) == MemoryMode.ON_HEAP) {
      // The allocator follows the task's Tungsten memory mode, so prefetched buffers use the same
      // kind of memory the task accounts for. Without a task context it is always on-heap.
      this.allocator = new TrackedMemoryAllocator(MemoryAllocator.HEAP);
    } else {
      this.allocator = new TrackedMemoryAllocator(MemoryAllocator.UNSAFE);
    }

    // The thread count is read from the Hadoop configuration with a default of 0. A fixed pool
    // needs a positive count, so this setting must be present.
    this.fetchThreadPool = ThreadUtils.newDaemonFixedThreadPool(
      configuration.getInt(
          DatabricksSQLConf.PREFETCHING_PARQUET_READER_NUM_THREADS_PER_TASK().key(), 0),
      "ParquetPrefetching");

    if (TaskContext.get() != null) {
      // On executor - task memory manager is provided by the Spark TaskContext.
      this.prefetchQueue = new ParquetPrefetchQueue(fetchThreadPool, configuration);
    } else {
      // On driver - a new task memory manager is created the first time a reader factory is created.
      if (taskMemoryManagerOnDriver == null) {
        // This is double-checked locking on the volatile field. The driver manager is created once
        // per JVM and sized from the configuration of whichever factory gets here first; later
        // factories' memory limits are ignored.
        synchronized (PrefetchingParquetFileReaderFactory.class) {
          if (taskMemoryManagerOnDriver == null) {
            taskMemoryManagerOnDriver = createTaskMemoryManagerOnDriver(configuration);
          }
        }
      }
      this.prefetchQueue = new ParquetPrefetchQueue(
        fetchThreadPool, configuration, taskMemoryManagerOnDriver);
    }

    // Files are opened asynchronously and kept in split order, which is the order in which
    // getNextFileReader hands out readers.
    for (PrefetchingFileSplit fileSplit: fileSplits) {
      files.add(ParquetFile.open(
          fileSplit.fileSplit,
          parquetRequestedSchema,
          parquetFilterFactory,
          configuration,
          prefetchQueue,
          fileSplit.getFileStatus(),
          fileSplit.rowIndexFilterProvider,
          fetchThreadPool,
          allocator));
  }
    // This waits on every open future, so the constructor returns only after all files have opened
    // or failed.
    queueFetches();
  }

  /**
   * Get a reader for the next file in the queue.
   *
   * @return a reader, or null if all files have been read.
   * @throws IOException if we fail to start reading the file.
   */
  public PrefetchingParquetFileReader getNextFileReader() throws IOException {
    // The previous file is closed before the next one is taken, so its prefetched memory is
    // released first.
    if (currentFile != null) {
      currentFile.close();
      currentFile = null;
    }

    if (files.isEmpty()) {
      return null;
    }

    try {
      long start = System.nanoTime();
      // Never null here because emptiness was checked above. The waiting time counts only the time
      // spent blocked on the open.
      currentFile = files.poll().get();
      long end = System.nanoTime();
      currentFile.metrics.fileScanMetrics.incFetchWaitingTimeNs(end - start);

      return currentFile.getReader();
    } catch (ExecutionException e) {
      // Unwrap the cause so that IOExceptions and RuntimeExceptions are rethrown as such.
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      } else if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      } else {
        // Checked exceptions other than IOException, and Errors, reach the caller wrapped in a
        // RuntimeException.
        throw new RuntimeException("Unexpected exception", e.getCause());
      }
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  private void queueFetches() {
    for (Future<ParquetFile> f : files) {
      try {
        long start = System.nanoTime();
        // A failed open is skipped here, and its exception surfaces when getNextFileReader reaches
        // that future.
        ParquetFile file = f.get();
        long end = System.nanoTime();
        file.metrics.fileScanMetrics.incFetchWaitingTimeNs(end - start);
        file.queueFetches(prefetchQueue);
      } catch (InterruptedException | ExecutionException e) {
        // Ignore exceptions, user may still want to read returned files
      }
    }
  }

  @Override
  public void close() throws IOException {
    IOException exception = null;
    prefetchQueue.clear();

    if (currentFile != null) {
      try {
        currentFile.close();
      } catch (IOException e) {
        exception = e;
      }
      currentFile = null;
    }

    // Only files not yet handed out remain in the queue. The first IOException is kept and later
    // ones are dropped.
    for (Future<ParquetFile> fileFuture : files) {
      try {
        ParquetFile file = fileFuture.get();
        file.close();
      } catch (InterruptedException | ExecutionException e) {
        // Ignore exceptions, we're closing any open files.
      } catch (IOException e) {
        if (exception == null) {
          exception = e;
        }
      }
    }

    files.clear();

    // Try to kill the remaining threads.
    fetchThreadPool.shutdown();
    final long TotalKillSeconds = 120;
    final long WaitTimeTotalNanos = TimeUnit.SECONDS.toNanos(TotalKillSeconds);
    long deadline = System.nanoTime() + WaitTimeTotalNanos;

    // Keep waiting for the thread pool to terminate when interrupted, until the deadline passes.
    while (true) {
      try {
        // The wait itself has no time limit. The deadline only bounds how long interrupts are
        // retried, up to 120 seconds after shutdown starts.
        fetchThreadPool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        if (exception == null) {
          exception = (IOException) new InterruptedIOException(e.getMessage()).initCause(e.getCause());
        }

        if (deadline >= System.nanoTime()) {
          logger.warn("Failed to cancel prefetcher tasks, retrying...");
          continue;
        } else {
          logger.error("Failed to cancel prefetcher tasks, exiting anyway");
        }
      }
      break;
    }

    // Closed after waiting for the fetch threads, which allocate from it.
    allocator.close();

    if (exception != null) {
      throw exception;
    }
  }

  public static TaskMemoryManager getTaskMemoryManagerOnDriver() { return taskMemoryManagerOnDriver; }

  private MemoryMode getMemoryMode(TaskContext taskContext) {
    if (taskContext == null) {
      // Without a task context, default to on-heap memory.
      return MemoryMode.ON_HEAP;
    } else {
      return taskContext.taskMemoryManager().getTungstenMemoryMode();
    }
  }

  private TaskMemoryManager createTaskMemoryManagerOnDriver(Configuration configuration) {
    ConfigEntry configEntry = DatabricksSQLConf.PREFETCHING_PARQUET_READER_MAX_MEMORY_USAGE_ON_DRIVER();
    long maxMemoryUsageOnDriver = configuration.getLong(configEntry.key(), (Long) configEntry.defaultValue().get());
    SparkConf conf = SparkContext$.MODULE$.getActive().isEmpty() ?
            new SparkConf() : SparkContext$.MODULE$.getActive().get().getConf();

    // The memory limit comes from the driver setting, with a zero on-heap storage region, one core
    // and task attempt id 0.
    return new TaskMemoryManager(
      new UnifiedMemoryManager(
          conf,
          maxMemoryUsageOnDriver,
          0,
          1),
      0);
  }
}
