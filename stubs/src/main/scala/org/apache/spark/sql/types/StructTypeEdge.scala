// Stand-in for the private Spark fork, which made these StructType, StructField, ArrayType,
// MapType, DataType and DecimalType members and PythonUserDefinedType public. Stock Spark 3.4
// keeps them private[sql]/private[spark]; callers outside Spark's packages import
// `org.apache.spark.sql.types.StructTypeEdge._`.
package org.apache.spark.sql.types

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}

object StructTypeEdge {
  implicit class StructTypeEdgeOps(struct: StructType) {
    def toAttributes: Seq[AttributeReference] = struct.toAttributes

    def asNullable: StructType = struct.asNullable

    def getFieldIndex(name: String): Option[Int] = struct.getFieldIndex(name)

    def merge(that: StructType): StructType = struct.merge(that)
  }

  implicit class ArrayTypeEdgeOps(array: ArrayType) {
    def asNullable: ArrayType = array.asNullable
  }

  implicit class MapTypeEdgeOps(map: MapType) {
    def asNullable: MapType = map.asNullable
  }

  type PythonUserDefinedType = org.apache.spark.sql.types.PythonUserDefinedType

  implicit class StructFieldEdgeOps(field: StructField) {
    def toAttribute: AttributeReference = field.toAttribute
  }

  implicit class StructTypeObjectEdgeOps(obj: StructType.type) {
    def fromAttributes(attributes: Seq[Attribute]): StructType = StructType.fromAttributes(attributes)
  }

  implicit class DataTypeObjectEdgeOps(obj: DataType.type) {
    def equalsIgnoreNullability(left: DataType, right: DataType): Boolean =
      DataType.equalsIgnoreNullability(left, right)
  }

  implicit class DecimalTypeObjectEdgeOps(obj: DecimalType.type) {
    def Fixed: DecimalType.Fixed.type = DecimalType.Fixed
  }
}
