package com.nortevik.sql.serialization.marshalling

import scala.collection.JavaConverters._

import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.catalyst.trees.TreeNodeTag

/**
 * One SQL metric of a profiled plan node.
 *
 * @param name the display name of the metric
 * @param values the values the metric was updated with during the query
 * @param metricType the Spark metric type, e.g. "sum", "size" or "timing"
 * @param sample the value of the metric in each sampled task, by task id
 */
case class SQLMetric(
    name: String,
    values: Seq[Long],
    metricType: String,
    sample: Map[Long, Long] = Map.empty) {

  /**
   * The total of the values. Negative values are the initial value of size and timing metrics
   * that were never updated, and are left out as Spark leaves them out of its totals.
   */
  def aggregateValue: Long = values.filter(_ >= 0).sum
}

object SQLMetric extends Marshaller[SQLMetric, protobuf.SQLMetric] {

  /** The tag that holds the SQL metrics of a profiled plan node. */
  val PROFILING_SQL_METRICS_TAG: TreeNodeTag[Seq[SQLMetric]] =
    TreeNodeTag[Seq[SQLMetric]]("profilingSqlMetrics")

  override def toProto(m: SQLMetric, ctx: MarshallingContext): protobuf.SQLMetric = {
    val bld = protobuf.SQLMetric.newBuilder()
      .setName(ctx.toProto(m.name, ctx.noRedactor))
      .addAllValues(m.values.map(Long.box).asJava)
      .setMetricType(ctx.toProto(m.metricType, ctx.noRedactor))
    m.sample.foreach { case (taskId, value) =>
      bld.addSamplesBuilder().setTaskId(taskId).setValue(value)
    }
    bld.build()
  }

  override def fromProto(p: protobuf.SQLMetric, ctx: MarshallingContext): SQLMetric = {
    SQLMetric(
      ctx.fromProto(p.getName),
      p.getValuesList.asScala.map(_.longValue),
      ctx.fromProto(p.getMetricType),
      p.getSamplesList.asScala.map(s => s.getTaskId -> s.getValue).toMap)
  }
}
