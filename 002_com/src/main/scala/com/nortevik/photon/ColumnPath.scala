package com.nortevik.photon

import com.nortevik.photon.proto.{ColumnPath => ColumnPathProto}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap}
import org.apache.spark.sql.types.DataType

/**
 * Nested path used to describe a nested column.
 * It supports passing path to Photon.
 *
 * @param baseAttr the root attribute
 * @param nestedPath the path within baseAttr
 * @param dataType the data type of the field.
 */
case class ColumnPath(
    baseAttr: Attribute,
    nestedPath: List[Int],
    dataType: DataType = null) {

  /**
   * Each element becomes one repeated path entry, in order, starting with the base attribute's
   * index.
   */
  def toProto(attrToIdxMap: AttributeMap[Int]): ColumnPathProto = {
    val pathBuilder = ColumnPathProto.newBuilder()
    val path = fullPath(attrToIdxMap)
    path.foreach(pathBuilder.addPath)
    pathBuilder.build()
  }

  /**
   * baseAttr must be a key of attrToIdxMap. For example, base at index 3 with nestedPath List(1,
   * 0) gives List(3, 1, 0).
   */
  def fullPath(attrToIdxMap: AttributeMap[Int]): List[Int] =
    attrToIdxMap(baseAttr) +: nestedPath
}

object ColumnPath {
  /**
   * Takes a path that already starts with the base index; no attribute lookup is done.
   */
  def toProto(path: List[Int]): ColumnPathProto = {
    val pathBuilder = ColumnPathProto.newBuilder()
    path.foreach(pathBuilder.addPath)
    pathBuilder.build()
  }
}
