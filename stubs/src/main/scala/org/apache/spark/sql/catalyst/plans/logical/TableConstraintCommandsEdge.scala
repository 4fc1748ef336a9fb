// Stand-in for the private Spark fork, which added to Spark's logical plans the commands
// ALTER TABLE ... ADD CONSTRAINT and ALTER TABLE ... DROP CONSTRAINT: `table` is the table that
// the analyzer resolves (a ResolvedTable once resolved), `constraint` the constraint to add, or the
// one named to drop.
package org.apache.spark.sql.catalyst.plans.logical

import com.nortevik.sql.catalyst.plans.logical.TableConstraint

/** ALTER TABLE `table` ADD CONSTRAINT `constraint`. */
case class AddTableConstraint(table: LogicalPlan, constraint: TableConstraint)
  extends UnaryCommand {
  override def child: LogicalPlan = table
  override protected def withNewChildInternal(newChild: LogicalPlan): AddTableConstraint =
    copy(table = newChild)
}

/** ALTER TABLE `table` DROP CONSTRAINT [IF EXISTS] `constraint`. */
case class DropTableConstraint(table: LogicalPlan, constraint: TableConstraint, ifExists: Boolean)
  extends UnaryCommand {
  override def child: LogicalPlan = table
  override protected def withNewChildInternal(newChild: LogicalPlan): DropTableConstraint =
    copy(table = newChild)
}
