package com.nortevik.aether.experimental

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}
import org.apache.spark.sql.execution.SparkPlanEdge._
import com.nortevik.aether.{AetherPlan, AetherPlanBuilder}

/**
 * A physical plan operator which executes its child using Aether
 * instead of Spark, then converts the results into a Spark RDD.
 */
case class RunAetherExec(child: SparkPlan) extends SparkPlan with UnaryExecNode {
  // Cache the Aether plan so that it can be re-used across multiple invocations of
  // this query.
  private var cachedAetherPlanOpt: Option[AetherPlan] = None
  /**
   * Checking for a closed plan and clearing it happen under the same lock as setCachedAetherPlan,
   * so a caller only ever receives a plan that was open at the time of the check.
   */
  private[aether] def getCachedAetherPlan(): Option[AetherPlan] = synchronized {
    cachedAetherPlanOpt match {
      case Some(cachedPlan) if cachedPlan.isClosed =>
        // The cached plan has already been closed, so it can no longer be used.
        cachedAetherPlanOpt = None
      case _ =>
    }
    cachedAetherPlanOpt
  }

  private[aether] def setCachedAetherPlan(aetherPlan: AetherPlan): Unit = synchronized {
    // A closed plan is rejected here, so the cache never stores one that is already unusable.
    aetherPlan.assertNotClosed()
    cachedAetherPlanOpt = Some(aetherPlan)
  }

  override def output: Seq[Attribute] = child.output

  override protected def withNewChildInternal(newChild: SparkPlan): RunAetherExec =
    copy(child = newChild)

  def computeStats(): Statistics = {
    // TODO: technically this isn't correct since the Aether query will return the results
    // in pre-defined batches whose byte size may exceed the original plan.
    child.stats
  }

  override protected def doExecute(): RDD[InternalRow] = {
    logInfo(s"Running Aether plan and converting the results to a Spark RDD: $this")
    val aetherPlan = AetherPlanBuilder.get().fromSparkPlan(this)
    // All result rows are gathered on the driver as one array before parallelize spreads them
    // across partitions.
    sparkContext.parallelize(aetherPlan.collectAsUnsafeRowArray[InternalRow]())
  }
}
