/*
 * Handles ALTER TABLE ... DROP CONSTRAINT for a Delta table by removing one constraint from its
 * catalog entry. run looks up the constraints stored on the table's catalog table and picks
 * matches according to the kind of constraint requested. It rejects a request with no match
 * (unless ifExists) or with several matches. It then drops the single match by name through the
 * session catalog and refreshes the table. A table without a catalog table is left untouched.
 */
package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.catalyst.plans.logical.{
  ForeignKeyTableConstraint,
  NamedTableConstraint,
  PrimaryKeyTableConstraint,
  TableConstraint
}
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2

import org.apache.spark.sql.{AnalysisException, Row, SparkSession}
import org.apache.spark.sql.catalyst.analysis.NoSuchConstraintException
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogTableConstraintEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The logical plan to delete a table constraint: ALTER TABLE .. DROP CONSTRAINT ..
 *
 * To delete pk, fk constraint, users need to specify full constraint: e.g. CONSTRAINT c1 PRIMARY KEY(a, b)
 * To delete check constraint or named pk,fk constraint, users can specify constraint name only.
 */
case class AlterTableDropTableConstraintDeltaCommand(
    table: DeltaTableV2,
    constraint: TableConstraint,
    ifExists: Boolean,
    cascade: Boolean) extends LogicalPlan with AlterTableConstraintDeltaCommand{
  override def run(sparkSession: SparkSession): Seq[Row] = {
    table.catalogTable.foreach { ct =>
      val candidateConstraints = ct.tableConstraints
      val matchedConstraints = constraint match {
        // Column lists are ignored here: the first primary key on the table matches, so at most
        // one candidate results.
        case _: PrimaryKeyTableConstraint =>
          candidateConstraints.find(_.isInstanceOf[PrimaryKeyTableConstraint]).toList
        case foreignKeyTableConstraint: ForeignKeyTableConstraint =>
          // Foreign keys match only on equal child columns, so two foreign keys over the same
          // child columns both match and lead to the multiple-match error below.
          candidateConstraints.filter(_.isInstanceOf[ForeignKeyTableConstraint]).filter(
            candidateConstraint =>
              candidateConstraint.asInstanceOf[ForeignKeyTableConstraint].childColumns == foreignKeyTableConstraint.childColumns)
        case namedTableConstraint: NamedTableConstraint =>
          candidateConstraints.filter(candidateConstraint =>
            candidateConstraint.constraintName == namedTableConstraint.constraintName)
      }
      // With ifExists and no match this passes, and headOption below is None, so nothing is
      // dropped.
      if (matchedConstraints.size == 0 && !ifExists) {
        throw new NoSuchConstraintException(ct.identifier, constraint.toString)
      }
      // Applies even when ifExists is set.
      if (matchedConstraints.size > 1) {
        throw new AnalysisException("MULTIPLE_MATCHING_CONSTRAINTS", Map.empty)
      }
      matchedConstraints.headOption match {
        case Some(matchingConstraint) =>
          // Drops by the stored constraint's name, so a primary or foreign key given without a
          // name still resolves to its catalog name.
          sparkSession.sessionState.catalog.dropTableConstraint(
            ct.identifier, matchingConstraint.constraintName, ifExists, cascade
          )
          sparkSession.catalog.refreshTable(ct.identifier.quotedString)
        case _ =>
      }
    }
    Seq.empty
  }
}
