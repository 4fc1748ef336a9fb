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

  /**
   * The table schema with the fields of `dataSchema` that it lacks added at the end, at any
   * depth (inside structs, array elements and map values). Fields are matched by name with the
   * session's resolver and keep the table's name and type; a field whose types differ in a way
   * other than nesting fails the merge.
   */
  def mergeSchemas(tableSchema: StructType, dataSchema: StructType): StructType = {
    val resolver = SQLConf.get.resolver
    def merge(current: DataType, update: DataType): DataType = (current, update) match {
      case (c: StructType, u: StructType) =>
        val merged = c.fields.map { field =>
          u.fields.find(f => resolver(f.name, field.name)) match {
            case Some(updateField) =>
              field.copy(dataType = merge(field.dataType, updateField.dataType),
                nullable = field.nullable || updateField.nullable)
            case None => field
          }
        }
        val added = u.fields.filterNot(f => c.fields.exists(field => resolver(field.name, f.name)))
        StructType(merged ++ added)
      case (c: ArrayType, u: ArrayType) =>
        ArrayType(merge(c.elementType, u.elementType), c.containsNull || u.containsNull)
      case (c: MapType, u: MapType) =>
        MapType(merge(c.keyType, u.keyType), merge(c.valueType, u.valueType),
          c.valueContainsNull || u.valueContainsNull)
      case (c, u) if c == u => c
      case (c, u) =>
        throw new IllegalArgumentException(
          s"Failed to merge incompatible data types ${c.simpleString} and ${u.simpleString}")
    }
    merge(tableSchema, dataSchema).asInstanceOf[StructType]
  }

  /**
   * Whether data of type `from` can be read as type `to`: the same types with field names equal
   * in any case, where `to` allows nulls wherever `from` does.
   */
  def equalsIgnoreCaseAndCompatibleNullability(from: DataType, to: DataType): Boolean = {
    (from, to) match {
      case (ArrayType(fromElement, fromNull), ArrayType(toElement, toNull)) =>
        (toNull || !fromNull) && equalsIgnoreCaseAndCompatibleNullability(fromElement, toElement)
      case (MapType(fromKey, fromValue, fromNull), MapType(toKey, toValue, toNull)) =>
        (toNull || !fromNull) &&
          equalsIgnoreCaseAndCompatibleNullability(fromKey, toKey) &&
          equalsIgnoreCaseAndCompatibleNullability(fromValue, toValue)
      case (StructType(fromFields), StructType(toFields)) =>
        fromFields.length == toFields.length &&
          fromFields.zip(toFields).forall { case (f, t) =>
            f.name.equalsIgnoreCase(t.name) && (t.nullable || !f.nullable) &&
              equalsIgnoreCaseAndCompatibleNullability(f.dataType, t.dataType)
          }
      case (fromType, toType) => fromType == toType
    }
  }
}
