package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.DataType

/**
 * What marshallers convert strings, data types, expressions and plans through: the context picks
 * the marshaller of each expression and plan, and applies the redactor a string is written with.
 */
trait MarshallingContext {

  /** Writes strings as they are, for names that hold no user data. */
  val noRedactor: String => String = identity

  /**
   * Writes strings with the parts that match the session's redaction pattern
   * (spark.sql.redaction.string.regex) replaced, as Spark redacts them in plans and logs.
   */
  val secretsRedactor: String => String = { s =>
    SQLConf.get.stringRedactionPattern match {
      case Some(pattern) => pattern.replaceAllIn(s, MarshallingContext.REDACTION_REPLACEMENT_TEXT)
      case None => s
    }
  }

  /** Whether nodes and values without a marshaller of their own are written as placeholders. */
  def allowUnknowns(): Boolean

  /** Whether literal values are written; when not, literals keep only their type. */
  def shouldLogLiterals: Boolean

  def toProto(s: String, redactor: String => String): protobuf.WrappedString =
    protobuf.WrappedString.newBuilder().setValue(redactor(s)).build()

  /** The same as toProto(s, redactor); the implicit only tells the two apart after erasure. */
  def toProto(s: String)(redactor: String => String)(
      implicit d: DummyImplicit): protobuf.WrappedString = toProto(s, redactor)

  def fromProto(s: protobuf.WrappedString): String = s.getValue

  def toProto(dt: DataType): protobuf.DataType = DataTypeMarshaller.toProto(dt, this)

  def fromProto(dt: protobuf.DataType): DataType = DataTypeMarshaller.fromProto(dt, this)

  def toProto(e: Expression): protobuf.Expression

  def fromProto(e: protobuf.Expression): Expression

  /** Reads an expression of the type the caller names, e.g. fromProto[Attribute]. */
  def fromProto[T <: Expression](e: protobuf.ExpressionOrBuilder): T = e match {
    case m: protobuf.Expression => fromProto(m).asInstanceOf[T]
    case b: protobuf.Expression.Builder => fromProto(b.build()).asInstanceOf[T]
  }

  def toProto(plan: SparkPlan): protobuf.SparkPlan

  def fromProto(plan: protobuf.SparkPlan): SparkPlan
}

object MarshallingContext {
  /** The text that replaces redacted parts, as in Spark's own redaction. */
  val REDACTION_REPLACEMENT_TEXT = "*********(redacted)"
}
