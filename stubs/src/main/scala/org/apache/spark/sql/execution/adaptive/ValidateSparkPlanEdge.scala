// Stand-in for the private Spark fork's ValidateSparkPlan, which it made a class that can also
// collect, into a caller's buffer, the broadcast joins whose build plans do not fit them regarding
// Photonized (columnar) vs. not-Photonized (row) nodes. Stock Spark 3.4 has only the object that
// checks the broadcast query stages. Callers import
// `org.apache.spark.sql.execution.adaptive.{ValidateSparkPlanEdge => ValidateSparkPlan}`.
package org.apache.spark.sql.execution.adaptive

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.exchange.BroadcastExchangeLike

class ValidateSparkPlanEdge(invalidBroadcasts: Option[ArrayBuffer[Seq[SparkPlan]]])
  extends Rule[SparkPlan] {

  /**
   * Runs the stock checks, then adds to the buffer each (join, build plan) pair whose join is
   * columnar while the plan under its broadcast is not, or the other way round.
   */
  override def apply(plan: SparkPlan): SparkPlan = {
    ValidateSparkPlan(plan)
    invalidBroadcasts.foreach { buffer =>
      plan.foreach { join =>
        join.children.foreach { child =>
          val build = child match {
            case b: BroadcastExchangeLike => Some(b.child)
            case s: BroadcastQueryStageExec => Some(s.broadcast.child)
            case _ => None
          }
          build.filter(_.supportsColumnar != join.supportsColumnar)
            .foreach(b => buffer += Seq(join, b))
        }
      }
    }
    plan
  }
}
