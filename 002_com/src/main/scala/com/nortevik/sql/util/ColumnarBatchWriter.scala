/*
 * Converts Spark rows, read through SpecializedGetters, into off-heap columnar batches by building
 * a tree of per-column writer closures once per schema. The constructor turns each top-level field
 * into a writer through makeFieldWriter, which wraps a type-specific writer from makeWriter with
 * null handling. makeWriter recurses into structs, arrays, maps and user-defined types. Callers
 * get a batch from allocateNewBatch and then call appendRow once per row, and each writer appends
 * one value to its column.
 */
package com.nortevik.sql.util

import org.apache.spark.sql.catalyst.expressions.SpecializedGetters
import org.apache.spark.sql.execution.vectorized.{OffHeapColumnVector, WritableColumnVector}
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.{ColumnVector, ColumnarBatch}
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * A simple class used to convert a stream of spark rows into a columnar batch.
 */
class ColumnarBatchWriter(schema: StructType, batchSize: Int) {
  /**
   * The Int is the ordinal to read from the source. It is a field index for rows and structs and
   * an element index for arrays and map key or value arrays.
   */
  type Writer = (SpecializedGetters, Int, WritableColumnVector) => Unit

  /**
   * Built once in schema order, so writers(i) always matches column i of a batch from
   * allocateNewBatch.
   */
  private val writers: Array[Writer] = schema.fields.map { field =>
    makeFieldWriter(field.dataType, field.nullable)
  }

  /**
   * Allocate a new batch.
   */
  def allocateNewBatch: ColumnarBatch = {
    // We use an off heap column vector.
    val colVecs = OffHeapColumnVector.allocateColumns(batchSize, schema)
    new ColumnarBatch(colVecs.map(_.asInstanceOf[ColumnVector]))
  }

  /**
   * Append a row to the given batch.
   */
  def appendRow(row: SpecializedGetters, batch: ColumnarBatch): Unit = {
    // Only the column count is checked. Column types are assumed to match the schema.
    assert(schema.size == batch.numCols())
    var colIdx = 0
    while (colIdx < schema.size) {
      // The cast holds for batches from allocateNewBatch, whose columns are off-heap writable
      // vectors.
      writers(colIdx)(row, colIdx, batch.column(colIdx).asInstanceOf[WritableColumnVector])
      colIdx += 1
    }
  }

  private def makeFieldWriter(dataType: DataType, nullable: Boolean): Writer = {
    val writer = makeWriter(dataType)
    // Struct-like columns record their nullness through appendStruct.
    val writeStruct = dataType match {
      // A calendar interval is stored as a two-child vector, so like a struct it records nullness
      // at its own level with appendStruct.
      case _: StructType | CalendarIntervalType => true
      case _ => false
    }
    if (writeStruct && nullable) {
      (source, offset, column) => {
        // The inner writer runs only for non-null values.
        val isNull = source.isNullAt(offset)
        column.appendStruct(isNull)
        if (!isNull) {
          writer(source, offset, column)
        }
      }
    } else if (nullable) {
      (source, offset, column) => {
        if (source.isNullAt(offset)) {
          column.appendNull()
        } else {
          writer(source, offset, column)
        }
      }
    } else if (dataType.isInstanceOf[StructType]) {
      (source, offset, column) => {
        // Even a non-nullable struct needs its own entry recorded before its children are written.
        column.appendStruct(false)
        writer(source, offset, column)
      }
    } else {
      // A non-nullable calendar interval lands here and only writes its two children.
      writer
    }
  }

  private def makeWriter(dataType: DataType): Writer = dataType match {
    case BooleanType =>
      (source, offset, column) => column.appendByte((if (source.getBoolean(offset)) 1 else 0).toByte)
    case ByteType =>
      (source, offset, column) => column.appendByte(source.getByte(offset))
    case ShortType =>
      (source, offset, column) => column.appendShort(source.getShort(offset))
    case IntegerType | DateType =>
      (source, offset, column) => column.appendInt(source.getInt(offset))
    case LongType | TimestampType =>
      (source, offset, column) => column.appendLong(source.getLong(offset))
    case FloatType =>
      (source, offset, column) => column.appendFloat(source.getFloat(offset))
    case DoubleType =>
      (source, offset, column) => column.appendDouble(source.getDouble(offset))
    case DecimalType.Fixed(precision, scale) if precision <= Decimal.MAX_INT_DIGITS =>
      (source, offset, column) =>
        // Small decimals keep only the unscaled value. For example, 123.45 with scale 2 is
        // appended as the int 12345.
        val value = source.getDecimal(offset, precision, scale).toUnscaledLong.toInt
        column.appendInt(value)
    case DecimalType.Fixed(precision, scale) if precision <= Decimal.MAX_LONG_DIGITS =>
      (source, offset, column) =>
        val value = source.getDecimal(offset, precision, scale).toUnscaledLong
        column.appendLong(value)
    case DecimalType.Fixed(precision, scale) =>
      (source, offset, column) =>
        // Wider decimals are stored as the unscaled BigInteger's two's-complement big-endian
        // bytes.
        val value = source.getDecimal(offset, precision, scale).toJavaBigDecimal.unscaledValue
        val bytes = value.toByteArray
        column.appendByteArray(bytes, 0, bytes.length)
    case BinaryType =>
      (source, offset, column) =>
        val bytes = source.getBinary(offset)
        column.appendByteArray(bytes, 0, bytes.length)
    case StringType =>
      (source, offset, column) =>
        val bytes = source.getUTF8String(offset).getBytes
        column.appendByteArray(bytes, 0, bytes.length)
    case CalendarIntervalType =>
      (source, offset, column) =>
        val interval = source.getInterval(offset)
        column.getChild(0).appendInt(interval.months)
        column.getChild(1).appendLong(interval.microseconds)
    case StructType(fields) =>
      val numFields = fields.length
      // Child writers are built once here, not per row.
      val fieldWriters = fields.map(f => makeFieldWriter(f.dataType, f.nullable))
      (source, offset, column) =>
        val struct = source.getStruct(offset, numFields)
        var i = 0
        while (i < numFields) {
          // Field i of the struct is read at ordinal i and appended to child vector i.
          fieldWriters(i)(struct, i, column.getChild(i))
          i += 1
        }
    case ArrayType(elementType, containsNull) =>
      val elementWriter = makeFieldWriter(elementType, containsNull)
      (source, offset, column) =>
        val array = source.getArray(offset)
        val numElements = array.numElements
        // Makes room for every element before appendArray records this array's offset and length.
        // For example, 5 elements already appended plus 3 new ones reserves 8.
        column.arrayData.reserve(column.arrayData.getElementsAppended + numElements)
        column.appendArray(numElements)
        var i = 0
        while (i < numElements) {
          elementWriter(array, i, column.arrayData)
          i += 1
        }
    case MapType(keyType, valueType, valueContainsNull) =>
      // Map keys are written as non-nullable.
      val keyWriter = makeFieldWriter(keyType, nullable = false)
      val valueWriter = makeFieldWriter(valueType, valueContainsNull)
      (source, offset, column) =>
        val map = source.getMap(offset)
        val numElements = map.numElements
        column.getChild(0).reserve(column.getChild(0).getElementsAppended + numElements)
        column.getChild(1).reserve(column.getChild(1).getElementsAppended + numElements)
        // A single offset and length entry covers both the key child and the value child, so both
        // must receive numElements entries.
        column.appendArray(numElements)
        var i = 0
        while (i < numElements) {
          keyWriter(map.keyArray, i, column.getChild(0))
          valueWriter(map.valueArray, i, column.getChild(1))
          i += 1
        }
    case u: UserDefinedType[_] =>
      // Written as its underlying SQL type.
      makeWriter(u.sqlType)

    case _ =>
      // Unsupported types fail while the writers are built, at construction time, not on each row.
      sys.error(s"Unsupported data type $dataType.")
  }
}
