package com.nortevik.sql.execution

import org.apache.spark.sql.{DatasetEdge => Dataset, Row, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.LeafRunnableCommand

/**
 * CACHE SELECT: reads the files that `plan` scans, so that the disk (IO) cache of the executors
 * holds their data for the queries that follow. The rows read are dropped.
 *
 * @param plan the query whose input files are cached
 * @param replicas the number of executors that each cache the data
 */
case class DatabricksIOCacheCommand(plan: LogicalPlan, replicas: Int) extends LeafRunnableCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    Dataset.ofRows(sparkSession, plan).queryExecution.toRdd.foreach(_ => ())
    Nil
  }
}
