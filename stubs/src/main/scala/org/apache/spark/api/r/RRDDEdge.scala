// Stands in for the fork's public access to the R RDDs (RRDD, StringRRDD, PairwiseRRDD), which
// stock Spark keeps private to its package.
package org.apache.spark.api.r

import scala.reflect.ClassTag

import org.apache.spark.rdd.RDD

object RRDDEdge {
  def newRRDD[T: ClassTag](
      parent: RDD[T],
      func: Array[Byte],
      deserializer: String,
      serializer: String,
      packageNames: Array[Byte],
      broadcastVars: Array[Object]): RDD[Array[Byte]] =
    new RRDD(parent, func, deserializer, serializer, packageNames, broadcastVars)

  def newStringRRDD[T: ClassTag](
      parent: RDD[T],
      func: Array[Byte],
      deserializer: String,
      packageNames: Array[Byte],
      broadcastVars: Array[Object]): RDD[String] =
    new StringRRDD(parent, func, deserializer, packageNames, broadcastVars)

  def newPairwiseRRDD[T: ClassTag](
      parent: RDD[T],
      numPartitions: Int,
      hashFunc: Array[Byte],
      deserializer: String,
      packageNames: Array[Byte],
      broadcastVars: Array[Object]): RDD[(Int, Array[Byte])] =
    new PairwiseRRDD(parent, numPartitions, hashFunc, deserializer, packageNames, broadcastVars)
}
