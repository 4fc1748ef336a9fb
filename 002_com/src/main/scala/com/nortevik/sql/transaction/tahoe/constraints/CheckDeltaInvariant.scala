package com.nortevik.sql.transaction.tahoe.constraints

import com.nortevik.sql.transaction.tahoe.schema.InvariantViolationException

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, NonSQLExpression, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{DataType, NullType}

/**
 * Checks one constraint on each row: for a [[Constraints.NotNull]], `child` extracts the column,
 * which must not be NULL; for a [[Constraints.Check]], `child` is its predicate, which must not be
 * false. A row that breaks the constraint fails with an [[InvariantViolationException]] naming
 * the values of `columnExtractors` (the columns the CHECK reads, by name). Evaluates to NULL.
 */
case class CheckDeltaInvariant(
    child: Expression,
    columnExtractors: Map[String, Expression],
    constraint: Constraint)
  extends UnaryExpression with NonSQLExpression with CodegenFallback {

  override def dataType: DataType = NullType

  override def nullable: Boolean = true

  override def foldable: Boolean = false

  override def eval(input: InternalRow): Any = {
    val value = child.eval(input)
    constraint match {
      case Constraints.NotNull(column) if value == null =>
        throw new InvariantViolationException(
          s"NOT NULL constraint violated for column: ${column.mkString(".")}.")
      case Constraints.Check(name, expression) if value == false =>
        val values = columnExtractors.map { case (column, extractor) =>
          s" - $column : ${extractor.eval(input)}"
        }
        throw new InvariantViolationException(
          s"CHECK constraint $name ${expression.sql} violated by row with values:\n" +
            values.mkString("\n"))
      case _ =>
    }
    null
  }

  override protected def withNewChildInternal(newChild: Expression): CheckDeltaInvariant =
    copy(child = newChild)
}
