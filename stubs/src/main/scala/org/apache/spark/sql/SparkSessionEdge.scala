// Stand-in for the private Spark fork, which made these SparkSession members public (among them
// `cloneSession`) and added `getPythonProcessUsername`. Stock Spark 3.4 keeps them private[sql];
// callers outside Spark's packages import `org.apache.spark.sql.SparkSessionEdge._`.
package org.apache.spark.sql

object SparkSessionEdge {
  implicit class SparkSessionEdgeOps(session: SparkSession) {
    def sessionUUID: String = session.sessionUUID

    def withActive[T](block: => T): T = session.withActive(block)

    /** The name of the low-privilege OS user that runs this session's Python processes. */
    def getPythonProcessUsername: String = "spark-" + session.sessionUUID.take(8)

    /** A new session with a copy of this session's state, sharing its shared state. */
    def cloneSession: SparkSession = session.cloneSession()
  }
}
