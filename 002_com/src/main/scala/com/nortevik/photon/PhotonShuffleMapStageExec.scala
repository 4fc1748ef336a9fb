/*
 * Runs a Photon shuffle sink as a map stage and exposes its output as two RDDs of spill infos: one
 * for the regular shuffle and one for the runtime-filter shuffle. Both come from a single lazily
 * built pair RDD, which is cached when runtime filters exist. For range partitioning, the sink's
 * input is first executed on the row path and its sort keys are sampled with a RangePartitioner.
 * The resulting bounds are written into a copy of the sink's partitioning proto, and a rebuilt
 * sink replaces the child. Forcing that lazy value also sets newChild and numOutputPartitions,
 * which runtimeStatistics and the shuffle dependency read.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.BoundaryRow

import org.apache.spark.RangePartitioner
import org.apache.spark.RangePartitionerEdge._
import org.apache.spark.ShuffleDependency
import org.apache.spark.rdd.RDD
import org.apache.spark.shuffle.sort.{SpillInfoEdge => SpillInfo}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpressionEdge._
import org.apache.spark.sql.catalyst.expressions.BoundReference
import org.apache.spark.sql.catalyst.expressions.UnsafeProjection
import org.apache.spark.sql.catalyst.expressions.codegen.LazilyGeneratedOrdering
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.plans.physical.RangePartitioning
import org.apache.spark.sql.execution.ColumnarToRowExec
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLike
import org.apache.spark.sql.execution.exchange.ShuffleOrigin
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.metric.{
  SQLShuffleReadMetricsReporterEdge => SQLShuffleReadMetricsReporter
}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.MutablePair
import org.apache.spark.rdd.RDDEdge._

case class PhotonShuffleMapStageExec(
    override val child: PhotonShuffleExchangeSinkExec,
    override val shuffleOrigin: ShuffleOrigin,
    override val lazyPrefetching: Boolean = false
  ) extends PhotonShuffleExchangeExec(lazyPrefetching) with PhotonUnaryExec {

  /**
   * Lazy, so the sampling job and the sink rebuild happen at most once per instance; a copy of
   * this node starts over with its own value.
   */
  private lazy val preShuffleRDDInternal: RDD[(SpillInfo, SpillInfo)] = {
    val scanTime = metrics("stageDuration")
    val partitioning = child.outputPartitioning

    newChild = partitioning match {
      case rangePartitioning: RangePartitioning =>
        val start = System.nanoTime()

        // Runs the sink's input subtree a separate time, through a result stage and row
        // conversion, purely to sample keys. The cast throws if that input is not a
        // PhotonizedNode.
        val sidePlan = ColumnarToRowExec(PhotonResultStageExec(child.child.asInstanceOf[PhotonizedNode]))
        val rdd = sidePlan.doExecute()
        val sortingExpressions = rangePartitioning.ordering
        val numPartitions = rangePartitioning.numPartitions
        // Projects each row to its sort-key columns. The projection reuses its output row, so each
        // key is copied before RangePartitioner buffers it as a (key, null) pair.
        val rddForSampling = rdd.mapPartitionsInternal { iter =>
          // Internally, RangePartitioner runs a job on the RDD that samples keys to compute
          // partition bounds. To get accurate samples, we need to copy the mutable keys.
          val mutablePair = new MutablePair[InternalRow, Null]()
          val projection =
            UnsafeProjection.create(sortingExpressions.map(_.child), sidePlan.output)
          iter.map(row => mutablePair.update(projection(row).copy(), null))
        }
        // Construct ordering on extracted sort key.
        val orderingAttributes = sortingExpressions.zipWithIndex.map {
          // Rebinds each sort order to the i-th column of the projected key row while keeping its
          // direction. For example, (b DESC, a ASC) becomes ordinal 0 DESC, ordinal 1 ASC.
          case (ord, i) => ord.copy(child = BoundReference(i, ord.dataType, ord.nullable))
        }
        // Implicit ordering consumed by the RangePartitioner constructor below.
        implicit val ordering = new LazilyGeneratedOrdering(orderingAttributes)
        // we let the range partitioner do the sampling at the executor side
        val rp = new RangePartitioner(
          numPartitions, rddForSampling, ascending = true,
          samplePointsPerPartitionHint = SQLConf.get.rangeExchangeSampleSizePerPartition)
        // Holds one row per split point. With few distinct sampled keys there can be fewer than
        // numPartitions - 1 bounds, which is why numOutputPartitions is later taken from
        // rp.numPartitions.
        val bounds = rp.rangeBounds
        val end = System.nanoTime()
        // Measured from before the side plan is built until after the bounds are read, so it
        // includes the sampling job.
        val samplingAndRangeBoundaryCalculationTime = end - start
        val childPartBuilder = child.part.toBuilder
        val rangePartBuilder = childPartBuilder.getRangePartitioningBuilder
        // Names the key columns col0, col1, … with the sort-key types, so rowToLiterals can read
        // each bound row by position.
        val schema = StructType(sortingExpressions.zipWithIndex.map { case (exp, idx) =>
          StructField(s"col$idx", exp.dataType)
        })
        // Appends one BoundaryRow per bound, in the partitioner's ascending order.
        bounds.foreach { bound =>
          val boundaryRowBuilder = BoundaryRow.newBuilder()
          PhotonScan.rowToLiterals(bound, schema).foreach(boundaryRowBuilder.addColumnValues)
          rangePartBuilder.addRangeBoundaries(boundaryRowBuilder)
        }
        rangePartBuilder.setSamplingAndRangeBoundaryCalcTimeNs(samplingAndRangeBoundaryCalculationTime)

        // Update num of output partitions
        numOutputPartitions = rp.numPartitions

        // Built from a copy of child.part; the original child's proto is left unchanged.
        val newPart = childPartBuilder.build()
        // The rebuilt sink keeps the child's runtime filter expressions. `runtimeFilterOutput`
        // still reads the original child.
        val newShuffleSink = PhotonShuffleExchangeSinkExec(rangePartitioning, newPart, child.child)(
          runtimeFilterExpressions = child.runtimeFilterExpressions,
          protoRuntimeFilterExprs = child.protoRuntimeFilterExprs)
        // Carries the old sink's metrics over to the rebuilt sink.
        newShuffleSink.copyMetricsFrom(child)
        newShuffleSink
      // Any other partitioning reuses the existing sink unchanged.
      case _ => child
    }

    // Each partition yields exactly one pair, read from the shuffle broker and the runtime-filter
    // broker after open() returns. Open time is added to stageDuration.
    val rdd: RDD[(SpillInfo, SpillInfo)] = executePhoton(
      newChild
    ) { (jniPlanRoot, shuffleBroker, _, runtimeFilterBroker) =>
      timeit(scanTime) {
        jniPlanRoot.open()
      }

      Iterator(
        (
          shuffleBroker.getResult,
          runtimeFilterBroker.getResult
        )
      )
    }

    // cache the rdd if runtime filters are defined, which can be used for
    // two separate jobs: bloom filter join and SMJ
    if (runtimeFilterOutput.nonEmpty) {
      // Cached so the shuffle and runtime-filter consumers do not each run the native plan again.
      rdd.cache()
    }
    rdd
  }

  // Set when preShuffleRDDInternal is materialized.
  var newChild: PhotonShuffleExchangeSinkExec = null

  /**
   * Keeps the first element of each pair: the data shuffle's spill info.
   */
  override def preShuffleRDD: RDD[SpillInfo] = {
    preShuffleRDDInternal.mapPartitionsInternal(_.map(_._1))
  }

  /**
   * Keeps the second element of each pair: the runtime-filter spill info.
   */
  def preRuntimeFilterRDD: RDD[SpillInfo] = {
    preShuffleRDDInternal.mapPartitionsInternal(_.map(_._2))
  }

  /** The Pre Runtime Filters Producing stage */
  def runtimeFilterOutput: Seq[Attribute] = child.runtimeFilterExpressions.flatMap(_.resultAttributes)
  def runtimeFilterOutputPartitioning: Partitioning = child.runtimeFilterOutputPartitioning
  /**
   * Split into as many partitions as the runtime-filter output partitioning declares.
   */
  lazy val runtimeFilterShuffleDependency: ShuffleDependency[Int, _, _] =
    new ShuffleDependency(
      preRuntimeFilterRDD.mapPartitionsInternal(_.map((0, _))),
      new MetadataOnlyPartitioner(runtimeFilterOutputPartitioning.numPartitions))

  lazy val fetchRuntimeFilterMetrics: Map[String, SQLMetric] =
    SQLShuffleReadMetricsReporter.createShuffleBlockFetchMetrics(sparkContext)

  /**
   * Each call creates a new ShuffledBlockRDD over the same dependency and metrics.
   */
  def getRuntimeFilterRDD(): RDD[_] = {
    new ShuffledBlockRDD(
      runtimeFilterShuffleDependency,
      fetchRuntimeFilterMetrics,
      lazyPrefetching = lazyPrefetching)
  }

  /**
   * Reads newChild, which stays null until preShuffleRDDInternal has been forced, so this requires
   * the map stage to have been prepared.
   */
  override def runtimeStatistics: Statistics = {
    val dataSize = newChild.withSubqueriesInlined.metrics("numUncompressedBytesWritten").value
    val rowCount = newChild.withSubqueriesInlined.metrics("numOutputRows").value
    Statistics(dataSize, Some(rowCount), isRuntime = true)
  }

  /**
   * Swaps in a sink with the new partitioning; the copy starts without a sampled plan or newChild.
   */
  def withNewOutputPartitioning(outputPartitioning: Partitioning): ShuffleExchangeLike = {
    copy(child = child.withNewOutputPartitioning(outputPartitioning))
  }

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonShuffleMapStageExec =
    copy(child = newChild.asInstanceOf[PhotonShuffleExchangeSinkExec])

}
