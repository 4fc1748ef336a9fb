package org.apache.spark.sql.execution

import org.apache.spark.sql.execution.vectorized.WritableColumnVector
import org.apache.spark.sql.types.{ArrayType, DataType, Decimal, MapType, StructType}
import org.apache.spark.sql.vectorized.{ColumnVector, ColumnarArray, ColumnarMap}
import org.apache.spark.unsafe.types.UTF8String

/**
 * A column vector implementation that wraps a delegate [[WritableColumnVector]] and provides a
 * view of a sliced schema of that, exposing a subset of the [[ColumnarBatch]] columns and
 * [[ColumnVector]] child vectors.
 *
 * The purpose of this class is twofold:
 *  1) Pass data from a [[WritableColumnVector]] to a [[ColumnarBatch]] even when the schemas
 *     differ. This is useful when the data schema doesn't match the read schema (the requested
 *     schema), but also when the rescued data column option is enabled and the read schemas
 *     match but the data schema has additional fields.
 *  2) Maintain column vector "slices" when doing nested column pruning. That is, if a query reads
 *     only a:b:c from a column vector storing type a STRUCT, b STRUCT, c INT, we only return an
 *     instance of [[SlicedColumnVector]] pointing to column vector a:b:c when [[getChild()]]
 *     is called. This type of slicing is done recursively, such that if e.g. the data schema
 *     contains a field b with a different type than the delegate vector's field b, the field b
 *     is represented as another instance of [[SlicedColumnVector]] returning the vector for b:c
 *     when [[getChild()]] is called.
 *
 *
 * In order to prevent accidental misuse, trying to call [[getBoolean()]], [[getByte()]],
 * [[getShort()]], [[getInt()]], [[getLong()]], [[getFloat()]], [[getDouble()]],
 * [[getDecimal()]], [[getUTF8String()]] or [[getBinary()]] will result in an exception being
 * thrown.
 *
 */
class SlicedColumnVector private(
    delegate: WritableColumnVector,
    slicedSchema: DataType,
    childColumns: Array[ColumnVector]) extends ColumnVector(slicedSchema) {

  // Leaf types are never wrapped, since apply returns them unchanged, so every slice has child
  // vectors.
  require(childColumns.nonEmpty, "SlicedColumnVector must point to a nested sliced schema")

  /**
   * Only close the delegate since it's synced with the underlying ColumnarBatch which is
   * being closed, whereas we should make sure to never close a child column vector
   * independently.
   */
  def close(): Unit = {
    // Child slices are not closed here; they share their vectors with the delegate.
    delegate.close()
  }

  def hasNull(): Boolean = {
    delegate.hasNull
  }

  def numNulls(): Int = {
    delegate.numNulls
  }

  def isNullAt(rowId: Int): Boolean = {
    delegate.isNullAt(rowId)
  }

  /**
   * Only nested types are sliced, so a primitive read on a slice means the wrong vector was used.
   * Each of these getters throws.
   */
  def getBoolean(rowId: Int): Boolean =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getByte(rowId: Int): Byte =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getShort(rowId: Int): Short =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getInt(rowId: Int): Int =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getLong(rowId: Int): Long =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getFloat(rowId: Int): Float =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getDouble(rowId: Int): Double =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getDecimal(rowId: Int, precision: Int, scale: Int): Decimal =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getUTF8String(rowId: Int): UTF8String =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getBinary(rowId: Int): Array[Byte] =
    throw new UnsupportedOperationException("SlicedColumnVector does not support " +
      "accessing primitive types")

  def getChild(ordinal: Int): ColumnVector = childColumns(ordinal)

  /**
   * Offsets and lengths come from the delegate, but the elements are read through the sliced
   * element vector.
   */
  def getArray(rowId: Int): ColumnarArray = {
    if (!isNullAt(rowId)) {
      new ColumnarArray(
        childColumns(0),
        delegate.getArrayOffset(rowId),
        delegate.getArrayLength(rowId))
    } else {
      null
    }
  }

  def getMap(rowId: Int): ColumnarMap = {
    // Keys and values are read through the possibly sliced child vectors, using the delegate's
    // offsets.
    if (!this.isNullAt(rowId)) {
      new ColumnarMap(
        getChild(0),
        getChild(1),
        delegate.getArrayOffset(rowId),
        delegate.getArrayLength(rowId))
    } else {
      null
    }
  }
}

object SlicedColumnVector {
  def apply(rawDelegate: ColumnVector, slicedSchema: DataType): ColumnVector = {

    slicedSchema match {
      case slicedStructType: StructType =>
        val delegate = rawDelegate.asInstanceOf[WritableColumnVector]
        val tst = delegate.dataType.asInstanceOf[StructType]
        val ccvs: Array[ColumnVector] = slicedStructType.fields.map { f =>
          // Fields are matched by name in the delegate's struct, so a sliced field missing from
          // the delegate makes fieldIndex throw.
          SlicedColumnVector(delegate.getChild(tst.fieldIndex(f.name)), f.dataType)
        }
        // The delegate itself is returned only when no field was dropped and no child needed
        // slicing, which avoids a wrapper for a full match.
        if (ccvs.length != delegate.getNumChildren() || ccvs.exists(
          _.isInstanceOf[SlicedColumnVector])) {
          new SlicedColumnVector(delegate, slicedStructType, ccvs)
        } else {
          delegate
        }
      case slicedArrayType: ArrayType =>
        val delegate = rawDelegate.asInstanceOf[WritableColumnVector]
        // The array is wrapped only when its element vector had to be sliced; otherwise the
        // delegate is returned as is.
        SlicedColumnVector(delegate.getChild(0), slicedArrayType.elementType) match {
          case _: WritableColumnVector => delegate
          case delegateSlice: SlicedColumnVector =>
            new SlicedColumnVector(delegate, slicedArrayType, Array(delegateSlice))
        }
      case smt: MapType =>
        val delegate = rawDelegate.asInstanceOf[WritableColumnVector]
        val kcv = SlicedColumnVector(delegate.getChild(0), smt.keyType)
        val vcv = SlicedColumnVector(delegate.getChild(1), smt.valueType)
        // The map is wrapped if either the key or the value vector came back as a slice.
        if (!kcv.isInstanceOf[WritableColumnVector] || !vcv.isInstanceOf[WritableColumnVector]) {
          new SlicedColumnVector(delegate, smt, Array(kcv, vcv))
        } else {
          delegate
        }

      // Leaf types are returned unchanged; their data type is not compared with slicedSchema.
      case _ => rawDelegate
    }
  }
}
