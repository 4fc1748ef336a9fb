// Stand-in for the private Spark fork's ColumnVectorUtils.populate(WritableColumnVector, ...):
// stock Spark 3.4 fills only a ConstantColumnVector; the fork still fills every slot of a writable
// vector with one value of a row (a partition value). Java callers call the static method here.
package org.apache.spark.sql.execution.vectorized;

import java.math.BigInteger;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.types.*;
import org.apache.spark.unsafe.types.UTF8String;

/**
 * Dispatches on the vector's data type to the matching bulk put, or writes byte arrays slot by
 * slot for strings, binary and wide decimals; decimals are stored by precision as unscaled ints,
 * unscaled longs or big-endian two's-complement bytes, and any other type throws.
 */
public class ColumnVectorUtilsEdge {

  /** Fills all `col.capacity` slots of `col` with field `fieldIdx` of `row`. */
  public static void populate(WritableColumnVector col, InternalRow row, int fieldIdx) {
    int capacity = col.capacity;
    DataType t = col.dataType();

    if (row.isNullAt(fieldIdx)) {
      col.putNulls(0, capacity);
    } else if (t == DataTypes.BooleanType) {
      col.putBooleans(0, capacity, row.getBoolean(fieldIdx));
    } else if (t == DataTypes.BinaryType) {
      byte[] bytes = row.getBinary(fieldIdx);
      for (int i = 0; i < capacity; i++) {
        col.putByteArray(i, bytes);
      }
    } else if (t == DataTypes.ByteType) {
      col.putBytes(0, capacity, row.getByte(fieldIdx));
    } else if (t == DataTypes.ShortType) {
      col.putShorts(0, capacity, row.getShort(fieldIdx));
    } else if (t == DataTypes.IntegerType || t == DataTypes.DateType
        || t instanceof YearMonthIntervalType) {
      col.putInts(0, capacity, row.getInt(fieldIdx));
    } else if (t == DataTypes.LongType || t == DataTypes.TimestampType
        || t == DataTypes.TimestampNTZType || t instanceof DayTimeIntervalType) {
      col.putLongs(0, capacity, row.getLong(fieldIdx));
    } else if (t == DataTypes.FloatType) {
      col.putFloats(0, capacity, row.getFloat(fieldIdx));
    } else if (t == DataTypes.DoubleType) {
      col.putDoubles(0, capacity, row.getDouble(fieldIdx));
    } else if (t == DataTypes.StringType) {
      UTF8String v = row.getUTF8String(fieldIdx);
      byte[] bytes = v.getBytes();
      for (int i = 0; i < capacity; i++) {
        col.putByteArray(i, bytes);
      }
    } else if (t instanceof DecimalType) {
      DecimalType dt = (DecimalType) t;
      Decimal d = row.getDecimal(fieldIdx, dt.precision(), dt.scale());
      if (dt.precision() <= Decimal.MAX_INT_DIGITS()) {
        col.putInts(0, capacity, (int) d.toUnscaledLong());
      } else if (dt.precision() <= Decimal.MAX_LONG_DIGITS()) {
        col.putLongs(0, capacity, d.toUnscaledLong());
      } else {
        BigInteger integer = d.toJavaBigDecimal().unscaledValue();
        byte[] bytes = integer.toByteArray();
        for (int i = 0; i < capacity; i++) {
          col.putByteArray(i, bytes, 0, bytes.length);
        }
      }
    } else {
      throw new UnsupportedOperationException("Unsupported partition column type " + t);
    }
  }
}
