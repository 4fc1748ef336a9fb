// Stands in for the private Spark fork's `GeographyType` and `GeometryType`: spatial values kept
// as their well-known binary form.
package org.apache.spark.sql.types

/** A value on the earth's surface (longitude and latitude), kept as well-known binary. */
class GeographyType private() extends DataType {
  override def defaultSize: Int = BinaryType.defaultSize

  override private[spark] def asNullable: GeographyType = this

  override def typeName: String = "geography"
}

case object GeographyType extends GeographyType

/** A value on a plane (x and y), kept as well-known binary. */
class GeometryType private() extends DataType {
  override def defaultSize: Int = BinaryType.defaultSize

  override private[spark] def asNullable: GeometryType = this

  override def typeName: String = "geometry"
}

case object GeometryType extends GeometryType
