// scalastyle:off: filelinelengthchecker

package org.apache.spark.sql.util

// scalastyle:on: filelinelengthchecker

import com.nortevik.spark.util.{SparkClientContext, UsageLogging}
import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.SparkException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.internal.SQLConf

/**
 * A serializer to (de)serialize Catalyst/DataFrame objects to/from Protocol Buffers.
 */
class ProtoSerializer extends UsageLogging with Logging {

  def parseSqlExpression(sqlText: String, failOnError: Option[Boolean]): Expression = {
    // The current ANSI setting is read first so the finally block can restore it, even when
    // parsing throws.
    val ansiEnabled = activeSession.conf.get(SQLConf.ANSI_ENABLED.key).toBoolean
    try {
      activeSession.conf.set(
        SQLConf.ANSI_ENABLED.key, failOnError.getOrElse(false))
      activeSession.sessionState.sqlParser.parseExpressionWithoutQueryContext(sqlText)
    } finally {
      // ensure conf change is undone
      activeSession.conf.set(SQLConf.ANSI_ENABLED.key, ansiEnabled)
    }
  }

  def inTestMode: Boolean = {
    !SparkClientContext.clientEnabled &&
      activeSession.conf.get(
        DatabricksSQLConf.SPARK_SERVICE_CHECK_SERIALIZATION.key).toBoolean
  }

  def inServerMode: Boolean = {
    activeSession.conf.get(
      DatabricksSQLConf.SPARK_SERVICE_SERVER_ENABLED.key).toBoolean
  }

  def checkHasUdfPermission(): Unit = {}

  def getByReflection[T](obj: AnyRef, field: String): T = {
    // Calls a public no-argument method named field. The cast is unchecked, so a wrong T fails
    // only where the value is used.
    obj.getClass.getMethod(field).invoke(obj).asInstanceOf[T]
  }

  /** Get the current serialization context in proto. */
  def getCurrentContextProto:
  org.apache.spark.sql.catalyst.plans.logical.proto.SerializationContext = {
    // Every RDD in the serialization order must have a canonical proto.
    assert(
      context.rddSerializationOrder.length == context.canonicalRDDProtos.size)
    new org.apache.spark.sql.catalyst.plans.logical.proto.SerializationContext()
      .withCanonicalObjects(
        context.serializedObjects.toSeq.map(anonfunGetCurrentContextProto1)
      ).withCanonicalRdds(
      context.rddSerializationOrder.map(anonfunGetCurrentContextProto2)
    )
  }

  /** Deserialize the objects in context to form a deserialization context. */
  def deserializeContext(
      in: org.apache.spark.sql.catalyst.plans.logical.proto.SerializationContext): Unit = {
    // Results are discarded, so these run only for their effects. Objects go before RDDs.
    in.canonicalObjects.map(anonfunDeserializeContext1)
    in.canonicalRdds.map(anonfunDeserializeContext2)
  }

  /** Runs f with resolveOperators set to resolve, restoring the previous value afterwards. */
  def withResolveOperators[T](resolve: Boolean, f: => T): T = {
    val oldVal = resolveOperators
    try {
      resolveOperators = resolve
      f
    } finally {
      resolveOperators = oldVal
    }
  }

  def withTopLevel[T](topLevel: Boolean)(f: => T): T = {
    val oldVal = isTopLevel
    try {
      isTopLevel = topLevel
      f
    } finally {
      isTopLevel = oldVal
    }
  }

  /** Serialize a logical plan into a proto message. */
  def serializePlan(plan: LogicalPlan):
  org.apache.spark.sql.catalyst.plans.logical.proto.LogicalPlan = {
    try {
      // Nested serializePlan calls run with isTopLevel false, so only the outermost call attaches
      // the serialization context, after the whole tree is serialized.
      val ans = withTopLevel(topLevel = false) {
        if (plan.getCacheId.isDefined) {
          serializePlan0(plan).withCacheId(plan.getCacheId.get)
        } else {
          serializePlan0(plan)
        }
      }
      if (isTopLevel) {
        ans.withSerializationContext(getCurrentContextProto)
      } else {
        ans
      }
    } catch {
      // A MatchError from serializePlan0 means an unhandled plan node. It is rethrown as
      // SparkException with the MatchError kept as cause.
      case serializeFailed: MatchError =>
        throw new SparkException(
          s"""This DataFrame operation is not currently supported by Databricks Connect.
            |
            |Please add this operation to logical.proto and ProtoSerializer.scala.
            |
            |$serializeFailed
            |""".stripMargin, serializeFailed)
    }
  }
}
