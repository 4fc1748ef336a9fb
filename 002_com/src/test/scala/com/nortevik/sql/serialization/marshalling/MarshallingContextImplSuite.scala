/*
 * Checks that MarshallingContextImpl turns expressions and physical plans into protobuf messages
 * and back again. A cast comes back equal and tagged CAST, a literal's value comes back as a typed
 * null when shouldLogLiterals is false, and a binary literal comes back whole. A plan keeps its
 * node names, its output and its profiling-metric tag through a full byte round trip.
 * ChildConsumer must refuse two children that carry the same tag.
 */
package com.nortevik.sql.serialization.marshalling

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Cast, Literal}
import org.apache.spark.sql.types.{IntegerType, StringType}

/**
 * Expressions and plans go to and from their proto messages through the context the profiles use.
 */
class MarshallingContextImplSuite {

  @Test
  def castRoundTripsThroughCastMarshaller(): Unit = {
    // Both flags are on, so the literal 1 under the cast travels with its value and fromProto has
    // to rebuild an equal tree.
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = true)
    val cast = Cast(Literal(1), StringType)
    val proto = ctx.toProto(cast)
    assertEquals(protobuf.Expression.Tag.CAST, proto.getTag)
    assertEquals(cast, ctx.fromProto(proto))
  }

  @Test
  def literalValuesAreLeftOutUnlessLogged(): Unit = {
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false)
    val back = ctx.fromProto(ctx.toProto(Cast(Literal(1), StringType)))
    // With shouldLogLiterals false the value is dropped but its type is kept, so Literal(1)
    // returns as Literal(null, IntegerType) while the cast around it is unchanged.
    assertEquals(Cast(Literal(null, IntegerType), StringType), back)
  }

  @Test
  def childConsumerRejectsADuplicateTag(): Unit = {
    val child = protobuf.ChildExpression.newBuilder()
      .setTag(protobuf.ChildExpression.Tag.CHILD)
      .setExpression(protobuf.Expression.getDefaultInstance)
      .build()
    val e = assertThrows(classOf[MarshallingException], () => {
      // The list holds the same CHILD-tagged message twice, and the constructor alone must throw,
      // before any child is read; the message names the repeated tag.
      new ChildConsumer[protobuf.ChildExpression.Tag, protobuf.ChildExpression](
        java.util.Arrays.asList(child, child), _.getTag, "test")
    })
    assertTrue(e.getMessage.contains("Duplicate field 'CHILD'"))
  }

  @Test
  def planKeepsItsNodeNamesAndMetrics(): Unit = {
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("MarshallingContextImplSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      val plan = spark.range(10).filter("id > 3").queryExecution.executedPlan
      val metric = SQLMetric("number of output rows", Seq(6L), "sum", Map(0L -> 6L))
      plan.setTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG, Seq(metric))
      val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false)

      // Serializing to bytes and parsing them again checks the wire form, not just the in-memory
      // message.
      val back = ctx.fromProto(protobuf.SparkPlan.parseFrom(ctx.toProto(plan).toByteArray))

      assertEquals(plan.collect { case p => p.nodeName }, back.collect { case p => p.nodeName })
      assertEquals(Some(Seq(metric)), back.getTagValue(SQLMetric.PROFILING_SQL_METRICS_TAG))
      assertEquals(plan.output, back.output)
    } finally {
      spark.stop()
    }
  }

  @Test
  def binaryLiteralValuesComeBackWhole(): Unit = {
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = true)
    // Bytes 1, -1 and 32 mix positive and negative values; the assertion relies on Literal
    // equality comparing binary values by content.
    val literal = Literal(Array[Byte](1, -1, 32))
    assertEquals(literal, ctx.fromProto(ctx.toProto(literal)))
  }
}
