// Stand-in for the private Spark fork's LocalTableScanExec.minRowsPerPartition, the least number of
// rows that each partition of the scan gets (a var of the node, also set through its `copy`), which
// stock Spark 3.4 lacks: its scan spreads the rows over up to the default parallelism. Callers
// import `org.apache.spark.sql.execution.LocalTableScanExecEdge._`; the fork's
// `copy(minRowsPerPartition = n)` is called `copyEdge(minRowsPerPartition = n)`.
package org.apache.spark.sql.execution

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Attribute, UnsafeProjection}
import org.apache.spark.sql.catalyst.trees.TreeNodeTag

/**
 * A scan of local rows that puts at least `minRowsPerPartition` rows in each partition, in as
 * many partitions as the rows fill, up to the default parallelism.
 */
class LocalTableScanExecEdge(
    output: Seq[Attribute],
    rows: Seq[InternalRow],
    val minRowsPerPartition: Int)
  extends LocalTableScanExec(output, rows) {

  @transient private lazy val rowsRDD: RDD[InternalRow] = {
    val proj = UnsafeProjection.create(output, output)
    val unsafeRows = rows.map(r => proj(r).copy()).toArray[InternalRow]
    val filled = (unsafeRows.length + minRowsPerPartition - 1) / math.max(minRowsPerPartition, 1)
    val numSlices = math.min(math.max(filled, 1), sparkContext.defaultParallelism)
    sparkContext.parallelize(unsafeRows.toSeq, numSlices)
  }

  override def doExecute(): RDD[InternalRow] = {
    val numOutputRows = longMetric("numOutputRows")
    rowsRDD.map { r =>
      numOutputRows += 1
      r
    }
  }

  override def inputRDDs(): Seq[RDD[InternalRow]] = rowsRDD :: Nil

  override def makeCopy(newArgs: Array[AnyRef]): SparkPlan = {
    val copied = new LocalTableScanExecEdge(newArgs(0).asInstanceOf[Seq[Attribute]],
      newArgs(1).asInstanceOf[Seq[InternalRow]], minRowsPerPartition)
    copied.copyTagsFrom(this)
    copied
  }

  override def canEqual(other: Any): Boolean = other.isInstanceOf[LocalTableScanExecEdge]

  override def equals(other: Any): Boolean = other match {
    case o: LocalTableScanExecEdge =>
      o.minRowsPerPartition == minRowsPerPartition && super.equals(o)
    case _ => false
  }

  override def hashCode(): Int = 31 * super.hashCode() + minRowsPerPartition
}

object LocalTableScanExecEdge {

  /** The least number of rows a partition gets, set on a scan in place. */
  val MIN_ROWS_PER_PARTITION: TreeNodeTag[Int] = TreeNodeTag[Int]("minRowsPerPartition")

  implicit class LocalTableScanExecEdgeOps(scan: LocalTableScanExec) {
    /** The least number of rows of each partition of the scan; 1 when none was set. */
    def minRowsPerPartition: Int = scan match {
      case e: LocalTableScanExecEdge => e.minRowsPerPartition
      case _ => scan.getTagValue(MIN_ROWS_PER_PARTITION).getOrElse(1)
    }

    /**
     * Sets the least number of rows of each partition on this node. A stock scan keeps it as a
     * tag, which `copyEdge` of the node carries over; its own run spreads the rows as before.
     */
    def minRowsPerPartition_=(rows: Int): Unit = scan.setTagValue(MIN_ROWS_PER_PARTITION, rows)

    /** The scan of the same rows, with at least `minRowsPerPartition` rows a partition. */
    def copyEdge(minRowsPerPartition: Int): LocalTableScanExec = {
      val copied = new LocalTableScanExecEdge(scan.output, scan.rows, minRowsPerPartition)
      copied.copyTagsFrom(scan)
      copied
    }
  }
}
