/*
 * Serializes adaptive-execution plan roots to protobuf, but only when the context allows unknowns.
 * It records the final plan under FINAL, the initial plan under INITIAL, and the physical and
 * logical plan change counts. A live AdaptiveSparkPlanExec supplies its executedPlan as the final
 * plan, and an UnknownAdaptiveSparkPlanExec supplies its finalPlan. Both therefore encode the same
 * way under UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC, and decoding rebuilds an
 * UnknownAdaptiveSparkPlanExec.
 */
package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.serialization.protobuf.ChildSparkPlan.Tag.{FINAL => FINAL_PLAN, INITIAL => INITIAL_PLAN}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExec
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanExecEdge._

/** Marshaler for [[AdaptiveSparkPlanExec]] */
object FallbackAdaptiveSparkPlanExecMarshaller extends SingleTagSparkPlanMarshaller[SparkPlan]
with PartialMarshaller[SparkPlan, protobuf.SparkPlan] {
  override def tag = protobuf.SparkPlan.Tag.UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC

  override def tryToProto(a: SparkPlan, ctx: MarshallingContext): Option[protobuf.SparkPlan] =
  a match {
    case p: AdaptiveSparkPlanExec if ctx.allowUnknowns =>
      Option(buildUnknownAdaptiveSparkPlanExecProto(
        p, p.executedPlan, p.initialPlan, p.physicalPlanChangeCount, p.logicalPlanChangeCount, ctx))
    case p: UnknownAdaptiveSparkPlanExec if ctx.allowUnknowns =>
      Option(buildUnknownAdaptiveSparkPlanExecProto(
        p, p.finalPlan, p.initialPlan,
        p.physicalPlanChangeCount, p.logicalPlanChangeCount, ctx))
    case _ => None
  }

  private def buildUnknownAdaptiveSparkPlanExecProto(
      adaptivePlan: SparkPlan,
      finalPlan: SparkPlan,
      initialPlan: SparkPlan,
      physicalPlanChangeCount: Int,
      logicalPlanChangeCount: Int,
      ctx: MarshallingContext) = {
    val bld = newProtoBuilder(adaptivePlan, ctx)
    // FINAL and INITIAL are distinct tags, so both plans can sit in one message without clashing.
    planWriter(bld, ctx).writePlan(FINAL_PLAN, finalPlan)
    planWriter(bld, ctx).writePlan(INITIAL_PLAN, initialPlan)
    // The counts are copied unchanged as Ints, so a physical count of 2 is read back as 2 by
    // buildPlan.
    bld.setPhysicalPlanChangeCount(physicalPlanChangeCount)
    bld.setLogicalPlanChangeCount(logicalPlanChangeCount)
    bld.build()
  }

  override def tryFromProto(b: protobuf.SparkPlan, ctx: MarshallingContext): Option[SparkPlan] = {
    // Returns None unless unknowns are allowed and the tag matches exactly.
    if (ctx.allowUnknowns && b.getTag == protobuf.SparkPlan.Tag.UNKNOWN_ADAPTIVE_SPARK_PLAN_EXEC) {
      Some(fromProto(b, ctx))
    } else {
      None
    }
  }

  override protected def buildPlan(
      b: protobuf.SparkPlan, ctx: MarshallingContext): UnknownAdaptiveSparkPlanExec = {
    withSparkPlanChildConsumer(b, ctx) { consumer =>
      // The arguments follow the written tags: final plan, then initial plan, then physical and
      // logical counts. Swapping the tags here would silently exchange the two plans.
      UnknownAdaptiveSparkPlanExec(consumer.consumePlan(FINAL_PLAN),
        consumer.consumePlan(INITIAL_PLAN), b.getPhysicalPlanChangeCount, b.getLogicalPlanChangeCount)
    }
  }
}
