/*
 * Reads a Parquet file through row groups whose column chunks are fetched ahead via a shared
 * prefetch queue. The constructor parses the footer and resolves the requested schema, through
 * either the rescued-data path or the standard read support. It drops row groups that statistics
 * prove cannot match the filter, prepares each survivor with the caching settings, and builds one
 * PrefetchedRowGroupReader for it. queueFetches must be called to put those readers on the queue
 * before readNextRowGroup polls them in order, closing the previous one each time. close reports
 * metrics, frees all readers and row groups, releases the codec factory and finally runs the cache
 * staleness check.
 */
package com.nortevik.sql.io.parquet.prefetching;

import com.nortevik.sql.DatabricksSQLConf;
import com.nortevik.sql.execution.ThreadLocalFileScanMetrics;
import com.nortevik.sql.io.RowIndexFilter;
import com.nortevik.sql.io.caching.CachingUtils;
import com.nortevik.sql.io.parquet.CacheStalenessChecker;
import com.nortevik.sql.io.parquet.CachingPageReadStore;
import com.nortevik.sql.io.parquet.Footer;
import com.nortevik.sql.io.parquet.ParquetFileReaderInterface;
import com.nortevik.sql.io.parquet.PreparedParquetRowGroup;
import com.nortevik.sql.util.ParquetRescuedSchemaUtils;
import com.nortevik.sql.util.ParquetRescuedSchemaUtils$;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;

import javax.annotation.Nullable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.filter2.predicate.FilterPredicate;
import org.apache.parquet.filter2.predicate.LogicalInverseRewriter;
import org.apache.parquet.filter2.statisticslevel.StatisticsFilter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ColumnPath;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import org.apache.spark.TaskContext;
import org.apache.spark.sql.execution.datasources.parquet.ParquetFilterPredicateFactory;
import org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupport;
import org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupport$;
import org.apache.spark.sql.execution.datasources.parquet.ParquetReadSupportEdge;
import org.apache.spark.sql.internal.SQLConf;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.types.StructType$;
import org.apache.spark.unsafe.memory.MemoryAllocator;

import scala.Option;
import scala.Tuple3;

/**
 * Parquet file reader that serves row groups from column chunks prefetched through
 * `ParquetPrefetchQueue`. Each surviving row group gets a `PrefetchedRowGroupReader`, which is
 * queued for fetching and later turned into a page read store.
 */
public class PrefetchingParquetFileReader implements ParquetFileReaderInterface {

  private final ParquetFile file;
  private final Footer footer;
  private final ParquetMetadata metadata;
  private final MessageType requestedSchema;
  /**
   * The three Spark schemas are set only on the rescued-data path; otherwise their getters return
   * null.
   */
  private StructType sparkRescuedSchema;
  private StructType sparkRequestedReadableSchema;
  private StructType sparkFinalReadSchema;
  private final PrefetchedConsecutiveChunks entireFile;
  private final List<BlockMetaData> blocks;
  /**
   * Readers for the surviving row groups in file order; readNextRowGroup removes them one at a
   * time.
   */
  private final Queue<PrefetchedRowGroupReader> rowGroupReaders = new ArrayDeque<>();
  private PrefetchedRowGroupReader currentRowGroupReader = null;
  private final List<PreparedParquetRowGroup> rowGroups = new ArrayList<>();
  private final CacheStalenessChecker cacheStalenessChecker;

  /**
   * Only ParquetReadSupport is accepted, since the clipping below is that class's own logic.
   */
  private static MessageType getRequestedSchema(
      ParquetMetadata parquetMetadata, StructType requestedFields, Configuration configuration) {
    if (!configuration
        .get("parquet.read.support.class")
        .equals(ParquetReadSupport.class.getName())) {
      throw new IllegalArgumentException(
          "PrefetchingParquetFileReader only supports ParquetReadSupport");
    }

    return ParquetReadSupport$.MODULE$.getRequestedSchema(
        parquetMetadata.getFileMetaData().getSchema(), requestedFields, configuration, true);
  }

  /**
   * Maps each requested leaf column's path to its descriptor, so that column chunks from the row
   * group metadata can be matched to descriptors. The key set also tells each prepared row group
   * which columns are present.
   */
  private Map<ColumnPath, ColumnDescriptor> selectPresentColumns() {
    Map<ColumnPath, ColumnDescriptor> selectedColumns = new HashMap<>();
    for (ColumnDescriptor column : requestedSchema.getColumns()) {
      selectedColumns.put(ColumnPath.get(column.getPath()), column);
    }
    return selectedColumns;
  }

  PrefetchingParquetFileReader(
      ParquetFile file,
      Footer footer,
      MemoryAllocator allocator,
      @Nullable PrefetchedConsecutiveChunks entireFile)
      throws IOException {
    this.file = file;
    this.footer = footer;
    this.entireFile = entireFile;
    this.metadata = footer.parseMetadata(file.options.getMetadataFilter());
    boolean parquetCachingOnForPath =
        CachingUtils.isParquetCachingOnForPath(file.filePath, file.configuration);

    boolean unifiedCachingOnForPath = CachingUtils.isUnifiedCacheOn(file.configuration);

    // Check whether the compressed caching is enabled for this session
    String compressedCachingEnabledSQL =
        file.configuration.get(DatabricksSQLConf.IO_COMPRESSED_CACHE_ENABLED().key());
    // Starts from the configured ratio (or its default). A session-level compressed-cache flag,
    // when set, replaces it with the override value for that flag.
    double autoCompressionRatio =
        file.configuration.getDouble(
            DatabricksSQLConf.IO_CACHE_AUTO_COMPRESSION_RATIO().key(),
            (Double) DatabricksSQLConf.IO_CACHE_AUTO_COMPRESSION_RATIO().defaultValue().get());

    if (compressedCachingEnabledSQL != null) {
      autoCompressionRatio =
          CachingPageReadStore.getAutoCompressionRatioOverrideValue(
              Boolean.parseBoolean(compressedCachingEnabledSQL));
    }

    boolean shouldBypassCacheOnMiss = CachingUtils.shouldBypassDeltaCacheOnMiss(file.configuration);

    String rescuedDataColumnName =
        file.configuration.get(ParquetReadSupportEdge.RESCUED_DATA_COLUMN_KEY());
    boolean failOnUnknownFields =
        file.configuration.getBoolean(ParquetReadSupportEdge.FAIL_ON_UNKNOWN_FIELDS_KEY(), false);

    // Rescue handling applies when a rescued-data column is named or unknown fields must fail the
    // read.
    boolean isRescueEnabled = rescuedDataColumnName != null || failOnUnknownFields;

    if (isRescueEnabled) {
      final MessageType parquetSchemaInFile = getFooter().getFileMetaData().getSchema();
      // Optional.get throws if the data schema key is absent, so the rescue path requires that key
      // to be set.
      final StructType dataSchemaFromOptions =
          Optional.ofNullable(file.configuration.get(ParquetReadSupportEdge.DATA_SCHEMA_KEY()))
              .map(StructType$.MODULE$::fromString)
              .get();
      final StructType dataSchemaRequested = file.requestedFields;
      final boolean isCaseSensitiveSessionConfig =
          Boolean.parseBoolean(file.configuration.get(SQLConf.CASE_SENSITIVE().key()));
      final boolean isCaseSensitiveReaderConfig =
          Boolean.parseBoolean(
              file.configuration.get(ParquetReadSupportEdge.READER_CASE_SENSITIVITY_KEY()));

      // The tuple holds the final read schema, the requested readable schema and the rescued
      // schema, in that order.
      Tuple3<StructType, StructType, StructType> sparkSchemas =
          ParquetRescuedSchemaUtils.findParquetRescuedSchemas(
              ParquetRescuedSchemaUtils$.MODULE$.buildCaseSensitiveConverter(file.configuration)
                  .convert(parquetSchemaInFile),
              dataSchemaFromOptions,
              dataSchemaRequested,
              scala.Option.apply(rescuedDataColumnName),
              isCaseSensitiveSessionConfig,
              isCaseSensitiveReaderConfig,
              failOnUnknownFields,
              file.filePath.toString());

      this.sparkFinalReadSchema = sparkSchemas._1();
      this.sparkRequestedReadableSchema = sparkSchemas._2();
      this.sparkRescuedSchema = sparkSchemas._3();
      // The file schema is clipped to the final read schema with case-sensitive matching, so
      // columns that differ only in case are kept apart.
      this.requestedSchema =
          ParquetRescuedSchemaUtils$.MODULE$.clipParquetSchemaCaseSensitively(
              metadata.getFileMetaData().getSchema(), sparkFinalReadSchema, file.configuration);
    } else {
      // Follow normal OSS path.
      this.requestedSchema = getRequestedSchema(metadata, file.requestedFields, file.configuration);
    }

    Map<ColumnPath, ColumnDescriptor> presentColumns = selectPresentColumns();

    // Filtering happens before preparation, so dropped row groups get no reader, are never fetched
    // and are not counted by getRecordCount.
    this.blocks = filterRowGroups(metadata.getBlocks(), file.filterFactory);
    for (BlockMetaData block : blocks) {
      rowGroups.add(
          new PreparedParquetRowGroup(
              block,
              file.filePath.toString(),
              file.fileStatsContainer,
              presentColumns.keySet(),
              parquetCachingOnForPath,
              unifiedCachingOnForPath,
              autoCompressionRatio,
              file.metrics.fileScanMetrics,
              shouldBypassCacheOnMiss));
    }

    // Determine whether to issue a fstat depending on cache config
    FileStatus fileStatus;
    // When file stats did not come from the cache, the container already has a status. Otherwise a
    // status is needed only if some row group must be read from the file; it comes from the
    // provided status, or from the file system, which is created lazily.
    if (!file.fileStatsContainer.isSetFromCache()) {
      fileStatus = file.fileStatsContainer.getFileStatus();
    } else {
      // Only retrieves the filestatus if there are actually blocks NOT in the cache.
      if (PreparedParquetRowGroup.blocksNotInCache(rowGroups).isEmpty()) {
        fileStatus = null;
      } else {
        if (file.fileSystem == null) {
          file.fileSystem = file.filePath.getFileSystem(file.configuration);
        }
        fileStatus =
            file.providedStatus != null
                ? file.providedStatus
                : file.fileSystem.getFileStatus(file.filePath);
      }
    }

    // May be null, and close checks for that.
    this.cacheStalenessChecker =
        CacheStalenessChecker.createIfNeeded(
            file.configuration, metadata, file.filePath, file.fileStatsContainer);

    // Every reader shares the same file status, column map and whole-file buffer.
    for (PreparedParquetRowGroup rowGroup : rowGroups) {

      PrefetchedRowGroupReader rowGroupReader =
          new PrefetchedRowGroupReader(
              file.fileSystem,
              fileStatus,
              metadata.getFileMetaData(),
              rowGroup,
              presentColumns,
              file.metrics,
              file.configuration,
              file.options,
              allocator,
              entireFile);
      rowGroupReaders.add(rowGroupReader);
    }
  }

  /**
   * Without a filter predicate, the input list is returned unchanged. Otherwise NOT nodes are
   * rewritten away, and each block is kept unless its column statistics show that no row can
   * match.
   */
  private List<BlockMetaData> filterRowGroups(
      List<BlockMetaData> blocks, ParquetFilterPredicateFactory filterFactory) {
    final Option<FilterPredicate> filterPredicateOption =
        filterFactory.createFilter(metadata.getFileMetaData());

    if (filterPredicateOption.isDefined()) {
      FilterPredicate filterPredicate =
          LogicalInverseRewriter.rewrite(filterPredicateOption.get());

      List<BlockMetaData> filteredBlocks = new ArrayList<>();
      for (BlockMetaData block : blocks) {
        boolean drop = StatisticsFilter.canDrop(filterPredicate, block.getColumns());
        if (!drop) {
          filteredBlocks.add(block);
        }
      }
      return filteredBlocks;
    }
    return blocks;
  }

  /**
   * The row-index fetch is queued only when at least one row group survived, and ahead of the row
   * groups. getAndReleaseRowIndexFilter retrieves under the same condition.
   */
  void queueFetches() {
    if (file.prefetchingRowIndexReader != null && !rowGroupReaders.isEmpty()) {
      file.prefetchingRowIndexReader.queueFetches(file.prefetchQueue);
    }
    for (PrefetchedRowGroupReader rowGroupReader : rowGroupReaders) {
      file.prefetchQueue.add(rowGroupReader);
    }
  }

  @Override
  public PageReadStore readNextRowGroup() throws IOException {
    // The previous row group's buffers are freed before the next one is taken, so at most one row
    // group stays open through this method.
    if (currentRowGroupReader != null) {
      currentRowGroupReader.close(file.prefetchQueue);
    }

    currentRowGroupReader = rowGroupReaders.poll();
    // An empty queue means every row group has been returned, which the caller sees as null.
    if (currentRowGroupReader == null) {
      return null;
    }

    return currentRowGroupReader.createPageReadStore();
  }

  @Override
  public PageReadStore readNextFilteredRowGroup() throws IOException {
    // Row groups were already filtered in the constructor, so filtered and unfiltered reads are
    // the same.
    return readNextRowGroup();
  }

  @Override
  public long getRecordCount() {
    // Counts only the row groups that survived statistics filtering.
    long total = 0;
    for (BlockMetaData block : getRowGroups()) {
      total += block.getRowCount();
    }
    return total;
  }

  @Override
  public long getFilteredRecordCount() {
    return getRecordCount();
  }

  @Override
  public List<BlockMetaData> getRowGroups() {
    return blocks;
  }

  @Override
  public BlockMetaData getCurrentRowGroup() {
    if (currentRowGroupReader == null) {
      return null;
    }
    return currentRowGroupReader.getMetaData();
  }

  @Override
  public ParquetMetadata getFooter() {
    return metadata;
  }

  public Map<Long, Long> getRowGroupOffsetToRowIdx() throws IOException {
    return footer.parseRowGroupOffsetToRowIdx(file.configuration);
  }

  public MessageType getRequestedSchema() {
    return requestedSchema;
  }

  public StructType getSparkRescuedSchema() {
    return sparkRescuedSchema;
  }

  public StructType getSparkRequestedReadableSchema() {
    return sparkRequestedReadableSchema;
  }

  public StructType getSparkFinalReadSchema() {
    return sparkFinalReadSchema;
  }

  /**
   * Returns null when there is no row-index reader. The filter is retrieved only if row groups
   * exist, matching when queueFetches queued it, and the row-index reader is closed in either
   * case.
   */
  public RowIndexFilter getAndReleaseRowIndexFilter() throws IOException {
    if (file.prefetchingRowIndexReader == null) {
      return null;
    }
    RowIndexFilter filter = null;
    if (!rowGroupReaders.isEmpty()) {
      filter = file.prefetchingRowIndexReader.retrieve();
    }
    file.prefetchingRowIndexReader.close();
    return filter;
  }

  /**
   * Makes close idempotent, so metrics are reported and resources freed only once.
   */
  private boolean isClosed = false;

  @Override
  public void close() throws IOException {
    if (isClosed) {
      return;
    }
    isClosed = true;

    // TaskContext.get returns null outside a Spark task, in which case task input metrics are not
    // updated.
    TaskContext taskContext = TaskContext.get();
    if (taskContext != null) {
      taskContext.taskMetrics().inputMetrics().incBytesRead(file.metrics.bytesRead);
    }
    ThreadLocalFileScanMetrics.merge(file.metrics.fileScanMetrics);

    if (file.prefetchingRowIndexReader != null) {
      file.prefetchingRowIndexReader.close();
    }

    // The current reader is closed first, then every reader that was never read, so all of them go
    // back through the queue.
    if (currentRowGroupReader != null) {
      currentRowGroupReader.close(file.prefetchQueue);
      currentRowGroupReader = null;
    }
    for (PrefetchedRowGroupReader rowGroupReader : rowGroupReaders) {
      rowGroupReader.close(file.prefetchQueue);
    }
    rowGroupReaders.clear();

    for (PreparedParquetRowGroup rowGroup : rowGroups) {
      rowGroup.release();
    }
    rowGroupReaders.clear();

    // Released after the readers are closed, since their page read stores obtained codecs from
    // this factory.
    file.options.getCodecFactory().release();

    // Runs last, after all reading and releasing are done.
    if (cacheStalenessChecker != null) {
      cacheStalenessChecker.checkForStaleness();
    }
  }
}
