/*
 * Builds a Photon column batch in native memory at a caller-given address from a Spark
 * ColumnarBatch. The batch header is followed directly by one column vector struct per column, and
 * each struct is filled with raw addresses of the Spark off-heap buffers (data, nulls, offsets,
 * lengths, dictionary) rather than copies of them. Constant columns are first written into
 * off-heap vectors kept in convertedConstantVectors, reused by column index across calls and freed
 * only by close(). Struct, array and map columns recurse into child vector structs whose addresses
 * are read from the children field already in native memory, so that storage must be laid out
 * before conversion.
 */
package com.nortevik.photon;

import com.nortevik.photon.proto.PhotonProperties;

import org.apache.spark.sql.execution.datasources.parquet.NativeDictionary;
import org.apache.spark.sql.execution.datasources.parquet.ParquetDictionary;
import org.apache.spark.sql.execution.datasources.parquet.ParquetDictionaryEdge;
import org.apache.spark.sql.execution.vectorized.ConstantColumnVector;
import org.apache.spark.sql.execution.vectorized.ConstantColumnVectorEdge;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector;
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVectorEdge;
import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.BinaryType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.StringType;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;
import org.apache.spark.unsafe.Platform;

/**
 * Converts Spark columnar batches to Photon column batches. The class holds intermediate off-heap
 * vectors so it's essentially stateful.
 */
public class ToNativeColumnBatchConverter implements AutoCloseable {
  /**
   * Supplies the native struct sizes and field offsets; it is read from JniApi at construction, so
   * JniApi must be initialized first.
   */
  private final PhotonProperties props;

  /**
   * Hold converted off-heap vectors if the original vectors are constant vectors. It is lazily
   * initialized on demand.
   */
  private OffHeapColumnVector[] convertedConstantVectors;

  public ToNativeColumnBatchConverter() {
    assert JniApi.isInitialized();
    props = JniApi.props();
    convertedConstantVectors = null;
  }

  /**
   * Converts the given Spark ColumnarBatch into a Photon column batch/vector object layout with all
   * the fields are properly populated, which can then be processed by Photon C++ engine
   * directly.
   */
  public void toNative(ColumnarBatch columnarBatch, long columnBatchMemAddr) {
    // The memory must hold the batch header plus numCols vector structs, because all of them are
    // written from this address.
    assert(columnBatchMemAddr != 0);

    int numCols = columnarBatch.numCols();
    // Vector structs start right after the header: with header size H and vector size V, column i
    // sits at columnBatchMemAddr + H + i*V, so column 2 is at +H+2V.
    long curVectorMemAddr = columnBatchMemAddr + props.getColumnBatchSize();
    for (int i = 0; i < numCols; i++) {
      OffHeapColumnVector offHeap = null;
      // Any column that is not off-heap is cast to ConstantColumnVector, so other vector kinds
      // fail with ClassCastException.
      if (columnarBatch.column(i) instanceof OffHeapColumnVector) {
        offHeap = (OffHeapColumnVector)columnarBatch.column(i);
      } else {
        ConstantColumnVector constant = (ConstantColumnVector) columnarBatch.column(i);
        if (convertedConstantVectors == null) {
          // Sized to the batch's column count, but slots are only filled for columns that are
          // constant.
          convertedConstantVectors = new OffHeapColumnVector[columnarBatch.numCols()];
        } else {
          // Verify that the batch matches previous batches.
          assert(convertedConstantVectors.length == columnarBatch.numCols());
        }
        // Each column index gets one zero-capacity vector that later batches refill, so a native
        // batch built earlier points into a vector that the next call rewrites.
        if (convertedConstantVectors[i] == null) {
          convertedConstantVectors[i] =
            new OffHeapColumnVector(0, columnarBatch.column(i).dataType());
        }
        offHeap = convertedConstantVectors[i];
        ConstantColumnVectorEdge.writeToOffHeapColumnVector(constant, offHeap);
      }
      // Fills the vector struct at curVectorMemAddr, recursing into any nested children.
      toNative(offHeap, curVectorMemAddr);
      curVectorMemAddr += props.getColumnVectorSize();
    }

    // Finally, write the pointer to the vectors, the num cols, the num rows and the active rows
    // to the column batch
    Platform.putLong(null, columnBatchMemAddr + props.getColumnBatchVectorsOffset(),
        columnBatchMemAddr + props.getColumnBatchSize());
    Platform.putInt(null, columnBatchMemAddr + props.getColumnBatchNumColsOffset(), numCols);
    Platform.putInt(null, columnBatchMemAddr + props.getColumnBatchNumRowsOffset(),
        columnarBatch.numRows());
    // The active-rows field is always written as zero.
    Platform.putLong(null, columnBatchMemAddr + props.getColumnBatchActiveRowsOffset(), 0);
  }

  /**
   * Fills one vector struct; a dictionary changes only the data pointer and dictionary fields, and
   * the data type chooses which pointers are written.
   */
  private void toNative(OffHeapColumnVector vector, long colVectorMemAddr) {
    // Process the data type
    DataType dataType = vector.dataType();

    // Defaults to the vector's own data buffer; the variable-length and dictionary branches below
    // replace it.
    long buffer = OffHeapColumnVectorEdge.getDataPointer(vector);
    long offsetBuffer = 0L;
    long nestedLengthBuffer = 0L;
    long dictionary = 0L;
    int dictTypeId = 0;
    int dictionaryLength = 0;
    // Strings, binary and byte-array decimals keep their bytes in the arrayData child, while this
    // vector holds each row's offset and length into them.
    if (vector.dataType() instanceof StringType ||
        vector.dataType() instanceof BinaryType ||
        DecimalType.isByteArrayDecimalType(vector.dataType())) {
      buffer = OffHeapColumnVectorEdge.getDataPointer((OffHeapColumnVector)vector.arrayData());
      offsetBuffer = OffHeapColumnVectorEdge.getOffsetDataPointer(vector);
      nestedLengthBuffer = OffHeapColumnVectorEdge.getLengthDataPointer(vector);
    } else if (vector.dataType() instanceof ArrayType || vector.dataType() instanceof MapType) {
        offsetBuffer = OffHeapColumnVectorEdge.getOffsetDataPointer(vector);
        nestedLengthBuffer = OffHeapColumnVectorEdge.getLengthDataPointer(vector);
    }

    if (vector.hasDictionary()) {
      // For dictionary-encoded vectors the data pointer becomes the dictionary id buffer,
      // overriding the byte buffer chosen above.
      buffer =
          OffHeapColumnVectorEdge.getDataPointer((OffHeapColumnVector)vector.getDictionaryIds());

      NativeDictionary nativeDictionary = getDictionary(vector);
      dictionary = nativeDictionary.getDictionaryPtr();
      // Entry count is the largest id plus one, e.g. a max id of 9 gives 10 entries.
      dictionaryLength = nativeDictionary.getMaxId() + 1;
      // dictTypeId carries the element size reported by the dictionary.
      dictTypeId = nativeDictionary.getElementSize();
    }

    // Structs have no data, offsets, lengths or dictionary of their own; only the null buffer and
    // has-nulls flag are real.
    if (dataType instanceof StructType) {
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorDataOffset(), 0L);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorNullsOffset(),
          OffHeapColumnVectorEdge.getNullsPointer(vector));
      Platform.putByte(null, colVectorMemAddr + props.getColumnVectorHasNullsOffset(),
          (byte) (vector.hasNull() ? 1 : 0));
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorOffsetsOffset(), 0);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorLengthsOffset(), 0);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorDictOffset(), 0);
      Platform.putInt(null, colVectorMemAddr + props.getColumnVectorDictSizeOffset(), 0);
      Platform.putInt(null, colVectorMemAddr + props.getColumnVectorDictElementSizeOffset(), 0);

      StructType structType = (StructType) dataType;
      long childrenMemAddr = Platform.getLong(null,
          colVectorMemAddr + props.getColumnVectorChildrenOffset());
      // Field j is written to childrenMemAddr + j*V, one consecutive struct per field.
      for ( int j = 0; j < structType.length(); j++) {
        toNative(
            (OffHeapColumnVector)vector.getChild(j),
            childrenMemAddr);
        childrenMemAddr += props.getColumnVectorSize();
      }
    } else if (dataType instanceof ArrayType || dataType instanceof MapType) {
      // Arrays and maps keep a zero data pointer but pass offsets, lengths and any dictionary
      // found above.
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorDataOffset(), 0L);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorNullsOffset(),
          OffHeapColumnVectorEdge.getNullsPointer(vector));
      Platform.putByte(null, colVectorMemAddr + props.getColumnVectorHasNullsOffset(),
          (byte) (vector.hasNull() ? 1 : 0));
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorOffsetsOffset(), offsetBuffer);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorLengthsOffset(), nestedLengthBuffer);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorDictOffset(), dictionary);
      Platform.putInt(null, colVectorMemAddr + props.getColumnVectorDictSizeOffset(), dictionaryLength);
      Platform.putInt(null, colVectorMemAddr + props.getColumnVectorDictElementSizeOffset(), dictTypeId);

      long childrenMemAddr = Platform.getLong(null,
          colVectorMemAddr + props.getColumnVectorChildrenOffset());
      // An array has one child struct, filled from the element vector in arrayData.
      if (dataType instanceof ArrayType) {
        toNative(
            (OffHeapColumnVector)vector.arrayData(),
            childrenMemAddr);
      } else {
        // A map's single child struct is an empty container whose own fields are all zeroed; keys
        // and values go into its two grandchild slots.
        Platform.putLong(null, childrenMemAddr + props.getColumnVectorDataOffset(), 0L);
        Platform.putLong(null, childrenMemAddr + props.getColumnVectorNullsOffset(), 0);
        Platform.putByte(null, childrenMemAddr + props.getColumnVectorHasNullsOffset(), (byte) 0);
        Platform.putLong(null, childrenMemAddr + props.getColumnVectorOffsetsOffset(), 0);
        Platform.putLong(null, childrenMemAddr + props.getColumnVectorLengthsOffset(), 0);
        Platform.putLong(null, childrenMemAddr + props.getColumnVectorDictOffset(), 0);
        Platform.putInt(null, childrenMemAddr + props.getColumnVectorDictSizeOffset(), 0);
        Platform.putInt(null, childrenMemAddr + props.getColumnVectorDictElementSizeOffset(), 0);

        long grandchildrenMemAddr = Platform.getLong(null,
            childrenMemAddr + props.getColumnVectorChildrenOffset());
        // Values occupy the slot after keys, one vector struct size further on.
        long nestedColVectorMemAddr = grandchildrenMemAddr + props.getColumnVectorSize();
        toNative((OffHeapColumnVector)vector.getChild(0), grandchildrenMemAddr);
        toNative((OffHeapColumnVector)vector.getChild(1), nestedColVectorMemAddr);
      }
    } else {
      // Leaf types write the data pointer chosen above along with nulls, offsets, lengths and
      // dictionary fields.
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorDataOffset(), buffer);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorNullsOffset(),
          OffHeapColumnVectorEdge.getNullsPointer(vector));
      Platform.putByte(null, colVectorMemAddr + props.getColumnVectorHasNullsOffset(),
          (byte) (vector.hasNull() ? 1 : 0));
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorOffsetsOffset(), offsetBuffer);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorLengthsOffset(), nestedLengthBuffer);
      Platform.putLong(null, colVectorMemAddr + props.getColumnVectorDictOffset(), dictionary);
      Platform.putInt(null, colVectorMemAddr + props.getColumnVectorDictSizeOffset(), dictionaryLength);
      Platform.putInt(null, colVectorMemAddr + props.getColumnVectorDictElementSizeOffset(), dictTypeId);
    }
  }

  /**
   * Only a ParquetDictionary wrapping a NativeDictionary is accepted; any other inner dictionary
   * throws a RuntimeException naming the data type.
   */
  private NativeDictionary getDictionary(OffHeapColumnVector vector) {
    assert OffHeapColumnVectorEdge.getDictionary(vector) instanceof ParquetDictionary;
    ParquetDictionary parquetDictionary =
        (ParquetDictionary)OffHeapColumnVectorEdge.getDictionary(vector);
    if (ParquetDictionaryEdge.getDictionary(parquetDictionary) instanceof NativeDictionary) {
      return (NativeDictionary)ParquetDictionaryEdge.getDictionary(parquetDictionary);
    } else {
      throw new RuntimeException("Failed to get concrete dictionary for type: "
          + vector.dataType());
    }
  }

  @Override
  public void close() {
    // Closes each materialized constant vector; slots never used for a constant column are still
    // null and skipped.
    if (convertedConstantVectors != null) {
      for (int i = 0; i < convertedConstantVectors.length; ++i) {
        if (convertedConstantVectors[i] != null) {
          convertedConstantVectors[i].close();
        }
      }
    }
    // Clearing the array makes a second close a no-op and lets a later toNative allocate fresh
    // vectors.
    convertedConstantVectors = null;
  }
}
