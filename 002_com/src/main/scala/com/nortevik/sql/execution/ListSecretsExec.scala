/*
 * Physical leaf operator that turns the (scope, key) pairs held by a ListSecrets node into rows of
 * two string columns. Execution spreads the pairs over numSlices partitions, and each partition
 * writes rows with one UnsafeRowWriter. The partitioning it reports uses the same slice count and
 * the logical node's ordering.
 */
package com.nortevik.sql.execution

import com.nortevik.sql.expressions.ListSecrets

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.SortOrder
import org.apache.spark.sql.catalyst.expressions.codegen.UnsafeRowWriter
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.plans.physical.RangePartitioning
import org.apache.spark.sql.catalyst.plans.physical.SinglePartition
import org.apache.spark.sql.catalyst.plans.physical.UnknownPartitioning
import org.apache.spark.sql.execution.LeafExecNode
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.unsafe.types.UTF8String

case class ListSecretsExec(listSecrets: ListSecrets) extends SparkPlan with LeafExecNode {
  override val output: Seq[Attribute] = listSecrets.output

  override def outputOrdering: Seq[SortOrder] = listSecrets.outputOrdering

  override def outputPartitioning: Partitioning = {
    if (scopesAndKeys.nonEmpty) {
      // With one slice it reports SinglePartition; with more it reports range partitioning, for
      // example 4 slices gives RangePartitioning(outputOrdering, 4).
      if (numSlices == 1) SinglePartition else RangePartitioning(outputOrdering, numSlices)
    } else {
      // With no pairs it reports zero partitions.
      UnknownPartitioning(0)
    }
  }

  override def doCanonicalize(): SparkPlan =
    ListSecretsExec(listSecrets.canonicalized.asInstanceOf[ListSecrets])

  override protected def doExecute(): RDD[InternalRow] = {
    // When there are no elements it returns an empty RDD and does not parallelize at all.
    if (numElements == 0) {
      sparkContext.emptyRDD[InternalRow]
    } else {
      sparkContext.parallelize[(String, String)](scopesAndKeys, numSlices).mapPartitions { iter =>
        // One writer per partition; each emitted row reuses its buffer.
        val unsafeRowWriter = new UnsafeRowWriter(2)
        iter.map {
          case (scope, key) =>
            // Resetting before each pair clears what the previous row wrote, so the string bytes
            // do not pile up in the buffer.
            unsafeRowWriter.reset()
            unsafeRowWriter.write(0, UTF8String.fromString(scope))
            unsafeRowWriter.write(1, UTF8String.fromString(key))
            unsafeRowWriter.getRow
        }
      }
    }
  }

  private def scopesAndKeys: Seq[(String, String)] = listSecrets.scopesAndKeys

  private def numElements: Int = listSecrets.numElements

  /**
   * Uses the leaf-node parallelism setting if set, otherwise the context's default. Lazy, so it is
   * read once and reused by outputPartitioning and doExecute.
   */
  lazy val numSlices: Int =
    session.conf.get(SQLConf.LEAF_NODE_DEFAULT_PARALLELISM).getOrElse(sparkContext.defaultParallelism)

  override def simpleString(maxFields: Int): String =
    listSecrets.simpleString(maxFields)
}
