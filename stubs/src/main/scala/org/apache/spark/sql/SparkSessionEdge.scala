// Stand-in for the private Spark fork, which made these SparkSession members public. Stock Spark
// 3.4 keeps them private[sql]; callers outside Spark's packages import
// `org.apache.spark.sql.SparkSessionEdge._`.
package org.apache.spark.sql

object SparkSessionEdge {
  implicit class SparkSessionEdgeOps(session: SparkSession) {
    def sessionUUID: String = session.sessionUUID

    def withActive[T](block: => T): T = session.withActive(block)
  }
}
