// Stand-in for the private Spark fork, which made NextIterator public: stock Spark 3.4 keeps it
// private[spark]. Callers outside Spark's packages import
// `org.apache.spark.util.NextIteratorEdge.NextIterator`.
package org.apache.spark.util

object NextIteratorEdge {
  type NextIterator[U] = org.apache.spark.util.NextIterator[U]
}
