// Stand-in for the private Spark fork's public RangePartitioner.rangeBounds (private in stock
// Spark): the upper bounds of the first numPartitions - 1 partitions, as the sampling computed
// them. Callers import `org.apache.spark.RangePartitionerEdge._`.
package org.apache.spark

object RangePartitionerEdge {
  implicit class RangePartitionerEdgeOps[K](partitioner: RangePartitioner[K, _]) {
    def rangeBounds: Array[K] = {
      val method = classOf[RangePartitioner[_, _]].getDeclaredMethod("rangeBounds")
      method.setAccessible(true)
      method.invoke(partitioner).asInstanceOf[Array[K]]
    }
  }
}
