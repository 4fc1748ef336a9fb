package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.io.RangeFetcher;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.spark.TaskContext;
import org.apache.spark.TaskContext$;
import org.apache.spark.unsafe.Platform;
import org.apache.spark.unsafe.memory.MemoryAllocator;
import org.apache.spark.unsafe.memory.MemoryBlock;

/**
 * One byte range of a file (a column chunk, a run of consecutive column chunks, or the whole
 * file), fetched into a memory block from the allocator on the fetch thread pool as soon as it is
 * created. Streams opened on it wait for the fetch to finish before they read.
 */
class PrefetchedConsecutiveChunks {
  /** Size of the buffer through which fetched bytes are copied into the memory block. */
  private static final int COPY_BUFFER_SIZE = 64 * 1024;

  private final long fileOffset;
  private final long length;
  private final MemoryAllocator allocator;
  private MemoryBlock block;
  private final Future<?> fetch;

  PrefetchedConsecutiveChunks(
      FileStatus pendingStatus,
      FileSystem fileSystem,
      long fileOffset,
      long length,
      ParquetFileMetrics metrics,
      Configuration configuration,
      ExecutorService fetchThreadPool,
      MemoryAllocator allocator) {
    this.fileOffset = fileOffset;
    this.length = length;
    this.allocator = allocator;
    this.block = allocator.allocate(length);
    // TaskContext is thread-local, so the caller's context is installed on the pool thread.
    final TaskContext taskContext = TaskContext.get();
    this.fetch = fetchThreadPool.submit(() -> {
      TaskContext$.MODULE$.setTaskContext(taskContext);
      byte[] buffer = new byte[(int) Math.min(COPY_BUFFER_SIZE, length)];
      try (FSDataInputStream in =
               RangeFetcher.fetch(fileSystem, pendingStatus, fileOffset, length)) {
        long copied = 0;
        while (copied < length) {
          int n = (int) Math.min(buffer.length, length - copied);
          in.readFully(buffer, 0, n);
          Platform.copyMemory(buffer, Platform.BYTE_ARRAY_OFFSET,
              block.getBaseObject(), block.getBaseOffset() + copied, n);
          copied += n;
        }
      }
      metrics.bytesRead += length;
      return null;
    });
  }

  /** Opens a new stream over these bytes, positioned at the start of the range. */
  PrefetchedConsecutiveChunksInputStream openStream() {
    return new PrefetchedConsecutiveChunksInputStream(this);
  }

  long getFileOffset() {
    return fileOffset;
  }

  long getLength() {
    return length;
  }

  /** Waits for the fetch and rethrows its failure as an IOException. */
  void waitForFetch() throws IOException {
    try {
      fetch.get();
    } catch (ExecutionException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      }
      throw new IOException(e.getCause());
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  /**
   * Copies {@code len} fetched bytes from file position {@code position} into {@code dest}. The
   * caller has waited for the fetch.
   */
  void copyTo(long position, byte[] dest, int off, int len) {
    Platform.copyMemory(block.getBaseObject(), block.getBaseOffset() + position - fileOffset,
        dest, Platform.BYTE_ARRAY_OFFSET + off, len);
  }

  /**
   * Returns the memory block to the allocator, once the fetch that writes into it has ended.
   */
  void free() {
    boolean interrupted = false;
    while (true) {
      try {
        fetch.get();
        break;
      } catch (ExecutionException e) {
        // The failure reaches the readers through waitForFetch; the block is freed either way.
        break;
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) {
      Thread.currentThread().interrupt();
    }
    if (block != null) {
      allocator.free(block);
      block = null;
    }
  }
}
