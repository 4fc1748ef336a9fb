// Stand-in for the private Spark fork, which added the mutable fields
// `expectedRepeatedReadsLoRatio` and `expectedRepeatedReadsHiRatio` to FilePartition. Stock Spark
// 3.4 has no such fields: the partitions that a scan plans are made as the subclass
// FilePartitionEdge, whose fields travel with the partition to its task; for any other partition
// the values are kept beside its instance (weakly, by identity). Callers import
// `org.apache.spark.sql.execution.datasources.FilePartitionEdge._`.
package org.apache.spark.sql.execution.datasources

import java.util.concurrent.ConcurrentMap

import com.google.common.collect.MapMaker

/** A FilePartition with the fork's repeated-reads fields, serialized with it. */
class FilePartitionEdge(index: Int, files: Array[PartitionedFile])
  extends FilePartition(index, files) {
  var expectedRepeatedReadsLoRatio: Double = 0.0d
  var expectedRepeatedReadsHiRatio: Double = 0.0d
}

object FilePartitionEdge {
  private val loRatios: ConcurrentMap[FilePartition, java.lang.Double] =
    new MapMaker().weakKeys().makeMap[FilePartition, java.lang.Double]()
  private val hiRatios: ConcurrentMap[FilePartition, java.lang.Double] =
    new MapMaker().weakKeys().makeMap[FilePartition, java.lang.Double]()

  implicit class FilePartitionEdgeOps(partition: FilePartition) {
    /** Expected share of this partition's bytes read before (short memory); 0 until set. */
    def expectedRepeatedReadsLoRatio: Double = partition match {
      case p: FilePartitionEdge => p.expectedRepeatedReadsLoRatio
      case _ => Option(loRatios.get(partition)).map(_.doubleValue).getOrElse(0.0d)
    }

    def expectedRepeatedReadsLoRatio_=(ratio: Double): Unit = partition match {
      case p: FilePartitionEdge => p.expectedRepeatedReadsLoRatio = ratio
      case _ => loRatios.put(partition, ratio)
    }

    /** Expected share of this partition's bytes read before (long memory); 0 until set. */
    def expectedRepeatedReadsHiRatio: Double = partition match {
      case p: FilePartitionEdge => p.expectedRepeatedReadsHiRatio
      case _ => Option(hiRatios.get(partition)).map(_.doubleValue).getOrElse(0.0d)
    }

    def expectedRepeatedReadsHiRatio_=(ratio: Double): Unit = partition match {
      case p: FilePartitionEdge => p.expectedRepeatedReadsHiRatio = ratio
      case _ => hiRatios.put(partition, ratio)
    }
  }
}
