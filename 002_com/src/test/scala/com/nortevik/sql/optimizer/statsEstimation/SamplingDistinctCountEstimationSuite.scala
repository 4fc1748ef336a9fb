package com.nortevik.sql.optimizer.statsEstimation

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.internal.SQLConf

/**
 * The estimator named by the NDV-estimator setting scales the distinct values of a table's sample
 * up to the table.
 */
class SamplingDistinctCountEstimationSuite {

  // 40 values seen once and 20 values seen 3 times: 100 values, 60 of them distinct.
  private val sample: Array[Any] =
    ((0 until 40) ++ (100 until 120).flatMap(v => Seq(v, v, v))).toArray

  @Test
  def turingEstimatorExtrapolatesFromSingletons(): Unit = {
    val conf = new SQLConf
    conf.setConfString("spark.databricks.delta.sample.ndvEstimator", "turing")
    SQLConf.withExistingConf(conf) {
      val estimator = SamplingDistinctCountEstimation.createEstimator()
      assertEquals(GoodTuringEstimation, estimator)
      // 60 + 40 * (10000 - 100) / 100
      val stat = estimator.estimate(sample, sample, 100, 10000, None)
      assertEquals(Some(BigInt(4020)), stat.distinctCount)
    }
  }

  @Test
  def hyperLogLogEstimatorScalesTheSketchCountBySelectivity(): Unit = {
    SQLConf.withExistingConf(new SQLConf) {
      val estimator = SamplingDistinctCountEstimation.createEstimator()
      assertEquals(HyperLogLogEstimation, estimator)
      // 30 of 200 sampled rows pass the filter: 0.15 of the sketch's 5000.
      val filtered = sample.take(30)
      val full = sample ++ sample
      assertEquals(Some(BigInt(750)),
        estimator.estimate(filtered, full, 200, 10000, Some(BigInt(5000))).distinctCount)
      // Without a sample there is no estimate.
      assertEquals(None,
        estimator.estimate(Array.empty, Array.empty, 0, 10000, Some(BigInt(5000))).distinctCount)
    }
  }
}
