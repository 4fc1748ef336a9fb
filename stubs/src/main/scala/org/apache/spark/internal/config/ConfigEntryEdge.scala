// Stand-in for the private Spark fork, which made ConfigEntry public: stock Spark 3.4 keeps it
// private[spark]. The alias lets callers outside Spark's packages name the type; they import it as
// `org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry`.
package org.apache.spark.internal.config

object ConfigEntryEdge {
  type ConfigEntry[T] = org.apache.spark.internal.config.ConfigEntry[T]
}
