package com.nortevik.sql.util

import scala.collection.JavaConverters._

import org.apache.spark.sql.types.{ArrayType, DataType, MapType, StructField, StructType}

/** The annotations of columns: the keys of the metadata their fields carry. */
object AnnotationUtils {

  /**
   * The number of fields of `schema`, nested ones included, that carry each metadata key, such
   * as `comment`.
   */
  def getAnnotationsCountFromSchema(schema: StructType): Map[String, Long] = {
    def fields(dataType: DataType): Seq[StructField] = dataType match {
      case s: StructType => s.fields.toSeq.flatMap(f => f +: fields(f.dataType))
      case a: ArrayType => fields(a.elementType)
      case m: MapType => fields(m.keyType) ++ fields(m.valueType)
      case _ => Nil
    }
    fields(schema)
      .flatMap(f => JsonUtils.mapper.readTree(f.metadata.json).fieldNames().asScala)
      .groupBy(identity)
      .map { case (key, occurrences) => key -> occurrences.size.toLong }
  }
}
