package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.constraints.Constraints

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/** A command that adds or drops a constraint of a table of the format. */
trait AlterTableConstraintDeltaCommand extends LeafRunnableCommand {

  /**
   * The text of the table's constraint named `name`, if it has one: a CHECK constraint kept in
   * the table properties of `metadata` (`delta.constraints.<name>`), or a table constraint kept
   * in the catalog, as the catalog holds the table now.
   */
  def getConstraintWithName(
      table: DeltaTableV2,
      name: String,
      metadata: Metadata,
      sparkSession: SparkSession): Option[String] = {
    metadata.configuration.get(Constraints.checkConstraintPropertyName(name)).orElse {
      table.catalogTable.flatMap { ct =>
        sparkSession.sessionState.catalog.getTableMetadata(ct.identifier).tableConstraints
          .find(_.constraintName == name)
          .map(_.toString)
      }
    }
  }
}
