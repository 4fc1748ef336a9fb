/*
 * Computes Statistics for physical SparkPlan nodes by dispatching on the operator type. Each node
 * first tries SamplingEstimation, and the per-operator overrides run only when sampling returns
 * None. Filters, projects, joins and aggregates call a dedicated estimator and drop to
 * SizeInBytesOnlyStatsSparkPlanVisitor when that estimator returns None. Exchanges, adapters,
 * codegen wrappers, shuffle reads, format conversions and writers return their child's stats
 * unchanged. The remaining operators go straight to the size-only visitor.
 */
package com.nortevik.sql.optimizer.statsEstimation

import com.nortevik.aether.experimental.{AetherFileListingExec, AetherFileScanLike}
import com.nortevik.photon._
import com.nortevik.sql.execution.SparkPlanVisitor
import com.nortevik.sql.execution.window.RunningWindowFunctionExec
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.adaptive.AQEShuffleReadExec
import org.apache.spark.sql.execution.aggregate.{HashAggregateExec, ObjectHashAggregateExec, SortAggregateExec}
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.execution.window.WindowExec

object BasicStatsSparkPlanVisitor extends SparkPlanVisitor[Statistics] {

  /**
   * Estimates using sampling first, then falls back to the per-operator visitors.
   */
  override def visit(p: SparkPlan): Statistics = {
    // getOrElse takes its argument by name, so the inherited per-operator dispatch runs only when
    // sampling yields None. A sampled estimate therefore always takes precedence over any
    // estimator below.
    SamplingEstimation(p).getOrElse(super.visit(p))
  }

  /**
   * Stats return in case of unsupported operators.
   */
  private def fallback(p: SparkPlan): Statistics = {
    // This is the end point of every getOrElse chain in this object. It is also the direct result
    // for operators that have no richer estimator, so each branch still returns a Statistics
    // value.
    SizeInBytesOnlyStatsSparkPlanVisitor.visit(p)
  }

  /**
   * Nodes without a dedicated visit method land here. The Photon Parquet and JSON scan visitors
   * also reuse this method, so they get the same size-only result.
   */
  override def default(p: SparkPlan): Statistics = fallback(p)

  override def visitExpand(p: ExpandExec): Statistics = fallback(p)

  override def visitPhotonExpand(p: PhotonExpandExec): Statistics = fallback(p)

  override def visitPhotonFilter(p: PhotonFilterExec): Statistics = {
    // A new FilterEstimation is built per call and its estimate is an Option. When it is None, for
    // example because the estimator cannot handle the condition, the result falls back to the
    // size-only stats.
    FilterEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitFilter(p: FilterExec): Statistics = {
    FilterEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitGenerate(p: GenerateExec): Statistics = fallback(p)

  override def visitPhotonGenerate(p: PhotonGenerateExec): Statistics = fallback(p)

  override def visitGlobalLimit(p: GlobalLimitLike): Statistics = fallback(p)

  /**
   * Every join variant, including the Photon joins, nested-loop joins and the cartesian product,
   * shares JoinEstimation with the same None-to-fallback rule.
   */
  override def visitSortMergeJoin(p: SortMergeJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitShuffledHashJoin(p: ShuffledHashJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitPhotonShuffledHashJoin(p: PhotonShuffledHashJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitBroadcastNestedLoopJoin(p: BroadcastNestedLoopJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitPhotonBroadcastNestedLoopJoin(p: PhotonBroadcastNestedLoopJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitCartesianProduct(p: CartesianProductExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitLocalLimit(p: LocalLimitLike): Statistics = fallback(p)

  override def visitPhotonProject(p: PhotonProjectExec): Statistics = {
    // ProjectEstimation is used as an object method taking the node, unlike the filter and join
    // estimators, which are constructed per node.
    ProjectEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitProject(p: ProjectExec): Statistics = {
    ProjectEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitSample(p: SampleExec): Statistics = fallback(p)

  override def visitSort(p: SortExec): Statistics = fallback(p)

  override def visitPhotonSort(p: PhotonSortExec): Statistics = fallback(p)

  override def visitPhotonTopK(p: PhotonTopKExec): Statistics = fallback(p)

  override def visitPhotonUnion(p: PhotonUnionExec): Statistics = fallback(p)

  override def visitUnion(p: UnionExec): Statistics = fallback(p)

  override def visitWindow(p: WindowExec): Statistics = fallback(p)

  override def visitPhotonWindow(p: PhotonWindowExec): Statistics = fallback(p)

  override def visitBroadcastHashJoin(p: BroadcastHashJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  override def visitPhotonBroadcastHashJoin(p: PhotonBroadcastHashJoinExec): Statistics = {
    JoinEstimation(p).estimate.getOrElse(fallback(p))
  }

  /**
   * A shuffle repartitions rows without adding or dropping any, so the child's statistics are
   * passed through as they are.
   */
  override def visitExchange(exchange: Exchange): Statistics = exchange.child.stats

  override def visitPhotonShuffleSink(exchange: PhotonShuffleExchangeSinkExec): Statistics =
    exchange.child.stats

  /**
   * Unlike the plain Photon shuffle sink, this union variant returns the size-only result rather
   * than its child's stats.
   */
  override def visitPhotonUnionShuffleSink(exchange: PhotonUnionShuffleExchangeSinkExec): Statistics =
    fallback(exchange)

  override def visitPhotonShuffleSource(exchange: PhotonShuffleExchangeSourceExec): Statistics =
    exchange.child.stats

  /**
   * The child is the top operator of the fused stage, so its statistics describe the stage output.
   */
  override def visitWholeStageCodegen(exec: WholeStageCodegenExec): Statistics = exec.child.stats

  override def visitRunningWindowFunction(rw: RunningWindowFunctionExec): Statistics = {
    fallback(rw)
  }

  override def visitHashAggregate(p: HashAggregateExec): Statistics = {
    // All six aggregate operators, Spark and Photon, share AggregateEstimation and fall back when
    // it returns None.
    AggregateEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitObjectHashAggregate(p: ObjectHashAggregateExec): Statistics = {
    AggregateEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitSortAggregate(p: SortAggregateExec): Statistics = {
    AggregateEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitPhotonAggExec(p: PhotonAggExec): Statistics = {
    AggregateEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitPhotonGroupingAggExec(p: PhotonGroupingAggExec): Statistics = {
    AggregateEstimation.estimate(p).getOrElse(fallback(p))
  }

  override def visitPhotonGroupingAggWithRollupExec(p: PhotonGroupingAggWithRollupExec): Statistics = {
    AggregateEstimation.estimate(p).getOrElse(fallback(p))
  }

  /**
   * Adapters only bridge execution modes between operators, so the child's statistics are returned
   * unchanged.
   */
  override def visitInputAdapter(adapter: InputAdapter): Statistics = adapter.child.stats

  override def visitPhotonAdapter(adapter: PhotonAdapter): Statistics = adapter.child.stats

  override def visitPhotonBroadcastAdapter(adapter: PhotonBroadcastAdapter): Statistics = {
    adapter.child.stats
  }

  override def visitAQEShuffleRead(c: AQEShuffleReadExec): Statistics = {
    c.child.stats
  }

  override def visitPhotonParquetWriter(p: PhotonParquetWriterExec): Statistics = {
    p.child.stats
  }

  override def visitPhotonClustering(p: PhotonClusteringExec): Statistics = {
    p.child.stats
  }

  override def visitPhotonInvariantChecker(p: PhotonInvariantCheckerExec): Statistics = {
    p.child.stats
  }

  override def visitPhotonRange(p: PhotonRangeExec): Statistics = {
    // This node returns its own stats rather than a child's.
    p.stats
  }

  override def visitPhotonParquetScan(ps: PhotonParquetFileScanExec): Statistics = {
    default(ps)
  }

  override def visitPhotonJsonScan(pjs: PhotonJsonFileScanExec): Statistics = {
    default(pjs)
  }

  override def visitPhotonRowToColumnar(p: PhotonRowToColumnarExec): Statistics = {
    p.child.stats
  }

  /**
   * Row and columnar conversions change the format but not the rows, so the child's stats pass
   * through.
   */
  override def visitColumnarToRow(c: ColumnarToRowExec): Statistics = {
    c.child.stats
  }

  override def visitAetherFileListing(alf: AetherFileListingExec): Statistics = {
    // Both Aether listing and scan nodes get only the size-only estimate.
    fallback(alf)
  }

  override def visitAetherFileScan(afs: AetherFileScanLike): Statistics = {
    fallback(afs)
  }

  override def visitPhotonRuntimeFilterSource(r: PhotonRuntimeFilterSourceExec): Statistics = {
    // The runtime filter source forwards its child's statistics unchanged.
    r.child.stats
  }
}
