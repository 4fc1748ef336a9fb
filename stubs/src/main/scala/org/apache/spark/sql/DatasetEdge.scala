// Stand-in for the private Spark fork, which made Dataset.ofRows public. Stock Spark 3.4 keeps the
// Dataset object private[sql]: this public forwarder holds the member that callers outside Spark's
// packages use, imported as `import org.apache.spark.sql.{DatasetEdge => Dataset}` (beside the
// import of the Dataset class).
package org.apache.spark.sql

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
}
