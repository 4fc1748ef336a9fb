package com.nortevik.sql.transaction.tahoe.schema

import java.util.Locale

import org.apache.spark.sql.AnalysisExceptionEdge
import org.apache.spark.sql.catalyst.analysis.Resolver
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{ArrayType, DataType, MapType, StructField, StructType}

/**
 * Helpers for nested schemas. A column is named by its path of field names; inside an array the
 * path goes on through "element", inside a map through "key" or "value".
 */
object SchemaUtils {

  /**
   * The fields of the schema, at any depth, that `f` accepts, each with the path of its parent.
   * With `stopOnFirstMatch`, the fields inside an accepted field are not looked at.
   */
  def filterRecursively(
      schema: StructType,
      stopOnFirstMatch: Boolean)(
      f: StructField => Boolean): Seq[(Seq[String], StructField)] = {
    def inType(path: Seq[String], dataType: DataType): Seq[(Seq[String], StructField)] =
      dataType match {
        case s: StructType =>
          s.fields.toSeq.flatMap { field =>
            val matched = f(field)
            val self = if (matched) Seq((path, field)) else Nil
            if (matched && stopOnFirstMatch) self
            else self ++ inType(path :+ field.name, field.dataType)
          }
        case a: ArrayType => inType(path :+ "element", a.elementType)
        case m: MapType => inType(path :+ "key", m.keyType) ++ inType(path :+ "value", m.valueType)
        case _ => Nil
      }
    inType(Nil, schema)
  }

  /**
   * The position of a column: the index of each step of its path (0 for an array's element or a
   * map's key, 1 for a map's value), and the number of fields of the column when it is a struct
   * (0 otherwise). The empty path names the schema itself. Throws if the column does not exist.
   */
  def findColumnPosition(
      column: Seq[String],
      schema: StructType,
      resolver: Resolver): (Seq[Int], Int) = {
    def notFound = AnalysisExceptionEdge(
      s"Couldn't find column ${column.mkString(".")} in:\n${schema.treeString}")
    def find(path: Seq[String], dataType: DataType, positions: Seq[Int]): (Seq[Int], Int) =
      path match {
        case Seq() =>
          (positions, dataType match {
            case s: StructType => s.size
            case _ => 0
          })
        case name +: rest =>
          dataType match {
            case s: StructType =>
              val index = s.fields.indexWhere(field => resolver(field.name, name))
              if (index < 0) throw notFound
              find(rest, s.fields(index).dataType, positions :+ index)
            case a: ArrayType if name == "element" => find(rest, a.elementType, positions :+ 0)
            case m: MapType if name == "key" => find(rest, m.keyType, positions :+ 0)
            case m: MapType if name == "value" => find(rest, m.valueType, positions :+ 1)
            case _ => throw notFound
          }
      }
    find(column, schema, Nil)
  }

  /**
   * Adds a column at a position as [[findColumnPosition]] gives it: the last index is where the
   * column goes among the fields of the struct that the other indexes lead to.
   */
  def addColumn(schema: StructType, column: StructField, position: Seq[Int]): StructType = {
    def add(dataType: DataType, position: Seq[Int]): DataType = (dataType, position) match {
      case (s: StructType, Seq(index)) if index >= 0 && index <= s.size =>
        val (before, after) = s.fields.splitAt(index)
        StructType(before ++ (column +: after))
      case (s: StructType, index +: rest) if index >= 0 && index < s.size =>
        val field = s.fields(index)
        StructType(s.fields.updated(index, field.copy(dataType = add(field.dataType, rest))))
      case (a: ArrayType, 0 +: rest) => a.copy(elementType = add(a.elementType, rest))
      case (m: MapType, 0 +: rest) => m.copy(keyType = add(m.keyType, rest))
      case (m: MapType, 1 +: rest) => m.copy(valueType = add(m.valueType, rest))
      case _ =>
        throw AnalysisExceptionEdge(
          s"Cannot add ${column.name} at position ${position.mkString(", ")} of:\n" +
            schema.treeString)
    }
    add(schema, position).asInstanceOf[StructType]
  }

  /**
   * Replaces the fields of every struct of the schema, the schema itself included, with what `tf`
   * returns for the struct's path and the struct; inner structs are replaced first.
   */
  def transformColumnsStructs(
      schema: StructType)(
      tf: (Seq[String], StructType, Resolver) => Seq[StructField]): StructType = {
    val resolver = SQLConf.get.resolver
    def transform(path: Seq[String], dataType: DataType): DataType = dataType match {
      case s: StructType =>
        val inner = StructType(s.fields.map { field =>
          field.copy(dataType = transform(path :+ field.name, field.dataType))
        })
        StructType(tf(path, inner, resolver))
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
   * Whether data written with `existingSchema` can be read with `readSchema`: every column of
   * `existingSchema` is still there (names compared ignoring case) with a type that reads its
   * values, a nullable column (or array element, map value) stays nullable, and columns that
   * `readSchema` adds are nullable, as the existing data has no values for them.
   */
  def isReadCompatible(existingSchema: StructType, readSchema: StructType): Boolean = {
    def isDataTypeReadCompatible(existing: DataType, read: DataType): Boolean =
      (existing, read) match {
        case (e: StructType, r: StructType) => isReadCompatible(e, r)
        case (e: ArrayType, r: ArrayType) =>
          (!e.containsNull || r.containsNull) &&
            isDataTypeReadCompatible(e.elementType, r.elementType)
        case (e: MapType, r: MapType) =>
          (!e.valueContainsNull || r.valueContainsNull) &&
            isDataTypeReadCompatible(e.keyType, r.keyType) &&
            isDataTypeReadCompatible(e.valueType, r.valueType)
        case (e, r) => e == r
      }
    val readFields = readSchema.fields.map(f => f.name.toLowerCase(Locale.ROOT) -> f).toMap
    val existingNames = existingSchema.fieldNames.map(_.toLowerCase(Locale.ROOT)).toSet
    existingSchema.fields.forall { existing =>
      readFields.get(existing.name.toLowerCase(Locale.ROOT)).exists { read =>
        (!existing.nullable || read.nullable) &&
          isDataTypeReadCompatible(existing.dataType, read.dataType)
      }
    } && readSchema.fields.forall { read =>
      existingNames.contains(read.name.toLowerCase(Locale.ROOT)) || read.nullable
    }
  }
}
