package com.nortevik.aether.experimental

import com.nortevik.sql.serialization.marshalling.SQLMetric
import org.apache.spark.sql.catalyst.trees.TreeNodeTag
import org.apache.spark.sql.execution.metric.SQLMetrics
import org.apache.spark.sql.execution.{QueryExecution, SparkPlan}
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

object AetherMetricsUtils {
  // (metric_id -> metric values), stored in SparkPlan nodes as a TreeNodeTag
  private val AETHER_SQL_METRICS_TAG = new TreeNodeTag[Map[Long, Seq[Long]]]("aether.SQLMetrics")

  def insertAetherMetricsIntoSparkPlan(
      metricValuesById: Map[Long, Seq[Long]],
      plan: SparkPlan): Unit = {
    plan.foreachWithSubqueries { node =>
      // Merge the given metric values into the node's Aether metrics tag
      val nodeMetrics = (node.metrics.flatMap { case (_, m) =>
        metricValuesById.get(m.id).map((m.id, _))
      } ++ node.getTagValue(AETHER_SQL_METRICS_TAG).getOrElse(Map.empty)).toMap

      node.setTagValue(AETHER_SQL_METRICS_TAG, nodeMetrics)

      // Prepend the given metric values to the node's profiling SQL metrics
      val protoNodeMetrics = (node.metrics.flatMap { case (nameInCode, m) =>
        val name = m.name.getOrElse(nameInCode)
        metricValuesById.get(m.id).map { metricValues =>
          SQLMetric(name = name, values = metricValues, metricType = m.metricType)
        }
      }.toSeq ++ node.getTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG).getOrElse(Seq.empty[SQLMetric]))
      node.setTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG, protoNodeMetrics)
    }
  }

  def collectMetricsFromPlan(plan: SparkPlan): Map[Long, Seq[Long]] = {
    // If several nodes tag the same id, the last one collected wins in toMap.
    plan.collectWithSubqueries {
      case p if p.getTagValue(AETHER_SQL_METRICS_TAG).isDefined =>
        p.getTagValue(AETHER_SQL_METRICS_TAG).get
    }.flatten.toMap
  }

  def aggregateMetrics(queryExecution: QueryExecution): Map[Long, (String, Seq[Long])] = {
    queryExecution.executedPlan.collectWithSubqueries {
      // Use metric values stored in the physical plan to compute final metric values.
      case p if p.getTagValue(AETHER_SQL_METRICS_TAG).isDefined =>
        val nodeMetrics = p.getTagValue(AETHER_SQL_METRICS_TAG).get
        p.metrics.flatMap { case (_, m) =>
          nodeMetrics.get(m.id).map { v =>
            // No driver-side values are passed, so the string comes from the stored values alone.
            val metricsStr = SQLMetrics.stringValue(
              m.metricType, v.toArray, Array.empty[Long])

            (m.id, (metricsStr, v))
          }
        }
    }.flatten.toMap
  }
}
