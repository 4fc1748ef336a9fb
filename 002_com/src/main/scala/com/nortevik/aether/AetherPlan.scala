package com.nortevik.aether

import scala.reflect.ClassTag

import org.apache.spark.sql.catalyst.expressions.UnsafeRow
import org.apache.spark.sql.execution.SparkPlan

object AetherPlanBuilder {
  def get(): AetherPlanBuilder = {
    // A fresh instance is loaded by name on every call, through this object's class loader. The
    // class needs a public no-argument constructor; otherwise reflection fails before the cast.
    this.getClass.getClassLoader()
      .loadClass("com.nortevik.aether.experimental.AetherPlanBuilderImpl")
      .newInstance()
      .asInstanceOf[AetherPlanBuilder]
  }
}

trait AetherPlanBuilder {
  /**
   * Convert a SparkPlan to an AetherPlan. Throws `AetherNotSupportedException`
   * if the sparkPlan is not supported by Aether. `queryIdOpt` is optional unique ID
   * for the query, if provided it will be used in the AetherPlan.
   */
  def fromSparkPlan(plan: SparkPlan, queryIdOpt: Option[Long] = None): AetherPlan

  /**
   * Similar to [[fromSparkPlan]] but returns None instead of throwing when the plan cannot
   * be converted.
   */
  def buildFromSparkPlanIfSupported(
      plan: SparkPlan, queryIdOpt: Option[Long] = None): Option[AetherPlan]
}

/**
 * Results come only through collectAsUnsafeRowArray. The bound T >: UnsafeRow lets callers ask for
 * an array of a supertype, such as InternalRow.
 */
trait AetherPlan {
  /**
   * Run the AetherPlan and collect the outputs. The underlying iterator returned from AetherPlan
   * is of type Iterator[UnsafeRow]. `collectAsUnsafeRowArray` collects and materialize the outputs
   * by making a copy of each row.
   */
  def collectAsUnsafeRowArray[T >: UnsafeRow : ClassTag](): Array[T]

  /** String representing the explained query plan */
  def explainString(): String

  /** Returns true if the underlying Aether Plan context is closed. */
  def isClosed: Boolean

  /** Throws a `IllegalStateException` if Aether Plan context is already closed. */
  def assertNotClosed(): Unit
}
