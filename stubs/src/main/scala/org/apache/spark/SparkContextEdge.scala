// Stand-in for the private Spark fork, which made these SparkContext members public (stock Spark
// 3.4 keeps them private[spark]) and added `adviceStore` (the advice given to the context's
// queries), `runJobInternal`, `currentMaxParallelism` and the object members `getApplicationId`,
// `getExecutionId(sc)`, `getJobGroupId(sc)`, `SPARK_EXECUTION_ENV_KEY`, `SQL_EXECUTION_ID_KEY` and
// the names of the API URL and workload local properties, and the scoped `withCallSite` and
// `withJobGroup`.
// Callers outside Spark's packages import `org.apache.spark.SparkContextEdge._`.
package org.apache.spark

import java.util.{Collections, Properties, WeakHashMap}

import scala.reflect.ClassTag

import com.nortevik.spark.advice.AdviceStore

import org.apache.spark.rdd.RDD
import org.apache.spark.scheduler.{DAGScheduler, LiveListenerBus, SchedulerBackend, TaskScheduler}
import org.apache.spark.scheduler.SchedulerBackendEdge.SchedulerBackendEdgeOps
import org.apache.spark.status.AppStatusStore
import org.apache.spark.util.CallSite

object SparkContextEdge {
  private val adviceStores =
    Collections.synchronizedMap(new WeakHashMap[SparkContext, AdviceStore])

  implicit class SparkContextEdgeOps(sc: SparkContext) {
    def taskScheduler: TaskScheduler = sc.taskScheduler

    def schedulerBackend: SchedulerBackend = sc.schedulerBackend

    def dagScheduler: DAGScheduler = sc.dagScheduler

    /** The number of tasks the executors up now can run at once. */
    def currentMaxParallelism(): Int = sc.schedulerBackend.currentMaxParallelism()

    def listenerBus: LiveListenerBus = sc.listenerBus

    def statusStore: AppStatusStore = sc.statusStore

    def cleaner: Option[ContextCleaner] = sc.cleaner

    def setCallSite(callSite: CallSite): Unit = sc.setCallSite(callSite)

    def submitMapStage[K, V, C](
        dependency: ShuffleDependency[K, V, C]): SimpleFutureAction[MapOutputStatistics] =
      sc.submitMapStage(dependency)

    def getLocalProperties: Properties = sc.getLocalProperties

    def getExecutorIds: Seq[String] = sc.getExecutorIds()

    def setLocalProperties(props: Properties): Unit = sc.setLocalProperties(props)

    /** The advice store of this SparkContext, made on first use. */
    def adviceStore: AdviceStore = adviceStores.computeIfAbsent(sc, _ => new AdviceStore)

    /** Runs `func` on the given partitions of `rdd`, handing each task's result to the handler. */
    def runJobInternal[T, U: ClassTag](
        rdd: RDD[T],
        func: (TaskContext, Iterator[T]) => U,
        partitions: Seq[Int],
        resultHandler: (Int, U) => Unit): Unit =
      sc.runJob(rdd, func, partitions, resultHandler)
  }

  implicit class SparkContextObjectEdgeOps(obj: SparkContext.type) {
    def getActive: Option[SparkContext] = SparkContext.getActive

    def SPARK_JOB_DESCRIPTION: String = SparkContext.SPARK_JOB_DESCRIPTION

    def SPARK_JOB_GROUP_ID: String = SparkContext.SPARK_JOB_GROUP_ID

    /** The local property naming the environment a job runs in, such as the Thrift server. */
    def SPARK_EXECUTION_ENV_KEY: String = "spark.execution.env"

    /** The job group of the calling thread on `sc`, if one is set. */
    def getJobGroupId(sc: SparkContext): Option[String] =
      Option(sc.getLocalProperty(SparkContext.SPARK_JOB_GROUP_ID))

    /** The local property of a job that names the SQL execution it runs for. */
    def SQL_EXECUTION_ID_KEY: String = org.apache.spark.sql.execution.SQLExecution.EXECUTION_ID_KEY

    def DRIVER_IDENTIFIER: String = SparkContext.DRIVER_IDENTIFIER

    /** The local property holding the workspace API URL of the jobs that a request runs. */
    def API_URL_PROPERTY: String = "spark.databricks.api.url"

    /** The local properties naming the workload (its kind and id) that a job belongs to. */
    def DATABRICKS_WORKLOAD_NAME_PROPERTY: String = "spark.databricks.workload.name"

    def DATABRICKS_WORKLOAD_ID_PROPERTY: String = "spark.databricks.workload.id"

    /** The application id of the active SparkContext, if there is one. */
    def getApplicationId: Option[String] = SparkContext.getActive.map(_.applicationId)

    /** The id of the SQL execution that the calling thread runs in, if any. */
    def getExecutionId(sc: SparkContext): Option[String] =
      Option(sc.getLocalProperty("spark.sql.execution.id"))
  }

  /**
   * The fork's scoped call site and job group: `withCallSite` names the jobs that `body` runs,
   * `withJobGroup` puts them into a job group, and each gives the calling thread back its former
   * setting afterwards.
   */
  implicit class SparkContextScopedEdgeOps(sc: SparkContext) {
    def withCallSite[T](shortCallSite: String)(body: => T): T = {
      val oldShort = sc.getLocalProperty(CallSite.SHORT_FORM)
      val oldLong = sc.getLocalProperty(CallSite.LONG_FORM)
      sc.setCallSite(shortCallSite)
      try body finally {
        sc.setLocalProperty(CallSite.SHORT_FORM, oldShort)
        sc.setLocalProperty(CallSite.LONG_FORM, oldLong)
      }
    }

    def withJobGroup[T](
        groupId: String,
        description: String,
        interruptOnCancel: Boolean = false)(body: => T): T = {
      val keys = Seq(SparkContext.SPARK_JOB_GROUP_ID, SparkContext.SPARK_JOB_DESCRIPTION,
        SparkContext.SPARK_JOB_INTERRUPT_ON_CANCEL)
      val old = keys.map(k => k -> sc.getLocalProperty(k))
      sc.setJobGroup(groupId, description, interruptOnCancel)
      try body finally {
        old.foreach { case (k, v) => sc.setLocalProperty(k, v) }
      }
    }
  }

  /**
   * The local properties that name, for the jobs of a SQL gateway query, where the query came
   * from and the user who ran it.
   */
  implicit class SparkContextSqlGatewayEdgeOps(obj: SparkContext.type) {
    def DATABRICKS_SQL_GATEWAY_QUERY_SOURCE: String = "spark.databricks.sqlgateway.querySource"

    def DATABRICKS_SQL_GATEWAY_USER_ID: String = "spark.databricks.sqlgateway.userId"
  }
}
