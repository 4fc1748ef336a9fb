package com.nortevik.sql.transaction.tahoe.schema

import org.apache.spark.sql.catalyst.analysis.Resolver
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{ArrayType, DataType, MapType, StructField, StructType}

/**
 * Helpers for merging and rewriting schemas.
 */
object SchemaMergingUtils {

  /**
   * Replaces every field of the schema, at any depth, with what `tf` returns for the path of its
   * parent and the field. The fields inside a field are replaced before the field itself.
   */
  def transformColumns(
      schema: StructType)(
      tf: (Seq[String], StructField, Resolver) => StructField): StructType = {
    val resolver = SQLConf.get.resolver
    def transform(path: Seq[String], dataType: DataType): DataType = dataType match {
      case s: StructType =>
        StructType(s.fields.map { field =>
          val inner = field.copy(dataType = transform(path :+ field.name, field.dataType))
          tf(path, inner, resolver)
        })
      case a: ArrayType => a.copy(elementType = transform(path :+ "element", a.elementType))
      case m: MapType =>
        m.copy(
          keyType = transform(path :+ "key", m.keyType),
          valueType = transform(path :+ "value", m.valueType))
      case other => other
    }
    transform(Nil, schema).asInstanceOf[StructType]
  }
}
