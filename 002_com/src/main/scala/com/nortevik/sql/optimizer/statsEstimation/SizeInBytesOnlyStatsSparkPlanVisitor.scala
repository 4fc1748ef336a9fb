/*
 * Estimates statistics, mainly size in bytes, for physical plan operators, with a visitor that
 * gives each operator kind its own rule. Operators that only move, wrap, convert or reorder rows
 * return their child's statistics unchanged. Filters, projects, windows, generators and some scans
 * fall back to default, which picks a leaf's own statistics, a linked LogicalRelation's
 * statistics, the configured default size, or propagation from children through EstimationUtils.
 * Final aggregates without grouping keys, limits, expands, unions, samples and semi or anti joins
 * get their own formulas. The isRuntime flag is carried over from the child statistics the result
 * is built from.
 */
package com.nortevik.sql.optimizer.statsEstimation

import com.nortevik.aether.experimental.{AetherFileScanLike, AetherFileListingExec}
import com.nortevik.photon._
import com.nortevik.sql.execution.SparkPlanVisitor
import com.nortevik.sql.execution.window.RunningWindowFunctionExec
import org.apache.spark.sql.catalyst.SQLConfHelper
import org.apache.spark.sql.catalyst.expressions.{AttributeMap, Expression, Attribute}
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.catalyst.plans.{JoinType, Cross, LeftAnti, LeftSemi}
import org.apache.spark.sql.execution.adaptive.AQEShuffleReadExec
import org.apache.spark.sql.execution.aggregate.{SortAggregateExec, ObjectHashAggregateExec, HashAggregateExec}
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.execution.window.WindowExec
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._
import org.apache.spark.sql.execution.SparkPlanEdge._

/**
 * This object provides a visitor which returns the statistics size of the Spark Plans
 */
object SizeInBytesOnlyStatsSparkPlanVisitor
  extends SparkPlanVisitor[Statistics] with SQLConfHelper {

  /**
   * A default operator visit: leaf nodes compute their own statistics, other nodes
   * without children use their logical relation or the default size, and the rest
   * propagate the statistics of their children.
   */
  override def default(p: SparkPlan): Statistics = p match {
    // Leaf exec nodes compute their own statistics; this case comes first, so a LeafExecNode never
    // reaches the logicalLink lookup below.
    case p: LeafExecNode => p.computeStats()
    case _: SparkPlan if p.children.isEmpty =>
      // Using the default statistics on leaf nodes, except those with a LogicalRelation
      // as its source.
      p.logicalLink match {
        // A linked LogicalRelation's statistics are reused; any other childless node gets
        // conf.defaultSizeInBytes, with no row count.
        case Some(l: LogicalRelation) => l.stats
        case _ => Statistics(sizeInBytes = conf.defaultSizeInBytes)
      }
    case _ =>
      // Propagate the default statistics from the child plan.
      EstimationUtils.sizeInBytesOnlyDefaultStats(p)
  }

  /**
   * For aggregate operations, if it does not have group by keys, the estimated row count
   * will be 1 if it is a final aggregate.
   */
  private def visitAggregate(
      p: UnaryExecNode,
      grouping: Seq[Expression],
      output: Seq[Attribute],
      child: SparkPlan,
      isFinal: Boolean): Statistics = {
    // Only a final aggregate with no grouping expressions is known to emit exactly one row, so its
    // size is the output width for one row. Partial or grouped aggregates go through default
    // propagation instead.
    if (grouping.isEmpty && isFinal) {
      Statistics(
        sizeInBytes = EstimationUtils.getOutputSize(output, outputRowCount = 1),
        rowCount = Some(1),
        isRuntime = child.stats.isRuntime)
    } else {
      default(p)
    }
  }

  override def visitHashAggregate(p: HashAggregateExec): Statistics =
    visitAggregate(p, p.groupingExpressions, p.output, p.child, p.isFinalAggregate)

  override def visitObjectHashAggregate(p: ObjectHashAggregateExec): Statistics =
    visitAggregate(p, p.groupingExpressions, p.output, p.child, p.isFinalAggregate)

  override def visitSortAggregate(p: SortAggregateExec): Statistics =
    visitAggregate(p, p.groupingExpressions, p.output, p.child, p.isFinalAggregate)

  override def visitPhotonAggExec(p: PhotonAggExec): Statistics =
    // Seq.empty is passed as the grouping here, so a final aggregate of this kind always gets the
    // one-row estimate.
    visitAggregate(p, Seq.empty, p.output, p.child, p.isFinalAggregate)

  override def visitPhotonGroupingAggExec(p: PhotonGroupingAggExec): Statistics =
    visitAggregate(p, p.groupingExpressions, p.output, p.child, p.isFinalAggregate)

  override def visitPhotonGroupingAggWithRollupExec(p: PhotonGroupingAggWithRollupExec)
  : Statistics = {
    visitAggregate(p, p.groupingExpressions, p.output, p.child, p.isFinalAggregate)
  }

  override def visitPhotonExpand(p: PhotonExpandExec): Statistics = {
    // Each input row yields one row per projection, so the propagated size is multiplied by the
    // projection count; for example, 100 bytes with 3 projections gives 300. No row count is kept.
    val sizeInBytes = default(p).sizeInBytes * p.projections.length
    // Unlike visitExpand, isRuntime is not set here, so the Statistics default applies.
    Statistics(sizeInBytes = sizeInBytes)
  }

  override def visitExpand(p: ExpandExec): Statistics =  {
    val sizeInBytes = default(p).sizeInBytes * p.projections.length
    Statistics(sizeInBytes = sizeInBytes, isRuntime = p.child.stats.isRuntime)
  }

  override def visitPhotonFilter(p: PhotonFilterExec): Statistics = default(p)

  override def visitFilter(p: FilterExec): Statistics = default(p)

  override def visitGenerate(p: GenerateExec): Statistics = default(p)

  override def visitPhotonGenerate(p: PhotonGenerateExec): Statistics = default(p)

  override def visitGlobalLimit(p: GlobalLimitLike): Statistics = {
    val limit = p.limit
    val childStats = p.child.stats
    // Only GlobalLimitExec supplies an offset; any other GlobalLimitLike counts as offset 0.
    val offset = p match {
      case global: GlobalLimitExec => global.offset
      case _ => 0
    }
    // The output row count of GlobalLimit should be the min of the limit value and the
    // child's output row count.
    if (limit >= 0) {
      // Trace: a child with 50 rows, limit 10 and offset 3 gives min(50, 10) - 3 = 7. With an
      // unknown child row count, the limit itself stands in, which also gives 7. With offset 20
      // the max(0) clamps the result to 0 rather than a negative count.
      val rowCount = (childStats.rowCount.map(_.min(limit)).getOrElse(BigInt(limit)) - offset).max(0)
      Statistics(
        sizeInBytes =
          EstimationUtils.getOutputSize(p.output, rowCount, childStats.attributeStats),
        rowCount = Some(rowCount),
        isRuntime = childStats.isRuntime)
    } else {
      // Without a limit, only the offset reduces the child's row count.
      childStats.rowCount.map { childRowCount =>
        // Trace: 50 child rows with offset 3 give 47. If the child has no row count, nothing can
        // be derived and default(p) is used.
        val rowCount = (childRowCount - offset).max(0)
        Statistics(
          sizeInBytes =
            EstimationUtils.getOutputSize(p.output, rowCount, childStats.attributeStats),
          rowCount = Some(rowCount),
          isRuntime = childStats.isRuntime)
      }.getOrElse(default(p))
    }
  }

  private def visitJoin(p: SparkPlan, joinType: JoinType, left: SparkPlan): Statistics = {
    joinType match {
      // The left side's statistics, row count included, are returned unchanged as an upper bound
      // for semi and anti joins.
      case LeftAnti | LeftSemi =>
        // LeftSemi and LeftAnti won't ever be bigger than left
        left.stats
      // All other join types fall back to generic propagation from both children.
      case _ =>
        default(p)
    }
  }
  override def visitSortMergeJoin(p: SortMergeJoinExec): Statistics =
    visitJoin(p, p.joinType, p.left)

  override def visitBroadcastHashJoin(p: BroadcastHashJoinExec): Statistics =
    visitJoin(p, p.joinType, p.left)

  override def visitPhotonBroadcastHashJoin(p: PhotonBroadcastHashJoinExec): Statistics =
    visitJoin(p, p.joinType, p.left)

  override def visitShuffledHashJoin(p: ShuffledHashJoinExec): Statistics =
    visitJoin(p, p.joinType, p.left)

  override def visitPhotonShuffledHashJoin(p: PhotonShuffledHashJoinExec): Statistics =
    visitJoin(p, p.joinType, p.left)

  override def visitBroadcastNestedLoopJoin(p: BroadcastNestedLoopJoinExec): Statistics =
    visitJoin(p, p.joinType, p.left)

  override def visitPhotonBroadcastNestedLoopJoin(p: PhotonBroadcastNestedLoopJoinExec)
  : Statistics = {
    visitJoin(p, p.joinType, p.left)
  }

  override def visitCartesianProduct(p: CartesianProductExec): Statistics =
    // CartesianProductExec carries no join type, so Cross is passed, which always takes the
    // default path.
    visitJoin(p, Cross, p.left)

  override def visitLocalLimit(p: LocalLimitLike): Statistics = {
    val limit = p.limit
    val childStats = p.child.stats
    // A zero limit yields 0 rows but 1 byte, keeping products over children non-zero.
    if (limit == 0) {
      // sizeInBytes can't be zero, or sizeInBytes of BinaryNode will also be zero
      // (product of children).
      Statistics(sizeInBytes = 1, rowCount = Some(0), isRuntime = childStats.isRuntime)
    } else {
      // Keep the child's statistics but drop its attribute statistics.
      childStats.copy(attributeStats = AttributeMap(Nil))
    }
  }

  override def visitPhotonProject(p: PhotonProjectExec): Statistics = default(p)

  override def visitProject(p: ProjectExec): Statistics = default(p)

  override def visitSample(p: SampleExec): Statistics = {
    // The child's statistics are scaled by SampleEstimation using the sample's lower and upper
    // bounds.
    SampleEstimation.estimate(p.child.stats, p.lowerBound, p.upperBound)
  }

  /**
   * Sorting only reorders rows, so the child's size and row count still hold.
   */
  override def visitSort(p: SortExec): Statistics = p.child.stats

  override def visitPhotonSort(p: PhotonSortExec): Statistics = p.child.stats

  override def visitPhotonTopK(p: PhotonTopKExec): Statistics = p.child.stats

  override def visitPhotonUnionShuffleSink(exchange: PhotonUnionShuffleExchangeSinkExec)
  : Statistics = {
    // The size is the sum of the children's sizes, and no row count is set. The result counts as
    // runtime only if every child's statistics are runtime.
    Statistics(
      exchange.children.map(_.stats.sizeInBytes).sum,
      isRuntime = exchange.children.forall(_.stats.isRuntime)
    )
  }

  /**
   * Same summing rule as the union shuffle sink: total child size, and runtime only when all
   * children are.
   */
  override def visitPhotonUnion(union: PhotonUnionExec): Statistics = {
    Statistics(
      union.children.map(_.stats.sizeInBytes).sum,
      isRuntime = union.children.forall(_.stats.isRuntime))
  }

  /**
   * Row-based union uses the same rule as its Photon counterparts: summed sizes, and runtime only
   * if all children are.
   */
  override def visitUnion(p: UnionExec): Statistics = {
    Statistics(
      p.children.map(_.stats.sizeInBytes).sum,
      isRuntime = p.children.forall(_.stats.isRuntime)
    )
  }

  override def visitWindow(p: WindowExec): Statistics = default(p)

  override def visitPhotonWindow(pw: PhotonWindowExec): Statistics = default(pw)

  /**
   * An exchange repartitions rows without changing their volume, so the child's statistics pass
   * through.
   */
  override def visitExchange(exchange: Exchange): Statistics =
    exchange.child.stats

  override def visitPhotonShuffleSink(exchange: PhotonShuffleExchangeSinkExec)
  : Statistics = {
    exchange.child.stats
  }

  override def visitPhotonShuffleSource(exchange: PhotonShuffleExchangeSourceExec)
  : Statistics = {
    exchange.child.stats
  }

  /**
   * The codegen wrapper, the adapters and the converters below only change how rows are produced,
   * so they forward their child's statistics.
   */
  override def visitWholeStageCodegen(exec: WholeStageCodegenExec): Statistics = {
    exec.child.stats
  }

  override def visitRunningWindowFunction(rw: RunningWindowFunctionExec): Statistics =
    default(rw)

  override def visitInputAdapter(adapter: InputAdapter): Statistics = {
    adapter.child.stats
  }

  override def visitPhotonAdapter(adapter: PhotonAdapter): Statistics = {
    adapter.child.stats
  }

  override def visitPhotonBroadcastAdapter(adapter: PhotonBroadcastAdapter): Statistics = {
    adapter.child.stats
  }

  /**
   * A shuffle read forwards the statistics of the exchange beneath it.
   */
  override def visitAQEShuffleRead(c: AQEShuffleReadExec): Statistics = c.child.stats

  override def visitPhotonParquetWriter(p: PhotonParquetWriterExec): Statistics = {
    p.child.stats
  }

  override def visitPhotonClustering(p: PhotonClusteringExec): Statistics = {
    p.child.stats
  }

  override def visitPhotonInvariantChecker(p: PhotonInvariantCheckerExec): Statistics = {
    p.child.stats
  }

  /**
   * PhotonRange returns its own stats rather than deriving them from any child.
   */
  override def visitPhotonRange(p: PhotonRangeExec): Statistics = p.stats

  override def visitPhotonParquetScan(ps: PhotonParquetFileScanExec): Statistics = {
    default(ps)
  }

  override def visitPhotonJsonScan(pjs: PhotonJsonFileScanExec): Statistics = default(pjs)

  override def visitPhotonRowToColumnar(p: PhotonRowToColumnarExec): Statistics = p.child.stats

  override def visitColumnarToRow(c: ColumnarToRowExec): Statistics = c.child.stats

  override def visitAetherFileListing(alf: AetherFileListingExec): Statistics = default(alf)

  /**
   * The Aether file scan computes its own statistics, while the file listing above falls back to
   * default.
   */
  override def visitAetherFileScan(afs: AetherFileScanLike): Statistics = afs.computeStats()

  /**
   * The runtime filter source passes rows through, so its child's statistics are returned as they
   * are.
   */
  override def visitPhotonRuntimeFilterSource(r: PhotonRuntimeFilterSourceExec): Statistics = {
    r.child.stats
  }
}
