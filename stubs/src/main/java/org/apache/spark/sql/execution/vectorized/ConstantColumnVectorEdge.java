// Stand-in for the private Spark fork, which added ConstantColumnVector.writeToOffHeapColumnVector:
// it writes the constant into every row of an off-heap vector. Java callers call the static
// method here.
package org.apache.spark.sql.execution.vectorized;

import java.lang.reflect.Field;

import org.apache.spark.sql.types.*;

public class ConstantColumnVectorEdge {

  /** Writes the value of `constant` into each of its rows of `out`, growing `out` as needed. */
  public static void writeToOffHeapColumnVector(
      ConstantColumnVector constant, OffHeapColumnVector out) {
    int numRows;
    try {
      Field field = ConstantColumnVector.class.getDeclaredField("numRows");
      field.setAccessible(true);
      numRows = field.getInt(constant);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    out.reset();
    out.reserve(numRows);
    DataType type = constant.dataType();
    for (int i = 0; i < numRows; i++) {
      if (constant.isNullAt(0)) {
        out.putNull(i);
      } else if (type instanceof BooleanType) {
        out.putBoolean(i, constant.getBoolean(0));
      } else if (type instanceof ByteType) {
        out.putByte(i, constant.getByte(0));
      } else if (type instanceof ShortType) {
        out.putShort(i, constant.getShort(0));
      } else if (type instanceof IntegerType || type instanceof DateType) {
        out.putInt(i, constant.getInt(0));
      } else if (type instanceof LongType || type instanceof TimestampType
          || type instanceof TimestampNTZType) {
        out.putLong(i, constant.getLong(0));
      } else if (type instanceof FloatType) {
        out.putFloat(i, constant.getFloat(0));
      } else if (type instanceof DoubleType) {
        out.putDouble(i, constant.getDouble(0));
      } else if (type instanceof StringType) {
        out.putByteArray(i, constant.getUTF8String(0).getBytes());
      } else if (type instanceof BinaryType) {
        out.putByteArray(i, constant.getBinary(0));
      } else if (type instanceof DecimalType) {
        DecimalType d = (DecimalType) type;
        out.putDecimal(i, constant.getDecimal(0, d.precision(), d.scale()), d.precision());
      } else {
        throw new UnsupportedOperationException("Constant vector of type " + type);
      }
    }
  }
}
