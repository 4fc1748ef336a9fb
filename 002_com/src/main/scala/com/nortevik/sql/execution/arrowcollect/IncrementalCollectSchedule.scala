package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.sql.internal.SQLConf

private[arrowcollect] trait IncrementalCollectSchedule extends Iterator[PartitionSet]

private[arrowcollect] object IncrementalCollectSchedule {
  def extrapolatePartitions(
      partsScanned: Int,
      collected: Long,
      limit: Long): Int = {
    // limitScaleUpFactor controls how fast the number of partitions grows, at least by 2.
    val limitScaleUpFactor = Math.max(SQLConf.get.limitScaleUpFactor, 2)
    if (collected == 0) {
      // If nothing was collected, we have no information to extrapolate. So take a wild guess.
      partsScanned * limitScaleUpFactor
    } else {
      // Scale up by 1.5 to make sure we collect enough rows/bytes.
      val left = limit - collected
      // Example: 4 partitions scanned, 100 of 1000 collected: ceil(1.5 * 900 * 4 / 100) = 54, then
      // capped at 4 * factor, e.g. 16 with factor 4.
      var numPartsToTry = Math.ceil(1.5 * left * partsScanned / collected).toInt
      // cap the partition increases at limitScaleUpFactor times the partitions scanned so far
      numPartsToTry = Math.min(numPartsToTry, partsScanned * limitScaleUpFactor)
      numPartsToTry
    }
  }
}
