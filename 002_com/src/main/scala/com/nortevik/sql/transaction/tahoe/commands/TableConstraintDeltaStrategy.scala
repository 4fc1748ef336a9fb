package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.DeltaTableUtils
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{SparkSession, Strategy}
import org.apache.spark.sql.catalyst.analysis.ResolvedTable
import org.apache.spark.sql.catalyst.plans.logical.{AddTableConstraint, DropTableConstraint,
  LogicalPlan}
import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.command.ExecutedCommandExec

/**
 * Plans ALTER TABLE ADD/DROP CONSTRAINT of a table of the format as
 * [[AlterTableAddTableConstraintDeltaCommand]] / [[AlterTableDropTableConstraintDeltaCommand]]
 * on the table as the session catalog holds it (CHECK constraints are made their commands earlier,
 * by [[com.nortevik.sql.transaction.tahoe.DeltaAnalysis]]). Other tables are left to
 * [[com.nortevik.sql.transaction.tahoe.DeltaOnlyOperationsCheckEdge]], which refuses them.
 */
case class TableConstraintDeltaStrategy(spark: SparkSession) extends Strategy {

  private object DeltaTable {
    def unapply(plan: LogicalPlan): Option[DeltaTableV2] = plan match {
      case t: ResolvedTable =>
        val ident = t.identifier.asTableIdentifier.copy(catalog = Some(t.catalog.name))
        if (DeltaTableUtils.isDeltaTable(spark, ident)) {
          val ct = spark.sessionState.catalog.getTableMetadata(ident)
          Some(DeltaTableV2(spark, new Path(ct.location), Some(ct), Some(ident.unquotedString)))
        } else {
          None
        }
      case _ => None
    }
  }

  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    case AddTableConstraint(DeltaTable(table), constraint) =>
      ExecutedCommandExec(AlterTableAddTableConstraintDeltaCommand(table, constraint)) :: Nil
    case DropTableConstraint(DeltaTable(table), constraint, ifExists) =>
      ExecutedCommandExec(AlterTableDropTableConstraintDeltaCommand(
        table, constraint, ifExists, cascade = false)) :: Nil
    case _ => Nil
  }
}
