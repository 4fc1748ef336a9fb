package com.nortevik.photon

import com.nortevik.spark.util.DatabricksLogging
import org.apache.hadoop.conf.Configuration

import org.apache.spark.{Partition, TaskContext}
import org.apache.spark.rdd.{InputFileBlockHolderEdge => InputFileBlockHolder, RDD}
import org.apache.spark.sql.execution.datasources.FilePartition
import org.apache.spark.sql.SparkSession

// This class will be responsible for reading data that will enter Photon.

/**
 * The overriden implemented features from RDD are getPartitions, getPreferredLocations,
 * and compute.
 */
class PhotonFileScanRDD(
    @transient val sparkSession: SparkSession,
    @transient val filePartitions: Seq[FilePartition],
    @transient val hadoopConf: Configuration)
  extends RDD[FilePartition](sparkSession.sparkContext, Nil)
  with DatabricksLogging {

  // Returns an iterator that yields the FilePartition of this split exactly once.
  override def compute(split: Partition, context: TaskContext): Iterator[FilePartition] = {
     new Iterator[FilePartition] with AutoCloseable {
       private[this] var returnedSplit = false
       override def hasNext: Boolean = !returnedSplit

       override def next(): FilePartition = {
         returnedSplit = true
         // This cast holds because getPartitions only returns FilePartitions.
         split.asInstanceOf[FilePartition]
       }

       // Clears InputFileBlockHolder's thread-local input file info when the consumer closes this
       // iterator.
       override def close(): Unit = {
         InputFileBlockHolder.unset()
       }
     }
   }

  /**
   * Each FilePartition becomes one Spark partition, so the partition count equals
   * filePartitions.size. An empty Seq yields an RDD with no tasks.
   */
  override protected def getPartitions: Array[Partition] = filePartitions.toArray

  // The preferred locations are those computed by the FilePartition itself.
  override protected def getPreferredLocations(split: Partition): Seq[String] = {
    split.asInstanceOf[FilePartition].preferredLocations()
  }
 }
