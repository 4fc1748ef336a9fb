/*
 * Base for Photon nodes with one PhotonizedNode child. It takes output, partitioning, ordering and
 * stats straight from that child, and narrows executePhoton to always run the child's plan. The
 * companion extractor lets pattern matches pull out the child.
 */
package com.nortevik.photon

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeSet
import org.apache.spark.sql.catalyst.expressions.SortOrder
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.execution.UnaryExecNode

trait PhotonUnaryExec extends UnaryExecNode with PhotonExec {
  override def child: PhotonizedNode
  override def output: Seq[Attribute] = child.output
  override def outputPartitioning: Partitioning = child.outputPartitioning
  override def outputOrdering: Seq[SortOrder] = child.outputOrdering
  override def producedAttributes: AttributeSet = AttributeSet(output)
  override def stats: Statistics = child.stats

  /**
   * The callback gets the plan root, a shuffle broker, a data writer and a second shuffle broker.
   * The map stage reads its shuffle output from the first broker and its runtime-filter output
   * from the second.
   */
  def executePhoton[T: scala.reflect.ClassTag](
                                                result: (JniExecNode, NativeShuffleBroker, NativeDataWriter, NativeShuffleBroker) => Iterator[T]
                                              ): RDD[T] = {
    executePhoton(child)(result)
  }
}

object PhotonUnaryExec extends Serializable {
  /**
   * Matches every PhotonUnaryExec, always returning its child.
   */
  def unapply(pe: PhotonUnaryExec): Option[PhotonizedNode] = Some(pe.child)
}
