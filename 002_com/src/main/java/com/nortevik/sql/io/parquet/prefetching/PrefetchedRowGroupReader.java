/*
 * Wraps one Parquet row group so its needed column chunks can be fetched ahead of reading and then
 * served as a page read store. The constructor fixes the fetch size from the chunks that must come
 * from the file. When a whole-file buffer is given, it also opens one column reader per needed
 * chunk over that buffer. Otherwise fetch sorts the chunks by file offset and merges neighbours
 * into byte ranges, each backed by a PrefetchedConsecutiveChunks. createPageReadStore hands the
 * column readers on, and close frees every range and releases the row group.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.DatabricksSQLConf;
import com.nortevik.sql.io.parquet.PreparedParquetRowGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.compression.CompressionCodecFactory;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.spark.unsafe.memory.MemoryAllocator;

/** Holds references to fetched data of a single row group. */
class PrefetchedRowGroupReader implements ParquetPrefetchQueue.Chunk {

  private final FileSystem fileSystem;
  private final FileStatus fileStatus;
  private final FileMetaData fileMetaData;
  /**
   * When non-null, the whole file is already in memory; the constructor opens column readers on
   * it, and close does not hand this reader back to the queue.
   */
  private final PrefetchedConsecutiveChunks entireFile;
  private final PreparedParquetRowGroup rowGroup;
  private final Map<ColumnPath, ColumnDescriptor> selectedColumns;
  private final ParquetFileMetrics metrics;
  private final Configuration conf;
  private final ParquetReadOptions options;
  private final MemoryAllocator allocator;

  /**
   * Byte ranges fetched by this reader; close frees each one and then empties the list.
   */
  private final List<PrefetchedConsecutiveChunks> prefetchedChunksList = new ArrayList<>();
  /**
   * One reader per selected column, filled either by the constructor from entireFile or by fetch;
   * fetch refuses to run once this map holds entries.
   */
  private final Map<ColumnDescriptor, PrefetchedColumnChunkReader> columnChunkReaders =
      new HashMap<>();

  /**
   * Bytes this row group needs from the file, reported to the prefetch queue through getSize.
   */
  private final long compressedSize;

  PrefetchedRowGroupReader(
      FileSystem fileSystem,
      FileStatus fileStatus,
      FileMetaData fileMetaData,
      PreparedParquetRowGroup rowGroup,
      Map<ColumnPath, ColumnDescriptor> selectedColumns,
      ParquetFileMetrics metrics,
      Configuration conf,
      ParquetReadOptions options,
      MemoryAllocator allocator,
      @Nullable PrefetchedConsecutiveChunks entireFile) {
    this.fileSystem = fileSystem;
    this.fileStatus = fileStatus;
    this.entireFile = entireFile;
    this.rowGroup = rowGroup;
    this.selectedColumns = selectedColumns;
    this.fileMetaData = fileMetaData;
    this.metrics = metrics;
    this.conf = conf;
    this.options = options;
    // Must follow the assignment of rowGroup, because computeCompressedSize reads the row group's
    // read modes.
    this.compressedSize = computeCompressedSize();
    this.allocator = allocator;

    if (entireFile != null) {
      for (ColumnChunkMetaData columnChunkMetaData : rowGroup.getBlock().getColumns()) {
        ColumnPath columnPath = columnChunkMetaData.getPath();
        ColumnDescriptor column = selectedColumns.get(columnPath);
        PreparedParquetRowGroup.ColumnChunkReadMode readMode = rowGroup.getReadMode(columnPath);
        // Skipped chunks are not read at all and cache-served chunks need no file bytes, so
        // neither gets a reader here.
        if (readMode == PreparedParquetRowGroup.ColumnChunkReadMode.SKIPPED
            || readMode == PreparedParquetRowGroup.ColumnChunkReadMode.READ_FROM_CACHE) {
          continue;
        }
        // Each column gets its own stream over the shared whole-file buffer, so columns can be
        // read independently.
        PrefetchedConsecutiveChunksInputStream in = entireFile.openStream();
        columnChunkReaders.put(
            column,
            new PrefetchedColumnChunkReader(columnChunkMetaData, fileMetaData, in, options));
      }
    }
  }

  /**
   * Sums the total size of chunks read directly or loaded into the cache. For example, chunks of
   * 100, 200 and 50 bytes with modes READ_DIRECTLY, READ_FROM_CACHE and LOAD_INTO_CACHE give 150.
   */
  private long computeCompressedSize() {
    long compressedSize = 0;

    for (ColumnChunkMetaData columnChunkMetaData : rowGroup.getBlock().getColumns()) {
      ColumnPath columnPath = columnChunkMetaData.getPath();

      PreparedParquetRowGroup.ColumnChunkReadMode readMode = rowGroup.getReadMode(columnPath);
      if (readMode == PreparedParquetRowGroup.ColumnChunkReadMode.READ_DIRECTLY
          || readMode == PreparedParquetRowGroup.ColumnChunkReadMode.LOAD_INTO_CACHE) {
        compressedSize += columnChunkMetaData.getTotalSize();
      }
    }

    return compressedSize;
  }

  @Override
  public long getSize() {
    return compressedSize;
  }

  /**
   * Submits tasks to populate {@link PrefetchedRowGroupReader#columnChunkReaders} with prefetched
   * column chunk readers.
   */
  @Override
  public void fetch(ExecutorService executor) {
    // A second fetch, or a fetch after readers were built from entireFile, would duplicate ranges
    // and readers, so it fails instead.
    if (!columnChunkReaders.isEmpty()) {
      throw new IllegalStateException();
    }

    // The largest hole between chunks that is read through rather than split. With the default 0,
    // only chunks that touch exactly are merged.
    final long maxIgnoredGap =
        conf.getLong(DatabricksSQLConf.PREFETCHING_PARQUET_READER_MAX_IGNORED_GAP().key(), 0);

    Map<ColumnDescriptor, ColumnChunkMetaData> nextPrefetchChunkCandidates = new HashMap<>();
    long nextChunkCandidateStartPos = 0;
    long nextChunkCandidateLength = 0;

    List<ColumnChunkMetaData> columnChunks = new ArrayList<>(rowGroup.getBlock().getColumns());
    // Sorting by starting offset is needed because the adjacency check below compares each chunk
    // with the end of the previous one in file order.
    columnChunks.sort(Comparator.comparingLong(ColumnChunkMetaData::getStartingPos));
    for (ColumnChunkMetaData columnChunkMetaData : columnChunks) {
      ColumnPath columnPath = columnChunkMetaData.getPath();
      ColumnDescriptor column = selectedColumns.get(columnPath);

      PreparedParquetRowGroup.ColumnChunkReadMode readMode = rowGroup.getReadMode(columnPath);
      if (readMode == PreparedParquetRowGroup.ColumnChunkReadMode.SKIPPED
          || readMode == PreparedParquetRowGroup.ColumnChunkReadMode.READ_FROM_CACHE) {
        continue;
      }

      // No open range yet, so this chunk starts a new one at its own offset.
      if (nextPrefetchChunkCandidates.isEmpty()) {
        nextChunkCandidateStartPos = columnChunkMetaData.getStartingPos();
        nextChunkCandidateLength = 0;
      }
      long expectedColumnPos = nextChunkCandidateStartPos + nextChunkCandidateLength;
      // Example: a range starting at 1000 with length 400 expects the next chunk at 1400. A chunk
      // at 1450 leaves a gap of 50, which is absorbed when maxIgnoredGap is at least 50. Otherwise
      // the range is fetched and a new one starts at 1450.
      if (columnChunkMetaData.getStartingPos() != expectedColumnPos) {
        long gap = columnChunkMetaData.getStartingPos() - expectedColumnPos;
        if (gap <= maxIgnoredGap) {
          nextChunkCandidateLength += gap;
        } else {
          fetchConsecutiveColumnChunks(
              nextChunkCandidateStartPos,
              nextChunkCandidateLength,
              nextPrefetchChunkCandidates,
              executor,
              allocator);
          // The candidate map is reused for the next range, so it must be emptied after the
          // previous range has taken its readers.
          nextPrefetchChunkCandidates.clear();
          nextChunkCandidateStartPos = columnChunkMetaData.getStartingPos();
          nextChunkCandidateLength = 0;
        }
      }
      nextChunkCandidateLength += columnChunkMetaData.getTotalSize();
      nextPrefetchChunkCandidates.put(column, columnChunkMetaData);
    }

    // The loop only flushes a range when a later chunk breaks it, so the last open range is
    // fetched here.
    if (!nextPrefetchChunkCandidates.isEmpty()) {
      fetchConsecutiveColumnChunks(
          nextChunkCandidateStartPos,
          nextChunkCandidateLength,
          nextPrefetchChunkCandidates,
          executor,
          allocator);
    }
  }

  /**
   * Creates one PrefetchedConsecutiveChunks covering startPos to startPos + length and opens a
   * separate stream on it for each column in the range. The range is recorded so that close can
   * free it.
   */
  private void fetchConsecutiveColumnChunks(
      long startPos,
      long length,
      Map<ColumnDescriptor, ColumnChunkMetaData> columnChunks,
      ExecutorService executor,
      MemoryAllocator allocator) {
    PrefetchedConsecutiveChunks prefetchedColumnChunks =
        new PrefetchedConsecutiveChunks(
            fileStatus, fileSystem, startPos, length, metrics, conf, executor, allocator);
    for (Map.Entry<ColumnDescriptor, ColumnChunkMetaData> columnChunk : columnChunks.entrySet()) {
      ColumnDescriptor column = columnChunk.getKey();
      ColumnChunkMetaData columnChunkMetaData = columnChunk.getValue();

      PrefetchedConsecutiveChunksInputStream in = prefetchedColumnChunks.openStream();
      columnChunkReaders.put(
          column,
          new PrefetchedColumnChunkReader(columnChunkMetaData, fileMetaData, in, options));
    }
    prefetchedChunksList.add(prefetchedColumnChunks);
  }

  BlockMetaData getMetaData() {
    return rowGroup.getBlock();
  }

  /**
   * Uses whatever column readers exist at this point, so fetch, or the entireFile constructor
   * path, must already have run.
   */
  PrefetchedPageReadStore createPageReadStore() throws IOException {
    CompressionCodecFactory codecFactory = options.getCodecFactory();

    return new PrefetchedPageReadStore(
        rowGroup, selectedColumns, columnChunkReaders, codecFactory);
  }

  /**
   * Frees every fetched range and releases the row group. The queue is told to free this chunk
   * only if this reader fetched ranges itself, rather than using entireFile. Clearing the list
   * means a later close frees nothing twice.
   */
  void close(ParquetPrefetchQueue prefetchQueue) {
    for (PrefetchedConsecutiveChunks prefetchedChunks : prefetchedChunksList) {
      prefetchedChunks.free();
    }

    if (!prefetchedChunksList.isEmpty() && entireFile == null) {
      prefetchQueue.free(this);
    }
    prefetchedChunksList.clear();

    rowGroup.release();
  }
}
