/*
 * Estimates, for each file partition, what share of its bytes was probably read before, by
 * checking file paths against two Bloom filters of paths already seen. Each scoring pass tests
 * every file's path, stores a byte-weighted hit ratio on the partition, then records the missed
 * paths. The Lo and Hi filters are scored and filled the same way, but only the Lo filter is also
 * cleared when an executor is removed.
 */
package com.nortevik.sql.io.caching

import com.google.common.hash.{BloomFilter, Funnels}

import org.apache.spark.scheduler.{SparkListener, SparkListenerExecutorRemoved}
import org.apache.spark.sql.execution.datasources.FilePartition
import org.apache.spark.sql.execution.datasources.FilePartitionEdge._

object RepeatedReadsEstimator extends SparkListener {

  class EstimatorBloomFilter {
    val numExpectedInserts = 20000000
    val falsePositiveProbability = 0.02
    /**
     * Refill limit: once the filter's estimated false-positive rate passes 0.04, getBloomFilter
     * swaps in an empty filter and all remembered paths are lost.
     */
    val maxFalsePositiveProbability = 2 * falsePositiveProbability
    private var bloomFilter: BloomFilter[CharSequence] = _

    def reset(): Unit = synchronized {
      bloomFilter =
        BloomFilter.create(Funnels.unencodedCharsFunnel(),
          numExpectedInserts, falsePositiveProbability)
    }

    // Recreates the filter when it is missing or has grown too saturated.
    def getBloomFilter: BloomFilter[CharSequence] = synchronized {
      if (null == bloomFilter || bloomFilter.expectedFpp() > maxFalsePositiveProbability) {
        reset()
      }
      bloomFilter
    }
  }
  private val bloomFilterLoEst: EstimatorBloomFilter = new EstimatorBloomFilter()
  private val bloomFilterHiEst: EstimatorBloomFilter = new EstimatorBloomFilter()

  private def setExpectedRepeatedReadsRatio(partitions: Seq[FilePartition],
                                            bloomFilter: BloomFilter[CharSequence],
                                            updateRepeatedReadsRatio: (FilePartition, Double) => Unit
                                           ): Unit = {
    partitions.flatMap { partition =>
      // Hits are paths the filter might contain, so a false positive can count an unread file as
      // repeated.
      val (expectedHits, expectedMisses) =
        partition.files.partition(file => bloomFilter.mightContain(file.urlEncodedPath))
      val hitsSize = expectedHits.map(_.length).sum
      val missesSize = expectedMisses.map(_.length).sum
      // The ratio is weighted by file length and discounted by the current false-positive rate:
      // 300 hit bytes, 700 missed bytes and an fpp of 0.01 give 0.99 * 300 / 1000 = 0.297.
      updateRepeatedReadsRatio(partition,
        (1.0d - bloomFilter.expectedFpp()) * hitsSize / (hitsSize + missesSize))
      // Only missed paths are inserted, since hits are already likely present.
      expectedMisses
    }.foreach(file => bloomFilter.put(file.urlEncodedPath))
  }

  def setExpectedRepeatedReadsRatios(partitions: Seq[FilePartition]): Unit = {
    setExpectedRepeatedReadsRatio(partitions,
      bloomFilterLoEst.getBloomFilter,
      (partition, ratio) => partition.expectedRepeatedReadsLoRatio = ratio)
    setExpectedRepeatedReadsRatio(partitions,
      bloomFilterHiEst.getBloomFilter,
      (partition, ratio) => partition.expectedRepeatedReadsHiRatio = ratio)
  }

  def reset(): Unit = {
    bloomFilterLoEst.reset()
    bloomFilterHiEst.reset()
  }

  // Only the Lo estimator is reset by executor events.
  override def onExecutorRemoved(executorRemoved: SparkListenerExecutorRemoved): Unit = {
    bloomFilterLoEst.reset()
  }
}
