// Stand-in for the private Spark fork, which added the mutable fields
// `expectedRepeatedReadsLoRatio` and `expectedRepeatedReadsHiRatio` to FilePartition. Stock Spark
// 3.4 has no such fields, so the values are kept beside each partition instance (weakly, by
// identity). Callers import `org.apache.spark.sql.execution.datasources.FilePartitionEdge._`.
package org.apache.spark.sql.execution.datasources

import java.util.concurrent.ConcurrentMap

import com.google.common.collect.MapMaker

object FilePartitionEdge {
  private val loRatios: ConcurrentMap[FilePartition, java.lang.Double] =
    new MapMaker().weakKeys().makeMap[FilePartition, java.lang.Double]()
  private val hiRatios: ConcurrentMap[FilePartition, java.lang.Double] =
    new MapMaker().weakKeys().makeMap[FilePartition, java.lang.Double]()

  implicit class FilePartitionEdgeOps(partition: FilePartition) {
    /** Expected share of this partition's bytes read before (short memory); 0 until set. */
    def expectedRepeatedReadsLoRatio: Double =
      Option(loRatios.get(partition)).map(_.doubleValue).getOrElse(0.0d)

    def expectedRepeatedReadsLoRatio_=(ratio: Double): Unit = loRatios.put(partition, ratio)

    /** Expected share of this partition's bytes read before (long memory); 0 until set. */
    def expectedRepeatedReadsHiRatio: Double =
      Option(hiRatios.get(partition)).map(_.doubleValue).getOrElse(0.0d)

    def expectedRepeatedReadsHiRatio_=(ratio: Double): Unit = hiRatios.put(partition, ratio)
  }
}
