// Stand-in for the private Spark fork, which made SessionState and its companion public: stock
// Spark 3.4 keeps them private[sql]. Callers outside Spark's packages import
// `org.apache.spark.sql.internal.SessionStateEdge.SessionState` (the type and the object). It also
// stands in for the fork's `SessionState.copyNonPathConfigurations(options, hadoopConf)`: the
// copying that stock `newHadoopConfWithOptions` does into a new conf, done into a given one;
// callers import `org.apache.spark.sql.internal.SessionStateEdge.SessionStateEdgeOps`.
package org.apache.spark.sql.internal

import org.apache.hadoop.conf.Configuration

object SessionStateEdge {
  type SessionState = org.apache.spark.sql.internal.SessionState

  object SessionState {
    def newHadoopConf(hadoopConf: Configuration, sqlConf: SQLConf): Configuration =
      org.apache.spark.sql.internal.SessionState.newHadoopConf(hadoopConf, sqlConf)
  }

  implicit class SessionStateEdgeOps(sessionState: org.apache.spark.sql.internal.SessionState) {
    /** Sets each option but "path" and "paths" (and null values) in `hadoopConf`. */
    def copyNonPathConfigurations(options: Map[String, String], hadoopConf: Configuration): Unit = {
      options.foreach { case (k, v) =>
        if ((v ne null) && k != "path" && k != "paths") {
          hadoopConf.set(k, v)
        }
      }
    }
  }
}
