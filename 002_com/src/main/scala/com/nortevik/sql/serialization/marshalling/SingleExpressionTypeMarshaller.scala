package com.nortevik.sql.serialization.marshalling

import scala.reflect.ClassTag

import com.nortevik.sql.serialization.protobuf.{ChildExpression, ChildExpressionList}
import com.nortevik.sql.serialization.protobuf.{Expression => ExpressionProto}
import com.nortevik.sql.serialization.protobuf.{SparkPlan => SparkPlanProto}
import org.apache.spark.sql.catalyst.expressions.{ExprId, Expression}
import org.apache.spark.sql.execution.{BaseSubqueryExec, ExecSubqueryExpression}

/**
 * A marshaller of the expressions of one class T, written under one tag. buildProto fills the
 * message, buildExpression reads it back.
 */
abstract class SingleExpressionTypeMarshaller[T <: Expression](implicit classTag: ClassTag[T])
  extends Marshaller[T, ExpressionProto] {

  def tag: ExpressionProto.Tag

  protected def buildProto(e: T, ctx: MarshallingContext, bld: ExpressionProto.Builder): Unit

  def buildExpression(b: ExpressionProto, ctx: MarshallingContext): T

  /** Whether e is an expression of this marshaller's class. */
  def handles(e: Expression): Boolean = classTag.runtimeClass.isInstance(e)

  override def toProto(e: T, ctx: MarshallingContext): ExpressionProto = {
    val bld = ExpressionProto.newBuilder().setTag(tag)
    buildProto(e, ctx, bld)
    bld.build()
  }

  override def fromProto(b: ExpressionProto, ctx: MarshallingContext): T = {
    if (b.getTag != tag) {
      throw new MarshallingException(s"Expected an expression with tag $tag but got ${b.getTag}")
    }
    buildExpression(b, ctx)
  }

  protected def expressionWriter(
      bld: ExpressionProto.Builder,
      ctx: MarshallingContext): ExpressionChildWriter = {
    new ExpressionChildWriter(
      new ChildWriter[ChildExpression.Tag, ChildExpression.Builder](
        t => bld.addChildExpressionsBuilder().setTag(t)),
      new ChildWriter[ChildExpressionList.Tag, ChildExpressionList.Builder](
        t => bld.addChildExpressionListsBuilder().setTag(t)),
      ctx)
  }

  /** Runs f on a consumer of b's children, then checks that f read all of them. */
  protected def withExpressionChildConsumer[R](b: ExpressionProto, ctx: MarshallingContext)(
      f: ExpressionChildConsumer => R): R = {
    val consumer = new ExpressionChildConsumer(
      b.getChildExpressionsList, b.getChildExpressionListsList, b, ctx)
    val result = f(consumer)
    consumer.validateAllConsumed()
    result
  }
}

/**
 * A marshaller of one class of subquery expressions. The expression id and the subquery plan are
 * written here; buildProto writes the other children and fromProto gets the id and plan back.
 */
abstract class SubqueryExpressionMarshaller[T <: ExecSubqueryExpression](
    implicit classTag: ClassTag[T]) extends SingleExpressionTypeMarshaller[T] {

  def fromProto(exprId: ExprId, subquery: BaseSubqueryExec, consumer: ExpressionChildConsumer): T

  def buildProto(e: T, writer: ExpressionChildWriter): Unit

  override protected def buildProto(
      e: T,
      ctx: MarshallingContext,
      bld: ExpressionProto.Builder): Unit = {
    buildProto(e, expressionWriter(bld, ctx))
    bld.setExprId(e.exprId.id)
    bld.setSubqueryPlan(ctx.toProto(e.plan).toByteString)
  }

  override def buildExpression(b: ExpressionProto, ctx: MarshallingContext): T = {
    val subquery = ctx.fromProto(SparkPlanProto.parseFrom(b.getSubqueryPlan)) match {
      case s: BaseSubqueryExec => s
      case other => throw new MarshallingException(s"Expected a subquery plan but got: $other")
    }
    withExpressionChildConsumer(b, ctx) { consumer =>
      fromProto(ExprId(b.getExprId), subquery, consumer)
    }
  }
}
