/*
 * Replaces an integer-literal Limit over a DescribeDeltaHistory, reached through only
 * deterministic projections, with that subtree, whose history command now carries the limit
 * itself.
 */
package com.nortevik.sql.transaction.tahoe.perf

import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaHistory
import org.apache.spark.sql.catalyst.expressions.IntegerLiteral
import org.apache.spark.sql.catalyst.planning.NodeWithOnlyDeterministicProject
import org.apache.spark.sql.catalyst.plans.logical.Limit
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Pushes down a limit into DescribeDeltaHistory.
 */
object DescribeHistoryLimitPushdown extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = {
    plan transform {
      case Limit(
        IntegerLiteral(intLimit),
        node @ NodeWithOnlyDeterministicProject(history: DescribeDeltaHistory)) =>
        if (intLimit > Int.MaxValue - 8) {
          throw new IllegalArgumentException(
            "Please use a limit less than Int.MaxValue - 8."
          )
        }
        // Keeps the smaller of any existing limit and the new one: an existing 10 under LIMIT 50
        // stays 10, and no existing limit becomes Some(50).
        val limit = history.limit.map(math.min(_, intLimit)).orElse(Some(intLimit))
        node.transform {
          case _: DescribeDeltaHistory => history.copy(limit = limit)
        }
    }
  }
}
