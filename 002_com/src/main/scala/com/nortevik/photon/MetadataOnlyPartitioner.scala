package com.nortevik.photon

import org.apache.spark.Partitioner

/**
 * The partitioner of a Photon shuffle. Its records only describe the shuffle output that the
 * native side already wrote, partitioned, to a spill file (every record is keyed 0), so it routes
 * no data: it only carries the number of reduce partitions.
 */
class MetadataOnlyPartitioner(override val numPartitions: Int) extends Partitioner {

  override def getPartition(key: Any): Int = key.asInstanceOf[Int]
}
