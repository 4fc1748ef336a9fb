/*
 * Reads chosen Parquet row groups for a set of columns, taking column chunks from a cache where it
 * can and using a standard ParquetFileReader only for row groups that lack cached columns. The
 * constructor filters the row groups, wraps each one in a PreparedParquetRowGroup, and then opens
 * the underlying reader over just the uncached blocks and columns, with its own row-group filters
 * switched off. readNextRowGroup releases the previous group, advances the shared iterator, and
 * pulls pages from the underlying reader only for groups that are not fully cached, so that
 * reader's blocks must line up in order with those groups. close releases every group still held,
 * runs the staleness check and merges the metrics. Static helpers read footers with a bounded tail
 * read and evict a file's stale cache entries.
 */
package com.nortevik.sql.io.parquet;

import com.nortevik.io.RangeFetcher;
import com.nortevik.spark.util.UsageLogging;
import com.nortevik.sql.DatabricksSQLConf;
import com.nortevik.sql.execution.FileScanMetrics;
import com.nortevik.sql.execution.LocalFileScanMetrics;
import com.nortevik.sql.execution.ThreadLocalFileScanMetrics;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.caching.DiskCache;
import com.nortevik.sql.io.parquet.prefetching.ParquetFileMetrics;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.compression.CompressionCodecFactory;
import org.apache.parquet.filter2.compat.FilterCompat;
import org.apache.parquet.filter2.compat.RowGroupFilter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetFileReaderEdge;
import org.apache.parquet.hadoop.ParquetInputFormat;
import org.apache.parquet.hadoop.ParquetInputFormatEdge;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.hadoop.util.HadoopCodecs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Parquet reader that reads parquet encoded data from a Hadoop InputStream or uses the DiskCache
 * as the data source.
 */

public class CachingParquetFileReader implements ParquetFileReaderInterface, UsageLogging {
  /**
   * Stays null when every filtered block is fully cached; in that case codecFactory comes from
   * HadoopCodecs instead.
   */
  private ParquetFileReader underlyingReader;

  /**
   * Holds one prepared group per block that survived filtering, in the filtered order; each holds
   * pinned entries until it is released.
   */
  private List<PreparedParquetRowGroup> rowGroups = new ArrayList<>();
  /**
   * Shared by readNextRowGroup and close; close drains whatever is left and releases each unread
   * group.
   */
  private Iterator<PreparedParquetRowGroup> rowGroupsIter;
  /**
   * The group last returned, released when the next one is read or on close; it is null before the
   * first read and after the last group.
   */
  private PreparedParquetRowGroup currentPreparedRowGroup;

  private String filePath;

  private CompressionCodecFactory codecFactory;
  private Configuration configuration;
  private ParquetMetadata metadata;

  /**
   * Passed to every prepared row group; it comes from the compressed-cache flag when that key is
   * present, otherwise from the auto compression ratio setting.
   */
  private double autoCompressionRatio;

  private static Logger log = null;

  protected static Logger getLog() {
    // Logger is created lazily on first use.
    if (log == null) {
      log = LoggerFactory.getLogger(CachingParquetFileReader.class);
    }
    return log;
  }

  /**
   * Filled in by the prepared row groups and merged into the thread-local totals in close.
   */
  FileScanMetrics metrics = new LocalFileScanMetrics();

  /**
   * Whether stale-data eviction is enabled for this reader's configuration.
   */
  @VisibleForTesting
  public boolean isStaleDataEvictionEnabled() {
    return CacheStalenessChecker.isStaleDataEvictionEnabled(configuration);
  }

  /**
   * Helper object for performing cache freshness checks if that feature is enabled.
   */
  private CacheStalenessChecker cacheStalenessChecker = null;

  private boolean bypassDeltaCacheIfNoExist;

  private FileStatsContainer fileStats;

  /**
   * Generate keys for looking up columnChunks
   */
  public static List<String> generateEntryKey(String filePath, long modifiedTime, long offet,
      ColumnPath columnPath) {
    // Path, ModifiedTime, Offset, column path components
    List<String> entryKey = new ArrayList<>();
    // The key lists the path, the modification time and the offset, then one element per column
    // path component; for example, column a.b at offset 4 gives [path, time, "4", "a", "b"].
    entryKey.add(filePath);
    entryKey.add(Long.toString(modifiedTime));
    entryKey.add(offet == 4 ? "4" : Long.toString(offet));
    entryKey.addAll(java.util.Arrays.asList(columnPath.toArray()));
    return entryKey;
  }

  /**
   * Must run before columnsNotInCache and blocksNotInCache, which inspect the groups built here.
   */
  private void pinAllEntries(List<BlockMetaData> blocks, List<ColumnDescriptor> columns) {
    Set<ColumnPath> columnPaths = new HashSet<>();
    for (ColumnDescriptor col : columns) {
      columnPaths.add(ColumnPath.get(col.getPath()));
    }
    // Read once and applied to all blocks.
    boolean isUnifiedCacheOn = CachingUtils.isUnifiedCacheOn(this.configuration);
    for (BlockMetaData block : blocks) {
      rowGroups.add(new PreparedParquetRowGroup(block, filePath, this.fileStats,
          columnPaths, true, isUnifiedCacheOn, this.autoCompressionRatio, this.metrics,
          bypassDeltaCacheIfNoExist));
    }
    // Created only after the list is complete, because adding to an ArrayList afterwards would
    // make the iterator throw ConcurrentModificationException.
    rowGroupsIter = rowGroups.iterator();
  }

  public CachingParquetFileReader(Configuration configuration, ParquetMetadata metadata,
      Path filePath, List<BlockMetaData> blocks, List<ColumnDescriptor> columns,
      FileStatsContainer fileStats)
      throws IOException {
    // Uses false for bypassDeltaCacheIfNoExist.
    this(configuration, metadata, filePath, blocks, columns, fileStats, false);
  }

  public CachingParquetFileReader(Configuration configuration, ParquetMetadata metadata,
      Path filePath, List<BlockMetaData> blocks, List<ColumnDescriptor> columns,
      FileStatsContainer fileStats, Boolean bypassDeltaCacheIfNoExist)
      throws IOException {

    // Unboxing means a null argument throws NullPointerException here.
    this.bypassDeltaCacheIfNoExist = bypassDeltaCacheIfNoExist;
    FileMetaData metaData = metadata.getFileMetaData();

    // When the compressed-cache key is present it takes precedence over the ratio setting.
    String isCompressedCacheOn = configuration.get(
        DatabricksSQLConf.IO_COMPRESSED_CACHE_ENABLED().key()
    );
    if (isCompressedCacheOn != null) {
      this.autoCompressionRatio =
          CachingPageReadStore.getAutoCompressionRatioOverrideValue(
              Boolean.parseBoolean(isCompressedCacheOn));
    } else {
      this.autoCompressionRatio = configuration.getDouble(
          DatabricksSQLConf.IO_CACHE_AUTO_COMPRESSION_RATIO().key(),
          (Double) DatabricksSQLConf.IO_CACHE_AUTO_COMPRESSION_RATIO().defaultValue().get());
    }

    // Records which filter keys were set explicitly, so the finally block can either restore them
    // or unset them exactly as they were.
    boolean statsSet = configuration.get("parquet.filter.stats.enabled") != null;
    boolean dictionarySet = configuration.get("parquet.filter.dictionary.enabled") != null;
    boolean columnIndexSet = configuration.get("parquet.filter.columnindex.enabled") != null;
    boolean bloomSet = configuration.get("parquet.filter.bloom.enabled") != null;

    // Unset keys count as enabled.
    boolean statsEnabled = configuration.getBoolean("parquet.filter.stats.enabled", true);
    boolean dictionaryEnabled =
        configuration.getBoolean("parquet.filter.dictionary.enabled", true);
    boolean columnIndexEnabled =
        configuration.getBoolean("parquet.filter.columnindex.enabled", true);
    boolean bloomEnabled = configuration.getBoolean("parquet.filter.bloom.enabled", true);

    this.configuration = configuration;
    this.filePath = filePath.toString();
    this.fileStats = fileStats;
    this.metadata = metadata;

    List<BlockMetaData> filteredBlocks = blocks;

    // Row groups are dropped only when stats filtering is on and a filter is configured; otherwise
    // all given blocks are kept.
    FilterCompat.Filter filter = ParquetInputFormat.getFilter(configuration);
    if (statsEnabled && filter != null) {
      filteredBlocks = RowGroupFilter.filterRowGroups(filter, blocks, metaData.getSchema());
    }

    try {
      pinAllEntries(filteredBlocks, columns);
      List<ColumnDescriptor> columnsNotInCache =
          PreparedParquetRowGroup.columnsNotInCache(rowGroups, columns);
      List<BlockMetaData> blocksNotInCache =
          PreparedParquetRowGroup.blocksNotInCache(rowGroups);
      // An empty list means every block is fully cached, so no underlying reader is opened.
      if (!blocksNotInCache.isEmpty()) {
        try {
          // Switches off all four filters on the caller's Configuration while the reader is built,
          // so that it does not filter blocksNotInCache a second time.
          configuration.setBoolean("parquet.filter.stats.enabled", false);
          configuration.setBoolean("parquet.filter.dictionary.enabled", false);
          configuration.setBoolean("parquet.filter.columnindex.enabled", false);
          configuration.setBoolean("parquet.filter.bloom.enabled", false);

          this.underlyingReader =
              new ParquetFileReader(configuration, metaData, filePath, blocksNotInCache,
                  columnsNotInCache);
        } finally {
          // Runs even if construction throws: values that were set explicitly are put back, and
          // keys that were absent are removed again.
          if (statsSet) {
            configuration.setBoolean("parquet.filter.stats.enabled", statsEnabled);
          } else {
            configuration.unset("parquet.filter.stats.enabled");
          }
          if (dictionarySet) {
            configuration.setBoolean("parquet.filter.dictionary.enabled", dictionaryEnabled);
          } else {
            configuration.unset("parquet.filter.dictionary.enabled");
          }
          if (columnIndexSet) {
            configuration.setBoolean("parquet.filter.columnindex.enabled", columnIndexEnabled);
          } else {
            configuration.unset("parquet.filter.columnindex.enabled");
          }
          if (bloomSet) {
            configuration.setBoolean("parquet.filter.bloom.enabled", bloomEnabled);
          } else {
            configuration.unset("parquet.filter.bloom.enabled");
          }
        }
        // The codec factory belongs to the underlying reader; close therefore closes that reader
        // rather than releasing the factory directly.
        this.codecFactory = ParquetFileReaderEdge.getCodecFactory(underlyingReader);
      } else {
        // A factory owned by this reader, released in close when no underlying reader exists.
        this.codecFactory = HadoopCodecs.newFactory(configuration, 0);
      }
      // May leave the checker null when staleness checking isn't needed; close tests for that.
      cacheStalenessChecker = CacheStalenessChecker.createIfNeeded(
          configuration, metadata, filePath, fileStats);
    } catch (Exception exception) {
      // Releases the groups already pinned and any opened reader before the exception propagates.
      close();
      throw exception;
    }
  }

  // Reads the rows
  @Override
  public PageReadStore readNextRowGroup() throws IOException {
    // Releasing before advancing keeps at most one prepared group live through this reader.
    if (currentPreparedRowGroup != null) {
      currentPreparedRowGroup.release();
    }
    if (!rowGroupsIter.hasNext()) {
      // Clearing the field stops close from releasing the last group a second time.
      currentPreparedRowGroup = null;
      return null;
    }
    currentPreparedRowGroup = rowGroupsIter.next();

    PageReadStore pageReadStore = null;
    // pageReadStore stays null for a fully cached group, and the underlying reader is not
    // advanced.
    if (!currentPreparedRowGroup.getAllColumnsInCache()) {
      pageReadStore = underlyingReader.readNextRowGroup();
    }

    CachingPageReadStore cachingPageReadStore =
        new CachingPageReadStore(pageReadStore, currentPreparedRowGroup.getRowCount(),
            currentPreparedRowGroup.getBlock().getRowIndexOffset(),
            currentPreparedRowGroup.getCacheColumns(),
            codecFactory);
    return cachingPageReadStore;
  }

  @Override
  public PageReadStore readNextFilteredRowGroup() throws IOException {
    // Row groups are already filtered in the constructor.
    return readNextRowGroup();
  }

  @Override
  public long getRecordCount() {
    // Sums the row counts of the filtered groups only; for example, groups of 1000 and 250 rows
    // give 1250.
    long totalRowCount = 0;
    for (BlockMetaData block : getRowGroups()) {
      totalRowCount += block.getRowCount();
    }
    return totalRowCount;
  }

  @Override
  public long getFilteredRecordCount() {
    // we are not removing any additional rows after getting the needed row groups
    return getRecordCount();
  }

  @Override
  public List<BlockMetaData> getRowGroups() {
    // Builds a new list on each call.
    return rowGroups.stream().map(PreparedParquetRowGroup::getBlock)
        .collect(
            Collectors.toList());
  }

  @Override
  public ParquetMetadata getFooter() {
    return metadata;
  }

  @Override
  public BlockMetaData getCurrentRowGroup() {
    // Valid only after readNextRowGroup has returned a non-null store.
    return currentPreparedRowGroup.getBlock();
  }

  /**
   * Supplies footer bytes to CachingParquetFooterReader, reading the file tail at most twice and
   * counting the bytes and requests in metrics.
   */
  public static class FooterByteReader implements CachingParquetFooterReader.ByteReader {
    final ParquetFileMetrics metrics;

    public FooterByteReader() {
      this(new ParquetFileMetrics());
    }

    public FooterByteReader(ParquetFileMetrics metrics) {
      this.metrics = metrics;
    }

    /**
     * Fetches the last size bytes of the file through RangeFetcher and counts one footer request
     * per call.
     */
    private byte[] readTail(FileSystem fs, FileStatus status, int size) throws IOException {
      try (FSDataInputStream footerStream =
               RangeFetcher.fetch(fs, status, status.getLen() - size, size)) {
        byte[] buf = new byte[size];

        footerStream.readFully(buf);
        metrics.bytesRead += buf.length;
        metrics.fileScanMetrics.incFooterCloudStoreReqs(1);
        return buf;
      }
    }

    @Override
    public byte[] read(FileSystem fs, FileStatus status) throws IOException {
      long len = Footer.checkFileLen(status);
      // Reads the smaller of the configured minimum footer read size and the file length; for
      // example, a minimum of 65536 and a 10000-byte file gives a 10000-byte read.
      int size = (int) Math.min((int) fs.getConf().getLong(
          DatabricksSQLConf.PREFETCHING_PARQUET_READER_MIN_FOOTER_READ_SIZE().key(),
          ((Long) DatabricksSQLConf.PREFETCHING_PARQUET_READER_MIN_FOOTER_READ_SIZE()
              .defaultValue().get()).longValue()), len);
      byte[] tail = readTail(fs, status, size);
      int footerLen = Footer.getFooterLength(status, tail);
      // If the footer fits in the tail, only its trailing footerLen bytes are returned; for
      // example, with a 65536-byte tail and footerLen 2000 that is bytes 63536 to 65536. A larger
      // footer takes a second read of exactly footerLen bytes.
      if (footerLen == tail.length) {
        return tail;
      } else if (footerLen < tail.length) {
        return Arrays.copyOfRange(tail, tail.length - footerLen, tail.length);
      } else {
        return readTail(fs, status, footerLen);
      }
    }
  }

  public static Footer readFooter(Configuration configuration, Path file,
      FileStatsContainer fileStats) throws IOException {
      return new CachingParquetFooterReader(configuration, new FooterByteReader()).readFooter(
      configuration, file, fileStats);
  }

  public static Footer readFooter(Configuration conf, Path file,
      FileStatsContainer fileStats, FileStatus status) throws IOException {
    CachingParquetFooterReader reader =
            new CachingParquetFooterReader(conf, new FooterByteReader());
    // The caller's FileStatus is passed on only when skipping getFileStatus is enabled and the
    // status has a positive length; otherwise null is passed.
    if (conf.getBoolean(
        "parquet.read.skip-getfilestatus.enabled",
        ParquetInputFormatEdge.DEFAULT_PARQUET_READER_SKIP_GET_STATUS) && status.getLen() > 0) {
      return reader.readFooter(conf, file, fileStats, status);
    } else {
      return reader.readFooter(conf, file, fileStats, null);
    }
  }

  public static Footer readFooter(Configuration configuration, Path file) throws IOException {
    return new CachingParquetFooterReader(configuration, new FooterByteReader()).readFooter(
        configuration, file, null);
  }

  @Override
  public void close() throws IOException {
    // The staleness check runs first; the finally block makes sure every release still happens if
    // it throws.
    try {
      if (cacheStalenessChecker != null) {
        cacheStalenessChecker.checkForStaleness();
      }
    } finally {
      // The iterator is null when the constructor failed before pinAllEntries finished; creating
      // one here lets the loop release the groups already built.
      if (rowGroupsIter == null && rowGroups != null) {
        rowGroupsIter = rowGroups.iterator();
      }
      // The current group has already left the iterator, so it is released here and not again in
      // the loop.
      if (currentPreparedRowGroup != null) {
        currentPreparedRowGroup.release();
      }
      if (rowGroupsIter != null) {
        while (rowGroupsIter.hasNext()) {
          rowGroupsIter.next().release();
        }
      }

      // Releases the codec factory through the underlying reader when one exists, and directly
      // otherwise.
      if (underlyingReader != null) {
        underlyingReader.close();
      } else if (codecFactory != null) {
        codecFactory.release();
      }
      // Metrics are merged even when the staleness check or a release throws.
      ThreadLocalFileScanMetrics.merge(metrics);
    }
  }

  /**
   * For each column chunk of each block, builds its page-cache key and removes its disk-cache
   * chunk, then invalidates all collected page-cache keys in one batch and drops the cached footer
   * for the path.
   */
  static CachingPageReadStore.PageCache.InvalidationResult handleStaleCache(
      Path path,
      long modifiedTime,
      List<BlockMetaData> blocks) {
    ArrayList<List<String>> entryKeys = new ArrayList<>();

    blocks.forEach(block -> block.getColumns().forEach(column -> {
      entryKeys.add(CachingParquetFileReader.generateEntryKey(
          path.toString(),
          modifiedTime,
          block.getStartingPos(),
          column.getPath()));
      DiskCache diskCache = DiskCache.global();
      // The disk-cache pin uses the column chunk's own starting position, while the page-cache key
      // above uses the block's starting position.
      DiskCache.Handle diskPin = diskCache.pinColumnChunk(
          path.toString(),
          modifiedTime,
          column.getStartingPos());
      diskCache.remove(diskPin);
      // The handle from pinColumnChunk is unpinned after removal.
      diskCache.unpin(diskPin);
    }));

    CachingPageReadStore.PageCache.InvalidationResult res =
        CachingPageReadStore.cache.invalidateEntries(entryKeys); // Invalidate the cache

    CachingParquetFooterReader.invalidateCacheEntry(path);

    return res;
  }

}
