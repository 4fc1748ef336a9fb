package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Expression, UnaryExpression}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.types.{BooleanType, DataType}

/**
 * Testing: a predicate over a column that holds for every row and that Photon does not compile,
 * so a filter on it stays a Spark node between Photon nodes (see `AQEPhotonTestRule`).
 */
case class NonPhotonTrue(child: Expression) extends UnaryExpression with CodegenFallback {

  override def dataType: DataType = BooleanType

  override def nullable: Boolean = false

  override def eval(input: InternalRow): Any = true

  override protected def withNewChildInternal(newChild: Expression): NonPhotonTrue =
    copy(child = newChild)
}
