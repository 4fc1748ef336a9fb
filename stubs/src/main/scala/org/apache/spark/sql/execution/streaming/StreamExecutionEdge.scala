// Stand-in for the private Spark fork's StreamExecution.RUN_ID_KEY, the local property that holds
// the run id of the streaming query a job belongs to. Stock Spark 3.4 has no such key, but its
// stream execution makes the run id the job group of the query's jobs, so the key is the job
// group's. Callers import `org.apache.spark.sql.execution.streaming.StreamExecutionEdge._`.
package org.apache.spark.sql.execution.streaming

import org.apache.spark.SparkContext

object StreamExecutionEdge {
  implicit class StreamExecutionObjectEdgeOps(obj: StreamExecution.type) {
    def RUN_ID_KEY: String = SparkContext.SPARK_JOB_GROUP_ID
  }
}
