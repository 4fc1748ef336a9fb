// Stand-in for the private Spark fork, which made these SparkContext members public. Stock Spark
// 3.4 keeps them private[spark]; callers outside Spark's packages import
// `org.apache.spark.SparkContextEdge._`.
package org.apache.spark

import java.util.Properties

import org.apache.spark.scheduler.{DAGScheduler, LiveListenerBus, SchedulerBackend, TaskScheduler}
import org.apache.spark.status.AppStatusStore

object SparkContextEdge {
  implicit class SparkContextEdgeOps(sc: SparkContext) {
    def taskScheduler: TaskScheduler = sc.taskScheduler

    def schedulerBackend: SchedulerBackend = sc.schedulerBackend

    def dagScheduler: DAGScheduler = sc.dagScheduler

    def listenerBus: LiveListenerBus = sc.listenerBus

    def statusStore: AppStatusStore = sc.statusStore

    def submitMapStage[K, V, C](
        dependency: ShuffleDependency[K, V, C]): SimpleFutureAction[MapOutputStatistics] =
      sc.submitMapStage(dependency)

    def getLocalProperties: Properties = sc.getLocalProperties

    def setLocalProperties(props: Properties): Unit = sc.setLocalProperties(props)
  }

  implicit class SparkContextObjectEdgeOps(obj: SparkContext.type) {
    def getActive: Option[SparkContext] = SparkContext.getActive

    def SPARK_JOB_DESCRIPTION: String = SparkContext.SPARK_JOB_DESCRIPTION

    def SPARK_JOB_GROUP_ID: String = SparkContext.SPARK_JOB_GROUP_ID

    def DRIVER_IDENTIFIER: String = SparkContext.DRIVER_IDENTIFIER
  }
}
