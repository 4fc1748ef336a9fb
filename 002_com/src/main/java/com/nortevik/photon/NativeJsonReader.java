package com.nortevik.photon;

import java.util.Iterator;

import org.apache.spark.sql.catalyst.FileSourceOptions;
import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.ExprUtilsEdge;
import org.apache.spark.sql.catalyst.json.JSONOptions;
import org.apache.spark.sql.catalyst.json.JSONOptionsEdge;
import org.apache.spark.sql.catalyst.json.JacksonParser;
import org.apache.spark.sql.catalyst.json.JacksonParserEdge;
import org.apache.spark.sql.execution.RowToColumnConverter;
import org.apache.spark.sql.execution.datasources.json.JsonDataSource$;
import org.apache.spark.sql.execution.datasources.json.JsonDataSourceEdge;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters;
import scala.collection.Seq;
import scala.collection.Seq$;

/**
 * The NativeJsonReader batches json formatted input and calls into Spark (via JSON stream parsing)
 * to generate a ColumnBatch in small batches. The ColumnBatch is then converted into the
 * ColumnBatchNode and then reused to generate the next ColumnBatch without proactively
 * allocating more memory. This data wrapper is meant for Spark to Photon transitions, specifically
 * to compute the Json Stream Parsing. Therefore it operates under the assumption that Spark will be
 * the producer and Photon the consumer.
 *
 * To use this class, Photon needs to pass in a reference to the ColumnBatchNode. The J2N
 * calls then operate over multiple batches : Setting the input for the JSON reader, generation of
 * the first batch and generation of remaining batches.
 *
 * NOTE :
 * (a) The column vectors are reset before each batch is filled.
 * (b) This class uses off-heap column vectors. To offset the cost of JNI calls, we
 *  communicate in batches of 4K instead of making a JNI call on a per row basis.
 */
public class NativeJsonReader {
  /**
   * This is both the vector capacity and the row cap in next(). The two must stay equal.
   */
  private static final int BATCH_SIZE = 4096;
  private static final Logger logger = LoggerFactory.getLogger(NativeJsonReader.class);

  private final JSONOptions options;
  private final StructType dataSchema;
  private final StructType requiredSchema;

  /**
   * The `converter` is used to convert from Spark internal rows to Columns
   * while the `columnBatch` is used as the publishing data structure. `BATCH_SIZE` is the
   * maximum number of rows per batch.
   */
  private final RowToColumnConverter converter;
  /**
   * The off-heap vectors are allocated once and reused for every batch.
   */
  private final WritableColumnVector[] vectors;
  private final ColumnarBatch columnBatch;
  private final ToNativeColumnBatchConverter batchConverter;

  // The ColumnBatchNode's reference passed into this data wrapper by Photon.
  private long nativeColumnBatchPtr;

  // This iterator is the handle to the Spark JSON stream parser.
  private Iterator<InternalRow> rowIterator;

  /**
   * Constructor for the NativeJsonReader. Creates a converter for converting Spark JVM
   * data structures to native, column batches that are handed over to Photon. Also builds a
   * ColumnarBatch for publishing data to Photon. The options are typed as JSONOptions' public base
   * class: stock Spark keeps JSONOptions private to its sql package, so Scala callers compiled with
   * this source could not see it.
   */
  public NativeJsonReader(
      FileSourceOptions jsonOptions, StructType dataSchema, StructType requiredSchema) {
    this.options = (JSONOptions) jsonOptions;
    this.dataSchema = dataSchema;
    this.requiredSchema = requiredSchema;

    this.converter = new RowToColumnConverter(this.requiredSchema);
    this.vectors = OffHeapColumnVector.allocateColumns(BATCH_SIZE, this.requiredSchema);
    this.columnBatch = new ColumnarBatch(vectors);
    this.batchConverter = new ToNativeColumnBatchConverter();

    this.nativeColumnBatchPtr = 0L;
    this.rowIterator = null;
  }

  /**
   * This must be called before nextInput, hasNext and next. Their asserts check for a non-zero
   * pointer.
   */
  void initialize(long nativeColumnBatchPtr) {
    this.nativeColumnBatchPtr = nativeColumnBatchPtr;
  }

  // Helper method to build an empty scala.Seq<T>.
  @SuppressWarnings("unchecked")
  private static <T> Seq<T> emptySeq() {
    return (Seq) Seq$.MODULE$.empty();
  }

  /**
   * The method wraps Spark's JSON Stream Parser into a reusable JNI facing function.
   *
   * @return the JSON parser for the required schema.
   */
  private JacksonParser createParser() {
    // Reserved corrupt-record and rescued-data fields are stripped for the parser. The full
    // requiredSchema still goes to readStream and the converter.
    StructType actualRequiredSchema = ExprUtilsEdge.removeReservedFields(
        requiredSchema, options.columnNameOfCorruptRecord(), JSONOptionsEdge.rescuedDataColumn(options));
    StructType actualDataSchema = ExprUtilsEdge.removeReservedFields(
        dataSchema, options.columnNameOfCorruptRecord(), JSONOptionsEdge.rescuedDataColumn(options));

    if (JSONOptionsEdge.useEdgeParser(options)) {
      // The rescue flag is computed from the unstripped schema, because the stripped schema no
      // longer holds the rescued column.
      return new JacksonParserEdge(actualRequiredSchema, options, true,
          ExprUtilsEdge.useRescuedDataColumn(requiredSchema, JSONOptionsEdge.rescuedDataColumn(options)),
          actualDataSchema, emptySeq());
    } else {
      return new JacksonParser(actualRequiredSchema, options, true, emptySeq());
    }
  }

  /**
   * The method passes the "start address of the input" pointer to Spark's JSON stream parsing API
   * and keeps the resulting row iterator for the following batches.
   */
  public void nextInput(long inputRowsPtr) {
    assert(nativeColumnBatchPtr != 0);
    PhotonInputStream inputStream = new PhotonInputStream(inputRowsPtr);
    scala.collection.Iterator<InternalRow> scalaIter = JsonDataSourceEdge.readStream(
      JsonDataSource$.MODULE$.apply(options), inputStream, createParser(), requiredSchema, Option.empty());
    // This replaces any previous iterator, and rows not yet read from the earlier input are
    // dropped.
    rowIterator = JavaConverters.asJavaIterator(scalaIter);
  }

  /**
   * The method returns if there are any more rows available.
   */
  public boolean hasNext() {
    assert(nativeColumnBatchPtr != 0);
    // rowIterator is null until nextInput has run.
    return rowIterator.hasNext();
  }

  /**
   * Wraps on top of the batch of rows received into a ColumnBatch and sends it over for
   * conversion to a ColumnBatchNode.
   */
  public void next() {
    assert(nativeColumnBatchPtr != 0);
    // Vectors are reset first because the converter appends rows after existing ones.
    columnBatch.setNumRows(0);
    for (WritableColumnVector vector : vectors) {
      vector.reset();
    }

    int rowCount = 0;
    // Rows beyond BATCH_SIZE stay in the iterator for the next call. An exhausted iterator still
    // yields a 0-row batch.
    while(rowCount < BATCH_SIZE && rowIterator.hasNext()) {
      InternalRow row = rowIterator.next();
      converter.convert(row, vectors);
      rowCount++;
    }
    columnBatch.setNumRows(rowCount);
    batchConverter.toNative(columnBatch, this.nativeColumnBatchPtr);
  }

  /**
   * Frees the off-heap vectors of the batch. The scan input data that made this reader calls it
   * when the plan's input data is closed at the end of the task.
   */
  public void close() {
    columnBatch.close();
  }
}
