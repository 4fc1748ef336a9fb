/*
 * Serializes shuffle-read plan nodes to a protobuf SparkPlan, but only when the context allows
 * unknowns. It stores the single child under the CHILD tag, plus the local, coalesced and skew
 * flags. Live AQEShuffleReadExec nodes and UnknownAQEShuffleReadExec nodes encode to the same
 * UNKNOWN_AQE_SHUFFLE_READ_EXEC tag. buildPlan reads that tag back as an
 * UnknownAQEShuffleReadExec, not as the original node type.
 */
package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.serialization.protobuf.ChildSparkPlan.Tag.{CHILD => CHILD_PLAN}
import org.apache.spark.sql.execution.adaptive.AQEShuffleReadExec
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/** Converter for [[AQEShuffleReadExec]] instances */
object FallbackAQEShuffleReadExecMarshaller extends SingleTagSparkPlanMarshaller[SparkPlan]
with PartialMarshaller[SparkPlan, protobuf.SparkPlan] {
  override def tag = protobuf.SparkPlan.Tag.UNKNOWN_AQE_SHUFFLE_READ_EXEC

  override def tryToProto(a: SparkPlan, ctx: MarshallingContext): Option[protobuf.SparkPlan] =
    a match {
      // When allowUnknowns is false, every node falls through to None, so this converter handles
      // nothing.
      case p: AQEShuffleReadExec if ctx.allowUnknowns =>
        Option(buildUnknownAQEShuffleReadExecProto(
          p, p.isLocalRead, p.hasCoalescedPartition, p.hasSkewedPartition, ctx))
      // A node read back earlier is written under the same tag, so it can be serialized again.
      case p: UnknownAQEShuffleReadExec if ctx.allowUnknowns =>
        Option(buildUnknownAQEShuffleReadExecProto(
          p, p.isLocal, p.hasCoalesced, p.hasSkew, ctx))
      case _ => None
    }

  private def buildUnknownAQEShuffleReadExecProto(
      read: UnaryExecNode,
      isLocal: Boolean,
      hasCoalesced: Boolean,
      hasSkew: Boolean,
      ctx: MarshallingContext) = {
    val bld = newProtoBuilder(read, ctx)
    planWriter(bld, ctx).writePlan(CHILD_PLAN, read.child)
    bld.getUnknownAQEShuffleReadExecBuilder
        .setLocal(isLocal)
        .setCoalesced(hasCoalesced)
        .setSkew(hasSkew)
    bld.build()
  }

  /**
   * Claims a message only when it carries this converter's own tag and unknowns are allowed;
   * otherwise it returns None.
   */
  override def tryFromProto(b: protobuf.SparkPlan, ctx: MarshallingContext): Option[SparkPlan] = {
    if (ctx.allowUnknowns &&
        b.getTag == protobuf.SparkPlan.Tag.UNKNOWN_AQE_SHUFFLE_READ_EXEC) {
      Some(fromProto(b, ctx))
    } else {
      None
    }
  }

  override protected def buildPlan(
      b: protobuf.SparkPlan, ctx: MarshallingContext): UnknownAQEShuffleReadExec = {
    // The child is read back by the same CHILD tag the writer used, and the three flags keep their
    // order.
    withSparkPlanChildConsumer(b, ctx) { consumer =>
      val r = b.getUnknownAQEShuffleReadExec
      UnknownAQEShuffleReadExec(consumer.consumePlan(CHILD_PLAN),
        r.getLocal, r.getCoalesced, r.getSkew)
    }
  }
}
