package com.nortevik.sql.execution.datasources

import org.apache.spark.sql.catalyst.expressions.IntegerLiteral
import org.apache.spark.sql.catalyst.plans.logical.{LocalLimit, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.{
  JDBCRelation, LimitedJDBCRelation}

/**
 * Pushes a LIMIT into the JDBC (DSv1) relation right under it, optionally through a projection,
 * so each partition's query asks the database for at most that many rows. The limit stays in the
 * plan above, as a relation of several partitions may still return more rows in all.
 */
object JdbcDSv1LimitPushdown extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformDown {
    case limit @ LocalLimit(IntegerLiteral(n), relation: LogicalRelation) =>
      limit.copy(child = pushLimit(relation, n))
    case limit @ LocalLimit(IntegerLiteral(n), project @ Project(_, relation: LogicalRelation)) =>
      limit.copy(child = project.copy(child = pushLimit(relation, n)))
  }

  /** The relation with the limit pushed into it, if it is a JDBC relation that has none yet. */
  private def pushLimit(relation: LogicalRelation, limit: Int): LogicalRelation =
    relation.relation match {
      case _: LimitedJDBCRelation => relation
      case jdbc: JDBCRelation => relation.copy(relation = new LimitedJDBCRelation(jdbc, limit))
      case _ => relation
    }
}
