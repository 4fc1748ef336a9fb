// Stands in for the fork's public access to PairwiseRDD, which stock Spark keeps private to its
// package.
package org.apache.spark.api.python

import org.apache.spark.rdd.RDD

object PairwiseRDDEdge {
  def apply(prev: RDD[Array[Byte]]): RDD[(Long, Array[Byte])] = new PairwiseRDD(prev)
}
