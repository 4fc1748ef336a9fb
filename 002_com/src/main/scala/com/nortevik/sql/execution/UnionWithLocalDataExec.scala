/*
 * Combines a child plan's rows with rows held on the driver: execution unions them as RDDs, while
 * collection just concatenates arrays.
 */
package com.nortevik.sql.execution

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.execution.{LocalTableScanExec, SparkPlan, UnaryExecNode}

/**
 * An operator that unions its child's output with some local data.
 */
case class UnionWithLocalDataExec(
    child: SparkPlan,
    @transient localData: Seq[InternalRow])
  extends SparkPlan with UnaryExecNode {
  @transient private lazy val localScanExec = LocalTableScanExec(child.output, localData)

  override protected def doExecute(): RDD[InternalRow] = {
    // Executes the child's own children rather than the child, so a UnionExec child is flattened
    // into one RDD union with the local scan.
    sparkContext.union(
      child.children.map(_.execute()) :+ localScanExec.execute()
    )
  }

  override def output: Seq[Attribute] = child.output

  override def executeCollect(): Array[InternalRow] = {
    child.executeCollect() ++ localData
  }

  override protected def withNewChildInternal(newChild: SparkPlan): UnionWithLocalDataExec =
    copy(child = newChild)
}
