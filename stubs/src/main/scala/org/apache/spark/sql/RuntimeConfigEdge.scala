// Stand-in for the private Spark fork, which made `RuntimeConfig.get(entry)` public: stock Spark
// 3.4 keeps it protected[sql]. Callers outside Spark's packages import
// `org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps`.
package org.apache.spark.sql

import org.apache.spark.internal.config.ConfigEntry

object RuntimeConfigEdge {
  implicit class RuntimeConfigEdgeOps(conf: RuntimeConfig) {
    /** The entry's value in the session, or its default. */
    def get[T](entry: ConfigEntry[T]): T = conf.get(entry)
  }
}
