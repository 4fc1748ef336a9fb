/*
 * Passes a hash shuffle exchange's rows through unchanged, recomputing each row's partition id
 * from the partitioning and throwing when it differs from the index of the partition holding the
 * row. Output, ordering and partitioning are the child's, so parent operators see the same plan
 * properties.
 */
package org.apache.spark.sql.execution.exchange

import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.physical.{HashPartitioning, Partitioning}
import org.apache.spark.sql.execution.{SparkPlan, UnaryExecNode}

/**
 * Passes the child's rows through unchanged, failing if a row's computed hash partition
 * differs from the partition it is in.
 */
case class ValidateHashShuffleExchange(child: ShuffleExchangeExec, partitioning: HashPartitioning)
  extends SparkPlan with UnaryExecNode {

  protected override def doExecute(): RDD[InternalRow] = {
    val childRDD = child.execute()
    // Rows are checked against partition indices, so the counts must match.
    assert(childRDD.getNumPartitions == partitioning.numPartitions,
      s"Expected ${partitioning.numPartitions} child RDD partitions; got" +
      s" ${childRDD.getNumPartitions}")
    childRDD.mapPartitionsWithIndexInternal { (index, iter) =>
      // Built inside the partition function so each task creates its own projections; this one
      // yields a single int column, the partition id.
      val partitionKeyProjection =
        UnsafeProjection.create(Seq(partitioning.partitionIdExpression), child.output)
      // Used only to render the failing row in the error message.
      val safeProjection = SafeProjection.create(child.output.map(_.dataType).toArray)
      iter.map { row =>
        val rowPartition = partitionKeyProjection(row).getInt(0)
        if (rowPartition != index) {
          throw new Exception(s"Row ${safeProjection(row)} does not hash to this partition:" +
            s" expected $index but computed partition was $rowPartition\n" +
            s"TaskContext.getPartitionId() == ${TaskContext.getPartitionId()}"
          )
        }
        row
      }
    }
  }

  override def output: Seq[Attribute] = child.output

  override def outputOrdering: Seq[SortOrder] = child.outputOrdering

  override def outputPartitioning: Partitioning = child.outputPartitioning

  override protected def withNewChildInternal(
    newChild: SparkPlan):
  // A replacement child that is not a ShuffleExchangeExec fails this cast.
  ValidateHashShuffleExchange = copy(child = newChild.asInstanceOf[ShuffleExchangeExec])
}
