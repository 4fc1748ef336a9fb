package com.nortevik.sql.serialization.marshalling

import scala.collection.JavaConverters._

import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.serialization.protobuf.ChildExpressionList
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Cast, Expression, ExprId}
import org.apache.spark.sql.catalyst.expressions.{Generator, Literal}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{BinaryType, Metadata, StringType, StructType}
import org.apache.spark.unsafe.types.UTF8String

/**
 * The context that profiles, lineage and query metadata are marshalled with. Expressions and
 * plans go to the first marshaller that handles them; any other expression or plan is written as
 * a placeholder that keeps its name, type, children and output, and is read back as an Unknown*
 * node. The SQL metrics a plan node is tagged with travel with it.
 *
 * @param shouldCompressPlans kept for the callers; plans have no compressed form in the messages,
 *                            so it changes nothing.
 * @param shouldLogLiterals whether literal values are written; when not, literals keep only their
 *                          type and are read back as null literals.
 */
class MarshallingContextImpl(
    val shouldCompressPlans: Boolean,
    val shouldLogLiterals: Boolean) extends MarshallingContext {

  /** Profiles hold placeholders for nodes that have no marshaller of their own. */
  override def allowUnknowns(): Boolean = true

  override def toProto(e: Expression): protobuf.Expression = {
    MarshallingContextImpl.expressionMarshallers.find(_.handles(e)) match {
      case Some(m) => m.asInstanceOf[SingleExpressionTypeMarshaller[Expression]].toProto(e, this)
      case None => e match {
        case a: AttributeReference => attributeToProto(a)
        case l: Literal => literalToProto(l)
        case other => unknownExpressionToProto(other)
      }
    }
  }

  override def fromProto(e: protobuf.Expression): Expression = {
    MarshallingContextImpl.expressionMarshallersByTag.get(e.getTag) match {
      case Some(m) => m.fromProto(e, this)
      case None => e.getTag match {
        case protobuf.Expression.Tag.ATTRIBUTE_REFERENCE => attributeFromProto(e)
        case protobuf.Expression.Tag.LITERAL => literalFromProto(e)
        case protobuf.Expression.Tag.UNKNOWN_EXPRESSION |
             protobuf.Expression.Tag.UNKNOWN_GENERATOR |
             protobuf.Expression.Tag.UNKNOWN_AGGREGATE_FUNCTION if allowUnknowns() =>
          unknownExpressionFromProto(e)
        case other =>
          throw new MarshallingException(s"Cannot convert proto message to Expression: $other")
      }
    }
  }

  override def toProto(plan: SparkPlan): protobuf.SparkPlan = {
    val proto = MarshallingContextImpl.planMarshallers.iterator
      .map(_.tryToProto(plan, this))
      .collectFirst { case Some(p) => p }
      .getOrElse(FallbackSparkPlanMarshaller.toProto(plan, this))
    plan.getTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG) match {
      case Some(metrics) =>
        proto.toBuilder.addAllMetrics(metrics.map(SQLMetric.toProto(_, this)).asJava).build()
      case None => proto
    }
  }

  override def fromProto(p: protobuf.SparkPlan): SparkPlan = {
    val plan = MarshallingContextImpl.planMarshallers.iterator
      .map(_.tryFromProto(p, this))
      .collectFirst { case Some(plan) => plan }
      .getOrElse(FallbackSparkPlanMarshaller.fromProto(p, this))
    plan.setTagValue(
      SQLMetric.PROFILING_SQL_METRICS_TAG,
      p.getMetricsList.asScala.map(SQLMetric.fromProto(_, this)).toSeq)
    plan
  }

  private def attributeToProto(a: AttributeReference): protobuf.Expression = {
    val bld = protobuf.Expression.newBuilder().setTag(protobuf.Expression.Tag.ATTRIBUTE_REFERENCE)
    val attrBld = bld.getAttributeReferenceBuilder
      .setName(toProto(a.name, secretsRedactor))
      .setDataType(toProto(a.dataType))
      .setNullable(a.nullable)
      .setExprId(a.exprId.id)
      .addAllQualifier(a.qualifier.map(toProto(_, secretsRedactor)).asJava)
    if (a.metadata != Metadata.empty) {
      attrBld.setMetadata(toProto(a.metadata.json, secretsRedactor))
    }
    bld.build()
  }

  private def attributeFromProto(e: protobuf.Expression): AttributeReference = {
    val a = e.getAttributeReference
    AttributeReference(
      fromProto(a.getName),
      fromProto(a.getDataType),
      a.getNullable,
      if (a.hasMetadata) Metadata.fromJson(fromProto(a.getMetadata)) else Metadata.empty)(
      ExprId(a.getExprId),
      a.getQualifierList.asScala.map(fromProto(_: protobuf.WrappedString)).toSeq)
  }

  private def literalToProto(l: Literal): protobuf.Expression = {
    val bld = protobuf.Expression.newBuilder().setTag(protobuf.Expression.Tag.LITERAL)
    val litBld = bld.getLiteralBuilder.setDataType(toProto(l.dataType))
    if (shouldLogLiterals && l.value != null) {
      litBld.setValue(toProto(l.toString, secretsRedactor))
    }
    bld.build()
  }

  /**
   * A literal value is read back from its string form: a binary value from its hex digits, others
   * by a cast from string, in the session time zone it was written in; values of types that
   * strings do not cast to come back as null.
   */
  private def literalFromProto(e: protobuf.Expression): Literal = {
    val l = e.getLiteral
    val dataType = fromProto(l.getDataType)
    if (!l.hasValue) {
      Literal(null, dataType)
    } else if (dataType == StringType) {
      Literal(UTF8String.fromString(fromProto(l.getValue)), StringType)
    } else if (dataType == BinaryType && fromProto(l.getValue).matches("0x[0-9A-Fa-f]*")) {
      Literal(hexToBytes(fromProto(l.getValue)), BinaryType)
    } else if (Cast.canCast(StringType, dataType)) {
      val cast = Cast(Literal(fromProto(l.getValue)), dataType,
        Some(SQLConf.get.sessionLocalTimeZone))
      Literal(cast.eval(), dataType)
    } else {
      Literal(null, dataType)
    }
  }

  /** Reads back the hex string form that binary literals are written in. */
  private def hexToBytes(s: String): Array[Byte] = {
    s.stripPrefix("0x").grouped(2).map(Integer.parseInt(_, 16).toByte).toArray
  }

  private def unknownExpressionToProto(e: Expression): protobuf.Expression = {
    if (!allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert Expression to proto message: $e")
    }
    val (tag, dataType) = e match {
      case g: Generator => (protobuf.Expression.Tag.UNKNOWN_GENERATOR, g.elementSchema)
      case _: AggregateFunction => (protobuf.Expression.Tag.UNKNOWN_AGGREGATE_FUNCTION, e.dataType)
      case _ => (protobuf.Expression.Tag.UNKNOWN_EXPRESSION, e.dataType)
    }
    val bld = protobuf.Expression.newBuilder().setTag(tag)
    bld.getUnknownExpressionBuilder
      .setNodeName(toProto(e.nodeName, noRedactor))
      .setDataType(toProto(dataType))
      .setNullable(e.nullable)
    bld.addChildExpressionListsBuilder()
      .setTag(ChildExpressionList.Tag.CHILDREN)
      .addAllExpressions(e.children.map(toProto(_: Expression)).asJava)
    bld.build()
  }

  private def unknownExpressionFromProto(e: protobuf.Expression): Expression = {
    val u = e.getUnknownExpression
    val consumer = new ExpressionChildConsumer(
      e.getChildExpressionsList, e.getChildExpressionListsList, e, this)
    val children = consumer.consumeExpressions[Expression](ChildExpressionList.Tag.CHILDREN)
    consumer.validateAllConsumed()
    val nodeName = fromProto(u.getNodeName)
    val dataType = fromProto(u.getDataType)
    e.getTag match {
      case protobuf.Expression.Tag.UNKNOWN_GENERATOR =>
        UnknownGenerator(nodeName, dataType.asInstanceOf[StructType], children)
      case protobuf.Expression.Tag.UNKNOWN_AGGREGATE_FUNCTION =>
        UnknownAggregateFunction(nodeName, u.getNullable, dataType, children, Nil, Nil, None)
      case _ =>
        UnknownExpression(nodeName, u.getNullable, dataType, children)
    }
  }
}

object MarshallingContextImpl {
  /** The marshallers of single expression classes, asked in order. */
  private val expressionMarshallers: Seq[SingleExpressionTypeMarshaller[_ <: Expression]] = Seq(
    CastMarshaller,
    StaticInvokeMarshaller,
    CheckOverflowInTableInsertMarshaller)

  private val expressionMarshallersByTag
      : Map[protobuf.Expression.Tag, SingleExpressionTypeMarshaller[_ <: Expression]] =
    expressionMarshallers.map(m => m.tag -> m).toMap

  /** The marshallers of plan nodes, asked in order before the placeholder of unknown nodes. */
  private val planMarshallers: Seq[PartialMarshaller[SparkPlan, protobuf.SparkPlan]] = Seq(
    FallbackAQEShuffleReadExecMarshaller,
    FallbackAdaptiveSparkPlanExecMarshaller,
    FallbackDataSourceScanExecMarshaller)
}

/**
 * Writes any plan node as a placeholder that keeps its node name, expressions, children and
 * output, and reads it back as an UnknownSparkPlan.
 */
object FallbackSparkPlanMarshaller extends SingleTagSparkPlanMarshaller[UnknownSparkPlan] {
  override def tag: protobuf.SparkPlan.Tag = protobuf.SparkPlan.Tag.UNKNOWN_SPARK_PLAN

  /** The name a plan node is kept under. */
  def nodeName(plan: SparkPlan): String = plan.nodeName

  def toProto(plan: SparkPlan, ctx: MarshallingContext): protobuf.SparkPlan = {
    if (!ctx.allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert SparkPlan to proto message: ${plan.nodeName}")
    }
    val bld = newProtoBuilder(plan, ctx)
    bld.getUnknownSparkPlanBuilder.setName(ctx.toProto(nodeName(plan), ctx.secretsRedactor))
    val expressions = plan match {
      case u: UnknownSparkPlan => u.allExpressions
      case _ => plan.expressions
    }
    expressionWriter(bld, ctx)
      .writeExpressions(ChildExpressionList.Tag.EXPRESSIONS, expressions)
      .writeExpressions(ChildExpressionList.Tag.OUTPUT, plan.output)
    planWriter(bld, ctx)
      .writePlans(protobuf.ChildSparkPlanList.Tag.CHILDREN, plan.children)
    bld.build()
  }

  override protected def buildPlan(
      b: protobuf.SparkPlan,
      ctx: MarshallingContext): UnknownSparkPlan = {
    if (!ctx.allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert proto message to SparkPlan: ${b.getTag}")
    }
    withSparkPlanChildConsumer(b, ctx) { consumer =>
      UnknownSparkPlan(
        consumer.consumeExpressions(ChildExpressionList.Tag.EXPRESSIONS),
        consumer.consumePlans(protobuf.ChildSparkPlanList.Tag.CHILDREN),
        ctx.fromProto(b.getUnknownSparkPlan.getName),
        consumer.consumeExpressions(ChildExpressionList.Tag.OUTPUT))
    }
  }
}
