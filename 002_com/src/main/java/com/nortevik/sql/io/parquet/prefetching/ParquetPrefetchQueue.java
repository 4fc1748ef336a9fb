package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.DatabricksSQLConf;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.conf.Configuration;
import org.apache.spark.TaskContext;
import org.apache.spark.internal.config.ConfigEntry;
import org.apache.spark.memory.MemoryConsumer;
import org.apache.spark.memory.SparkOutOfMemoryError;
import org.apache.spark.memory.TaskMemoryManager;
import org.apache.spark.memory.TaskMemoryManagerEdge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts chunk fetches in FIFO order while keeping the bytes outstanding within
 * maxTotalFetchedSize. Those bytes are accounted as Spark task memory through this MemoryConsumer.
 */
public class ParquetPrefetchQueue extends MemoryConsumer {
    private static final Logger LOG = LoggerFactory.getLogger(ParquetPrefetchQueue.class);
    private final ExecutorService prefetchPool;
    private final Queue<Chunk> prefetchQueue = new ArrayDeque<>();
    private final long maxTotalFetchedSize;
    /**
     * Bytes of chunks whose fetch has started and that have not yet been freed; free enforces that
     * this never goes negative.
     */
    private long totalFetchedSize = 0;

    /**
     * Creates a prefetch queue whose memory is accounted to the current task's memory manager.
     *
     * @param prefetchPool the thread pool to be used by the ParquetPrefetchQueue.
     * @param conf used to get the configured maximum memory usage per task for the queue.
     */
    public ParquetPrefetchQueue(ExecutorService prefetchPool, Configuration conf) {
        // Must run on a task thread: TaskContext.get() supplies the memory manager.
        this(prefetchPool, conf, TaskContext.get().taskMemoryManager());
    }

    ParquetPrefetchQueue(
            ExecutorService prefetchPool, Configuration conf, TaskMemoryManager taskMemoryManager) {
        super(taskMemoryManager, taskMemoryManager.getTungstenMemoryMode());

        this.prefetchPool = prefetchPool;

        ConfigEntry maxTotalFetchedSizeConf = DatabricksSQLConf.PREFETCHING_PARQUET_READER_MAX_MEMORY_USAGE_PER_TASK();
        maxTotalFetchedSize =
                conf.getLong(maxTotalFetchedSizeConf.key(), (Long) maxTotalFetchedSizeConf.defaultValue().get());
    }

    // A column chunk or a run of consecutive column chunks that can be fetched.
    interface Chunk {
        long getSize();
        void fetch(ExecutorService prefetchPool);
    }

    void add(Chunk chunk) {
        // If there is a chunk waiting for up to date info we can just add the chunk to the end
        // of the queue and return.
        if (!prefetchQueue.isEmpty()) {
            // Keeps FIFO order. Once a chunk is waiting, new chunks queue behind it even if they
            // would fit.
            prefetchQueue.add(chunk);
        } else if (!tryScheduleFetches(chunk)) {
            // We were unable to schedule the fetch so the chunk is added to the queue
            prefetchQueue.add(chunk);
        }
    }

    void free(Chunk chunk) {
        // Must be called once per fetched chunk, with the size that was added for it.
        totalFetchedSize -= chunk.getSize();
        if (totalFetchedSize < 0) {
            throw new IllegalStateException("Negative totalFetchedSize: " + totalFetchedSize);
        }
        // The chunk has been consumed, so more data can be fetched.
        while (!prefetchQueue.isEmpty() && tryScheduleFetches(prefetchQueue.peek())) {
            prefetchQueue.poll();
        }

        // Returns surplus memory to Spark. For example, with 10 MB used and 6 MB outstanding, 4 MB
        // is freed.
        if (getUsed() > totalFetchedSize) {
            freeMemory(getUsed() - totalFetchedSize);
        }
    }

    public void clear() {
        prefetchQueue.clear();
        // Waiting chunks are dropped without being fetched, and totalFetchedSize is left
        // unchanged.
        TaskMemoryManagerEdge.removeMemoryConsumer(taskMemoryManager, this);
    }

    /**
     * Returns true if at least one chunk has been submitted for fetch.
     */
    private boolean hasAtLeastOneFetchedChunk() {
        return totalFetchedSize > 0;
    }

    /**
     * Used to initiate reads from storage if our bytesInMemory accounting thinks there is
     * room.  Note that the result is not precise because chunks are smaller than Spark's pages.
     */
    private boolean tryScheduleFetches(Chunk data) {
        final long nextReadSize = data.getSize();

        // Only throttle reads if we already have at least 1 fetch in progress,
        // so the first fetch is always started immediately.
        if (hasAtLeastOneFetchedChunk()
                && totalFetchedSize + nextReadSize > maxTotalFetchedSize) {
            return false;
        }
        // For example, with 4 MB outstanding, a 3 MB chunk and 5 MB in use, the queue asks Spark
        // for 2 MB more.
        long diff = totalFetchedSize + nextReadSize - getUsed();
        // Acquire more memory from Spark.
        if (diff > 0) {
            long acquired = acquireMemory(diff);
            if (acquired < diff) {
                // Free whatever pages Spark gives back.
                freeMemory(getUsed() - totalFetchedSize);
                if (!hasAtLeastOneFetchedChunk()) {
                    // If we can't fetch another chunk, and this is the first chunk,
                    // then there's nothing left to do but throw.
                    taskMemoryManager.showMemoryUsage();
                    throw new SparkOutOfMemoryError("PrefetchingParquetFileReader was unable to acquire " +
                            nextReadSize + " bytes of memory. Got " + acquired + " bytes instead.");
                } else {
                    // Other chunks are already being fetched, so this one waits until
                    // memory is freed.
                    return false;
                }
            }
        }

        // The size is counted before the fetch starts, so later calls see it immediately.
        totalFetchedSize += nextReadSize;
        data.fetch(prefetchPool);
        return true;
    }

    // MemoryConsumer method for spilling to free up memory
    @Override
    public long spill(long neededSize, MemoryConsumer trigger) {
        // This just logs a message. It does not actually implement the spilling, since the
        // fetched data cannot be released before it is consumed.
        //
        // However, since Spark's MemoryConsumers must be able to spill (in order to cooperate
        // on a single task) we must keep this method so Spark doesn't throw.
        if (getUsed() > maxTotalFetchedSize) {
            LOG.info("The prefetching Parquet reader was asked to spill, but is unable " +
                    "to do so. The reader is currently using " + getUsed() + " bytes of " +
                    "memory to buffer " + totalFetchedSize + " bytes of data.");
        }
        // Reports that nothing was released, since buffered data must stay until it is consumed.
        return 0L;
    }
}
