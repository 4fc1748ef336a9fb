// Stand-in for the private Spark fork, which added `SparkContext.runJobInternal` (a job over some
// partitions of an RDD whose task results go to a handler) and the object members
// `SparkContext.getApplicationId` and `SparkContext.getExecutionId(sc)`. Callers import
// `org.apache.spark.SparkContextJobEdge._`.
package org.apache.spark

import scala.reflect.ClassTag

import org.apache.spark.rdd.RDD

object SparkContextJobEdge {
  implicit class SparkContextJobEdgeOps(sc: SparkContext) {
    /** Runs `func` on the given partitions of `rdd`, handing each task's result to the handler. */
    def runJobInternal[T, U: ClassTag](
        rdd: RDD[T],
        func: (TaskContext, Iterator[T]) => U,
        partitions: Seq[Int],
        resultHandler: (Int, U) => Unit): Unit =
      sc.runJob(rdd, func, partitions, resultHandler)
  }

  implicit class SparkContextObjectJobEdgeOps(obj: SparkContext.type) {
    /** The application id of the active SparkContext, if there is one. */
    def getApplicationId: Option[String] = SparkContext.getActive.map(_.applicationId)

    /** The id of the SQL execution that the calling thread runs in, if any. */
    def getExecutionId(sc: SparkContext): Option[String] =
      Option(sc.getLocalProperty("spark.sql.execution.id"))
  }
}
