package com.nortevik.sql.transaction.tahoe.util

import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor

/**
 * Statistics of a set of deletion vectors: how many there are, how many of them are stored in
 * files, how many rows they mark and how many bytes they take.
 */
case class BitmapFilterStats(
    numDeletionVectors: Long,
    numOnDiskDeletionVectors: Long,
    totalCardinality: Long,
    totalSizeInBytes: Long)

object BitmapFilterStats {

  /** Collects the statistics of the deletion vectors given to [[update]]. */
  class Builder {
    private var numDeletionVectors = 0L
    private var numOnDiskDeletionVectors = 0L
    private var totalCardinality = 0L
    private var totalSizeInBytes = 0L

    def update(dv: DeletionVectorDescriptor): Unit = {
      numDeletionVectors += 1
      if (dv.isOnDisk) numOnDiskDeletionVectors += 1
      totalCardinality += dv.cardinality
      totalSizeInBytes += dv.sizeInBytes
    }

    def result: BitmapFilterStats = BitmapFilterStats(
      numDeletionVectors, numOnDiskDeletionVectors, totalCardinality, totalSizeInBytes)
  }
}
