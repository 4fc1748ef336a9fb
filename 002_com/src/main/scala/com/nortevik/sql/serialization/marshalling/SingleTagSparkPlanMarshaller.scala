package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.serialization.protobuf.{ChildExpression, ChildExpressionList}
import com.nortevik.sql.serialization.protobuf.{ChildSparkPlan, ChildSparkPlanList}
import org.apache.spark.sql.execution.SparkPlan

/**
 * A marshaller of plan nodes that are all written under one tag. The node's children and
 * expressions go under child tags through planWriter and expressionWriter, and buildPlan reads
 * them back through the consumer of withSparkPlanChildConsumer.
 */
trait SingleTagSparkPlanMarshaller[T <: SparkPlan] {
  def tag: protobuf.SparkPlan.Tag

  /** Rebuilds the node of a message written under tag. */
  protected def buildPlan(b: protobuf.SparkPlan, ctx: MarshallingContext): T

  def fromProto(b: protobuf.SparkPlan, ctx: MarshallingContext): T = {
    if (b.getTag != tag) {
      throw new MarshallingException(s"Expected a plan with tag $tag but got ${b.getTag}")
    }
    buildPlan(b, ctx)
  }

  /** A builder of the plan message, with its tag set. */
  protected def newProtoBuilder(
      plan: SparkPlan,
      ctx: MarshallingContext): protobuf.SparkPlan.Builder =
    protobuf.SparkPlan.newBuilder().setTag(tag)

  protected def planWriter(
      bld: protobuf.SparkPlan.Builder,
      ctx: MarshallingContext): SparkPlanChildWriter = {
    new SparkPlanChildWriter(
      new ChildWriter[ChildSparkPlan.Tag, ChildSparkPlan.Builder](
        t => bld.addChildPlansBuilder().setTag(t)),
      new ChildWriter[ChildSparkPlanList.Tag, ChildSparkPlanList.Builder](
        t => bld.addChildPlanListsBuilder().setTag(t)),
      ctx)
  }

  protected def expressionWriter(
      bld: protobuf.SparkPlan.Builder,
      ctx: MarshallingContext): ExpressionChildWriter = {
    new ExpressionChildWriter(
      new ChildWriter[ChildExpression.Tag, ChildExpression.Builder](
        t => bld.addChildExpressionsBuilder().setTag(t)),
      new ChildWriter[ChildExpressionList.Tag, ChildExpressionList.Builder](
        t => bld.addChildExpressionListsBuilder().setTag(t)),
      ctx)
  }

  /** Runs f on a consumer of b's children, then checks that f read all of them. */
  protected def withSparkPlanChildConsumer[R](b: protobuf.SparkPlan, ctx: MarshallingContext)(
      f: SparkPlanChildConsumer => R): R = {
    val consumer = new SparkPlanChildConsumer(b, ctx)
    val result = f(consumer)
    consumer.validateAllConsumed()
    result
  }
}
