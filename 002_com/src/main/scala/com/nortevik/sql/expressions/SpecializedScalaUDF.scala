package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, NonSQLExpression,
  UserDefinedExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.DataType

/**
 * A Scala UDF called through one of its function's specialized methods (`methodName`, e.g.
 * `apply$mcII$sp`), which take and return primitive values without boxing them. It is a user
 * defined expression like [[org.apache.spark.sql.catalyst.expressions.ScalaUDF]].
 */
case class SpecializedScalaUDF(
    function: AnyRef,
    dataType: DataType,
    children: Seq[Expression],
    methodName: String,
    udfName: Option[String] = None,
    udfDeterministic: Boolean = true)
  extends Expression with NonSQLExpression with UserDefinedExpression with CodegenFallback {

  override lazy val deterministic: Boolean = udfDeterministic && children.forall(_.deterministic)

  override def nullable: Boolean = true

  override def name: String = udfName.getOrElse("UDF")

  override def toString: String = s"$name(${children.mkString(", ")})"

  /** The specialized method of the function that takes one argument for each child. */
  @transient private lazy val method = {
    val m = function.getClass.getMethods
      .find(m => m.getName == methodName && m.getParameterCount == children.length)
      .getOrElse(throw new NoSuchMethodException(s"${function.getClass.getName}.$methodName"))
    // The method of a lambda is declared by a class that is not public.
    m.setAccessible(true)
    m
  }

  override def eval(input: InternalRow): Any =
    method.invoke(function, children.map(_.eval(input).asInstanceOf[AnyRef]): _*)

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[Expression]): SpecializedScalaUDF = copy(children = newChildren)
}
