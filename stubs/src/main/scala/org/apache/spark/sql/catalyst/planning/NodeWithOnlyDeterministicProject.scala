// Stand-in for the private Spark fork's extractor `NodeWithOnlyDeterministicProject`, which stock
// Spark 3.4 does not have: it looks through a chain of deterministic projections to the node under
// them.
package org.apache.spark.sql.catalyst.planning

import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}

object NodeWithOnlyDeterministicProject {

  /** The first node under `plan` that is not a deterministic Project (`plan` itself if it is not). */
  def unapply(plan: LogicalPlan): Option[LogicalPlan] = plan match {
    case Project(projectList, child) if projectList.forall(_.deterministic) => unapply(child)
    case Project(_, _) => None
    case other => Some(other)
  }
}
