/*
 * Rewrites a physical plan, only when testing with Photon enabled, into a mix of Photon and
 * non-Photon operators for AQE tests. Two separately configured top-down passes run in order on
 * the same plan: the aggregate pass puts a NonPhotonTrue filter under final aggregates and turns
 * Photon final aggregates into Spark hash aggregates. The join pass then rebuilds broadcast joins
 * whose build side is already a broadcast query stage as Photon joins over a fresh broadcast
 * exchange.
 */
package com.nortevik.photon

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.expressions.NonPhotonTrue
import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight, BuildSide}
import org.apache.spark.sql.catalyst.plans.physical.IdentityBroadcastMode
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.{BinaryExecNode, FilterExec, SparkPlan}
import org.apache.spark.sql.execution.adaptive.BroadcastQueryStageExec
import org.apache.spark.sql.execution.aggregate.{BaseAggregateExec, HashAggregateExec}
import org.apache.spark.sql.execution.exchange.BroadcastExchangeExec
import org.apache.spark.sql.execution.joins.{BroadcastHashJoinExec, BroadcastNestedLoopJoinExec}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._

/**
 * The test rule transforms an input spark plan to a Photon-and-non-Photon mixed spark plan
 * for AQE Photon tests. See the rule implementation for transformation details.
 */
case class AQEPhotonTestRule() extends Rule[SparkPlan] {

  override def apply(plan: SparkPlan): SparkPlan = {
    // Returns the join child that BuildSide names as the build input.
    def buildPlan(join: BinaryExecNode, buildSide: BuildSide): SparkPlan = buildSide match {
      case BuildLeft => join.left
      case BuildRight => join.right
    }

    // Returns the (left, right) pair with only the build-side child replaced, e.g. BuildRight
    // gives (left, newBuildPlan).
    def replaceBuildPlan(
        left: SparkPlan,
        right: SparkPlan,
        buildSide: BuildSide,
        newBuildPlan: SparkPlan): (SparkPlan, SparkPlan) = buildSide match {
      case BuildLeft => (newBuildPlan, right)
      case BuildRight => (left, newBuildPlan)
    }

    // Outside tests, or with Photon disabled, the plan is returned unchanged.
    if (Utils.isTesting && SQLConf.get.getConf(DatabricksSQLConf.PHOTON_ENABLED)) {
      var transformed = plan
      if (conf.getConf(DatabricksSQLConf.PHOTON_AQE_SPARK_FINAL_AGG_ENABLED)) {
        transformed = transformed.transformDown {
          // 1.1 Add a sandwiched non-Photon node below every Spark final agg regardless of agg
          //     modes (hash, sort) or agg types (groupingExpressions.empty or not).
          case f: BaseAggregateExec if f.isFinalAggregate &&
            // Skip if a non-Photon true node exists below the final agg.
            !(f.child.isInstanceOf[FilterExec]
              && f.child.asInstanceOf[FilterExec].condition.isInstanceOf[NonPhotonTrue]) =>
            // The guard above makes this case skip a final agg whose child is already a
            // NonPhotonTrue filter, so running the rule again does not stack filters. The filter
            // is built on the first child output column, so the child must produce at least one
            // column.
            logInfo(s"Adding the non-Photon node below final agg: ${f.simpleString(10)}")
            f.withNewChildren(Seq(
              FilterExec(
                NonPhotonTrue(f.child.output.head),
                f.child
              )
            ))
          // 1.2 Convert a Photon final agg to Spark.
          case p: PhotonAgg if p.isFinalAggregate =>
            // transformDown does not run this rule again on the node it creates here, only on its
            // children. initialInputBufferOffset is 0 and the child gets the same NonPhotonTrue
            // filter as in case 1.1.
            HashAggregateExec(
              requiredChildDistributionExpressions = p.requiredChildDistributionExpressions,
              isStreaming = p.isStreaming,
              numShufflePartitions = p.numShufflePartitions,
              groupingExpressions = p.groupingExpressions,
              aggregateExpressions = p.aggregateExpressions,
              aggregateAttributes = p.aggregateAttributes,
              initialInputBufferOffset = 0,
              resultExpressions = p.resultExpressions,
              child = FilterExec(
                NonPhotonTrue(p.children.head.output.head),
                p.children.head
              )
            )
        }
      }

      if (conf.getConf(DatabricksSQLConf.PHOTON_AQE_BROADCAST_JOIN_SPARK_BUILD_ENABLED)) {
        transformed = transformed.transformDown {
          // 2. Rebuild Spark BHJ or BNLJ whose build side is a broadcast query stage as Photon
          // joins over a new Spark broadcast exchange.
          case b @ BroadcastHashJoinExec(
            leftKeys, rightKeys, joinType, buildSide, condition,
              left, right, isNullAwareAntiJoin)
            // Only the build side is checked; the streamed side may be any plan.
            if buildPlan(b, buildSide).isInstanceOf[BroadcastQueryStageExec] =>
            // Rebuild the transformed SparkPlan.
            val newChild = buildPlan(b, buildSide)
              .asInstanceOf[BroadcastQueryStageExec].broadcast.child
            // Unwraps the stage to its exchange's child and wraps that child in a new exchange
            // with IdentityBroadcastMode. For BuildRight with right = stage(exchange(C)), the new
            // right is BroadcastExchangeExec(IdentityBroadcastMode, C).
            val newBuildPlan = BroadcastExchangeExec(IdentityBroadcastMode, newChild)
            val (newLeft, newRight) = replaceBuildPlan(left, right, buildSide, newBuildPlan)
            // If no Photon join can be created, the original join with its query stage is kept and
            // the new exchange is dropped.
            PhotonBroadcastHashJoinExec.tryCreate(
              b,
              newLeft,
              newRight,
              joinType,
              buildSide,
              leftKeys,
              rightKeys,
              condition,
              isNullAwareAntiJoin,
              isExecutorBroadcast = false).getOrElse(b)

          case b @ BroadcastNestedLoopJoinExec(
            left, right, buildSide, joinType, condition)
            // Same rebuild as the hash join case, for nested loop joins.
            if buildPlan(b, buildSide).isInstanceOf[BroadcastQueryStageExec] =>
            // Rebuild the transformed SparkPlan.
            val newChild = buildPlan(b, buildSide)
              .asInstanceOf[BroadcastQueryStageExec].broadcast.child
            val newBuildPlan = BroadcastExchangeExec(IdentityBroadcastMode, newChild)
            val (newLeft, newRight) = replaceBuildPlan(left, right, buildSide, newBuildPlan)
            // Falls back to the original join b when tryCreate yields nothing.
            PhotonBroadcastNestedLoopJoinExec.tryCreate(
              b,
              joinType,
              buildSide,
              condition,
              newLeft,
              newRight,
              isExecutorBroadcast = false).getOrElse(b)
        }
      }
      // Holds the result of whichever passes their configs enabled, or the input plan if neither
      // ran.
      transformed
    } else {
      plan
    }
  }
}
