// Stand-in for the Aether engine, which runs a whole query plan natively and which
// `AetherPlanBuilder.get()` loads by this name. It runs the given plan on Spark: each Aether scan
// becomes Spark's scan of the same relation, schemas and filters, and the plan's Spark nodes run
// as they are. It holds no native engine, so it takes no plan with other Photon nodes. Once a plan
// has run, it reports the values of its metrics by the ids of the given plan's metrics, onto the
// given plan, as the engine reports them.
package com.nortevik.aether.experimental

import scala.reflect.ClassTag

import com.nortevik.aether.{AetherNotSupportedException, AetherPlan, AetherPlanBuilder}
import com.nortevik.photon.{PhotonExec, PhotonizedNode}

import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.{ApplyColumnarRulesAndInsertTransitions, CollapseCodegenStages,
  ColumnarToRowExec, FileSourceScanExec, InputAdapter, SparkPlan, WholeStageCodegenExec}

class AetherPlanBuilderImpl extends AetherPlanBuilder {

  override def fromSparkPlan(plan: SparkPlan, queryIdOpt: Option[Long] = None): AetherPlan = {
    val root = plan match {
      case RunAetherExec(child) => child
      case other => other
    }
    // As Spark prepares a plan: the transitions, then the code generation stages.
    new AetherPlanImpl(CollapseCodegenStages()(
      ApplyColumnarRulesAndInsertTransitions(Nil, outputsColumnar = false)(toSparkPlan(root))),
      plan)
  }

  override def buildFromSparkPlanIfSupported(
      plan: SparkPlan, queryIdOpt: Option[Long] = None): Option[AetherPlan] = {
    try Some(fromSparkPlan(plan, queryIdOpt)) catch {
      case _: AetherNotSupportedException => None
    }
  }

  /**
   * The plan without its row and column transitions, which are put back for the nodes it gets,
   * and with Spark's file scans in place of the Aether scans. Each node keeps the ids of the
   * metrics of the node it was made from, which its copies keep too.
   */
  private def toSparkPlan(plan: SparkPlan): SparkPlan = plan match {
    case WholeStageCodegenExec(child) => toSparkPlan(child)
    case InputAdapter(child) => toSparkPlan(child)
    case ColumnarToRowExec(child) => toSparkPlan(child)
    case s: AetherScanExec =>
      FileSourceScanExec(s.relation, s.output, s.requiredSchema, s.partitionFilters, None, None,
        s.dataFilters, s.tableIdentifier, disableBucketedScan = true)
    case p @ (_: PhotonizedNode | _: PhotonExec) =>
      throw new AetherNotSupportedException(s"The Aether stand-in cannot run Photon nodes: $p")
    case other =>
      val node = other.mapChildren(toSparkPlan)
      node.setTagValue(AetherPlanImpl.SOURCE_METRIC_IDS, other.metrics.map {
        case (name, metric) => name -> metric.id
      })
      node
  }
}

/**
 * A plan of the stand-in engine: the Spark plan it runs, until its Spark context stops. Once it has
 * run, the values of its metrics go onto the nodes of `sourcePlan`, which it was made from.
 */
class AetherPlanImpl(sparkPlan: SparkPlan, sourcePlan: SparkPlan) extends AetherPlan {

  override def collectAsUnsafeRowArray[T >: UnsafeRow : ClassTag](): Array[T] = {
    assertNotClosed()
    // Spark's collect gives each row as an UnsafeRow of its own.
    val rows = sparkPlan.executeCollect()
    AetherMetricsUtils.insertAetherMetricsIntoSparkPlan(metricValuesById, sourcePlan)
    rows.map(_.asInstanceOf[T])
  }

  /** The values of the plan's metrics, by the ids of the metrics of the source plan's nodes. */
  private def metricValuesById: Map[Long, Seq[Long]] = sparkPlan.flatMap { node =>
    val sourceIds = node.getTagValue(AetherPlanImpl.SOURCE_METRIC_IDS).getOrElse(Map.empty)
    node.metrics.collect {
      case (name, metric) if sourceIds.contains(name) => sourceIds(name) -> Seq(metric.value)
    }
  }.toMap

  override def explainString(): String = sparkPlan.treeString

  override def isClosed: Boolean = sparkPlan.session.sparkContext.isStopped

  override def assertNotClosed(): Unit = {
    if (isClosed) {
      throw new IllegalStateException("The Aether plan is closed: its Spark context has stopped")
    }
  }
}

object AetherPlanImpl {
  /** The ids of the metrics, by name, of the source plan's node that a node was made from. */
  val SOURCE_METRIC_IDS = new TreeNodeTag[Map[String, Long]]("aether.sourceMetricIds")
}
