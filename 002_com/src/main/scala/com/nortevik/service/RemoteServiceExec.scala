package com.nortevik.service

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, UnsafeProjection}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.LeafExecNode

/**
 * Runs `plan` on the server of the Spark Service through the client of the session and gives the
 * rows the server returns.
 */
case class RemoteServiceExec(plan: LogicalPlan, output: Seq[Attribute]) extends LeafExecNode {

  override def executeCollect(): Array[InternalRow] = {
    val toUnsafe = UnsafeProjection.create(schema)
    SparkClientManager.getForSession(session).executePlan(plan).map(toUnsafe(_).copy())
  }

  override protected def doExecute(): RDD[InternalRow] =
    sparkContext.parallelize(executeCollect().toSeq, 1)
}
