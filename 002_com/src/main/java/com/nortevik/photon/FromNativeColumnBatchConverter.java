/*
 * Makes a Spark ColumnarBatch view a native column batch in place by filling its
 * PhotonColumnVector objects, reading the native layout at byte offsets supplied by
 * PhotonProperties. The public fromNative reads the batch header (vector array, column count, row
 * count, active rows) and calls the private fromNative for each top-level column. That method
 * points the vector at its native data and null buffers, then recurses into any children. Struct
 * children share the parent's active rows, while array and map children get an empty row set. The
 * Java batch must already hold one PhotonColumnVector per native column.
 */
package com.nortevik.photon;

import com.nortevik.photon.proto.PhotonProperties;

import java.util.HashMap;

import org.apache.spark.sql.types.ArrayType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.MapType;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.sql.vectorized.ColumnarBatch;
import org.apache.spark.unsafe.Platform;

/**
 * Converts native ColumnBatch to Java ColumnBatch.
 */
public class FromNativeColumnBatchConverter {
  /**
   * Layout offsets and sizes come from the native library, so the constructor requires JniApi to
   * be initialized first.
   */
  protected final PhotonProperties props;
  // Active rows passed to the children of array and map vectors.
  private static final PhotonColumnVector.ActiveRows EMPTY_ACTIVE_ROWS =
      new PhotonColumnVector.ActiveRows(0, 0);

  /**
   * Caches the array-of-struct type for each map type, so the conversion runs once per distinct
   * MapType per converter instance.
   */
  private HashMap<MapType, ArrayType> mapAsArrayOfStructs = new HashMap<>();

  public FromNativeColumnBatchConverter() {
    assert(JniApi.isInitialized());
    props = JniApi.props();
  }

  /**
   * Refresh ColumnBatch object from native ColumnBatch.
   */
  public void fromNative(long colBatchPtr, ColumnarBatch colBatch) {
    long columnVectorsPtr =
        Platform.getLong(null, colBatchPtr + props.getColumnBatchVectorsOffset());
    int numColumns =
        Platform.getInt(null, colBatchPtr + props.getColumnBatchNumColsOffset());
    int numRows =
        Platform.getInt(null, colBatchPtr + props.getColumnBatchNumRowsOffset());

    long activeRowsPtr = colBatchPtr + props.getColumnBatchActiveRowsOffset();
    long activeRowsDataPtr = Platform.getLong(null, activeRowsPtr + props.getActiveRowsDataOffset());
    int activeRowsSize = Platform.getInt(null, activeRowsPtr + props.getActiveRowsSizeOffset());

    assert (activeRowsSize >= 0);
    assert (activeRowsSize <= numRows);
    // A null active-rows pointer is accepted only when no rows are active or all numRows are
    // active, for example 1024 of 1024.
    assert (activeRowsDataPtr != 0 || activeRowsSize == 0 || activeRowsSize == numRows);
    PhotonColumnVector.ActiveRows rowSet =
        new PhotonColumnVector.ActiveRows(activeRowsDataPtr, activeRowsSize);

    assert(numColumns == colBatch.numCols());
    for (int i = 0; i < numColumns; ++i) {
      assert (colBatch.column(i) instanceof PhotonColumnVector);
      PhotonColumnVector vector = (PhotonColumnVector) colBatch.column(i);
      // Native column vectors lie back to back, so column i starts i vector sizes past the array;
      // with a 64-byte vector size, column 2 starts at byte 128.
      fromNative(columnVectorsPtr + i * props.getColumnVectorSize(), vector, rowSet);
    }

    // The Java batch reports the active row count, not numRows, so a native batch of 1024 rows
    // with 10 active becomes a batch of 10 rows.
    colBatch.setNumRows(activeRowsSize);
  }

  private void fromNative(
      long columnVectorPtr, PhotonColumnVector vector, PhotonColumnVector.ActiveRows rowSet) {
    DataType dataType = vector.dataType();

    long dataPtr = Platform.getLong(null, columnVectorPtr + props.getColumnVectorDataOffset());
    long nullsPtr = Platform.getLong(null, columnVectorPtr + props.getColumnVectorNullsOffset());
    // Any positive flag byte counts as having nulls.
    boolean anyNull = (Platform.getByte(null, columnVectorPtr + props.getColumnVectorHasNullsOffset())) > 0;
    int numChildren = Platform.getInt(null, columnVectorPtr + props.getColumnVectorNumChildrenOffset());
    vector.set(dataPtr, nullsPtr, numChildren, rowSet, anyNull);

    if (dataType instanceof StructType) {
      StructType structType = (StructType) dataType;
      assert(structType.length() == vector.numChildColumns());
      assert(structType.length() == numChildren);

      long childrenPtr = Platform.getLong(null, columnVectorPtr + props.getColumnVectorChildrenOffset());
      for (int i = 0; i < structType.length(); ++i) {
        fromNative(
          childrenPtr,
          (PhotonColumnVector) vector.getChild(i),
          rowSet
        );
        // Each child vector sits one column vector size after the previous one in the children
        // array.
        childrenPtr += (long) props.getColumnVectorSize();
      }
    } else if (dataType instanceof ArrayType) {
      long childrenPtr = Platform.getLong(null, columnVectorPtr + props.getColumnVectorChildrenOffset());
      for (int i = 0; i < numChildren; ++i) {
        fromNative(
          childrenPtr,
            (PhotonColumnVector) vector.getChild(i),
          EMPTY_ACTIVE_ROWS
        );
        childrenPtr += (long) props.getColumnVectorSize();
      }
    } else if (dataType instanceof MapType) {
      MapType mapType = (MapType) dataType;
      long childrenPtr = Platform.getLong(null, columnVectorPtr + props.getColumnVectorChildrenOffset());
      ArrayType arrayType = mapAsArrayOfStructs.get(mapType);
      if (arrayType == null) {
        arrayType = PhotonColumnVector.mapTypeToArrayOfStructType(mapType);
        mapAsArrayOfStructs.put(mapType, arrayType);
      }
      for (int i = 0; i < numChildren; ++i) {
        fromNative(
          childrenPtr,
          (PhotonColumnVector) vector.getChild(i),
          EMPTY_ACTIVE_ROWS
        );
        childrenPtr += (long) props.getColumnVectorSize();
      }
    }
  }
}
