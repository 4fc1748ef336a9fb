package com.nortevik.sql.io.skipping

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging

import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{array, col, ntile, udf}

/**
 * Clusters rows on several columns at once: each column's values are split into ranges by rank,
 * the range numbers of a row are mapped to its position on a space-filling curve ("hilbert" or
 * "zorder"), and the rows are range-partitioned by that position, so each output partition holds
 * rows that are close on all the columns.
 */
object MultiDimClusteringEdge extends DeltaLogging {

  private val RANGE_ID_PREFIX = "__cluster_range_"
  private val CURVE_KEY_COL = "__cluster_curve_key"

  /**
   * `df` in `numPartitions` partitions clustered on `colNames` along `curve`.
   * `randomizationExpression`, when given, orders rows at the same curve position, spreading
   * them over partitions.
   */
  def cluster(
      deltaLog: DeltaLog,
      df: DataFrame,
      numPartitions: Int,
      estimatedRows: Option[Long],
      colNames: Seq[String],
      curve: String,
      randomizationExpression: Option[Column]): DataFrame = {
    require(colNames.nonEmpty, "Clustering needs at least one column")
    val numRanges = math.max(numPartitions, 2)
    // The bits of one range number; all of a row's numbers together fit in a Long.
    val bits = math.min(
      64 - java.lang.Long.numberOfLeadingZeros(numRanges - 1L),
      62 / colNames.size)
    val curveIndex: Seq[Int] => Long = curve match {
      case "hilbert" => ranks => MultiDimClusteringEdge.hilbertIndex(ranks.toArray, bits)
      case "zorder" => ranks => MultiDimClusteringEdge.interleaveBits(ranks.toArray, bits)
      case other => throw new IllegalArgumentException(s"Unknown clustering curve: $other")
    }
    val maxRank = (1 << bits) - 1
    val rangeIdCols = colNames.indices.map(i => s"$RANGE_ID_PREFIX$i")
    val withRanges = colNames.zip(rangeIdCols).foldLeft(df) { case (d, (name, rangeIdCol)) =>
      d.withColumn(rangeIdCol, ntile(numRanges).over(Window.orderBy(col(name).asc_nulls_first)))
    }
    val curveKey = udf((ranks: Seq[Int]) => curveIndex(ranks.map(r => math.min(r - 1, maxRank))))
    val withKey = withRanges.withColumn(CURVE_KEY_COL, curveKey(array(rangeIdCols.map(col): _*)))
    val partitionKeys = col(CURVE_KEY_COL) +: randomizationExpression.toSeq
    recordDeltaEvent(deltaLog, "delta.multiDimClustering", data = Map(
      "numPartitions" -> numPartitions,
      "estimatedRows" -> estimatedRows,
      "numColumns" -> colNames.size,
      "curve" -> curve))
    withKey.repartitionByRange(numPartitions, partitionKeys: _*)
      .drop(CURVE_KEY_COL +: rangeIdCols: _*)
  }

  /**
   * Sets on `spark`, the session a clustering run executes in, the space-filling curve chosen for
   * clustering on `colNames`, so the run's clustering takes that curve.
   */
  def setSparkConfigsForSession(curve: String, colNames: Seq[String], spark: SparkSession): Unit =
    spark.sessionState.conf.setConf(DatabricksSQLConf.MDC_SPACE_FILLING_CURVE, curve)

  /** The position on the Z-order curve: the coordinates' bits interleaved, highest first. */
  private[skipping] def interleaveBits(coordinates: Array[Int], bits: Int): Long = {
    var index = 0L
    for (b <- bits - 1 to 0 by -1; c <- coordinates) {
      index = (index << 1) | ((c >> b) & 1)
    }
    index
  }

  /**
   * The position on the Hilbert curve of `bits` bits a dimension, by Skilling's transform of the
   * coordinates into the curve's transposed index, then interleaved.
   */
  private[skipping] def hilbertIndex(coordinates: Array[Int], bits: Int): Long = {
    val x = coordinates.clone()
    val n = x.length
    var q = 1 << (bits - 1)
    while (q > 1) {
      val p = q - 1
      for (i <- 0 until n) {
        if ((x(i) & q) != 0) {
          x(0) ^= p
        } else {
          val t = (x(0) ^ x(i)) & p
          x(0) ^= t
          x(i) ^= t
        }
      }
      q >>= 1
    }
    for (i <- 1 until n) {
      x(i) ^= x(i - 1)
    }
    var t = 0
    q = 1 << (bits - 1)
    while (q > 1) {
      if ((x(n - 1) & q) != 0) {
        t ^= q - 1
      }
      q >>= 1
    }
    for (i <- 0 until n) {
      x(i) ^= t
    }
    interleaveBits(x, bits)
  }
}
