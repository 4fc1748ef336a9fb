package com.nortevik.sql.io.parquet;

import com.nortevik.sql.execution.FileScanMetrics;
import com.nortevik.sql.io.parquet.CachingPageReadStore.CacheColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.spark.TaskContext;
import org.apache.spark.TaskContextEdge;
import org.apache.spark.scheduler.TaskLocality;

/**
 * The class handles determining whether columns can be read directly from the backing store,
 * or put into cache (and then later read from cache)
 */
public class PreparedParquetRowGroup {
  private final BlockMetaData block;
  /**
   * Holds columns read from or loaded into the cache. A path is never in both this map and
   * columnsReadDirectly.
   */
  private final Map<ColumnPath, CacheColumn> cacheColumns = new HashMap<>();

  private final List<ColumnPath> columnsReadDirectly = new ArrayList<>();

  /*
   * Does the whole row group come from cache ?
   */
  private final boolean allColumnsInCache;

  public enum ColumnChunkReadMode {
    READ_FROM_CACHE,    // column was requested, and is in memory or disk cache
    LOAD_INTO_CACHE,    // column was requested, and is not in memory or disk cache, but we
    // have sufficient internal memory to cache
    READ_DIRECTLY,      // column was requested, but if we have insufficient internal memory
    // to cache it (read directly from backing (and do not cache)
    SKIPPED,            // column was not requested
  }

  // Whether the cache columns have already been released
  private boolean released = false;

  /**
   * A block with any requested column not served from cache is kept; with caching off, every block
   * is kept.
   */
  public static List<BlockMetaData> blocksNotInCache(
      List<PreparedParquetRowGroup> blocks) {
    return blocks.stream()
             .filter(b -> !b.allColumnsInCache)
             .map(b -> b.block)
             .collect(Collectors.toList());
  }

  /**
   * A column that a row group does not request reports SKIPPED and so counts as not in cache.
   */
  static List<ColumnDescriptor> columnsNotInCache(
      List<PreparedParquetRowGroup> blocks, List<ColumnDescriptor> columns) {
    // Order-preserving result: a column is added once if any row group does not read it from cache
    ArrayList<ColumnDescriptor> notInCache = new ArrayList<>();
    for (ColumnDescriptor col : columns) {
      for(PreparedParquetRowGroup g: blocks) {
        ColumnPath path = ColumnPath.get(col.getPath());
        if (g.getReadMode(path) != ColumnChunkReadMode.READ_FROM_CACHE) {
          notInCache.add(col);
          break;
        }
      }
    }
    return notInCache;
  }

  /**
   * Identify if the block and the column will be loaded from cache,
   * or if they need to be read from the underlying file.
   *
   * @param block Active block
   * @param filePath The parquet file to be read
   * @param fileStats Provides the modification time of the file
   * @param columnsToCache List of columns that should be read into cache and we are interested
   *                       in reading
   * @param shouldLoadIntoRamCache If false, the requested columns are read directly
   *                               from the backing file without the cache
   * @param needRowIds True if any one of the columns in the cache need row indices
   * @param cacheFraction How much of the cache the column can use
   * @param metrics Execution metrics to log bytes from backing read
   * @param preferDirectRead If true, columns not in cache are read directly instead of cached
   */
  public PreparedParquetRowGroup(
      BlockMetaData block,
      String filePath,
      FileStatsContainer fileStats,
      Set<ColumnPath> columnsToCache,
      boolean shouldLoadIntoRamCache,
      boolean needRowIds,
      double cacheFraction,
      FileScanMetrics metrics,
      final Boolean preferDirectRead) {
    this.block = block;

    // Cache bypass: every requested column is read directly and no miss metrics are recorded.
    if (!shouldLoadIntoRamCache) {
      this.allColumnsInCache = false;

      for (ColumnChunkMetaData col : block.getColumns()) {
        ColumnPath path = col.getPath();
        if (columnsToCache.contains(path)) {
          columnsReadDirectly.add(path);
        }
      }
    } else {
      boolean anyColumnsInCache = false;
      boolean allInCache = true;

      long missByteCount = 0;
      long missBytesUncompressed = 0;

      for (ColumnChunkMetaData col : block.getColumns()) {
        ColumnPath path = col.getPath();
        // Unrequested columns are only probed to tell partial misses from true misses, and probing
        // stops after the first hit.
        if (!columnsToCache.contains(path)) {
          // We are not interested in reading this
          // For determining if we are in cache, we only care about columns of interest
          if (!anyColumnsInCache) {
            anyColumnsInCache = CacheColumn
              .inCache(filePath, fileStats.getModificationTime(), block, col, needRowIds);
          }
        } else {
          CacheColumn c = CacheColumn.create(
            filePath,
            fileStats.getModificationTime(),
            block,
            col,
            cacheFraction,
            preferDirectRead,
            needRowIds,
            metrics);

          if (c.inCache()) {
            anyColumnsInCache = true;
            // Kept registered so release() frees it later.
            cacheColumns.put(col.getPath(), c);
          } else {
            // If one column is not in cache, none of the columns in the row group are
            // in cache
            allInCache = false;

            missByteCount += col.getTotalSize();
            missBytesUncompressed += col.getTotalUncompressedSize();

            // preferDirectRead is unboxed here, so it must not be null when caching is on.
            if (preferDirectRead) {
              // Release memory taken up by column from cache
              c.release();
              columnsReadDirectly.add(path);
            } else {
              // We will need to read in the contents of the column into the cache
              cacheColumns.put(col.getPath(), c);
            }
          }
        }
      }
      // A task placed off its node-local slot counts as a rescheduled miss, whatever the cache
      // state. Otherwise the miss is true when no column of the group is cached and partial when
      // some are. With no TaskContext, the rescheduled branch is skipped.
      TaskContext task = TaskContext.get();
      if (task != null && TaskContextEdge.taskLocality(task) != TaskLocality.NODE_LOCAL()) {
        metrics.incRescheduledMissBytes(missByteCount);
        metrics.incRescheduledMissBytesUncompressed(missBytesUncompressed);
      } else if (!anyColumnsInCache) {
        metrics.incTrueMissBytes(missByteCount);
        metrics.incTrueMissBytesUncompressed(missBytesUncompressed);
      } else {
        metrics.incPartialMissBytes(missByteCount);
        metrics.incPartialMissBytesUncompressed(missBytesUncompressed);
      }
      this.allColumnsInCache = allInCache;
    }
  }

  public long getRowCount() {
    return this.block.getRowCount();
  }

  public BlockMetaData getBlock() {
    return this.block;
  }

  public Map<ColumnPath, CacheColumn> getCacheColumns() {
    return cacheColumns;
  }

  /**
   * Idempotent and synchronized: only the first call releases the cache columns.
   */
  public synchronized void release() {
    if (released) {
      return;
    }
    for (CacheColumn c : cacheColumns.values()) {
      c.release();
    }
    this.released = true;
  }

  /**
   * Direct reads are checked first. inCache() is asked on each call rather than fixed at
   * construction.
   */
  public ColumnChunkReadMode getReadMode(ColumnPath path) {
    if (columnsReadDirectly.contains(path)) {
      return ColumnChunkReadMode.READ_DIRECTLY;
    } else {
      CacheColumn c = cacheColumns.get(path);
      if (c == null) {
        return ColumnChunkReadMode.SKIPPED;
      }
      else if (c.inCache()) {
        return ColumnChunkReadMode.READ_FROM_CACHE;
      } else {
        return ColumnChunkReadMode.LOAD_INTO_CACHE;
      }
    }
  }

  public CacheColumn getCacheColumn(ColumnPath path) {
    return cacheColumns.get(path);
  }

  boolean getAllColumnsInCache() {
    return allColumnsInCache;
  }
}
