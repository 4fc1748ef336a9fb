package com.nortevik.sql.catalyst.plans.logical

import org.apache.spark.sql.catalyst.TableIdentifier

/**
 * A constraint of a table, kept with its metadata in the catalog.
 */
trait TableConstraint {
  def constraintName: String
}

/**
 * A primary key over the given columns.
 */
case class PrimaryKeyTableConstraint(constraintName: String, columns: Seq[String])
  extends TableConstraint

/**
 * A foreign key from the child columns of this table to the parent columns of the parent table.
 */
case class ForeignKeyTableConstraint(
    constraintName: String,
    childColumns: Seq[String],
    parentTable: TableIdentifier,
    parentColumns: Seq[String])
  extends TableConstraint

/**
 * A CHECK constraint: every row of the table satisfies the SQL expression `expression`.
 */
case class CheckTableConstraint(constraintName: String, expression: String)
  extends TableConstraint

/**
 * A constraint given by its name alone, as DROP CONSTRAINT names one.
 */
case class NamedTableConstraint(constraintName: String) extends TableConstraint
