// Stand-in for members that the private Spark fork added to OffHeapColumnVector: the addresses of
// its data, nulls, lengths and offsets buffers, which the native Parquet reader writes into. Java
// callers reach them as static calls.
package org.apache.spark.sql.execution.vectorized;

import java.lang.reflect.Field;

public final class OffHeapColumnVectorEdge {

  private OffHeapColumnVectorEdge() {
  }

  private static long address(OffHeapColumnVector vector, String fieldName) {
    try {
      Field field = OffHeapColumnVector.class.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.getLong(vector);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("OffHeapColumnVector has no field " + fieldName, e);
    }
  }

  public static long getDataPointer(OffHeapColumnVector vector) {
    return vector.valuesNativeAddress();
  }

  public static long getNullsPointer(OffHeapColumnVector vector) {
    return address(vector, "nulls");
  }

  public static long getLengthDataPointer(OffHeapColumnVector vector) {
    return address(vector, "lengthData");
  }

  public static long getOffsetDataPointer(OffHeapColumnVector vector) {
    return address(vector, "offsetData");
  }

  /** The dictionary the vector's ids point into, or null. */
  public static Dictionary getDictionary(WritableColumnVector vector) {
    return vector.dictionary;
  }
}
