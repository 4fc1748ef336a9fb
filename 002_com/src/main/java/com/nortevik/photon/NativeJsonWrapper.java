/*
 * Evaluates Spark JSON expressions row by row over string columns held in native memory, and
 * writes the results back into native buffers. Each entry point reads fixed-size slots whose data
 * pointer and length sit at offsets taken from JniApi.props(). It points a reusable mutable string
 * at the current row's bytes and evaluates one Spark expression that was built once around that
 * string. jsonArrayLength writes ints in place. FromJsonContext turns parsed values into an
 * off-heap columnar batch and hands it to a native converter. GetJsonObjectContext works in two
 * calls: the first sizes the output, the second copies it.
 */
package com.nortevik.photon;

import com.nortevik.photon.proto.JsonOptions;
import com.nortevik.photon.proto.PhotonProperties;
import com.nortevik.sql.serialization.marshalling.DataTypeMarshaller;
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl;

import java.util.ArrayList;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow;
import org.apache.spark.sql.catalyst.expressions.GetJsonObject;
import org.apache.spark.sql.catalyst.expressions.BinaryExpression;
import org.apache.spark.sql.catalyst.expressions.JsonToStructs;
import org.apache.spark.sql.catalyst.expressions.LengthOfJsonArray;
import org.apache.spark.sql.catalyst.expressions.Literal;
import org.apache.spark.sql.catalyst.expressions.SemiStructuredExtractGetJsonObject;
import org.apache.spark.sql.execution.RowToColumnConverter;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector;
import org.apache.spark.sql.execution.vectorized.WritableColumnVector;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;
import org.apache.spark.unsafe.Platform;
import org.apache.spark.unsafe.types.UTF8String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;

/**
 * Native internal wrappers for JSON functions.
 */
public final class NativeJsonWrapper extends NativeExprWrapper {

  private static final Logger logger = LoggerFactory.getLogger(NativeJsonWrapper.class);

  /**
   * Shared by every newFromJsonContext call to decode the serialized schema.
   */
  private final static MarshallingContextImpl marshallingContext =
      new MarshallingContextImpl(false, false);


  /**
   * Fills the int result column with the length of each selected JSON array. A row is skipped when
   * its input is null or when its result null byte is already clear, so only rows still marked
   * null are computed. A non-null result writes 4 bytes at resultPtr + 4*rowIdx and clears the
   * null byte; a null result or any exception leaves the row null.
   */
  public static void jsonArrayLength(
      long columnPtr, long columnNullPtr, long selectionVectorPtr, int selectedSize,
      long resultPtr, long resultNullPtr) {
    boolean isConsecutive = (selectionVectorPtr == 0);
    PhotonProperties befProps = JniApi.props();
    long varLenValSize = befProps.getVarLenValSize();
    long varLenDataOffset = befProps.getVarLenValDataOffset();
    long varLenLenOffset = befProps.getVarLenValLenOffset();

    MutableUTF8String expressionInput = new MutableUTF8String();
    // The literal wraps the mutable string once, and each row repoints that string with
    // setAddress, so one expression tree serves every row.
    Literal input = new Literal(expressionInput.utf8String(), DataTypes.StringType);
    LengthOfJsonArray expr = new LengthOfJsonArray(input);

    for (int i = 0; i < selectedSize; i++) {
      int rowIdx = getRowIdx(i, isConsecutive, selectionVectorPtr);

      // A columnNullPtr of 0 means the input column carries no null bytes.
      if ((columnNullPtr != 0) && isNullAt(columnNullPtr, rowIdx)) {
        // Null input
        continue;
      }

      if (!isNullAt(resultNullPtr, rowIdx)) {
        // Result already set
        continue;
      }

      // Slots are varLenValSize bytes each; with 16-byte slots, for example, row 3 starts at
      // columnPtr + 48, and its pointer and length are read at the two offsets inside it.
      long varLenPtr = columnPtr + varLenValSize * rowIdx;
      long dataPtr = Platform.getLong(null, varLenPtr + varLenDataOffset);
      int dataLen = (int) Platform.getLong(null, varLenPtr + varLenLenOffset);
      expressionInput.setAddress(null, dataPtr, dataLen);

      try {
        Integer result = (Integer) expr.eval(null);
        if (result != null) {
          Platform.putInt(null, resultPtr + 4L * rowIdx, result);
          Platform.putByte(null, resultNullPtr + rowIdx, (byte) 0);
        }
      } catch (Exception exception) {
        // Left the result null.
      }
    }
  }



  /**
   * Decodes the protobuf schema and options and builds a FromJsonContext. Only options present in
   * the message go into the Spark options map, under the keys lineSep, dateFormat, timestampFormat
   * and allowNonNumericNumbers, and the zone becomes the time-zone option. Parse failures are
   * thrown to the caller.
   */
  public static FromJsonContext newFromJsonContext(
          byte[] serializedSchema,
          byte[] serializedOptions) throws Exception {
    DataType schema = DataTypeMarshaller.fromProto(
      com.nortevik.sql.serialization.protobuf.DataType.parseFrom(serializedSchema),
      marshallingContext);
    JsonOptions options = JsonOptions.parseFrom(serializedOptions);

    scala.collection.immutable.Map<String, String> optionsMap =
      scala.collection.immutable.Map$.MODULE$.empty();
    if (options.hasLineDelimiter()) {
      optionsMap = optionsMap.updated("lineSep", options.getLineDelimiter().toString());
    }
    if (options.hasDateFormat()) {
      optionsMap = optionsMap.updated("dateFormat", options.getDateFormat());
    }
    if (options.hasTimestampFormat()) {
      optionsMap = optionsMap.updated("timestampFormat", options.getTimestampFormat());
    }
    if (options.hasAllowNonNumericNumbers()) {
      optionsMap = optionsMap.updated("allowNonNumericNumbers", String.valueOf(options.getAllowNonNumericNumbers()));
    }

    Option<String> zoneOpt = Option.empty();
    if (options.hasZone()) {
      zoneOpt = Option.apply(options.getZone());
    }

    return new FromJsonContext(schema, optionsMap, zoneOpt);
  }

  /**
   * Holds one JsonToStructs expression and a reusable off-heap batch for turning a column of JSON
   * strings into the target type. Every fromJson call resets the vectors, so each call overwrites
   * the batch left by the one before.
   */
  public static final class FromJsonContext {
    private final static int BATCH_SIZE = 4096;

    private final JsonToStructs expr;
    private final MutableUTF8String rawInput = new MutableUTF8String();

    private final boolean isStruct;
    private final RowToColumnConverter converter;
    private final WritableColumnVector[] vectors;
    private final ColumnarBatch columnBatch;
    private final ToNativeColumnBatchConverter batchConverter;
    private final InternalRow nullRow;
    private final InternalRow arrayMapRow;

    public FromJsonContext(
            DataType schema,
            scala.collection.immutable.Map<String, String> optionsMap,
            Option<String> timeZoneIdOpt) {
      Literal input = new Literal(rawInput.utf8String(), DataTypes.StringType);
      this.expr = new JsonToStructs(schema, optionsMap, input, timeZoneIdOpt);

      // For a struct schema the parsed row already has one field per struct field, and an extra
      // nullable ByteType column is appended to carry a per-row null flag. Any other schema gets a
      // one-column struct, so each result can be wrapped in arrayMapRow.
      this.isStruct = schema instanceof StructType;
      StructType schemaInternal = null;
      if (isStruct) {
        schemaInternal = (StructType) schema;
        this.arrayMapRow = null;
        this.converter = new RowToColumnConverter(schemaInternal);
        // nullRow is sized before the flag column is added, so it matches the struct's own field
        // count, which is what the converter was built for.
        this.nullRow = new GenericInternalRow((int) schemaInternal.size());
        // Add another column to hold the null bitmap
        schemaInternal = (StructType) schemaInternal.add(
            new StructField("", DataTypes.ByteType, true, Metadata.empty()));
      } else {
        schemaInternal = new StructType().add(
            new StructField("", schema, true, Metadata.empty()));
        this.arrayMapRow = new GenericInternalRow(1);
        this.converter = new RowToColumnConverter(schemaInternal);
        // Here nullRow has a single null field, matching the one-column wrapper.
        this.nullRow = new GenericInternalRow((int) schemaInternal.size());
      }
      // Every column is allocated off heap with room for BATCH_SIZE rows.
      this.vectors = OffHeapColumnVector.allocateColumns(BATCH_SIZE, schemaInternal);
      this.columnBatch = new ColumnarBatch(vectors);
      this.batchConverter = new ToNativeColumnBatchConverter();
    }

    /**
     * Converts rows 0..numRows-1 into the batch and writes it to resultPtr, so output rows line up
     * with input rows; rows outside the selection keep nullRow. One cursor walks the selection
     * vector, so it must list row indexes in ascending order. For example, numRows 4 with
     * selection [1, 3] evaluates rows 1 and 3 and fills rows 0 and 2 from nullRow. Exceptions from
     * eval propagate to the caller.
     */
    public void fromJson(
            long columnPtr, long selectionVectorPtr, int selectedSize, int numRows,
            long resultPtr) {
      // Zeroing the row count and resetting each vector drops the previous call's rows before
      // anything is appended.
      columnBatch.setNumRows(0);
      for (WritableColumnVector v: vectors) {
        v.reset();
      }

      WritableColumnVector nullVector = null;
      if (isStruct) {
        // The flag column is the last vector, the one appended in the constructor.
        nullVector = vectors[vectors.length - 1];
      }

      boolean isConsecutive = (selectionVectorPtr == 0);
      PhotonProperties befProps = JniApi.props();
      long varLenValSize = befProps.getVarLenValSize();
      long varLenDataOffset = befProps.getVarLenValDataOffset();
      long varLenLenOffset = befProps.getVarLenValLenOffset();

      int selectedIdx = 0;
      for (int rowIdx = 0; rowIdx < numRows; ++rowIdx) {
        Object result = nullRow;

        if (selectedIdx < selectedSize &&
            rowIdx == getRowIdx(selectedIdx, isConsecutive, selectionVectorPtr)) {
          selectedIdx++;

          long varLenPtr = columnPtr + varLenValSize * rowIdx;
          long dataPtr = Platform.getLong(null, varLenPtr + varLenDataOffset);
          int dataLen = (int) Platform.getLong(null, varLenPtr + varLenLenOffset);
          rawInput.setAddress(null, dataPtr, dataLen);

          // eval reads the row that rawInput was just pointed at.
          result = expr.eval(null);

          if (isStruct) {
            // already in struct format
            final InternalRow structJsonRow = (InternalRow) result;
            result = structJsonRow;
          } else {
            // use the array row initialized above to wrap the arrayJsonRow
            arrayMapRow.update(0, result);
            // arrayMapRow is one shared row refilled for each input; the converter copies its
            // value out before the next row overwrites it. A null parse result is stored inside
            // the field, so this path never takes the null branch below.
            result = arrayMapRow;
          }
        }

        // Only a struct parse can reach here with null; its fields are written from nullRow, and
        // the flag column records the null.
        if (result == null) {
          converter.convert(nullRow, vectors);
          if (nullVector != null) nullVector.appendNull();
        } else {
          converter.convert((InternalRow) result, vectors);
          if (nullVector != null) nullVector.appendNotNull();
        }
      }

      // The row count is set after all appends so the native converter sees exactly numRows rows.
      columnBatch.setNumRows(numRows);
      batchConverter.toNative(columnBatch, resultPtr);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Context for Get_Json_Object
  ///////////////////////////////////////////////////////////////////////////

  public static GetJsonObjectContext newGetJsonObjectContext(boolean useGpJson) {
    return new GetJsonObjectContext(useGpJson);
  }

  /**
   * Evaluates get_json_object in two calls that must come in order. computeResults evaluates each
   * active row, keeps the non-null results in order in outputStrings and returns their total byte
   * count. fetchOutput then writes each result's pointer and length into the output slots and
   * copies the bytes. The active rows, row count and nulls pointer from the first call are saved
   * for the second, so they must still be valid at that time.
   */
  public final static class GetJsonObjectContext {
    private final BinaryExpression expr;
    private final ArrayList<byte[]> outputStrings;
    private final MutableUTF8String jsonRawInput;
    private final MutableUTF8String pathRawInput;

    // saved members for fetchOutput
    private long savedActiveRowsPtr;
    private int savedNumRows;
    private long savedOutputNullsPtr;

    public GetJsonObjectContext(boolean useGpJson) {
      this.outputStrings = new ArrayList<>();
      this.jsonRawInput = new MutableUTF8String();
      this.pathRawInput = new MutableUTF8String();

      Literal input = new Literal(jsonRawInput.utf8String(), DataTypes.StringType);
      PhotonNonFoldableLiteral path =
          new PhotonNonFoldableLiteral(pathRawInput.utf8String(), DataTypes.StringType);
      // useGpJson selects SemiStructuredExtractGetJsonObject, and otherwise Spark's GetJsonObject
      // is used; both read the same JSON and path strings.
      if (useGpJson) {
        expr = new SemiStructuredExtractGetJsonObject(input, path);
      } else {
        expr = new GetJsonObject(input, path);
      }
    }

    public long computeResults(
        long jsonColumnPtr, boolean jsonIsConst, long pathColumnPtr, boolean pathIsConst,
        long activeRowsPtr, int numActiveRows, long ouputNullsPtr) {
      // Kept so that fetchOutput walks exactly the same rows.
      this.savedActiveRowsPtr = activeRowsPtr;
      this.savedNumRows = numActiveRows;
      this.savedOutputNullsPtr = ouputNullsPtr;

      // Clearing drops the previous batch's results, so the indexes fetchOutput uses start at
      // zero.
      outputStrings.clear();
      long stringSize = 0;

      boolean isConsecutive = (activeRowsPtr == 0);
      PhotonProperties befProps = JniApi.props();
      long varLenValSize = befProps.getVarLenValSize();
      long varLenDataOffset = befProps.getVarLenValDataOffset();
      long varLenLenOffset = befProps.getVarLenValLenOffset();

      for (int i = 0; i < numActiveRows; i++) {
        int rowIdx = NativeExprWrapper.getRowIdx(i, isConsecutive, activeRowsPtr);

        // A constant column keeps its single value in slot 0, which is read for every row.
        int dataRowIdx = jsonIsConst ? 0 : rowIdx;

        long jsonColumnVarLenPtr = jsonColumnPtr + varLenValSize * dataRowIdx;
        long jsonDataPtr = Platform.getLong(null, jsonColumnVarLenPtr + varLenDataOffset);
        int jsonDataLen = (int) Platform.getLong(null, jsonColumnVarLenPtr + varLenLenOffset);
        jsonRawInput.setAddress(null, jsonDataPtr, jsonDataLen);

        dataRowIdx = pathIsConst ? 0 : rowIdx;
        long pathColumnVarLenPtr = pathColumnPtr + varLenValSize * dataRowIdx;
        long pathDataPtr = Platform.getLong(null, pathColumnVarLenPtr + varLenDataOffset);
        int pathDataLen = (int) Platform.getLong(null, pathColumnVarLenPtr + varLenLenOffset);
        pathRawInput.setAddress(null, pathDataPtr, pathDataLen);

        UTF8String result = (UTF8String) expr.eval(null);
        if (result != null) {
          byte[] bytes = result.getBytes();
          stringSize += bytes.length;
          outputStrings.add(bytes);
        } else {
          // Only null results are flagged here. A row with a value relies on its null byte being
          // clear on entry, since fetchOutput reads each unflagged row as owning the next buffered
          // string.
          Platform.putByte(null, ouputNullsPtr + rowIdx, (byte) 1);
        }
      }

      // The caller sizes the string buffer from this total; for example, results "ab" and "xyz"
      // give 5.
      return stringSize;
    }

    /**
     * Lays the results end to end from outputStringsPtr in active-row order, and stores an
     * absolute address in each slot's data field. In the example, the first row gets
     * outputStringsPtr with length 2 and the second gets outputStringsPtr + 2 with length 3, using
     * all 5 bytes.
     */
    public void fetchOutput(long outputOffsetsPtr, long outputStringsPtr) {
      long activeRowsPtr = this.savedActiveRowsPtr;
      int numActiveRows = this.savedNumRows;
      long ouputNullsPtr = this.savedOutputNullsPtr;

      boolean isConsecutive = (activeRowsPtr == 0);
      PhotonProperties befProps = JniApi.props();
      long varLenValSize = befProps.getVarLenValSize();
      long varLenDataOffset = befProps.getVarLenValDataOffset();
      long varLenLenOffset = befProps.getVarLenValLenOffset();

      int nonNullIdx = 0;
      for (int i = 0; i < numActiveRows; i++) {
        int rowIdx = NativeExprWrapper.getRowIdx(i, isConsecutive, activeRowsPtr);

        // nonNullIdx advances only on unflagged rows, matching the order in which outputStrings
        // was filled.
        if (!NativeExprWrapper.isNullAt(ouputNullsPtr, rowIdx)) {
          long outputVarLenPtr = outputOffsetsPtr + varLenValSize * rowIdx;

          long outputOffset = outputStringsPtr;
          Platform.putLong(null, outputVarLenPtr + varLenDataOffset, outputOffset);

          byte[] bytes = outputStrings.get(nonNullIdx);
          nonNullIdx++;

          // Copy into the output buffer
          int len = bytes.length;
          Platform.putLong(null, outputVarLenPtr + varLenLenOffset, len);
          Platform.copyMemory(bytes, Platform.BYTE_ARRAY_OFFSET, null, outputOffset, len);

          outputStringsPtr += len;
        }
      }
    }
  }
}
