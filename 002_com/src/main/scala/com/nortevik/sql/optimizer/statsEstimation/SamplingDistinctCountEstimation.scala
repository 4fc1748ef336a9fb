package com.nortevik.sql.optimizer.statsEstimation

import scala.util.Random

import com.nortevik.sql.DatabricksSQLConf._

import org.apache.spark.SparkException
import org.apache.spark.sql.catalyst.plans.logical.ColumnStat
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{UtilsEdge => Utils}

trait SamplingDistinctCountEstimation {
  /**
   * The threshold is re-read from the current SQLConf on every call.
   */
  def threshold: Int = SQLConf.get.getConf(DELTA_SAMPLE_NDV_MIN_FILTERED_VALUES)
  def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat

  /** Returns the number of the values that appear exactly once in the given array of values. */
  private[statsEstimation] def unique(values: Array[Any]): Long = {
    val counts = scala.collection.mutable.Map.empty[Any, Int]
    values.foreach { v =>
      counts.update(v, counts.getOrElse(v, 0) + 1)
    }
    // For [a, a, b, c] this is 2.
    counts.filter(_._2 == 1).size
  }

  /** Returns the selected values and the filter selectivity.
    * If there are fewer filtered values than the threshold, the full values are returned
    * together with the filter selectivity. Otherwise, the filtered values are returned with
    * a selectivity of 1.
    *
    * @param sampleFilteredValues values in the sample after applying the filter
    * @param sampleFullValues     values in the sample that satisfy all the filters except the
    *                             filter on the column
    */
  private[statsEstimation] def selectValues(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any]): (Array[Any], Double) = {
    if (sampleFilteredValues.length < threshold) {
      // The max with 1 keeps the selectivity above zero. Zero filtered values out of 200 gives
      // 1/200 = 0.005. Callers check that sampleFullValues is non-empty before calling, so this
      // never divides by zero.
      val filterSelectivity = 1D * Math.max(sampleFilteredValues.length, 1D) / sampleFullValues.length
      (sampleFullValues, filterSelectivity)
    } else {
      (sampleFilteredValues, 1D)
    }
  }
}

/** Use raw HyperLogLog estimates for NDV to estimate NDV after applying predicates. */
object HyperLogLogEstimation extends SamplingDistinctCountEstimation {
  override def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat = {

    // Fallback if no rows are sampled
    if (sampleFullValues.isEmpty) return ColumnStat(None)

    // Fallback to Simulated Annealing if HLL is not available
    if (hllNdv.isDefined) {
      // With 30 filtered values out of 200 and an HLL count of 5000, the result is ceil(0.15 *
      // 5000) = 750.
      val filterSelectivity = 1D * Math.max(sampleFilteredValues.length, 1D) / sampleFullValues.length
      val ndv = EstimationUtils.ceil(filterSelectivity * BigDecimal(hllNdv.get))
      ColumnStat(distinctCount = Some(ndv))
    } else {
      SimulatedAnnealingEstimation.estimate(
        sampleFilteredValues, sampleFullValues, sampleRows, tableRows, hllNdv)
    }
  }
}

/** Use raw HyperLogLog estimates to compute distinct ratio */
object HyperLogLogDistinctRatioEstimation extends SamplingDistinctCountEstimation {
  override def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat = {

    // Fallback if no rows are sampled
    if (sampleFullValues.isEmpty) return ColumnStat(None)

    // Fallback to Simulated Annealing if HLL is not available
    if (hllNdv.isDefined) {
      // selectValues is not needed, we need to compute distinct ratio on full set
      val weight = 1D * Math.max(sampleFilteredValues.distinct.length, 1D) /
          sampleFullValues.distinct.length
      // With 12 distinct filtered values and 40 distinct full values, an HLL count of 5000 gives
      // ceil(0.3 * 5000) = 1500.
      val ndv = EstimationUtils.ceil(weight * BigDecimal(hllNdv.get))
      ColumnStat(distinctCount = Some(ndv))
    } else {
      SimulatedAnnealingEstimation.estimate(
        sampleFilteredValues, sampleFullValues, sampleRows, tableRows, hllNdv)
    }
  }
}

/** Uses Good-Turing frequency estimation for distinct count. */
object GoodTuringEstimation extends SamplingDistinctCountEstimation {
  override def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat = {

    // Fallback if no rows are sampled
    if (sampleFullValues.isEmpty) return ColumnStat(None)

    // Create relevant column statistics
    val (values, selectivity) = selectValues(sampleFilteredValues, sampleFullValues)
    val s = unique(values)      // number of singletons
    val n = values.length       // sample size
    val d = values.distinct.length    // number of unique values in the sample
    val N = tableRows         // population size = table size
    // Good-Turing extrapolates from singletons. With n = 100, d = 60, s = 40 and N = 10000, this
    // gives 60 + 40 * 9900 / 100 = 4020, scaled by the selectivity.
    val ndv = EstimationUtils.ceil(selectivity * BigDecimal(d + 1D * s * (N - n) / n))

    ColumnStat(distinctCount = Some(ndv))
  }
}

/** Uses simulation annealing for distinct count.
  *
  * Notation:
  *   d = number of distinct values in the sample.
  *   D = number of distinct values in the population. This is the final output.
  *   n = sample size
  *   N = population size. n and N are used in the population simulation.
  */
object SimulatedAnnealingEstimation extends SamplingDistinctCountEstimation {

  /**
   * The number of simulated samples averaged for each step of the search.
   */
  private val SIMULATION_STEPS = 3
  private val JUMP_RATE = 0.7
  private val JUMP_WEIGHT = 0.25

  override def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat = {

    // Fallback if no rows are sampled
    if (sampleFullValues.isEmpty) return ColumnStat(None)

    // A fixed seed under testing makes the estimates reproducible. Otherwise every call draws
    // differently.
    val random = new Random(if (Utils.isTesting) 1000 else Utils.random.nextLong())

    // Create relevant column statistics
    val (values, selectivity) = selectValues(sampleFilteredValues, sampleFullValues)
    val n = values.length       // sample size
    val d = values.distinct.length    // number of unique values in the sample
    val N = tableRows     // population size = table size

    // The search starts at half the table size and is at least 1, so an empty table still gives D
    // = 1.
    var D = Math.max(1L, N / 2L)    // the number of distinct values in the population
    var jump = JUMP_WEIGHT * N      // the max jump for D in each step
    while (jump > 1D) {
      var res = 0L
      (0 until SIMULATION_STEPS).foreach { _ =>
        // Draws n values uniformly from D candidate values, so the distinct count of the draw is
        // what a sample of size n would show if the population had D distinct values.
        val population = Seq.fill(n) { (random.nextDouble * D).toLong }
        res = res + population.distinct.size
      }
      // Integer division truncates the average of the SIMULATION_STEPS runs, so an average of 59.7
      // becomes 59.
      res = res / SIMULATION_STEPS

      // D is kept between d and N. When res equals d and jump is below 1.5, D stays unchanged for
      // that step.
      if (res > d) {
        D = Math.max(d, (D - jump).toLong)
      } else if (res < d || (res <= d && jump >= 1.5D)) {
        D = Math.min(N, (D + jump).toLong)
      }
      // The loop ends once jump is at most 1. For N = 1000, jump starts at 250 and passes 1 after
      // about 16 steps.
      jump = jump * JUMP_RATE
    }
    val ndv = EstimationUtils.ceil(selectivity * BigDecimal(D))

    ColumnStat(distinctCount = Some(ndv))
  }
}

/** Computes both the HyperLogLog and the simulated annealing estimates and
  * picks the larger number of distinct values. */
object HyperSimulatedAnnealingEstimation extends SamplingDistinctCountEstimation {
  override def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat = {

    val hllEst = HyperLogLogEstimation.estimate(
      sampleFilteredValues, sampleFullValues, sampleRows, tableRows, hllNdv)
    val simEst = SimulatedAnnealingEstimation.estimate(
      sampleFilteredValues, sampleFullValues, sampleRows, tableRows, hllNdv)

    // Takes the larger of the defined estimates. If neither estimate is defined, the result is
    // None. Without an HLL count, both estimates come from simulated annealing with separate
    // random draws.
    ColumnStat(distinctCount =
      List(hllEst, simEst).flatMap(_.distinctCount).reduceOption(_.max(_)))
  }
}

/** Combines simulated annealing and Good-Turing frequency estimation algorithms for
  * distinct count. Adaptively determines which algorithm to use based the weight of
  * unique values in the sample.
  */
object TuringSimulatedAnnealingEstimation extends SamplingDistinctCountEstimation {

  private def weight: Double =
    SQLConf.get.getConf(DELTA_SAMPLE_NDV_UNIQUE_VALUES_WEIGHT)

  override def estimate(
    sampleFilteredValues: Array[Any],
    sampleFullValues: Array[Any],
    sampleRows: Long,
    tableRows: Long,
    hllNdv: => Option[BigInt]): ColumnStat = {

    // Fallback if no rows are sampled
    if (sampleFullValues.isEmpty) return ColumnStat(None)

    // Evaluate the ratio of singletons in the sample to determine whether to use
    // simulated annealing (low singleton ratio) or Good-Turing (high singleton ratio)
    if (1D * unique(sampleFullValues) / sampleFullValues.length > weight) {
      // Good-Turing is chosen for singleton-heavy samples. For example, 80 singletons in 100
      // values with a weight of 0.5 selects it.
      GoodTuringEstimation.estimate(
        sampleFilteredValues, sampleFullValues, sampleRows, tableRows, hllNdv)
    } else {
      SimulatedAnnealingEstimation.estimate(
        sampleFilteredValues, sampleFullValues, sampleRows, tableRows, hllNdv)
    }
  }
}

object SamplingDistinctCountEstimation {
  def createEstimator(): SamplingDistinctCountEstimation = {
    val strategyConf = SQLConf.get.getConf(DELTA_SAMPLE_NDV_ESTIMATOR)
    strategyConf match {
      case "hyperloglog" => HyperLogLogEstimation
      case "hyperloglogdistinctratio" => HyperLogLogDistinctRatioEstimation
      case "turing" => GoodTuringEstimation
      case "simulation" => SimulatedAnnealingEstimation
      case "hypersim" => HyperSimulatedAnnealingEstimation
      case "turingsim" => TuringSimulatedAnnealingEstimation
      case cn =>
        try {
          // Any other value is treated as a class name and instantiated reflectively. Only a
          // missing class is mapped to SparkException. A class that cannot be instantiated or cast
          // makes other exceptions propagate.
          Utils.classForName(cn).newInstance().asInstanceOf[SamplingDistinctCountEstimation]
        } catch {
          case _: ClassNotFoundException =>
            throw new SparkException(errorClass = "_LEGACY_ERROR_TEMP_DBR_0270",
              Map("cn" -> String.valueOf(cn)), null)
        }
    }
  }
}
