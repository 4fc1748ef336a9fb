// Stand-in for the private Spark fork, which made Dataset.ofRows public. Stock Spark 3.4 keeps the
// Dataset object private[sql]: this public forwarder holds the member that callers outside Spark's
// packages use, imported as `import org.apache.spark.sql.{DatasetEdge => Dataset}` (beside the
// import of the Dataset class). Also the fork's `collectResult` on a Dataset, through
// `import org.apache.spark.sql.DatasetEdge.DatasetCollectEdgeOps`.
package org.apache.spark.sql

import scala.collection.JavaConverters._

import org.apache.spark.SparkResult
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

object DatasetEdge {
  def ofRows(sparkSession: SparkSession, logicalPlan: LogicalPlan): DataFrame =
    Dataset.ofRows(sparkSession, logicalPlan)

  def ofRows(
      sparkSession: SparkSession,
      logicalPlan: LogicalPlan,
      tracker: QueryPlanningTracker): DataFrame =
    Dataset.ofRows(sparkSession, logicalPlan, tracker)

  /**
   * The fork's `Dataset.collectResult`: the rows of the Dataset collected on the driver, held by a
   * result that the caller closes.
   */
  implicit class DatasetCollectEdgeOps[T](ds: Dataset[T]) {
    def collectResult(): SparkResult[T] = {
      val rows = ds.collect()
      new SparkResult[T] {
        override def length: Int = rows.length
        override def getTotalDataCollected: Long = 0L
        override def toArray: Array[T] = rows
        override def iterator(): java.util.Iterator[T] = rows.iterator.asJava
        override def close(): Unit = ()
      }
    }
  }
}
