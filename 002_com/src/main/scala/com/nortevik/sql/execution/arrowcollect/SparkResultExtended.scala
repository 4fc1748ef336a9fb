/*
 * Adds collection statistics to SparkResult: compressed and uncompressed byte totals and a bucket
 * map.
 */
package com.nortevik.sql.execution.arrowcollect

import org.apache.spark.SparkResult

trait SparkResultExtended[T] extends SparkResult[T] {
  def totalUncompressedBytesCollected: Long
  def totalCompressedBytesCollected: Long
  def partitionBuckets: Map[Long, Int]
}
