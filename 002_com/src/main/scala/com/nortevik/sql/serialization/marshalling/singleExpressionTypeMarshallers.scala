/*
 * Converts a few Spark Catalyst expressions (IN subquery, cast, static method call, overflow check
 * on table insert) and the eval-mode enumeration to and from protobuf messages. On the write side,
 * each marshaller registers child expressions with a writer under a child tag, then fills its
 * type-specific sub-builder. On the read side, it reads that sub-message and takes the children
 * back from a consumer under the same tag, so the tags on both sides must match. String fields
 * pass through the context's toProto with ctx.noRedactor and come back through ctx.fromProto.
 */
package com.nortevik.sql.serialization.marshalling

import scala.collection.JavaConverters._

import com.nortevik.sql.serialization.protobuf.{
  ChildExpression => ChildExpressionProto,
  ChildExpressionList => ChildExpressionListProto,
  EvalMode,
  Expression => ExpressionProto
}
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.objects.StaticInvoke
import org.apache.spark.sql.execution.{BaseSubqueryExec, InSubqueryExec}

/**
 * Only the tested value expression is written here; the subquery plan and expression id reach
 * fromProto as parameters from the SubqueryExpressionMarshaller base, so buildProto stores nothing
 * for them.
 */
object InSubqueryMarshaller extends SubqueryExpressionMarshaller[InSubqueryExec] {
  override def tag: ExpressionProto.Tag = ExpressionProto.Tag.IN_SUBQUERY

  override def fromProto(
      exprId: ExprId,
      subquery: BaseSubqueryExec,
      consumer: ExpressionChildConsumer): InSubqueryExec = {
    // Arguments are positional: child value, then subquery plan, then expression id.
    InSubqueryExec(consumer.consumeExpression(ChildExpressionProto.Tag.CHILD), subquery, exprId)
  }

  override def buildProto(e: InSubqueryExec, writer: ExpressionChildWriter): Unit = {
    writer.writeExpression(ChildExpressionProto.Tag.CHILD, e.child)
  }
}

object EvalModeMarshaller {
  /**
   * Maps each of LEGACY, ANSI and TRY one-to-one onto the protobuf value of the same name; any
   * other value fails with a MatchError.
   */
  def buildProto(e: org.apache.spark.sql.catalyst.expressions.EvalMode.Value): EvalMode =
    e match {
      case org.apache.spark.sql.catalyst.expressions.EvalMode.LEGACY =>
        EvalMode.LEGACY
      case org.apache.spark.sql.catalyst.expressions.EvalMode.ANSI =>
        EvalMode.ANSI
      case org.apache.spark.sql.catalyst.expressions.EvalMode.TRY =>
        EvalMode.TRY
    }

  /**
   * Reverse of buildProto, so a mode survives a round trip unchanged; a protobuf value outside the
   * three cases fails with a MatchError.
   */
  def fromProto(b: EvalMode): org.apache.spark.sql.catalyst.expressions.EvalMode.Value =
    b match {
      case EvalMode.LEGACY =>
        org.apache.spark.sql.catalyst.expressions.EvalMode.LEGACY
      case EvalMode.ANSI =>
        org.apache.spark.sql.catalyst.expressions.EvalMode.ANSI
      case EvalMode.TRY =>
        org.apache.spark.sql.catalyst.expressions.EvalMode.TRY
    }
}

object CastMarshaller extends SingleExpressionTypeMarshaller[Cast] {
  override def tag: ExpressionProto.Tag = ExpressionProto.Tag.CAST

  override protected def buildProto(
      e: Cast,
      ctx: MarshallingContext,
      bld: ExpressionProto.Builder): Unit = {
    // The child goes out through the writer under the CHILD tag, and buildExpression reads it back
    // under the same tag.
    expressionWriter(bld, ctx).writeExpression(ChildExpressionProto.Tag.CHILD, e.child)
    val castBuilder = bld.getCastBuilder
      .setDataType(DataTypeMarshaller.toProto(e.dataType, ctx))
      .setEvalMode(EvalModeMarshaller.buildProto(e.evalMode))
    // The time zone is set only when present, so an absent field reads back as None through
    // hasTimeZoneId in buildExpression.
    if (e.timeZoneId.isDefined) {
      castBuilder.setTimeZoneId(ctx.toProto(e.timeZoneId.get, ctx.noRedactor))
    }
  }

  override def buildExpression(b: ExpressionProto, ctx: MarshallingContext): Cast =
    withExpressionChildConsumer(b, ctx) { consumer =>
      val cast = b.getCast
      val dataType = DataTypeMarshaller.fromProto(cast.getDataType, ctx)
      // when yields Some of the block's result only if the field is set, otherwise None.
      val timeZoneId = when(cast.hasTimeZoneId) {
        ctx.fromProto(cast.getTimeZoneId)
      }
      Cast(
        consumer.consumeExpression(ChildExpressionProto.Tag.CHILD),
        dataType,
        timeZoneId,
        EvalModeMarshaller.fromProto(cast.getEvalMode))
    }
}

object StaticInvokeMarshaller extends SingleExpressionTypeMarshaller[StaticInvoke] {
  override def tag: ExpressionProto.Tag = ExpressionProto.Tag.STATIC_INVOKE

  override protected def buildProto(
      e: StaticInvoke,
      ctx: MarshallingContext,
      bld: ExpressionProto.Builder): Unit = {
    // All call arguments travel as one list under the ARGUMENTS tag rather than one CHILD each.
    expressionWriter(bld, ctx).writeExpressions(ChildExpressionListProto.Tag.ARGUMENTS, e.arguments)
    bld.getStaticInvokeBuilder
      .setJavaClass(JavaClassMarshaller.toProto(e.staticObject, ctx))
      .setDataType(DataTypeMarshaller.toProto(e.dataType, ctx))
      .setFunctionName(ctx.toProto(e.functionName, ctx.noRedactor))
      .setPropagateNull(e.propagateNull)
      .setReturnNullable(e.returnNullable)
      .addAllInputTypes(
        e.inputTypes.map(AbstractDataTypeMarshaller.toProto(_, ctx)).asJava
      )
      .setIsDeterministic(e.isDeterministic)
  }

  override def buildExpression(b: ExpressionProto, ctx: MarshallingContext): StaticInvoke =
    withExpressionChildConsumer(b, ctx) { consumer =>
      val staticInvoke = b.getStaticInvoke
      val staticObject = JavaClassMarshaller.fromProto(staticInvoke.getJavaClass, ctx)
      val dataType = DataTypeMarshaller.fromProto(staticInvoke.getDataType, ctx)
      val functionName = ctx.fromProto(staticInvoke.getFunctionName)
      val propagateNull = staticInvoke.getPropagateNull
      val returnNullable = staticInvoke.getReturnNullable
      val inputTypes =
        // Each stored input type is converted back individually, giving a sequence the same length
        // as the stored list.
        staticInvoke.getInputTypesList.asScala.map(
          AbstractDataTypeMarshaller.fromProto(_, ctx)
        )
      // Treated as deterministic when the field is absent.
      val isDeterministic =
        // buildProto always sets this field, so the default of true only affects messages written
        // without it.
        when(staticInvoke.hasIsDeterministic)(staticInvoke.getIsDeterministic)
          .getOrElse(true)
      // The constructor is positional, and propagateNull, returnNullable and isDeterministic are
      // all Booleans, so swapping any two of them would still compile but change behaviour.
      StaticInvoke(
        staticObject,
        dataType,
        functionName,
        consumer.consumeExpressions(ChildExpressionListProto.Tag.ARGUMENTS),
        inputTypes,
        propagateNull,
        returnNullable,
        isDeterministic)
    }
}

object CheckOverflowInTableInsertMarshaller
    extends SingleExpressionTypeMarshaller[CheckOverflowInTableInsert] {
  override def tag: ExpressionProto.Tag = ExpressionProto.Tag.CHECK_OVERFLOW_IN_TABLE_INSERT

  override protected def buildProto(
      e: CheckOverflowInTableInsert,
      ctx: MarshallingContext,
      bld: ExpressionProto.Builder): Unit = {
    expressionWriter(bld, ctx).writeExpression(ChildExpressionProto.Tag.CHILD, e.child)
    // The column name is the only field besides the child; it goes through the context without
    // redaction.
    bld.getCheckOverflowInTableInsertBuilder
      .setColumnName(ctx.toProto(e.columnName, ctx.noRedactor))
  }

  override def buildExpression(
      b: ExpressionProto,
      ctx: MarshallingContext): CheckOverflowInTableInsert =
    withExpressionChildConsumer(b, ctx) { consumer =>
      val check = b.getCheckOverflowInTableInsert
      val columnName = ctx.fromProto(check.getColumnName)
      CheckOverflowInTableInsert(
        consumer.consumeExpression(ChildExpressionProto.Tag.CHILD),
        columnName)
    }
}
