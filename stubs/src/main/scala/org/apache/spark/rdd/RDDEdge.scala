// Stand-in for the private Spark fork, which made RDD.mapPartitionsInternal public. Stock Spark 3.4
// keeps it private[spark]; callers outside Spark's packages import `org.apache.spark.rdd.RDDEdge._`.
package org.apache.spark.rdd

import scala.reflect.ClassTag

object RDDEdge {
  implicit class RDDEdgeOps[T](rdd: RDD[T]) {
    def mapPartitionsInternal[U: ClassTag](
        f: Iterator[T] => Iterator[U],
        preservesPartitioning: Boolean = false): RDD[U] =
      rdd.mapPartitionsInternal(f, preservesPartitioning)
  }
}
