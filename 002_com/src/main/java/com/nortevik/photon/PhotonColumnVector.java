package com.nortevik.photon;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.apache.spark.sql.types.*;
import org.apache.spark.sql.vectorized.ColumnVector;
import org.apache.spark.sql.vectorized.ColumnarArray;
import org.apache.spark.sql.vectorized.ColumnarMap;
import org.apache.spark.unsafe.Platform;
import org.apache.spark.unsafe.types.UTF8String;

import com.nortevik.photon.proto.PhotonProperties;

/**
 * A read-only column over a native column vector. {@link FromNativeColumnBatchConverter} points it
 * at the vector's data and nulls with {@link #set}; row ids are positions in the batch's active
 * rows, so row i reads the i-th active row of the native vector. Strings and binaries are var-len
 * structs (length and data pointer, at the offsets {@link PhotonProperties} gives); an array or
 * map row is an (offset, length) pair of ints into its children.
 */
public class PhotonColumnVector extends ColumnVector {

  /**
   * The rows of a native batch that are selected: `size` row indices at `dataPtr`, or, with a zero
   * pointer, the first `size` rows.
   */
  public static class ActiveRows {
    public final long dataPtr;
    public final int size;

    public ActiveRows(long dataPtr, int size) {
      this.dataPtr = dataPtr;
      this.size = size;
    }

    int rowAt(int i) {
      return dataPtr == 0 ? i : Platform.getInt(null, dataPtr + 4L * i);
    }
  }

  /** A map travels as an array of (key, value) structs. */
  public static ArrayType mapTypeToArrayOfStructType(MapType mapType) {
    StructType entry = new StructType()
        .add("key", mapType.keyType(), false)
        .add("value", mapType.valueType(), mapType.valueContainsNull());
    return new ArrayType(entry, false);
  }

  /** Reads a 16-byte little-endian two's-complement unscaled value at `addr`. */
  public static BigDecimal readDecimal16(long addr, int scale) {
    byte[] bigEndian = new byte[16];
    for (int i = 0; i < 16; i++) {
      bigEndian[15 - i] = Platform.getByte(null, addr + i);
    }
    return new BigDecimal(new BigInteger(bigEndian), scale);
  }

  private final PhotonColumnVector[] children;
  private long dataPtr;
  private long nullsPtr;
  private int numChildren;
  private ActiveRows rows;
  private boolean anyNull;

  public PhotonColumnVector(DataType type) {
    super(type);
    if (type instanceof StructType) {
      StructField[] fields = ((StructType) type).fields();
      children = new PhotonColumnVector[fields.length];
      for (int i = 0; i < fields.length; i++) {
        children[i] = new PhotonColumnVector(fields[i].dataType());
      }
    } else if (type instanceof ArrayType) {
      children = new PhotonColumnVector[] {
          new PhotonColumnVector(((ArrayType) type).elementType())};
    } else if (type instanceof MapType) {
      MapType mapType = (MapType) type;
      children = new PhotonColumnVector[] {
          new PhotonColumnVector(mapType.keyType()), new PhotonColumnVector(mapType.valueType())};
    } else {
      children = new PhotonColumnVector[0];
    }
  }

  /** Points this vector at native memory; `rows` selects the rows that row ids refer to. */
  public void set(long dataPtr, long nullsPtr, int numChildren, ActiveRows rows, boolean anyNull) {
    this.dataPtr = dataPtr;
    this.nullsPtr = nullsPtr;
    this.numChildren = numChildren;
    this.rows = rows;
    this.anyNull = anyNull;
  }

  public int numChildColumns() {
    return children.length;
  }

  private long at(int rowId, int width) {
    return dataPtr + (long) width * rows.rowAt(rowId);
  }

  @Override
  public void close() {
  }

  @Override
  public boolean hasNull() {
    return anyNull;
  }

  @Override
  public int numNulls() {
    int n = 0;
    for (int i = 0; i < rows.size; i++) {
      if (isNullAt(i)) n++;
    }
    return n;
  }

  @Override
  public boolean isNullAt(int rowId) {
    return anyNull && Platform.getByte(null, nullsPtr + rows.rowAt(rowId)) != 0;
  }

  @Override
  public boolean getBoolean(int rowId) {
    return Platform.getByte(null, at(rowId, 1)) != 0;
  }

  @Override
  public byte getByte(int rowId) {
    return Platform.getByte(null, at(rowId, 1));
  }

  @Override
  public short getShort(int rowId) {
    return Platform.getShort(null, at(rowId, 2));
  }

  @Override
  public int getInt(int rowId) {
    return Platform.getInt(null, at(rowId, 4));
  }

  @Override
  public long getLong(int rowId) {
    return Platform.getLong(null, at(rowId, 8));
  }

  @Override
  public float getFloat(int rowId) {
    return Platform.getFloat(null, at(rowId, 4));
  }

  @Override
  public double getDouble(int rowId) {
    return Platform.getDouble(null, at(rowId, 8));
  }

  @Override
  public Decimal getDecimal(int rowId, int precision, int scale) {
    if (isNullAt(rowId)) return null;
    int width = DecimalUtils.bytesForDecimalPrecision(precision);
    if (width == 4) {
      return Decimal.createUnsafe(getInt(rowId), precision, scale);
    } else if (width == 8) {
      return Decimal.createUnsafe(getLong(rowId), precision, scale);
    } else {
      return Decimal.apply(readDecimal16(at(rowId, 16), scale), precision, scale);
    }
  }

  private long varLenAt(int rowId) {
    return at(rowId, JniApi.props().getVarLenValSize());
  }

  @Override
  public UTF8String getUTF8String(int rowId) {
    if (isNullAt(rowId)) return null;
    PhotonProperties props = JniApi.props();
    long val = varLenAt(rowId);
    long ptr = Platform.getLong(null, val + props.getVarLenValDataOffset());
    int len = Platform.getInt(null, val + props.getVarLenValLenOffset());
    return UTF8String.fromAddress(null, ptr, len);
  }

  @Override
  public byte[] getBinary(int rowId) {
    if (isNullAt(rowId)) return null;
    PhotonProperties props = JniApi.props();
    long val = varLenAt(rowId);
    long ptr = Platform.getLong(null, val + props.getVarLenValDataOffset());
    int len = Platform.getInt(null, val + props.getVarLenValLenOffset());
    byte[] bytes = new byte[len];
    Platform.copyMemory(null, ptr, bytes, Platform.BYTE_ARRAY_OFFSET, len);
    return bytes;
  }

  @Override
  public ColumnarArray getArray(int rowId) {
    if (isNullAt(rowId)) return null;
    long pair = at(rowId, 8);
    return new ColumnarArray(
        children[0], Platform.getInt(null, pair), Platform.getInt(null, pair + 4));
  }

  @Override
  public ColumnarMap getMap(int ordinal) {
    if (isNullAt(ordinal)) return null;
    long pair = at(ordinal, 8);
    return new ColumnarMap(
        children[0], children[1], Platform.getInt(null, pair), Platform.getInt(null, pair + 4));
  }

  @Override
  public ColumnVector getChild(int ordinal) {
    return children[ordinal];
  }
}
