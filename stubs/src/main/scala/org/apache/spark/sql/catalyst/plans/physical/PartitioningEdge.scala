// Stand-in for the private Spark fork's Partitioning.project: a child's partitioning in terms of
// the output of a projection over it (expressions the projection aliases are replaced by the
// aliases). It is unknown when the projection drops a column the partitioning uses. Callers import
// `org.apache.spark.sql.catalyst.plans.physical.PartitioningEdge._`.
package org.apache.spark.sql.catalyst.plans.physical

import org.apache.spark.sql.catalyst.expressions.{Alias, AttributeSet, Expression, NamedExpression}

object PartitioningEdge {

  /** `e` over the output of `projectList`, if all it references is in that output. */
  private[spark] def projectExpression(
      e: Expression,
      projectList: Seq[NamedExpression]): Option[Expression] = {
    val aliases = projectList.collect {
      case a @ Alias(child, _) => child.canonicalized -> a.toAttribute
    }.toMap
    val outputSet = AttributeSet(projectList.map(_.toAttribute))
    val projected = e.transformDown {
      case x if aliases.contains(x.canonicalized) => aliases(x.canonicalized)
    }
    if (projected.references.subsetOf(outputSet)) Some(projected) else None
  }

  implicit class PartitioningEdgeOps(partitioning: Partitioning) {
    def project(projectList: Seq[NamedExpression]): Partitioning = partitioning match {
      case e: Expression =>
        projectExpression(e, projectList) match {
          case Some(projected: Partitioning) => projected
          case _ => UnknownPartitioning(partitioning.numPartitions)
        }
      case other => other
    }
  }

  /**
   * `Partitioning.flatten` of the fork: the partitionings a partitioning stands for, with those
   * of a PartitioningCollection listed one by one.
   */
  implicit class PartitioningFlattenEdgeOps(partitioning: Partitioning) {
    def flatten: Seq[Partitioning] = partitioning match {
      case PartitioningCollection(partitionings) => partitionings.flatMap(_.flatten)
      case other => Seq(other)
    }
  }
}
