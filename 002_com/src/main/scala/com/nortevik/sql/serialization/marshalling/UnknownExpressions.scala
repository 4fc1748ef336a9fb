package com.nortevik.sql.serialization.marshalling

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{AttributeReference, Expression, Generator}
import org.apache.spark.sql.catalyst.expressions.Unevaluable
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{DataType, StructField, StructType, UserDefinedType}

/**
 * Placeholder for an expression that has no marshaller of its own: a deserialized profile keeps
 * its node name, nullability, type and children. It cannot be evaluated.
 */
case class UnknownExpression(
    override val nodeName: String,
    nullable: Boolean,
    dataType: DataType,
    children: Seq[Expression]) extends Expression with Unevaluable {

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): UnknownExpression = copy(children = newChildren)
}

/** Placeholder for a generator that has no marshaller of its own. It cannot be evaluated. */
case class UnknownGenerator(
    name: String,
    elementSchema: StructType,
    children: Seq[Expression]) extends Generator with CodegenFallback {

  override def nodeName: String = name

  override def eval(input: InternalRow): TraversableOnce[InternalRow] =
    throw new UnsupportedOperationException(s"Cannot evaluate expression: $this")

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): UnknownGenerator = copy(children = newChildren)
}

/**
 * Placeholder for an aggregate function that has no marshaller of its own, with the buffer
 * attributes it is known to have. It cannot be evaluated.
 */
case class UnknownAggregateFunction(
    override val nodeName: String,
    nullable: Boolean,
    dataType: DataType,
    children: Seq[Expression],
    inputAggBufferAttributes: Seq[AttributeReference],
    aggBufferAttributes: Seq[AttributeReference],
    hasFixedBufferSize: Option[Boolean]) extends AggregateFunction with CodegenFallback {

  override def eval(input: InternalRow): Any =
    throw new UnsupportedOperationException(s"Cannot evaluate expression: $this")

  override def aggBufferSchema: StructType =
    StructType(aggBufferAttributes.map(a =>
      StructField(a.name, a.dataType, a.nullable, a.metadata)))

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): UnknownAggregateFunction =
    copy(children = newChildren)
}

/** Stands for a class that could not be loaded when a deserialized type or expression named it. */
final class UnknownClass

/**
 * Stands for a user-defined type whose class could not be loaded: it keeps the names of its
 * classes and reads and writes as its SQL type, but cannot convert values of its user class.
 */
case class UnknownUDT(
    udtClassName: String,
    userClassName: String,
    override val pyUDT: String,
    override val serializedPyClass: String,
    override val sqlType: DataType) extends UserDefinedType[AnyRef] {

  override def serialize(obj: AnyRef): Any =
    throw new UnsupportedOperationException(s"Cannot serialize values of unknown UDT $udtClassName")

  override def deserialize(datum: Any): AnyRef =
    throw new UnsupportedOperationException(
      s"Cannot deserialize values of unknown UDT $udtClassName")

  override def userClass: Class[AnyRef] = classOf[UnknownClass].asInstanceOf[Class[AnyRef]]
}
