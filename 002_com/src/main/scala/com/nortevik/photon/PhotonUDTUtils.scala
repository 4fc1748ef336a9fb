/*
 * Defines a Catalyst expression that reads one field, by position, out of a user defined type
 * whose SQL form is a struct. The field's type, nullability and metadata all come from that struct
 * schema, computed once and reused. The optional name only changes how the expression is printed.
 */
package com.nortevik.photon

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.trees.TreePattern._
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.GET_UDT_STRUCT_FIELD
import org.apache.spark.sql.catalyst.util.quoteIdentifier
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.types.{DataType, Metadata, StructType, UserDefinedType}

/**
 * Catalyst expressions for working with UDT data types.
 */
object PhotonUDTUtils {
  /**
   * Extracts the field at `ordinal` from a struct-backed user defined type.
   */
  case class GetUDTStructField(
    child: Expression,
    ordinal: Int,
    name: Option[String] = None)
      extends UnaryExpression
      with Unevaluable
      with ExtractValue {

    /**
     * Lazy, so a child that is not a struct-backed UDT raises its error on first use of dataType,
     * nullable, metadata or a field name, not at construction.
     */
    lazy val childSchema: StructType = child.dataType match {
      case udt: UserDefinedType[_] if udt.sqlType.isInstanceOf[StructType] =>
        udt.sqlType.asInstanceOf[StructType]
      case _ =>
        throw QueryCompilationErrors.dataTypeUnsupportedByExtractValueError(
          child.dataType,
          this,
          child
        )
    }

    override def dataType: DataType = childSchema(ordinal).dataType

    /**
     * A null UDT value gives a null result, so the result is nullable if either the child or the
     * field is.
     */
    override def nullable: Boolean = child.nullable || childSchema(ordinal).nullable

    def metadata: Metadata = childSchema(ordinal).metadata

    override lazy val canonicalized: Expression = {
      // Dropping the display name makes two extractions of the same ordinal from equivalent
      // children compare equal, whatever name each carries.
      copy(child = child.canonicalized, name = None)
    }

    def nodePatternsInternal(): Seq[TreePattern] = Seq(GET_UDT_STRUCT_FIELD)

    override def toString(): String = {
      // Before resolution the schema may not be available, so a placeholder such as _2 for ordinal
      // 2 is used instead.
      val fieldName = if (resolved) childSchema(ordinal).name else s"_$ordinal"
      s"$child.${name.getOrElse(fieldName)}"
    }

    /**
     * An explicitly given name takes precedence over the field name in the schema.
     */
    def extractFieldName: String = name.getOrElse(childSchema(ordinal).name)

    override def sql: String =
      s"${child.sql}.${quoteIdentifier(extractFieldName)}"

    override protected def nullSafeEval(input: Any): Any =
      input.asInstanceOf[InternalRow].get(ordinal, childSchema(ordinal).dataType)

    override protected def withNewChildInternal(newChild: Expression): GetUDTStructField =
      copy(child = newChild)
  }
}
