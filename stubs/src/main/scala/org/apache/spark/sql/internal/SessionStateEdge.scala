// Stand-in for the private Spark fork, which made SessionState and its companion public: stock
// Spark 3.4 keeps them private[sql]. Callers outside Spark's packages import
// `org.apache.spark.sql.internal.SessionStateEdge.SessionState` (the type and the object).
package org.apache.spark.sql.internal

import org.apache.hadoop.conf.Configuration

object SessionStateEdge {
  type SessionState = org.apache.spark.sql.internal.SessionState

  object SessionState {
    def newHadoopConf(hadoopConf: Configuration, sqlConf: SQLConf): Configuration =
      org.apache.spark.sql.internal.SessionState.newHadoopConf(hadoopConf, sqlConf)
  }
}
