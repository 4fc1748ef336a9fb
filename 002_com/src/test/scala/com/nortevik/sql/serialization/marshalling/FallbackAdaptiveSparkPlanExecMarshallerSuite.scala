/*
 * Builds an adaptive plan by running a grouped count with adaptive execution on and collecting it,
 * so the AdaptiveSparkPlanExec has both an initial and a final plan. Tests write it through the
 * context as an UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC proto, reparse it and compare node names, node
 * counts and output of both plans. They also write the placeholder again and check that a context
 * refusing unknowns gets no proto.
 */
package com.nortevik.sql.serialization.marshalling

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.serialization.protobuf
import org.apache.spark.SparkConf
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec

/**
 * Adaptive plans of the program's sessions go to their proto message as a placeholder that keeps
 * the final and the initial plan.
 */
class FallbackAdaptiveSparkPlanExecMarshallerSuite {

  private def adaptivePlan(): AdaptiveSparkPlanExec = {
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[2]")
      .setAppName("FallbackAdaptiveSparkPlanExecMarshallerSuite").set("spark.ui.enabled", "false"))
    spark.conf.set("spark.sql.adaptive.enabled", "true")
    val df2 = spark.range(100).selectExpr("id % 3 AS k").groupBy("k").count()
    // Running the query lets adaptive execution finish, so executedPlan holds the final plan as
    // well as the initial one.
    df2.collect()
    df2.queryExecution.executedPlan match {
      case a: AdaptiveSparkPlanExec => a
      case other => fail(s"not an adaptive plan: ${other.nodeName}")
    }
  }

  @Test
  def adaptivePlanOfASessionQueryRoundTripsAsPlaceholder(): Unit = {
    val plan = adaptivePlan()
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false)

    val proto = ctx.toProto(plan)
    assertEquals(protobuf.SparkPlan.Tag.UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC, proto.getTag)

    val back = ctx.fromProto(protobuf.SparkPlan.parseFrom(proto.toByteArray))
    back match {
      case u: UnknownAdaptiveSparkPlanExec =>
        // Counts every node in the tree, checking that whole subtrees came back and not only their
        // roots.
        def size(p: SparkPlan): Int = p.collect { case n => n }.size
        assertEquals(plan.executedPlan.nodeName, u.finalPlan.nodeName)
        assertEquals(size(plan.executedPlan), size(u.finalPlan))
        assertEquals(plan.initialPlan.nodeName, u.initialPlan.nodeName)
        assertEquals(size(plan.initialPlan), size(u.initialPlan))
        assertEquals(plan.output, u.output)
      case other => fail(s"not the adaptive placeholder: ${other.nodeName}")
    }
  }

  @Test
  def placeholderIsWrittenAgainWithTheSameShape(): Unit = {
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false)
    val first = ctx.toProto(adaptivePlan())
    // Writing the rebuilt placeholder again must give the same tag and the same number of child
    // plans as the first proto.
    val again = ctx.toProto(ctx.fromProto(first))
    assertEquals(protobuf.SparkPlan.Tag.UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC, again.getTag)
    assertEquals(first.getChildPlansCount, again.getChildPlansCount)
  }

  @Test
  def noPlaceholderWhenUnknownNodesAreNotAllowed(): Unit = {
    val strict = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false) {
      // With allowUnknowns returning false, tryToProto gives None instead of a placeholder.
      override def allowUnknowns(): Boolean = false
    }
    assertEquals(None, FallbackAdaptiveSparkPlanExecMarshaller.tryToProto(adaptivePlan(), strict))
  }
}
