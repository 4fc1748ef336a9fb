/*
 * Walks the analyzed plan and, for each add or drop constraint command whose target is a resolved
 * table, checks that the table is Delta, throwing a Delta error if not. Adding a foreign key also
 * requires its parent table, when one is set, to be Delta. Other nodes pass unchanged, and failure
 * is signalled only by throwing.
 */
package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.catalyst.plans.logical.ForeignKeyTableConstraint
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import org.apache.spark.sql.SparkSession

import org.apache.spark.sql.catalyst.plans.logical.{
  AddTableConstraint,
  DropTableConstraint,
  LogicalPlan
}

// Checks the analyzed logical plan for constraint operations and rejects them on non-Delta tables
case class DeltaOnlyOperationsCheckEdge(spark: SparkSession)
    extends (LogicalPlan => Unit)
    with DeltaLogging {

  import org.apache.spark.sql.connector.catalog.CatalogV2ImplicitsEdge._
  def apply(plan: LogicalPlan): Unit = {
    // foreach visits every node, so nested constraint commands are checked too, and the first
    // failure stops the walk.
    plan.foreach {
      case a: AddTableConstraint =>
        a.table match {
          case table: org.apache.spark.sql.catalyst.analysis.ResolvedTable =>
            val tableIdent = table.identifier.asTableIdentifier
            val isDeltaTable =
              // Copying in the catalog name makes the lookup use the table's own catalog.
              DeltaTableUtils.isDeltaTable(spark, tableIdent.copy(catalog = Some(table.catalog.name)))
            if (!isDeltaTable) {
              throw DeltaErrors.constraintNotOnDeltaTableException("Add")
            }
            a.constraint match {
              case constraint: ForeignKeyTableConstraint =>
                // A null parent table skips this check.
                if (constraint.parentTable != null &&
                  !DeltaTableUtils.isDeltaTable(spark, constraint.parentTable)) {
                  throw DeltaErrors.constraintParentTableNotADeltaTableException
                }
              case _ =>
            }
          // Targets not resolved to a table are skipped, not rejected.
          case _ =>
        }
      case a: DropTableConstraint =>
        a.table match {
          case table: org.apache.spark.sql.catalyst.analysis.ResolvedTable =>
            val tableIdent = table.identifier.asTableIdentifier
            val isDeltaTable =
              DeltaTableUtils.isDeltaTable(spark, tableIdent.copy(catalog = Some(table.catalog.name)))
            if (!isDeltaTable) {
              // Drops get no parent-table check.
              throw DeltaErrors.constraintNotOnDeltaTableException("Drop")
            }
          case _ =>
        }

      case _ =>
    }
  }
}
