package com.nortevik.sql.logging

import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelperEdge.foreachWithSubqueries

/**
 * Checks that decide whether a query profile is too large to be logged.
 */
private[logging] object QueryProfileThrottling extends AdaptiveSparkPlanHelper {

  // Thrown when a query profile is too large to be sent to the logger.
  class ThrottledException(msg: String) extends Exception(msg)

  /**
   * Returns a tuple containing the number of Expressions and PlanNodes in a SparkPlan.
   */
  def getPlanComplexity(plan: SparkPlan): (Long, Long) = {
    var numNodes = 0L
    var numExprs = 0L
    def getNumExprs(p: SparkPlan): Long = {
      // TreeNode.map visits every node of each expression tree, so nested sub-expressions count
      // too; `a + b` counts 3.
      p.expressions.map { x => x.map(_ => 1L).sum }.sum
    }

    // Subquery plans are walked as well, so their nodes and expressions count toward the limits.
    foreachWithSubqueries(plan) { plan =>
      numNodes += 1
      numExprs += getNumExprs(plan)
    }
    (numExprs, numNodes)
  }

  /**
   * Fail fast if the number of expressions or plan nodes exceeds the limit.
   */
  def failIfManyExpressions(conf: SQLConf, plan: SparkPlan): Unit = {
    // getPlanComplexity returns expressions first, then nodes; this order must match it.
    val (numExprs, numNodes) = getPlanComplexity(plan)

    val confLimitExprs = conf.getConf(
      DatabricksSQLConf.QUERY_PROFILE_LOGGING_THROTTLE_MAX_EXPRS
    )
    val confLimitNodes = conf.getConf(
      DatabricksSQLConf.QUERY_PROFILE_LOGGING_THROTTLE_MAX_NODES
    )

    // Strict comparison, so a count equal to the limit passes.
    if (numExprs > confLimitExprs) {
      throw new ThrottledException(
        s"Plan has $numExprs expressions. The limit is $confLimitExprs"
      )
    }

    if (numNodes > confLimitNodes) {
      throw new ThrottledException(s"Plan has $numNodes nodes. The limit is $confLimitNodes")
    }
  }

  /**
   * Fail fast if the serialized plan size is too big.
   */
  def failIfBlobTooBig(conf: SQLConf, size: Long): Unit = {
    val confLimit = conf.getConf(
      DatabricksSQLConf.QUERY_PROFILE_LOGGING_THROTTLE_MAX_BLOB_SIZE
    )
    // A size equal to the limit is still logged.
    if (size > confLimit) {
      throw new ThrottledException(s"Serialized size was $size. The limit is $confLimit.")
    }
  }
}
