// Stand-in for the private Spark fork, which made ConfigBuilder public: stock Spark 3.4 keeps it
// private[spark]. The forwarder lets config objects outside Spark's packages build entries that
// are read from the SparkConf.
package org.apache.spark.internal.config

object ConfigBuilderEdge {
  def apply(key: String): ConfigBuilder = ConfigBuilder(key)
}
