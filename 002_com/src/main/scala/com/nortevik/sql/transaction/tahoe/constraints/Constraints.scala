package com.nortevik.sql.transaction.tahoe.constraints

import java.util.Locale

import com.nortevik.sql.transaction.tahoe.actions.Metadata

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.types.{StructField, StructType}

/** A rule that every row written to a table must satisfy. */
sealed trait Constraint {
  def name: String
}

/** The constraints of a table: its NOT NULL columns and its CHECK constraints. */
object Constraints {

  /** The column at `column` (its name, then the names of the nested fields) holds no NULL. */
  case class NotNull(column: Seq[String]) extends Constraint {
    override val name: String = "NOT NULL"
  }

  /** The constraint `name`: `expression` is not false on any row (a NULL result satisfies it). */
  case class Check(name: String, expression: Expression) extends Constraint

  /** The prefix of the table properties that hold the CHECK constraints, by their names. */
  val CHECK_CONSTRAINT_PREFIX = "delta.constraints."

  /** The table property that holds the CHECK constraint `name`. */
  def checkConstraintPropertyName(name: String): String =
    CHECK_CONSTRAINT_PREFIX + name.toLowerCase(Locale.ROOT)

  /**
   * The constraints of the table with `metadata`: a NOT NULL for each non-nullable column of the
   * schema, nested fields included as long as the fields above them are non-nullable too, and a
   * CHECK for each `delta.constraints.<name>` table property, parsed as a SQL expression.
   */
  def getAll(metadata: Metadata, spark: SparkSession): Seq[Constraint] = {
    getNotNulls(metadata.schema) ++ getChecks(metadata.configuration, spark)
  }

  private def getNotNulls(schema: StructType): Seq[Constraint] = {
    def notNulls(field: StructField, parent: Seq[String]): Seq[Constraint] = {
      val column = parent :+ field.name
      if (field.nullable) {
        Nil
      } else {
        val nested = field.dataType match {
          case s: StructType => s.fields.toSeq.flatMap(notNulls(_, column))
          case _ => Nil
        }
        NotNull(column) +: nested
      }
    }
    schema.fields.toSeq.flatMap(notNulls(_, Nil))
  }

  private def getChecks(configuration: Map[String, String], spark: SparkSession): Seq[Constraint] =
    configuration.toSeq.sortBy(_._1).collect {
      case (key, exprText) if key.toLowerCase(Locale.ROOT).startsWith(CHECK_CONSTRAINT_PREFIX) =>
        Check(key.substring(CHECK_CONSTRAINT_PREFIX.length),
          spark.sessionState.sqlParser.parseExpression(exprText))
    }
}
