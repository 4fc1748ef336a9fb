package com.nortevik.sql.io.parquet;

import com.nortevik.sql.io.RowIndexFilter;
import com.nortevik.sql.transaction.tahoe.storage.dv.GlobalDeletionVectorCaches;

import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.Type;
import org.apache.parquet.schema.Types;
import org.apache.spark.TaskContext;
import org.apache.spark.executor.TaskMetrics;
import org.apache.spark.executor.TaskMetricsEdge;
import org.apache.spark.memory.MemoryMode;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.execution.ColumnarBatchWithRescuedData;
import org.apache.spark.sql.execution.datasources.FileFormat;
import org.apache.spark.sql.execution.datasources.RowIndexUtil;
import org.apache.spark.sql.execution.datasources.parquet.ParquetRowIdUtil;
import org.apache.spark.sql.execution.datasources.parquet.ParquetSchemaConverter;
import org.apache.spark.sql.execution.datasources.parquet.ParquetToSparkSchemaConverter;
import org.apache.spark.sql.execution.datasources.parquet.SpecificParquetRecordReaderBase;
import org.apache.spark.sql.execution.datasources.parquet.VectorizedParquetRecordReaderBaseEdge;
import org.apache.spark.sql.execution.vectorized.ColumnVectorUtilsEdge;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector;
import org.apache.spark.sql.execution.vectorized.OnHeapColumnVector;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;
import org.apache.spark.sql.execution.vectorized.WritableColumnVectorEdge;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;

import scala.Option;

/**
 * Extension of VectorizedParquetRecordReader that customizes the reader
 * behavior and works with CachingParquetFileReader.
 */
public class DatabricksVectorizedParquetRecordReader extends VectorizedParquetRecordReaderBaseEdge {
  // The vectorization model allocates these column vectors based on the number of rows in the batch.
  private WritableColumnVector[] columnVectors;
  private VectorizedFieldReader[] columnReaders;
  protected ParquetReaderConfiguration config;

  /**
   * @param convertTz the timezone used to convert timestamps.
   * @param datetimeRebaseMode the mode used to rebase dates.
   * @param int96RebaseMode the mode used to rebase int96 timestamps.
   * @param useOffHeap propagated to the super class.
   * @param capacity propagated to the super class.
   */
  public DatabricksVectorizedParquetRecordReader(
      ZoneId convertTz,
      String datetimeRebaseMode,
      String int96RebaseMode,
      boolean useOffHeap,
      int capacity,
      ParquetReaderConfiguration config) {
    super(convertTz, datetimeRebaseMode, int96RebaseMode, useOffHeap, capacity);
    this.config = config;
  }

  public DatabricksVectorizedParquetRecordReader(ParquetReaderConfiguration configuration) {
    // Defaults when only a configuration is given: the JVM's default zone, "CORRECTED" rebasing
    // for both dates and int96, on-heap vectors, and 4096 rows per batch.
    super(ZoneId.systemDefault(), "CORRECTED", "CORRECTED", false, 4096);
    this.config = configuration;
  }

  public DatabricksVectorizedParquetRecordReader() {
    this(new ParquetReaderConfiguration(false, false));
  }

  /**
   * A class to materialize the row index for a row. The row index is only
   * materialized if the parquet schema contains a specific field
   */
  public static class RowIndexGenerator {
    private int rowIndexColumnIdx;
    private long currentRowIdx;

    public static String ROW_INDEX_COLUMN_NAME = FileFormat.ROW_INDEX_TEMPORARY_COLUMN_NAME();

    RowIndexGenerator(int rowIndexColumnIdx) {
      this.rowIndexColumnIdx = rowIndexColumnIdx;
    }

    /**
     * Writes consecutive indexes starting at currentRowIdx and carries the counter into the next
     * batch. For example, with currentRowIdx 100 and numRows 3 it writes 100, 101, 102 and leaves
     * the counter at 103.
     */
    public void populateRowIndex(WritableColumnVector[] columnVectors, int numRows) {
      WritableColumnVector c = columnVectors[rowIndexColumnIdx];
      for (int i = 0; i < numRows; i++) {
        c.putLong(i, currentRowIdx + i);
      }
      currentRowIdx += numRows;
    }

    /**
     * Returns null when the schema has no row-index column, so every caller must null-check.
     */
    public static RowIndexGenerator createWithSchema(StructType schema) {
      int rowIdxColIdx = RowIndexUtil.findRowIndexColumnIndexInSchema(schema);

      if (rowIdxColIdx >= 0) {
        return new RowIndexGenerator(rowIdxColIdx);
      } else {
        return null;
      }
    }

    /**
     * Called at each row-group boundary, because the file position of a row group is not the count
     * of rows this reader has returned.
     */
    public void setCurrentRowIndex(long rowGroupStartingRowIdx) {
      currentRowIdx = rowGroupStartingRowIdx;
    }
  }
  private RowIndexGenerator rowIndexGenerator = null;

  public RowIndexFilter rowIndexFilter;

  /**
   * A class to materialize the skip row for a row. The skip row is only
   * materialized if the parquet schema contains a specific field
   */
  public static class SkipRowGenerator {
    public static String SKIP_COLUMN_NAME =
      "_databricks_internal_edge_computed_column_skip_row";
    private int skipRowColumnIndex;
    private long currentRowIdx;
    private RowIndexFilter rowIndexFilter;

    SkipRowGenerator(int skipRowColumnIdx, RowIndexFilter rowIndexFilter) {
      this.skipRowColumnIndex = skipRowColumnIdx;
      this.rowIndexFilter = rowIndexFilter;
      this.currentRowIdx = 0;
    }
    public void setCurrentRowIndex(long rowGroupStartingRowIdx) {
      currentRowIdx = rowGroupStartingRowIdx;
    }
    /**
     * Marks rows in the half-open range [currentRowIdx, currentRowIdx + numRows) as the filter
     * decides. The counter advances by numRows whether or not a filter is set.
     */
    public void populateSkipRow(WritableColumnVector[] columnVectors, int numRows) {
      WritableColumnVector c = columnVectors[skipRowColumnIndex];
      if (rowIndexFilter != null) {
        rowIndexFilter.materializeIntoVector(currentRowIdx, currentRowIdx + numRows, c);
      } else {
        c.putBooleans(0, numRows, false); // if nothing is filtered, there is no skip row
      }
      currentRowIdx += numRows;
    }
    /**
     * A filter with no skip column to write into is an error. With neither a filter nor a column,
     * there is nothing to generate and null is returned.
     */
    public static SkipRowGenerator createWithSchema(StructType schema, RowIndexFilter rowIndexFilter) {
      for (int i = 0; i < schema.fields().length; i++) {
        if (schema.fields()[i].name().equals(SKIP_COLUMN_NAME)) {
          return new SkipRowGenerator(i, rowIndexFilter);
        }
      }
      if (rowIndexFilter == null) return null;
      throw new RuntimeException("A RowIndexFilter was provided, but the schema did not include the materialization column");
    }
  }
  private SkipRowGenerator skipRowGenerator = null;

  /**
   * A class to (optionally) materialize the row ID for a row.
   *
   * Rows without a stored row ID get the base row ID plus their row index.
   */
  public static class RowIdGenerator {
    /** Base row ID, or -1 to not generate a row ID at all. */
    private final long baseRowId;
    /** Index of the row-id column in the schema, only applicable if {@code baseRowId >= 0}. */
    private final int rowIdColumnIndex;
    /** Index of the current row to be populated by this generator. */
    private long currentRowIndex = 0;

    public RowIdGenerator(
        long baseRowId,
        int rowIdColumnIndex) {
      this.baseRowId = baseRowId;
      this.rowIdColumnIndex = rowIdColumnIndex;
    }

    /** Generates the row IDs for the `numRows` rows in the given `columnVectors`. */
    public void populateRowIds(WritableColumnVector[] columnVectors, int numRows) {
      WritableColumnVector c = columnVectors[rowIdColumnIndex];

      if (baseRowId >= 0) {
        for (int i = 0; i < numRows; ++i) {
          // Only fill in rows for which no row ID was read from the file.
          if (c.isNullAt(i)) {
            c.putLong(i, baseRowId + currentRowIndex);
            c.putNotNull(i);
          }
          ++currentRowIndex;
        }
      }
    }

    /**
     * baseRowId is unboxed when the row-id column is present, so it must be set before initBatch
     * in that case.
     */
    public static RowIdGenerator createWithSchema(StructType requestedSchema, Long baseRowId) {
      int rowIdColumnIndex = ParquetRowIdUtil.findColumnInSchema(requestedSchema);

      if (rowIdColumnIndex >= 0) {
        return new RowIdGenerator(baseRowId, rowIdColumnIndex);
      } else {
        return null;
      }
    }

    public void setCurrentRowIndex(long rowGroupStartingRowIdx) {
      currentRowIndex = rowGroupStartingRowIdx;
    }
  }

  /** Base ID for populating row IDs in `RowIdGenerator`. Ignored if -1. */
  public Long baseRowId = null;

  private RowIdGenerator rowIdGenerator = null;

  /**
   * A cursor over the leaf columns of requestedSchema, in leaf order. initializeInternal fills it.
   * populateMissingColumnsWithNullsRec and VectorizedFieldReader.getReader each consume it with
   * next(), so they must walk fields in that same order and reset() before starting.
   */
  public class Columns {
    
    private class ColumnsElem {
      ColumnDescriptor desc;
      boolean isMissing;
      PageReader pageReader;

      ColumnsElem(ColumnDescriptor desc, boolean isMissing) {
        this.desc = desc;
        this.isMissing = isMissing;
      }
    }

    private List<ColumnsElem> columns = new ArrayList<ColumnsElem>();
    private int curr = 0;
    
    public void addColumn(ColumnDescriptor desc, boolean isMissing) {
      columns.add(new ColumnsElem(desc, isMissing));
    }

    public ColumnDescriptor getCurrentColumnDescriptor() {
      assert curr < columns.size();
      return columns.get(curr).desc;
    }

    public boolean isCurrentColumnMissing() {
      assert curr < columns.size();
      return columns.get(curr).isMissing;
    }

    public void setPageReader(PageReader pageReader) {
      assert curr < columns.size();
      columns.get(curr).pageReader = pageReader;
    }

    public PageReader getCurrentColumnPageReader() {
      assert curr < columns.size();
      return columns.get(curr).pageReader;
    }

    /**
     * Returns false once the cursor has moved past the last column. Callers use this to end a
     * do/while loop.
     */
    public boolean next() {
      ++curr;
      return curr < columns.size();
    }

    public void reset() {
      curr = 0;
    }

    public int size() {
      return columns.size();
    }
  }
  
  private Columns columns = new Columns();
  
  @Override
  public void initBatch(MemoryMode memMode, StructType partitionColumns,
      InternalRow partitionValues) {
    // combinedSchema holds the columns of sparkSchema followed by the partition columns
    StructType combinedSchema = new StructType();
    for (StructField sf : sparkSchema.fields()) {
      combinedSchema = combinedSchema.add(sf);
    }
    if(partitionColumns!=null){
      for (StructField sf : partitionColumns.fields()) {
        combinedSchema = combinedSchema.add(sf);
      }
    }
    if (config.nativeReaderEnabled()) {
      // The native reader forces off-heap vectors, whatever memMode the caller passed.
      memMode = MemoryMode.OFF_HEAP;
    }

    if (memMode == MemoryMode.OFF_HEAP) {
      columnVectors = OffHeapColumnVector.allocateColumns(capacity, combinedSchema);
    } else {
      columnVectors = OnHeapColumnVector.allocateColumns(capacity, combinedSchema);
    }
    // populate existence default values in columnVectors
    if (sparkRequestedSchema != null) {
      for (int colIdx = 0; colIdx < sparkRequestedSchema.fields().length; colIdx++) {
        Object defaultValue = sparkRequestedSchema.existenceDefaultValues()[colIdx];
        if (defaultValue != null) {
          // Fills all capacity slots with the default. Columns present in the file overwrite these
          // values when read.
          columnVectors[colIdx].appendObjects(capacity, defaultValue);
        }
      }
    }
    // populate partition values to columnVectors
    if (partitionColumns != null) {
      // Partition vectors follow the sparkSchema columns, at the same offsets as in
      // combinedSchema.
      int partitionIdx = sparkSchema.fields().length;
      for (int i = 0; i < partitionColumns.fields().length; i++) {
        ColumnVectorUtilsEdge.populate(columnVectors[i + partitionIdx], partitionValues, i);
        // Marked constant so that the per-batch reset() in nextBatch keeps the partition value
        // instead of clearing it.
        columnVectors[i + partitionIdx].setIsConstant();
      }
    }

    if (shouldRescueData() && hasRescuedData()) {
      String rescuedFilePath = rescuedFilePathKey.orElse(null);
      String filePathColumn = rescuedFilePath;
      boolean filePathColumnExistsInRequiredSchema =
          combinedSchema.getFieldIndex(rescuedFilePath).isDefined() ||
              sparkDataSchema.map(schema -> schema.getFieldIndex(rescuedFilePath).isDefined()).orElse(false);
      // Passing a null path column keeps the batch from adding the file path a second time.
      if (filePathColumnExistsInRequiredSchema) {
        // The file path column is already part of the schema
        filePathColumn = null;
      }

      columnarBatch = ColumnarBatchWithRescuedData.buildFromParquetReaderInputs(
                columnVectors,
                combinedSchema,
                sparkRequestedReadableSchema.get(),
                Optional.ofNullable(partitionColumns).orElse(new StructType()),
                sparkRescuedSchema.get(),
                rescuedDataColumn.get(),
                Option.apply(filePathColumn),
                Option.apply(file).map(f -> f.toString()));
    } else {
      columnarBatch = new ColumnarBatch(columnVectors);
    }

    // Populate nulls for all missing columns.
    populateMissingColumnsWithNulls();
    
    // Set up the generators for the row index, skip row and row ID columns.
    rowIndexGenerator = RowIndexGenerator.createWithSchema(sparkSchema);
    // Throws if a rowIndexFilter is set but sparkSchema lacks the skip column.
    skipRowGenerator = SkipRowGenerator.createWithSchema(sparkSchema, rowIndexFilter);
    rowIdGenerator = RowIdGenerator.createWithSchema(
      sparkRequestedSchema,
      baseRowId);
  }
  
  private void populateMissingColumnsWithNulls() {
    List<WritableColumnVector> vectors = new ArrayList<>();
    // Only the file-backed columns are walked. The partition vectors after them never take nulls
    // here.
    for (int i = 0; i < requestedSchema.getFieldCount(); i++) {
      vectors.add(columnVectors[i]);
    }
    columns.reset();

    List<Boolean> hasDefaults = new ArrayList<Boolean>();
    // The rescued-data column is not in sparkRequestedSchema, so every index past its size gets no
    // default.
    if (shouldRescueData()) {
      // If rescue the data, spark's requested columns do not contain rescued data column
      for (int i = 0; i < sparkRequestedSchema.size(); i++) {
        hasDefaults.add(sparkRequestedSchema != null && sparkRequestedSchema.existenceDefaultValues()[i] != null);
      }

      // Set false for the remaining columns as they have no existence default
      for (int i = sparkRequestedSchema.size(); i < vectors.size(); i++) {
        hasDefaults.add(false);
      }
    } else {
      for (int i = 0; i < vectors.size(); i++) {
        hasDefaults.add(sparkRequestedSchema != null && sparkRequestedSchema.existenceDefaultValues()[i] != null);
      }
    }

    populateMissingColumnsWithNullsRec(requestedSchema.asGroupType(), vectors, hasDefaults);
  }

  // Returns whether a parquet LIST type is 3-level (true for 3-level, false for 2-level).
  public static boolean parquetListIs3Level(Type listType) {
    // Recognises the two-level list layouts. A repeated primitive, a repeated group with several
    // fields, a group named "array", or one named "<list>_tuple" (for example "tags_tuple" under a
    // list "tags") is the element itself. Any other layout wraps the element in one more group.
    assert(listType.getOriginalType() == OriginalType.LIST);
    assert(!listType.isPrimitive());

    // A LIST group has exactly one repeated field.
    assert(listType.asGroupType().getFieldCount() == 1);
    Type middleType = listType.asGroupType().getFields().get(0);
    assert(middleType.getRepetition() == Type.Repetition.REPEATED);
    if (middleType.isPrimitive()) {
      return false;
    }

    // If the middle type of a list has more than one field, it can't be 3-level.
    if (middleType.asGroupType().getFieldCount() != 1) {
      return false;
    }
    // If the middle type's name is "array", it can't be 3-level.
    if (middleType.getName().equals("array")) {
      return false;
    }
    // If the middle type's name is list's name + "_tuple", it can't be 3-level.
    if (middleType.getName().equals(listType.getName() + "_tuple")) {
      return false;
    }
    // So otherwise, we are in 3-level form
    return true;
  }

  // Sets the vectors of columns missing from the file (and without a default value) to all-null.
  // Return `true` if the vectors have non-missing value.
  private boolean populateMissingColumnsWithNullsRec(
      GroupType parquetSchema, List<WritableColumnVector> columnVectors, List<Boolean> hasDefaults) {
    List<Type> fields = parquetSchema.getFields();
    // fields and vectors are matched by position, so their sizes must agree.
    assert(columnVectors.size() == fields.size());
    boolean outputHasNonMissingColumns = false;
    for (int i = 0; i < fields.size(); i++) {
      Type field = fields.get(i);
      WritableColumnVector vector = columnVectors.get(i);

      // A repeated field is read as an array.
      if (field.isRepetition(Type.Repetition.REPEATED)) {
        assert(WritableColumnVectorEdge.isArray(vector));
        vector = vector.arrayData();
      }

      // Descend through (possibly nested) LISTs down to the element type.
      while (field.getOriginalType() == OriginalType.LIST) {
        boolean is3Level = parquetListIs3Level(field);

        // Step into the repeated field of the LIST
        field = field.asGroupType().getFields().get(0);

        // For a 3-level LIST, step further into the element field
        if (is3Level) {
          field = field.asGroupType().getFields().get(0);
        }

        assert(WritableColumnVectorEdge.isArray(vector));
        vector = vector.arrayData();
      }

      // hasDefaults is null below the top level unless the enclosing column has a default, in which
      // case every nested field counts as having one.
      boolean hasDefault = hasDefaults != null && hasDefaults.get(i);
      if (field.isPrimitive()) {
        // Row-index and skip columns are filled later by their generators and must not be nulled
        // here. A column with a default keeps the values written in initBatch.
        if (columns.isCurrentColumnMissing() && !field.getName().equals(RowIndexGenerator.ROW_INDEX_COLUMN_NAME) &&
        !field.getName().equals(SkipRowGenerator.SKIP_COLUMN_NAME) && !hasDefault) {
          // Leave the rescued data column untouched when there is rescued data
          if (!field.getName().equals(rescuedDataColumn.orElse(null)) || !hasRescuedData()) {
            // This nulls the outer vector, not the unwrapped element vector, so a missing list
            // element column makes the whole top-level value null.
            columnVectors.get(i).setAllNull();
          }
        } else {
          outputHasNonMissingColumns = true;
        }
        // Each primitive leaf consumes exactly one cursor position, whether it is present or
        // missing.
        columns.next();
      } else {
        if (field.getOriginalType() == OriginalType.MAP || field.getOriginalType() == OriginalType.MAP_KEY_VALUE) {
          // A map entry has two constituents: key and value.
          List<WritableColumnVector> tupleMembers = new ArrayList<>();
          // The map's first field is the repeated key/value group. Children 0 and 1 of the map
          // vector hold keys and values.
          for (int childrenIndex = 0; childrenIndex < 2; childrenIndex++) {
            tupleMembers.add(vector.getChild(childrenIndex));
          }
          if (populateMissingColumnsWithNullsRec(((Type) field.asGroupType().getFields().get(0)).asGroupType(),
                                                 tupleMembers, hasDefault ? Collections.nCopies(2, true) : null) || hasDefault) {
            outputHasNonMissingColumns = true;
          } else {
            // A group with no present leaves and no default is null as a whole, not a value with
            // all-null children.
            columnVectors.get(i).setAllNull();
          }
        } else {
          // STRUCT types are here
          int actualFields = field.asGroupType().getFieldCount();
          List<WritableColumnVector> childrenVectors = new ArrayList<>();
          for (int childrenIndex = 0; childrenIndex < actualFields; childrenIndex++) {
            childrenVectors.add(vector.getChild(childrenIndex));
          }
          if (populateMissingColumnsWithNullsRec(field.asGroupType(), childrenVectors,
                hasDefault ? Collections.nCopies(actualFields, true) : null) || hasDefault) {
            outputHasNonMissingColumns = true;
          } else {
            columnVectors.get(i).setAllNull();
          }
        }
      }
    }
    return outputHasNonMissingColumns;
  }

  private void updateTaskMetrics() {
    TaskContext taskContext = TaskContext.get();
    // Without a task context, as outside a Spark task, no metrics are recorded.
    if (taskContext == null) return;
    TaskMetrics taskMetrics = taskContext.taskMetrics();
    TaskMetricsEdge.setParquetCacheDiskUsage(taskMetrics, CachingPageReadStore.cache.getDiskUsage());
    TaskMetricsEdge.setParquetCacheMetadataSize(taskMetrics, CachingParquetFooterReader.getMetadataCacheSize());
    TaskMetricsEdge.setDVMemCacheSize(taskMetrics, GlobalDeletionVectorCaches.getMemCacheSize());
    TaskMetricsEdge.setDVDiskCacheSize(taskMetrics, GlobalDeletionVectorCaches.getDiskCacheSize());
  }
  @Override
  public boolean nextBatch() throws IOException {
    for (WritableColumnVector vector : columnVectors) {
      vector.reset();
    }
    // Zeroed first, so that after the last row the batch reports no rows.
    columnarBatch.setNumRows(0);
    if (rowsReturned >= totalRowCount) {
      updateTaskMetrics();
      return false;
    }
    checkEndOfRowGroup();

    // Never reads past the row groups loaded so far. With capacity 4096, 10000 rows loaded and
    // 8192 returned, num is 1808.
    int num = (int) Math.min((long) capacity, totalCountLoadedSoFar - rowsReturned);
    for (int i = 0; i < columnReaders.length; ++i) {
      // Null readers are skipped and their vectors are left as initBatch prepared them.
      if (columnReaders[i] == null) continue;
      columnReaders[i].readBatch(num, columnVectors[i]);
    }
    if (rowIndexGenerator != null) {
      rowIndexGenerator.populateRowIndex(columnVectors, num);
    }
    if (skipRowGenerator != null) {
      skipRowGenerator.populateSkipRow(columnVectors, num);
    }
    // Must come after the column reads, since it only fills the rows still null after reading.
    if (rowIdGenerator != null) {
      rowIdGenerator.populateRowIds(columnVectors, num);
    }
    rowsReturned += num;
    columnarBatch.setNumRows(num);
    numBatched = num;
    batchIdx = 0;
    updateTaskMetrics();
    return true;
  }


  /**
   * Initializes the reader for the given file, reading its footer through
   * `CachingParquetFileReader` and projecting the given top-level columns
   * (all columns if `columns` is null).
   */
  public void initializeCached(String filePath, List<String> columns) throws IOException {
    Configuration configuration = new Configuration();
    configuration.set(
        "spark.sql.parquet.binaryAsString",
        "false");
    configuration.set(
        "spark.sql.parquet.int96AsTimestamp",
        "false");
    configuration.set(
        "spark.sql.parquet.writeLegacyFormat",
        "false");
    configuration.set(
        "spark.sql.parquet.int64AsTimestampMillis",
        "false");
    configuration.set("spark.sql.caseSensitive", "false");
    configuration.set("spark.sql.parquet.inferTimestampNTZ.enabled", "true");
    configuration.set("spark.sql.legacy.parquet.nanosAsLong", "false");
    file = new Path(filePath);
    FileSystem fs = file.getFileSystem(configuration);
    FileStatus fileStatus = fs.getFileStatus(file);
    long length = fileStatus.getLen();
    // The file's length bounds the footer range parsed below.
    fileStatus.getModificationTime();
    FileStatsContainer fileStats = new FileStatsContainer();
    ParquetMetadata footer = CachingParquetFileReader.readFooter(configuration,
        file,
        fileStats).parseMetadata(ParquetMetadataConverter.range(0, length));
    List<BlockMetaData> blocks = footer.getBlocks();

    // Build up `requestedSchema` and `sparkSchema`
    this.fileSchema = footer.getFileMetaData().getSchema();
    // Only top-level fields can be projected
    if (columns == null) {
      requestedSchema = fileSchema;
    } else {
      // An empty list projects no columns at all, while null projects every column.
      if (columns.size() > 0) {
        Types.MessageTypeBuilder builder = Types.buildMessage();
        for (String s: columns) {
          // Only top-level names are accepted. Any unknown name fails the whole initialization.
          if (!fileSchema.containsField(s)) {
            throw new IOException("Can only project existing columns. Unknown field: " + s + " File schema:\n" +
                fileSchema);
          }
          builder.addFields(fileSchema.getType(s));
        }
        requestedSchema = builder.named(ParquetSchemaConverter.SPARK_PARQUET_SCHEMA_NAME());
      } else {
        requestedSchema = ParquetSchemaConverter.EMPTY_MESSAGE();
      }
    }

    ParquetToSparkSchemaConverter converter = new ParquetToSparkSchemaConverter(configuration);
    this.sparkSchema = converter.convert(requestedSchema);
    this.sparkRequestedSchema = this.sparkSchema;
    ParquetFileReaderInterface parquetFileReader = new CachingParquetFileReader(
        configuration,
        footer,
        file,
        blocks,
        requestedSchema.getColumns(),
        fileStats);
    // The total counts only the rows of the row groups the reader keeps. nextBatch stops once
    // rowsReturned reaches this total.
    this.totalRowCount = parquetFileReader.getFilteredRecordCount();
    reader = new VectorizedParquetRecordReaderBaseEdge.ParquetRowGroupReaderImpl(parquetFileReader);

    this.initializeInternal();
  }

  @Override
  protected void initializeInternal() throws IOException, UnsupportedOperationException {
    // Check that the requested schema is supported.
    List<ColumnDescriptor> columns = requestedSchema.getColumns();
    for (int i = 0; i < columns.size(); ++i) {
      String[] path = requestedSchema.getPaths().get(i);
      if (fileSchema.containsPath(path)) {
        // A column present in the file must match the requested descriptor exactly. A differing
        // type or repetition is rejected rather than converted.
        if (!fileSchema.getColumnDescription(path).equals(columns.get(i))) {
          throw new UnsupportedOperationException("Schema evolution not supported.");
        }
        this.columns.addColumn(columns.get(i), false);
      } else {
        // A maximum definition level of 0 means the column is required, so it cannot be treated as
        // all-null.
        if (columns.get(i).getMaxDefinitionLevel() == 0) {
          // Column is missing in data but the required data is non-nullable. This file is invalid.
          throw new IOException("Required column is missing in data file. Col: " + Arrays.toString(path));
        }
        this.columns.addColumn(columns.get(i), true);
      }
    }
    ReadTypeIncompatibilityLogger.setClusterID(configuration);
  }

  @Override
  protected void checkEndOfRowGroup() throws IOException {
    // If `rowsReturned == totalCountLoadedSoFar`, then we've read all the rows
    // In the row group. In this case, we should read in the next row group.
    if (rowsReturned != totalCountLoadedSoFar) return;
    PageReadStore pages = reader.readNextRowGroup();
    if (pages == null) {
      throw new IOException("expecting more rows but reached last block. Read "
          + rowsReturned + " out of " + totalRowCount);
    }
    if (columns.size() > 0) {
      columns.reset();
      do {
        // Missing columns get no page reader. Their readers rely on the missing flag instead.
        if (!columns.isCurrentColumnMissing()) {
          columns.setPageReader(pages.getPageReader(columns.getCurrentColumnDescriptor()));
        }
      } while (columns.next());
    }

    // The previous row group's readers are closed before being replaced, since their references
    // are dropped below.
    closeColumnReaders();

    int numColumns = requestedSchema.getFieldCount();

    this.columnReaders = new VectorizedFieldReader[numColumns];
    // getReader advances the cursor by the leaves of each field, so it must restart at the first
    // column.
    columns.reset();
    for (int i = 0; i < numColumns; ++i) {
      columnReaders[i] = VectorizedFieldReader.getReader(requestedSchema.getFields().get(i), columns, 0, 0, 0, config, false,
        datetimeRebaseMode, datetimeRebaseTz, int96RebaseMode, int96RebaseTz, writerVersion);
    }
    totalCountLoadedSoFar += pages.getRowCount();

    // The starting index is looked up only when some generator will use it. Otherwise -1 stays
    // unused.
    long rowGroupStartingRowIdx = -1;
    if (rowIndexGenerator != null || skipRowGenerator != null || rowIdGenerator != null) {
      rowGroupStartingRowIdx = this.getRowGroupStartingRowIdx(this.reader.getCurrentRowGroup().getStartingPos());
    }
    if (rowIndexGenerator != null) {
      rowIndexGenerator.setCurrentRowIndex(rowGroupStartingRowIdx);
    }
    if (skipRowGenerator != null) {
      skipRowGenerator.setCurrentRowIndex(rowGroupStartingRowIdx);
    }
    if (rowIdGenerator != null) {
      rowIdGenerator.setCurrentRowIndex(rowGroupStartingRowIdx);
    }
  }

  /**
   * Safe before the first row group is loaded and with null entries.
   */
  private void closeColumnReaders() {
    if (columnReaders == null) return;
    for (VectorizedFieldReader columnReader : columnReaders) {
      if (columnReader != null) {
        columnReader.close();
      }
    }
  }

  @Override
  public void close() throws IOException {
    super.close();
    closeColumnReaders();
  }
}
