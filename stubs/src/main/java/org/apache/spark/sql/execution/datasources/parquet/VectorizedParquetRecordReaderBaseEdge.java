// Stand-in for the private Spark fork's VectorizedParquetRecordReader as a base class. Stock Spark
// keeps the reader's state and steps private; the fork opened them to subclasses: the 5-argument
// constructor, the batch counters, the rebase modes and zones, the overridable steps
// (initBatch(MemoryMode, ...), initializeInternal, checkEndOfRowGroup, nextBatch), the
// rescued-data fields, a row-group reader over a ParquetFileReaderInterface that tells its current
// row group, and getRowGroupStartingRowIdx. The subclass does the column reading in those steps;
// this class opens a file split (its row groups through DirectParquetFileReader, the requested
// columns through Spark's ParquetReadSupport) and drives the steps through the stock RecordReader
// calls, as stock Spark does.
package org.apache.spark.sql.execution.datasources.parquet;

import java.io.Closeable;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

import com.nortevik.sql.io.parquet.DirectParquetFileReader;
import com.nortevik.sql.io.parquet.ParquetFileReaderInterface;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.parquet.VersionParser;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.api.InitContext;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

import org.apache.spark.memory.MemoryMode;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;

public abstract class VectorizedParquetRecordReaderBaseEdge
    extends SpecificParquetRecordReaderBase<Object> {

  /** Reads the row groups of one file through a ParquetFileReaderInterface. */
  public static class ParquetRowGroupReaderImpl implements Closeable {
    private final ParquetFileReaderInterface reader;

    public ParquetRowGroupReaderImpl(ParquetFileReaderInterface reader) {
      this.reader = reader;
    }

    public PageReadStore readNextRowGroup() throws IOException {
      return reader.readNextRowGroup();
    }

    /** The row group that the last readNextRowGroup returned. */
    public BlockMetaData getCurrentRowGroup() {
      return reader.getCurrentRowGroup();
    }

    @Override
    public void close() throws IOException {
      reader.close();
    }
  }

  /** Rows per batch. */
  protected int capacity;
  /** Index of the current row in the current batch, for row-by-row reads. */
  protected int batchIdx = 0;
  /** Rows in the current batch. */
  protected int numBatched = 0;
  /** Rows returned so far, over all batches. */
  protected long rowsReturned;
  /** Rows of the row groups loaded so far. */
  protected long totalCountLoadedSoFar = 0;

  protected final ZoneId convertTz;
  protected final String datetimeRebaseMode;
  protected final String datetimeRebaseTz;
  protected final String int96RebaseMode;
  protected final String int96RebaseTz;

  protected ColumnarBatch columnarBatch;
  /** Whether nextKeyValue/getCurrentValue hand out whole batches instead of rows. */
  private boolean returnColumnarBatch;
  protected final MemoryMode MEMORY_MODE;

  /** The Hadoop configuration of the file being read. */
  protected Configuration configuration;

  /** Hides the stock base's reader, whose type is private to Spark. */
  protected ParquetRowGroupReaderImpl reader;

  /** The column that receives data the read schema can't hold, if rescuing is on. */
  protected Optional<String> rescuedDataColumn = Optional.empty();
  /** The column holding the file path of rescued data, if any. */
  protected Optional<String> rescuedFilePathKey = Optional.empty();
  /** The data schema of the relation being read. */
  protected Optional<StructType> sparkDataSchema = Optional.empty();
  /** The requested columns that the file can give as they are. */
  protected Optional<StructType> sparkRequestedReadableSchema = Optional.empty();
  /** The file columns whose data goes into the rescued-data column. */
  protected Optional<StructType> sparkRescuedSchema = Optional.empty();

  /** All row groups of the file of a split, which row indexes count from. */
  private List<BlockMetaData> fileRowGroups;

  /**
   * Dates and timestamps are rebased in the JVM's default time zone.
   */
  public VectorizedParquetRecordReaderBaseEdge(
      ZoneId convertTz,
      String datetimeRebaseMode,
      String int96RebaseMode,
      boolean useOffHeap,
      int capacity) {
    this.convertTz = convertTz;
    this.datetimeRebaseMode = datetimeRebaseMode;
    this.datetimeRebaseTz = TimeZone.getDefault().getID();
    this.int96RebaseMode = int96RebaseMode;
    this.int96RebaseTz = TimeZone.getDefault().getID();
    MEMORY_MODE = useOffHeap ? MemoryMode.OFF_HEAP : MemoryMode.ON_HEAP;
    this.capacity = capacity;
  }

  /** Whether the reader rescues data into a rescued-data column. */
  protected boolean shouldRescueData() {
    return rescuedDataColumn.isPresent();
  }

  /** Whether some file columns go into the rescued-data column. */
  protected boolean hasRescuedData() {
    return sparkRescuedSchema.map(schema -> schema.nonEmpty()).orElse(false);
  }

  /**
   * The index in the file of the first row of the row group starting at `rowGroupStartingPos`:
   * the rows of the footer's row groups before it.
   */
  protected long getRowGroupStartingRowIdx(long rowGroupStartingPos) {
    long rowIdx = 0;
    List<BlockMetaData> blocks =
        fileRowGroups != null ? fileRowGroups : reader.reader.getFooter().getBlocks();
    for (BlockMetaData block : blocks) {
      if (block.getStartingPos() == rowGroupStartingPos) {
        return rowIdx;
      }
      rowIdx += block.getRowCount();
    }
    throw new IllegalStateException(
        "No row group starts at position " + rowGroupStartingPos + " in " + file);
  }

  /**
   * Opens the row groups of `inputSplit` (those whose middle lies in the split, as Parquet assigns
   * them) with the columns that Spark's read support requests from the configuration.
   */
  @Override
  public void initialize(InputSplit inputSplit, TaskAttemptContext taskAttemptContext)
      throws IOException, InterruptedException, UnsupportedOperationException {
    configuration = taskAttemptContext.getConfiguration();
    FileSplit split = (FileSplit) inputSplit;
    file = split.getPath();
    ParquetMetadata footer =
        ParquetFileReader.readFooter(configuration, file, ParquetMetadataConverter.NO_FILTER);
    FileMetaData fileMetaData = footer.getFileMetaData();
    fileRowGroups = footer.getBlocks();
    List<BlockMetaData> blocks = new ArrayList<>();
    for (BlockMetaData block : fileRowGroups) {
      long midPoint = block.getStartingPos() + block.getCompressedSize() / 2;
      if (midPoint >= split.getStart() && midPoint < split.getStart() + split.getLength()) {
        blocks.add(block);
      }
    }

    fileSchema = fileMetaData.getSchema();
    Map<String, Set<String>> keyValueMetaData = new HashMap<>();
    for (Map.Entry<String, String> e : fileMetaData.getKeyValueMetaData().entrySet()) {
      keyValueMetaData.put(e.getKey(), Collections.singleton(e.getValue()));
    }
    requestedSchema = new ParquetReadSupport()
        .init(new InitContext(configuration, keyValueMetaData, fileSchema))
        .getRequestedSchema();
    sparkRequestedSchema = (StructType) DataType.fromJson(
        configuration.get(ParquetReadSupport.SPARK_ROW_REQUESTED_SCHEMA()));
    sparkSchema = sparkRequestedSchema;
    try {
      writerVersion = VersionParser.parse(fileMetaData.getCreatedBy());
    } catch (VersionParser.VersionParseException | RuntimeException e) {
      // An unknown writer: no writer-specific handling.
    }

    DirectParquetFileReader fileReader = new DirectParquetFileReader(
        configuration, fileMetaData, file, blocks, requestedSchema.getColumns());
    totalRowCount = fileReader.getFilteredRecordCount();
    reader = new ParquetRowGroupReaderImpl(fileReader);
    initializeInternal();
  }

  public abstract void initBatch(
      MemoryMode memMode, StructType partitionColumns, InternalRow partitionValues);

  protected abstract void initializeInternal() throws IOException, UnsupportedOperationException;

  protected abstract void checkEndOfRowGroup() throws IOException;

  /** Reads the next batch into columnarBatch; false when no rows are left. */
  public abstract boolean nextBatch() throws IOException;

  public void initBatch() {
    initBatch(MEMORY_MODE, null, null);
  }

  public void initBatch(StructType partitionColumns, InternalRow partitionValues) {
    initBatch(MEMORY_MODE, partitionColumns, partitionValues);
  }

  /** The batch that nextBatch fills, made on first call. */
  public ColumnarBatch resultBatch() {
    if (columnarBatch == null) initBatch();
    return columnarBatch;
  }

  public void enableReturningBatches() {
    returnColumnarBatch = true;
  }

  @Override
  public boolean nextKeyValue() throws IOException {
    resultBatch();

    if (returnColumnarBatch) return nextBatch();

    if (batchIdx >= numBatched) {
      if (!nextBatch()) return false;
    }
    ++batchIdx;
    return true;
  }

  @Override
  public Object getCurrentValue() {
    if (returnColumnarBatch) return columnarBatch;
    return columnarBatch.getRow(batchIdx - 1);
  }

  @Override
  public float getProgress() {
    return (float) rowsReturned / totalRowCount;
  }

  @Override
  public void close() throws IOException {
    if (columnarBatch != null) {
      columnarBatch.close();
      columnarBatch = null;
    }
    if (reader != null) {
      reader.close();
      reader = null;
    }
    super.close();
  }
}
