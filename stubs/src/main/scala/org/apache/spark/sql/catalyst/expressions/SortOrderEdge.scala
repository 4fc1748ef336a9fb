// Stand-in for the private Spark fork's SortOrder.projectOrdering: a child's ordering in terms of
// the output of a projection over it, kept as far as its leading sort keys remain in that output.
// Callers import `org.apache.spark.sql.catalyst.expressions.SortOrderEdge._`.
package org.apache.spark.sql.catalyst.expressions

import org.apache.spark.sql.catalyst.plans.physical.PartitioningEdge

object SortOrderEdge {
  implicit class SortOrderCompanionEdgeOps(companion: SortOrder.type) {
    def projectOrdering(
        ordering: Seq[SortOrder],
        projectList: Seq[NamedExpression]): Seq[SortOrder] = {
      ordering.iterator
        .map(PartitioningEdge.projectExpression(_, projectList))
        .takeWhile(_.isDefined)
        .map(_.get.asInstanceOf[SortOrder])
        .toSeq
    }
  }
}
