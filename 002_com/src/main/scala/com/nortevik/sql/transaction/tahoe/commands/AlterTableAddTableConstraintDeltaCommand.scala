package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.transaction.tahoe.DeltaErrors
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogTableConstraintEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.{Row, SparkSession}

/**
 * Adds a new table constraint to a Delta table by registering it in the session catalog.
 */
case class AlterTableAddTableConstraintDeltaCommand(
    table: DeltaTableV2,
    constraint: TableConstraint) extends LogicalPlan with AlterTableConstraintDeltaCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Ensure no constraint with the same name exists.
    val snapshot = table.deltaLog.update()
    // The duplicate-name check reads a freshly updated snapshot, so it sees the latest committed
    // metadata rather than a stale cached one.
    val metadata = snapshot.metadata
    getConstraintWithName(table, constraint.constraintName, metadata, sparkSession).foreach {
        oldExpr => throw DeltaErrors.constraintAlreadyExists(constraint.constraintName, oldExpr)
    }
    // Register the constraint in the session catalog and refresh the cached table.
    table.catalogTable.foreach { ct =>
      // Without a catalog entry this block is skipped, so nothing is registered yet the command
      // still returns normally.
      sparkSession.sessionState.catalog.addTableConstraint(ct.identifier, constraint)
      sparkSession.catalog.refreshTable(ct.identifier.quotedString)
    }

    // The command yields no result rows.
    Seq()
  }
}
