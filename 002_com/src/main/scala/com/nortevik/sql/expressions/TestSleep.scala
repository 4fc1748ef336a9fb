package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{LeafExpression, Nondeterministic}
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.{BooleanType, DataType}

/**
 * Testing: a predicate that holds for every row but delays its stage. The first row a task
 * evaluates waits `delayMs` milliseconds (see `PhotonStageTestDelay`).
 */
case class TestSleep(delayMs: Int) extends LeafExpression with Nondeterministic
  with CodegenFallback {

  override def dataType: DataType = BooleanType

  override def nullable: Boolean = false

  @transient private var slept: Boolean = _

  override protected def initializeInternal(partitionIndex: Int): Unit = {
    slept = false
  }

  override protected def evalInternal(input: InternalRow): Any = {
    if (!slept) {
      Thread.sleep(delayMs)
      slept = true
    }
    true
  }
}
