package com.nortevik

import java.util.concurrent.ConcurrentHashMap

import com.nortevik.sql.{DatabricksSQLConf, ClusterLoadMonitor, SubmittedQueryInfo}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps

/**
 * Performs admission control based on the number of submitted queries on the cluster
 * during submission time.
 */
class QueryAmountBasedClusterCapacityCalculator(
    submittedQueriesMap: ConcurrentHashMap[String, SubmittedQueryInfo])
    extends ClusterCapacityCalculator {
  /**
   * An explicitly configured capacity takes precedence over the instance-size lookup.
   */
  override def maxClusterCapacity(sparkSession: SparkSession): Int = {
    val maxClusterCapacity =
      sparkSession.conf.get(DatabricksSQLConf.MAX_CLUSTER_CAPACITY)

    if (maxClusterCapacity.isDefined) {
      maxClusterCapacity.get
    } else {
      val instanceSize = sparkSession.conf.get(DatabricksSQLConf.SQLA_INSTANCE_SIZE)
      ClusterLoadMonitor.instanceSizeToCapacityMap(instanceSize)
    }
  }

  /**
   * Checks if the cluster has enough capacity to accommodate the
   * required extra load.
   * @param required Extra load to be added on the cluster.
   * @return Whether the cluster has the extra capacity required, total capacity and current load.
   */
  override def hasCapacity(required: Int, sparkSession: SparkSession): (Boolean, Int, Int) = {
    // Example: with a total of 10 and 9 submitted queries, one more fits; with 10 submitted it
    // does not.
    val current = currentLoad(sparkSession)
    val total = maxClusterCapacity(sparkSession)
    ((current + required) <= total, total, current)
  }

  /**
   * Each query costs one unit, the same unit that currentLoad counts in.
   */
  override def requiredCapacity: Int = 1
  /**
   * Returns the current load on the cluster in terms of number of submitted queries.
   */
  override def currentLoad(sparkSession: SparkSession): Int = {
    submittedQueriesMap.size
  }

  /**
   * The query is rejected once the load reaches the configured slot count, since the check is >=.
   */
  override def shouldRejectHighCostQueryUnderHighLoad(sparkSession: SparkSession): Boolean = {
    val rejectHighCostQueriesMinSlots =
      sparkSession.conf.get(DatabricksSQLConf.QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_MIN_SLOTS)
    currentLoad(sparkSession) >= rejectHighCostQueriesMinSlots
  }
}
