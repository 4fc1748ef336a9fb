/*
 * Reads the tagged children of a message and turns them into Spark objects through ctx.fromProto.
 * ExpressionChildConsumer keeps one ChildConsumer for single child expressions and one for
 * expression lists, each keyed by the entry's tag. SparkPlanChildConsumer takes both lists from a
 * SparkPlan message and adds two more consumers, for child plans and plan lists. Callers consume
 * each tag they expect, then call validateAllConsumed to check every consumer.
 */
package com.nortevik.sql.serialization.marshalling

import scala.collection.JavaConverters._

import com.nortevik.sql.serialization.protobuf.{ChildExpression, ChildExpressionList}
import com.nortevik.sql.serialization.protobuf.{ChildSparkPlan, ChildSparkPlanList}
import com.nortevik.sql.serialization.protobuf.{SparkPlan => SparkPlanProto}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.SparkPlan

/** Reads the child expressions of a message by tag, each exactly once. */
class ExpressionChildConsumer(
    expressions: java.util.List[ChildExpression],
    expressionLists: java.util.List[ChildExpressionList],
    source: AnyRef,
    ctx: MarshallingContext) {
  /**
   * The source is the message the children came from and is passed to each ChildConsumer.
   */
  private val expressionConsumer =
    new ChildConsumer[ChildExpression.Tag, ChildExpression](expressions, _.getTag, source)
  private val expressionListConsumer =
    new ChildConsumer[ChildExpressionList.Tag, ChildExpressionList](
      expressionLists, _.getTag, source)

  def consumeExpression(tag: ChildExpression.Tag): Expression =
    ctx.fromProto(expressionConsumer.consumeChild(tag).getExpression)

  /** The expressions of the list, in order, as the type the caller expects. */
  def consumeExpressions[T <: Expression](tag: ChildExpressionList.Tag): Seq[T] =
    // Because of erasure, asInstanceOf[T] is unchecked here. An element of the wrong type fails
    // with ClassCastException only where the caller uses it as T.
    expressionListConsumer.consumeChild(tag).getExpressionsList.asScala
      .map(e => ctx.fromProto(e).asInstanceOf[T])

  def validateAllConsumed(): Unit = {
    // Both consumers are checked, the single expressions first.
    expressionConsumer.validateAllConsumed()
    expressionListConsumer.validateAllConsumed()
  }
}

/** Reads the child plans and child expressions of a plan message by tag, each exactly once. */
class SparkPlanChildConsumer(
    plan: SparkPlanProto,
    ctx: MarshallingContext)
  extends ExpressionChildConsumer(
    plan.getChildExpressionsList, plan.getChildExpressionListsList, plan, ctx) {
  /**
   * Built over the plan's own child-plan lists, next to the expression consumers that the
   * superclass built from the same message.
   */
  private val planConsumer =
    new ChildConsumer[ChildSparkPlan.Tag, ChildSparkPlan](plan.getChildPlansList, _.getTag, plan)
  private val planListConsumer = new ChildConsumer[ChildSparkPlanList.Tag, ChildSparkPlanList](
    plan.getChildPlanListsList, _.getTag, plan)

  def consumePlan(tag: ChildSparkPlan.Tag): SparkPlan =
    ctx.fromProto(planConsumer.consumeChild(tag).getPlan)

  def consumePlans(tag: ChildSparkPlanList.Tag): Seq[SparkPlan] =
    // The ascription picks the ctx.fromProto overload for plan messages, which returns a
    // SparkPlan.
    planListConsumer.consumeChild(tag).getPlansList.asScala.map(ctx.fromProto(_: SparkPlanProto))

  override def validateAllConsumed(): Unit = {
    // Expressions are checked first, then single plans, then plan lists.
    super.validateAllConsumed()
    planConsumer.validateAllConsumed()
    planListConsumer.validateAllConsumed()
  }
}
