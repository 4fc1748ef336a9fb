package org.apache.spark.util.threads

import java.util.Properties

import org.apache.spark.{SparkContext, TaskContext}
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.Utils

/**
 * The thread-local state of Spark on the thread that made it: the task it runs in (on an
 * executor), the local properties of the SparkContext (job group, description, pool, ...) and the
 * active session (on the driver). [[runWithCaptured]] sets them on the thread that calls it while
 * its body runs, so work handed to other threads runs as part of the same task or job.
 */
class CapturedSparkThreadLocals private (
    taskContext: Option[TaskContext],
    properties: Option[Properties],
    activeSession: Option[SparkSession]) {

  def runWithCaptured[T](body: => T): T = {
    val previousTaskContext = Option(TaskContext.get())
    val sparkContext = SparkContext.getActive
    val previousProperties = sparkContext.map(_.getLocalProperties)
    val previousSession = SparkSession.getActiveSession
    taskContext.foreach(TaskContext.setTaskContext)
    for (sc <- sparkContext; p <- properties) sc.setLocalProperties(Utils.cloneProperties(p))
    activeSession.foreach(SparkSession.setActiveSession)
    try {
      body
    } finally {
      previousTaskContext match {
        case Some(context) => TaskContext.setTaskContext(context)
        case None => TaskContext.unset()
      }
      for (sc <- sparkContext; p <- previousProperties) sc.setLocalProperties(p)
      previousSession match {
        case Some(session) => SparkSession.setActiveSession(session)
        case None => SparkSession.clearActiveSession()
      }
    }
  }
}

object CapturedSparkThreadLocals {

  /** The state of the calling thread. */
  def apply(): CapturedSparkThreadLocals = new CapturedSparkThreadLocals(
    Option(TaskContext.get()),
    SparkContext.getActive.map(sc => Utils.cloneProperties(sc.getLocalProperties)),
    SparkSession.getActiveSession)
}
