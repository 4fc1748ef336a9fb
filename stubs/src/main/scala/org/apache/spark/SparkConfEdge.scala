// Stand-in for the private Spark fork, which made `SparkConf.get(entry)` public: stock Spark 3.4
// keeps it private[spark]. Callers outside Spark's packages import
// `org.apache.spark.SparkConfEdge.SparkConfEdgeOps`.
package org.apache.spark

import org.apache.spark.internal.config.ConfigEntry

object SparkConfEdge {
  implicit class SparkConfEdgeOps(conf: SparkConf) {
    /** The entry's value in this SparkConf, or its default. */
    def get[T](entry: ConfigEntry[T]): T = conf.get(entry)
  }
}
