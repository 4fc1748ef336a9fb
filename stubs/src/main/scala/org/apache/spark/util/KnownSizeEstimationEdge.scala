// Stand-in for the private Spark fork, which made KnownSizeEstimation public: stock Spark 3.4 keeps
// it private[spark]. The alias lets callers outside Spark's packages name the type; they import it
// as `org.apache.spark.util.KnownSizeEstimationEdge.KnownSizeEstimation`.
package org.apache.spark.util

object KnownSizeEstimationEdge {
  type KnownSizeEstimation = org.apache.spark.util.KnownSizeEstimation
}
