/*
 * Walks a physical plan bottom-up and, for each node, returns a triple of estimated output
 * statistics, the largest memory-pressure size seen so far in the current segment, and a
 * partition-number marker. Segments are subtrees cut at exchanges and union children;
 * startNewSegment records each segment's (partition marker, max size) in the map passed to root,
 * keyed by the id of the segment's top node. In the marker, None means adjustable, Some(-1) means
 * leave unchanged, and Some(n) means a preset count. root must run before anything else, because
 * it installs the shared segment map that every other method writes into.
 */
package com.nortevik.sql.execution.adaptive

import scala.collection.mutable

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.execution.window.RunningWindowFunctionExec
import com.nortevik.sql.execution.SparkPlanVisitor
import com.nortevik.sql.optimizer.statsEstimation._

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.Literal.{FalseLiteral, TrueLiteral}
import org.apache.spark.sql.catalyst.optimizer._
import org.apache.spark.sql.catalyst.plans.{Cross, ExistenceJoin, JoinType, LeftExistence}
import org.apache.spark.sql.catalyst.plans.logical.Statistics
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.adaptive.{AQEShuffleReadExec, BroadcastQueryStageExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.aggregate.{BaseAggregateExec, HashAggregateExec, ObjectHashAggregateExec, SortAggregateExec}
import org.apache.spark.sql.execution.columnar.InMemoryTableScanExec
import org.apache.spark.sql.execution.exchange.{EXECUTOR_BROADCAST, Exchange, ReusedExchangeExec, ShuffleExchangeLike}
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.execution.window.WindowExec
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{BooleanType, LongType}
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._
import org.apache.spark.sql.execution.SparkPlanEdge._
import org.apache.spark.sql.execution.SparkOrAetherFileSourceScanLikeEdge.SparkOrAetherFileSourceScanLike

/**
 * This visit estimates the data volume at each ShuffleExchange node, also record the maximum
 * data volume and maximum preset partition number within a plan segment (the sub plan tree
 * that grouped in between two shuffles or other plan segment breakers.)
 *
 * Overall the result Statistics should be conservative. Conservative means that we tend to
 * preserve the shuffle partition number set by user.
 */
case class ShuffleSizeVisitor(
    conf: SQLConf,
    unchangeableShuffles: Set[SparkPlan],
    skipRootSegment: Boolean)
  extends SparkPlanVisitor[(Option[Statistics], BigInt, Option[Int])] with Logging {

  /**
   * Set only by root and then filled in by startNewSegment; calling visit before root leaves this
   * null.
   */
  private var segmentMap: mutable.HashMap[Int, (Option[Int], BigInt)] = _

  // cache to avoid calling into selectedPartitions each time
  private val sizeCache: mutable.HashMap[SparkPlan, Long] = mutable.HashMap.empty

  /**
   * When true, scans are sized from the byte lengths of the listed files instead of from the scan
   * node's own stats.
   */
  private val useFileSize =
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_USE_FILE_SIZE)
  /**
   * The ratios and selectivities below are read once per visitor and feed the fallback estimates
   * used when catalyst estimation returns nothing.
   */
  private val aggregateRatio = BigDecimal(
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_AGGREGATE_RATIO))
  private val filterSelectivity = conf.getConf(
    DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_FILTER_SELECTIVITY)
  private val equalityFilterSelectivity = conf.getConf(
    DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_EQUALITY_FILTER_SELECTIVITY)
  private val minFilterRatio = conf.getConf(
    DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_MIN_FILTER_RATIO)
  private val joinFactor = BigDecimal(
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_JOIN_FACTOR))
  /**
   * Spill ratios scale a node's input size into a max-size contribution for the segment:
   * exchangeSpillRatio for hash and range shuffles, aggregateSpillRatio for hash aggregates, and
   * joinSpillRatio for a hash join's build side.
   */
  private val exchangeSpillRatio = BigDecimal(
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_EXCHANGE_SPILL_FACTOR))
  private val aggregateSpillRatio = BigDecimal(
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_AGGREGATE_SPILL_FACTOR))
  private val joinSpillRatio = BigDecimal(
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_JOIN_SPILL_FACTOR))

  /**
   * Entry point. It binds the caller's map, then records the whole plan as the root segment under
   * p.id, and every nested segment is recorded during that same visit.
   */
  def root(p: SparkPlan, map: mutable.HashMap[Int, (Option[Int], BigInt)]): Unit = {
    segmentMap = map
    startNewSegment(p)

    // Forcing Some(-1) only when the root segment was adjustable keeps any preset count, so the
    // shuffles feeding the top segment keep their partition numbers.
    if (skipRootSegment) {
      val (partNum, dataSize) = segmentMap(p.id)
      if (partNum.isEmpty) {
        segmentMap.put(p.id, (Some(-1), dataSize))
      }
    }
  }

  /**
   * Visits p and records the result under p.id. If the segment's output stats are unknown, its max
   * size is stored as 0, which the rule treats as nothing to adjust.
   */
  private def startNewSegment(p: SparkPlan): Option[Statistics] = {
    val (stats, maxSize, partNum) = visit(p)
    // Example: the child of a leaf with no stats yields (None, 0, Some(-1)), so the stored entry
    // is (Some(-1), 0).
    val adjustedMaxSize = if (stats.isDefined) maxSize else BigInt(0)
    segmentMap.put(p.id, (partNum, adjustedMaxSize))
    stats
  }

  /**
   * Scans always return max size 0 and marker Some(-1), so a segment containing only scans and
   * row-preserving nodes is not resized unless a shuffle or another operator sets a different
   * marker.
   */
  private def estimateFileSourceScanLike(f: FileSourceScanLike)
  : (Option[Statistics], BigInt, Option[Int]) = {
    if (useFileSize) {
      // The cache is keyed by the canonical plan, so identical scans, and repeated runs of the
      // same visitor, sum the selected partitions' file lengths only once.
      val fileSize = sizeCache.getOrElseUpdate(f.canonicalized, {
        f.selectedPartitions.map(_.files.map(_.getLen).sum).sum
      })

      val relationRowSize = f.asInstanceOf[SparkOrAetherFileSourceScanLike]
        .relation.dataSchema.fields.map(_.dataType.defaultSize).sum
      // An empty required schema means no columns are read, as in a row count; the output row size
      // then falls back to the smaller of a long's size and the full row size.
      val outputRowSize = if (f.requiredSchema.fields.nonEmpty) {
        f.requiredSchema.fields.map(_.dataType.defaultSize).sum
      } else {
        LongType.defaultSize.min(relationRowSize)
      }
      // The on-disk size is scaled by the fraction of row width actually read. Example: 1,000,000
      // bytes of files, a 40-byte relation row and 10 bytes required give 250,000.
      val scanSize = if (relationRowSize > 0) {
        fileSize * outputRowSize / relationRowSize
      } else {
        fileSize
      }
      (Some(Statistics(scanSize)), 0, Some(-1))
    } else {
      (Some(f.stats), 0, Some(-1))
    }
  }

  /**
   * Handles nodes without a dedicated visit method: query stages, scans, in-memory and local
   * sources, and reused exchanges; anything else goes to tryEstimate.
   */
  override def default(p: SparkPlan): (Option[Statistics], BigInt, Option[Int]) = p match {
    case a: ShuffleQueryStageExec =>
      // A stage whose stats are runtime stats has already run, so its measured size is used;
      // otherwise the wrapped shuffle is visited, which also records the segment beneath it.
      val stats = if (a.stats.isRuntime) {
        Some(Statistics(a.stats.sizeInBytes))
      } else {
        visit(a.shuffle)._1
      }

      // A finished shuffle stage fixes the consumer's partition count at the stage's actual
      // number; stages matched by ExecBroadcastShuffle contribute no number.
      val partNum = a match {
        case ExecBroadcastShuffle(_) => None
        case _ => Some(a.outputPartitioning.numPartitions)
      }
      (stats, 0, partNum)

    // Broadcast stages give only a size and leave the marker None, so they never pin a segment's
    // partition number.
    case b: BroadcastQueryStageExec =>
      // Currently there's no partition number information inside BroadcastQueryStageExec
      val stats = if (b.stats.isRuntime) {
        Some(Statistics(b.stats.sizeInBytes))
      } else {
        visit(b.broadcast)._1
      }
      (stats, 0, None)

    case f: FileSourceScanLike =>
      estimateFileSourceScanLike(f)

    // These leaves report their own stats and pin the segment with Some(-1).
    case _: LocalTableScanExec | _: RangeExec | _: InMemoryTableScanExec =>
      (Some(p.stats), 0, Some(-1))

    // Following the reused exchange's plan means the reused subtree's segments are recorded again
    // under the same node ids.
    case ReusedExchangeExec(_, plan) =>
      // if we see ReusedExchangeExec, always follow its child
      visit(plan)

    case _ =>
      tryEstimate(p)
  }

  /**
   * Generic fallback. It combines the children's results and sizes the output through estimate
   * when every child's stats are known.
   */
  private def tryEstimate(p: SparkPlan): (Option[Statistics], BigInt, Option[Int]) = {
    // A leaf that reaches this point has no known size. None stats make the enclosing segment's
    // max size 0 in startNewSegment, and Some(-1) marks it unchanged.
    if (p.children.isEmpty) {
      logDebug(s"Unknown-size leaf node: ${p}")
      // Consider leaf node stats are unknown, do not apply this rule.
      return (None, 0, Some(-1))
    }

    // A single-child node with identical output columns is treated as size-preserving, so the
    // child's triple passes through unchanged.
    if (p.children.length == 1 && p.output == p.children.head.output) {
      return visit(p.children.head)
    }

    val childRet = p.children.map(visit)
    val childStats = childRet.map(_._1)
    val childMaxSize = childRet.map(_._2)
    val childPartNum = childRet.map(_._3)

    val stats = if (childStats.forall(_.isDefined)) {
      // Estimate the size from the children's sizes and row widths.
      Some(estimate(p, childStats.map(_.get)))
    } else {
      None
    }

    // The children list is non-empty here because the leaf case returned earlier, so max is
    // defined.
    val maxSize = childMaxSize.max
    // Children must agree on at most one distinct marker. Equal markers from several children
    // collapse into one.
    val partNum = childPartNum.flatten.distinct
    assert(partNum.length <= 1)

    (stats, maxSize, partNum.headOption)
  }

  /**
   * Sizes the output as if every combination of child rows could appear. Each child's row count
   * (size divided by row width) is multiplied together, then multiplied by the output row width.
   */
  private def estimate(p: SparkPlan, childStats: Seq[Statistics]): Statistics = {
    val childSizeProduct = p.children
      .zip(childStats.map(_.sizeInBytes))
      .map { case (child, size) =>
        size.max(EstimationUtils.getSizePerRow(child.output))
      }
      .product
    val childRowSizeProduct = p.children
      .map(child => EstimationUtils.getSizePerRow(child.output))
      .product
    val outputRowSize = EstimationUtils.getSizePerRow(p.output)
    // Example: children of 1000 and 400 bytes with row widths 20 and 8, and an output width of 28,
    // give 1000*400*28/(20*8) = 70,000, which is 50*50 rows of 28 bytes. Each child size is first
    // raised to at least one row width.
    val size = childSizeProduct * outputRowSize / childRowSizeProduct
    // A size of zero is raised to 1 byte so that later divisions and ratios never start from zero.
    Statistics(sizeInBytes = if (size == 0) 1 else size)
  }

  /**
   * Same logic as visitProject, applied to the other project node type.
   */
  override def visitPhotonProject(p: com.nortevik.photon.PhotonProjectExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    (childStats.map(s => ProjectEstimation.estimate(p.output, s, p.projectList)
      .getOrElse(estimate(p, Seq(s)))), childMaxSize, childPartNum)
  }

  /**
   * Tries catalyst's projection estimation from the column stats first; if that yields nothing, it
   * falls back to the width-rescaling estimate on the single child.
   */
  override def visitProject(p: ProjectExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    (childStats.map(s => ProjectEstimation.estimate(p.output, s, p.projectList)
      .getOrElse(estimate(p, Seq(s)))), childMaxSize, childPartNum)
  }

  /**
   * Same as visitExpand, for the other expand node type.
   */
  override def visitPhotonExpand(p: com.nortevik.photon.PhotonExpandExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = tryEstimate(p)
    (childStats.map(s => Statistics(s.sizeInBytes * p.projections.length)), childMaxSize,
      childPartNum)
  }

  /**
   * Each input row is emitted once per projection, so the rescaled size is multiplied by the
   * projection count. For example, 100 bytes after rescaling with 3 projections gives 300.
   */
  override def visitExpand(p: ExpandExec): (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = tryEstimate(p)
    (childStats.map(s => Statistics(s.sizeInBytes * p.projections.length)), childMaxSize,
      childPartNum)
  }

  /**
   * The guessed selectivity is floored at minFilterRatio. Both the size and any row count are
   * scaled by that factor and truncated to whole numbers.
   */
  private def estimateWithCondition(childStats: Statistics, condition: Expression): Statistics = {
    val selectivity = BigDecimal(guessFilterSelectivity(condition).max(minFilterRatio))
    Statistics((BigDecimal(childStats.sizeInBytes) * selectivity).toBigInt,
      childStats.rowCount.map(c => (BigDecimal(c) * selectivity).toBigInt()))
  }

  override def visitPhotonFilter(p: com.nortevik.photon.PhotonFilterExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    (childStats.map(c =>
      FilterEstimation(p, c).estimate.getOrElse(estimateWithCondition(c, p.condition))),
      childMaxSize, childPartNum)
  }

  /**
   * Starts from the file-based scan size, then applies the scan's pushed-down filter only when
   * required data filters exist.
   */
  override def visitPhotonParquetScan(ps: com.nortevik.photon.PhotonParquetFileScanExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (scanStats, scanMaxSize, scanPartNum) = estimateFileSourceScanLike(ps)

    // Without required data filters the scan estimate is returned as is, even if a condition is
    // present.
    val statsWithRequiredScanFilters = if (ps.requiredDataFilters.nonEmpty) {
      scanStats.map { c =>
        FilterEstimation(ps, c).estimate.getOrElse(estimateWithCondition(c, ps.condition))
      }
    } else {
      scanStats
    }

    (statsWithRequiredScanFilters, scanMaxSize, scanPartNum)
  }

  /**
   * Uses catalyst filter estimation from the column stats when it succeeds; otherwise it applies
   * the floored guess, in the same way as estimateWithCondition.
   */
  override def visitFilter(p: FilterExec): (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    (childStats.map { c =>
      FilterEstimation(p, c).estimate.getOrElse {
        val selectivity = BigDecimal(guessFilterSelectivity(p.condition).max(minFilterRatio))
        Statistics((BigDecimal(c.sizeInBytes) * selectivity).toBigInt,
          c.rowCount.map(c => (BigDecimal(c) * selectivity).toBigInt()))
      }
    }, childMaxSize, childPartNum)
  }

  /**
   * Generators go through the generic path, so the output size is rescaled by row width and not by
   * any generator fan-out.
   */
  override def visitGenerate(p: GenerateExec): (Option[Statistics], BigInt, Option[Int]) =
    tryEstimate(p)

  override def visitPhotonGenerate(p: com.nortevik.photon.PhotonGenerateExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  /**
   * Computes rows as the smaller of the child's row count and the limit, minus the offset, floored
   * at zero. Size is then derived from that row count.
   */
  override def visitGlobalLimit(p: GlobalLimitLike): (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    val limit = p.limit
    val offset = p match {
      case g: GlobalLimitExec => g.offset
      case _ => 0
    }
    (childStats.flatMap {s =>
      // A non-negative limit bounds the rows even when the child's row count is unknown. Example:
      // 50 child rows, limit 100 and offset 10 give 40 rows.
      if (limit >= 0) {
        val rowCount = (s.rowCount.map(_.min(limit)).getOrElse(BigInt(limit)) - offset).max(0)
        Some(Statistics(sizeInBytes =
          EstimationUtils.getOutputSize(p.output, rowCount, s.attributeStats),
          rowCount = Some(rowCount)))
      } else {
        // A negative limit, meaning offset only, can be estimated only from a known child row
        // count; otherwise the stats become None.
        s.rowCount.map { childRowCount =>
          val rowCount = (childRowCount - offset).max(0)
          Statistics(sizeInBytes =
            EstimationUtils.getOutputSize(p.output, rowCount, s.attributeStats),
            rowCount = Some(rowCount))
        }
      }
    }, childMaxSize, childPartNum)
  }

  /**
   * A local limit applies per partition, so apart from a zero limit the child's size is kept as
   * the estimate.
   */
  override def visitLocalLimit(p: LocalLimitLike): (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    (childStats.map {s =>
      if (p.limit == 0) {
        Statistics(sizeInBytes = 1, rowCount = Some(0))
      } else {
        // Column stats are dropped because the rows that remain after the limit no longer match
        // the child's column distributions.
        s.copy(attributeStats = AttributeMap(Nil))
      }
    }, childMaxSize, childPartNum)
  }

  /**
   * Shared join estimator. Both sides are visited, and their segment sizes and markers are merged
   * into a single result for the enclosing segment.
   */
  private def visitJoin(
      output: Seq[Attribute],
      joinType: JoinType,
      left: SparkPlan,
      right: SparkPlan,
      leftKeys: Option[Seq[Expression]],
      rightKeys: Option[Seq[Expression]],
      buildSide: Option[BuildSide] = None,
      isCartesianProduct: Boolean = false): (Option[Statistics], BigInt, Option[Int]) = {
    val (leftStats, leftMaxSize, leftPartNum) = visit(left)
    val (rightStats, rightMaxSize, rightPartNum) = visit(right)

    val stats = leftStats
      .flatMap { l => rightStats.map((l, _)) }
      .flatMap { case (l, r) =>
        // Catalyst join estimation needs stats for both sides; if either side is unknown, or if it
        // returns nothing, the orElse fallback runs.
        new JoinEstimation(output, l, r, leftKeys, rightKeys,
          left.outputSet, right.outputSet, joinType).estimate
      }
      .orElse {
        // The ExistenceJoin case has to come before LeftExistence, because that pattern also
        // matches existence joins and would otherwise skip adding the exists column's width.
        val size = joinType match {
          // If we don't know the statistics, we use joinFactor times the sizes of both sides
          // as a conservative statistics
          case j: ExistenceJoin =>
            // Example: a 16-byte left row that gains a 1-byte boolean grows the left size by
            // 17/16.
            val oldRowSize = EstimationUtils.getSizePerRow(left.output)
            val newRowSize = EstimationUtils.getSizePerRow(left.output :+ j.exists)
            leftStats.map(s => s.sizeInBytes * newRowSize / oldRowSize)

          // Semi and anti joins output only left rows, so the left size is used as the upper
          // bound.
          case LeftExistence(_) =>
            leftStats.map(_.sizeInBytes)

          // Other join types need both sizes. For example, 100 and 50 bytes with joinFactor 2 give
          // 300.
          case _ =>
            leftStats.flatMap(l => rightStats.map(r =>
              (BigDecimal(l.sizeInBytes + r.sizeInBytes) * joinFactor).toBigInt))
        }
        size.map(Statistics(_))
      }

    val childMaxSize = leftMaxSize.max(rightMaxSize)

    // Only hash joins pass a build side. The hashed side's size times joinSpillRatio can raise the
    // segment's max size, because that side is held in memory.
    val buildSideMaxSize = buildSide.flatMap(_ match {
      case BuildLeft => leftStats
      case BuildRight => rightStats
    }).map(s => (BigDecimal(s.sizeInBytes) * joinSpillRatio).toBigInt())

    // When there is no build side, the larger of the two children's max sizes is used.
    val maxSize = buildSideMaxSize.map(_.max(childMaxSize)).getOrElse(childMaxSize)

    // Markers can differ only when one of them is -1, or for a cartesian product; reducing with
    // max lets a preset count win over -1.
    val partNum = List(leftPartNum, rightPartNum).flatten.distinct
    assert(isCartesianProduct || partNum.length <= 1 || partNum.contains(-1))
    (stats, maxSize, partNum.reduceOption(_.max(_)))
  }

  override def visitPhotonShuffledHashJoin(p: com.nortevik.photon.PhotonShuffledHashJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys),
      Some(p.buildSide))

  override def visitPhotonBroadcastHashJoin(p: com.nortevik.photon.PhotonBroadcastHashJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys))

  override def visitPhotonBroadcastNestedLoopJoin(
      p: com.nortevik.photon.PhotonBroadcastNestedLoopJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, None, None)

  override def visitSortMergeJoin(p: SortMergeJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys))

  override def visitShuffledHashJoin(p: ShuffledHashJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys),
      Some(p.buildSide))

  override def visitBroadcastHashJoin(p: BroadcastHashJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, Some(p.leftKeys), Some(p.rightKeys))

  override def visitBroadcastNestedLoopJoin(p: BroadcastNestedLoopJoinExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitJoin(p.output, p.joinType, p.left, p.right, None, None)

  override def visitCartesianProduct(p: CartesianProductExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    // Passing the Cross join type with no keys makes the fallback add both sides and scale the sum
    // by joinFactor.
    visitJoin(p.output, Cross, p.left, p.right, None, None, isCartesianProduct = true)

  /**
   * Sampling scales the child stats by the sampled fraction; size and marker pass through
   * unchanged.
   */
  override def visitSample(p: SampleExec): (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    (childStats.map(s => SampleEstimation.estimate(s, p.lowerBound, p.upperBound)),
      childMaxSize, childPartNum)
  }

  override def visitSort(p: SortExec): (Option[Statistics], BigInt, Option[Int]) =
    visitSortGeneric(p)

  override def visitPhotonSort(p: com.nortevik.photon.PhotonSortExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitSortGeneric(p)

  override def visitPhotonTopK(p: com.nortevik.photon.PhotonTopKExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitSortGeneric(p)

  /**
   * A sort keeps its whole input, so the input size raises the segment's max size without any
   * spill ratio; the output stats equal the child's.
   */
  private def visitSortGeneric(p: UnaryExecNode)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    // If the child stats are unknown, only the inherited max size is kept.
    val maxSize = childStats.map(_.sizeInBytes.max(childMaxSize)).getOrElse(childMaxSize)
    (childStats, maxSize, childPartNum)
  }

  /**
   * Same as visitUnion, for the union shuffle sink node.
   */
  override def visitPhotonUnionShuffleSink(p: com.nortevik.photon.PhotonUnionShuffleExchangeSinkExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val childStats = p.children.map(startNewSegment)
    val stats = if (childStats.forall(_.isDefined)) {
      Some(Statistics(childStats.map(_.get.sizeInBytes).sum))
    } else {
      None
    }
    (stats, 0, Some(-1))
  }

  /**
   * Same as visitUnion, for the other union node type.
   */
  override def visitPhotonUnion(p: com.nortevik.photon.PhotonUnionExec)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val childStats = p.children.map(startNewSegment)
    val stats = if (childStats.forall(_.isDefined)) {
      Some(Statistics(childStats.map(_.get.sizeInBytes).sum))
    } else {
      None
    }
    (stats, 0, Some(-1))
  }

  /**
   * Each child starts its own segment keyed by the child's id, matching how the rule assigns
   * segments to union children. The union reports the sum of the children's sizes only when every
   * size is known.
   */
  override def visitUnion(p: UnionExec): (Option[Statistics], BigInt, Option[Int]) = {
    val childStats = p.children.map(startNewSegment)
    val stats = if (childStats.forall(_.isDefined)) {
      Some(Statistics(childStats.map(_.get.sizeInBytes).sum))
    } else {
      None
    }
    (stats, 0, Some(-1))
  }

  override def visitWindow(p: WindowExec): (Option[Statistics], BigInt, Option[Int]) =
    tryEstimate(p)

  override def visitPhotonWindow(p: com.nortevik.photon.PhotonWindowExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    tryEstimate(p)

  /**
   * The child becomes a new segment. The exchange passes its child's stats upward and returns a
   * max size and marker that apply to the parent segment, where the rule rewrites this shuffle.
   */
  override def visitExchange(p: Exchange): (Option[Statistics], BigInt, Option[Int]) = {
    val childStats = startNewSegment(p.child)

    val (maxSize, partNum) = p match {
      case shuffle: ShuffleExchangeLike =>
        // Only hash and range shuffles, the two kinds the rule can rewrite, contribute size times
        // exchangeSpillRatio to the parent's max size.
        val maxSize = if (AutoOptimizedShuffle.isPartitioningSupported(p.outputPartitioning)) {
          childStats.map(s =>
            (BigDecimal(s.sizeInBytes) * exchangeSpillRatio).toBigInt()).getOrElse(BigInt(0))
        } else {
          BigInt(0)
        }

        // The marker decides whether the parent segment may be resized, and it is applied to this
        // shuffle.
        val partNum = shuffle.shuffleOrigin match {
          case EXECUTOR_BROADCAST =>
            // Executor broadcast shuffles don't fix the partition number of the segment.
            None
          // A shuffle whose canonical form also appears in a subquery gets -1, so both uses keep
          // the same partition count.
          case origin if (AutoOptimizedShuffle.isShuffleOriginSupported(origin) &&
            AutoOptimizedShuffle.isPartitioningSupported(p.outputPartitioning)) =>
            // For shuffle origins that can be adjusted by AutoOptimizedShuffle, the partition
            // number is left as None so that AutoOptimizedShuffle can adjust it, unless the
            // shuffle is shared with a subquery.
            if (unchangeableShuffles.contains(shuffle.canonicalized)) {
              // mark as unchangeable
              Some(-1)
            } else {
              None
            }
          // Shuffles with an unsupported origin or partitioning fix the parent segment at their
          // current partition count.
          case _ =>
            Some(p.outputPartitioning.numPartitions)
        }

        (maxSize, partNum)

      // Exchanges that are not shuffles, such as broadcasts, add no size and no marker.
      case _ => (BigInt(0), None)
    }

    (childStats, maxSize, partNum)
  }

  override def visitWholeStageCodegen(p: WholeStageCodegenExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitRunningWindowFunction(p: RunningWindowFunctionExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  /**
   * Same estimate as visitAggregate with updateMaxSize set, for the other aggregate node types,
   * which carry their grouping, result and finality flags directly.
   */
  private def visitPhotonAgg(p: com.nortevik.photon.PhotonAgg, child: SparkPlan)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(child)
    val stats = childStats.map { s =>
      val childSize = s.sizeInBytes
      // A partial aggregate is estimated as a projection onto the grouping expressions, without
      // any reduction in rows.
      if (!p.isFinalAggregate) {
        ProjectEstimation.estimate(p.output, s, p.groupingExpressions)
          .getOrElse(estimate(p.asInstanceOf[SparkPlan], Seq(s)))
      } else {
        AggregateEstimation.estimate(s, p.resultExpressions, p.groupingExpressions)
          .getOrElse {
          // A final aggregate with no grouping emits exactly one row.
          if (p.groupingExpressions.isEmpty) {
            Statistics(
              sizeInBytes = EstimationUtils.getOutputSize(p.output, outputRowCount = 1),
              rowCount = Some(1))
          } else {
            // The size is rescaled from the child's row width to the output width and then
            // multiplied by aggregateRatio. For example, 1000 bytes with a row width going from 40
            // to 20 and a ratio of 0.5 gives 250.
            val oldRowSize = EstimationUtils.getSizePerRow(child.output)
            val newRowSize = EstimationUtils.getSizePerRow(p.output)
            val size = childSize * newRowSize / oldRowSize
            Statistics(
              (BigDecimal(size) * aggregateRatio).toBigInt,
              s.rowCount.map(r => (BigDecimal(r) * aggregateRatio).toBigInt))
          }
        }
      }
    }

    // The hash table can grow with the input, so the input size times aggregateSpillRatio competes
    // with the inherited max size.
    val maxSize = childStats
      .map(s => (BigDecimal(s.sizeInBytes) * aggregateSpillRatio).toBigInt().max(childMaxSize))
      .getOrElse(childMaxSize)

    (stats, maxSize, childPartNum)
  }

  override def visitPhotonAggExec(p: com.nortevik.photon.PhotonAggExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitPhotonAgg(p, p.child)

  override def visitPhotonGroupingAggExec(p: com.nortevik.photon.PhotonGroupingAggExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitPhotonAgg(p, p.child)

  override def visitPhotonGroupingAggWithRollupExec(
      p: com.nortevik.photon.PhotonGroupingAggWithRollupExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitPhotonAgg(p, p.child)

  /**
   * Shared by the hash, object-hash and sort aggregates; only updateMaxSize differs between them.
   */
  private def visitAggregate(p: BaseAggregateExec, updateMaxSize: Boolean)
  : (Option[Statistics], BigInt, Option[Int]) = {
    val (childStats, childMaxSize, childPartNum) = visit(p.child)
    val stats = childStats.map { s =>
      val childSize = s.sizeInBytes
      if (!p.isFinalAggregate) {
        ProjectEstimation.estimate(p.output, s, p.groupingExpressions)
          .getOrElse(estimate(p, Seq(s)))
      } else {
        AggregateEstimation.estimate(s, p.resultExpressions, p.groupingExpressions)
          .getOrElse {
          if (p.groupingExpressions.isEmpty) {
            Statistics(
              sizeInBytes = EstimationUtils.getOutputSize(p.output, outputRowCount = 1),
              rowCount = Some(1))
          } else {
            val oldRowSize = EstimationUtils.getSizePerRow(p.child.output)
            val newRowSize = EstimationUtils.getSizePerRow(p.output)
            val size = childSize * newRowSize / oldRowSize
            Statistics(
              (BigDecimal(size) * aggregateRatio).toBigInt,
              s.rowCount.map(r => (BigDecimal(r) * aggregateRatio).toBigInt))
          }
        }
      }
    }

    // Sort aggregates pass false, so their input never raises the segment's max size.
    val maxSize = if (updateMaxSize) {
      childStats
        .map(s => (BigDecimal(s.sizeInBytes) * aggregateSpillRatio).toBigInt().max(childMaxSize))
        .getOrElse(childMaxSize)
    } else {
      childMaxSize
    }

    (stats, maxSize, childPartNum)
  }

  override def visitHashAggregate(p: HashAggregateExec): (Option[Statistics], BigInt, Option[Int]) =
    visitAggregate(p, updateMaxSize = true)

  override def visitObjectHashAggregate(p: ObjectHashAggregateExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    visitAggregate(p, updateMaxSize = true)

  /**
   * A sort-based aggregate keeps no hash table, so updateMaxSize is false.
   */
  override def visitSortAggregate(p: SortAggregateExec): (Option[Statistics], BigInt, Option[Int]) =
    visitAggregate(p, updateMaxSize = false)

  override def visitInputAdapter(p: InputAdapter): (Option[Statistics], BigInt, Option[Int]) =
    tryEstimate(p)

  override def visitAQEShuffleRead(p: AQEShuffleReadExec): (Option[Statistics], BigInt, Option[Int]) =
    tryEstimate(p)

  /**
   * Returns a fraction in [0, 1] from the shape of the condition, treating sub-conditions as
   * independent. With 0.1 and 0.5, And gives 0.05 and Or gives 0.55.
   */
  private def guessFilterSelectivity(condition: Expression): Double = {
    condition match {
      case And(cond1, cond2) =>
        val percent1 = guessFilterSelectivity(cond1)
        val percent2 = guessFilterSelectivity(cond2)
        percent1 * percent2
      case Or(cond1, cond2) =>
        val percent1 = guessFilterSelectivity(cond1)
        val percent2 = guessFilterSelectivity(cond2)
        // Inclusion–exclusion is used so that the overlap of the two conditions is not counted
        // twice.
        percent1 + percent2 - (percent1 * percent2)
      // Push Not down through And and Or by De Morgan's laws.
      case Not(And(cond1, cond2)) =>
        guessFilterSelectivity(Or(Not(cond1), Not(cond2)))
      case Not(Or(cond1, cond2)) =>
        guessFilterSelectivity(And(Not(cond1), Not(cond2)))
      case Not(Not(cond)) =>
        guessFilterSelectivity(cond)
      // Not of a null literal is still null
      case Not(p @ Literal(null, _)) =>
        // A negated null literal is still null, and a filter drops null rows, so the selectivity
        // is 0.
        guessSingleConditionSelectivity(p)
      // Negation complements the guess. For example, Not(IsNotNull(a)) gives 0.
      case Not(cond) =>
        1.0 - guessFilterSelectivity(cond)
      case _ =>
        guessSingleConditionSelectivity(condition)
    }
  }

  /**
   * Leaf guesses. Literal booleans are exact, equality with a literal on a non-boolean column uses
   * the equality selectivity, and everything else uses filterSelectivity.
   */
  private def guessSingleConditionSelectivity(condition: Expression): Double = condition match {
    // For Literal typed in Boolean, we know exactly if it's 1.0 or 0 percent selectivity
    case Literal(null, _) => 0.0
    case FalseLiteral => 0.0
    case TrueLiteral => 1.0
    case _: BinaryComparison => // For all other BinaryComparison
      condition match {
        // An equality on a boolean column can keep about half the rows, so it uses the general
        // selectivity and not the equality one.
        case Equality(a: Attribute, _: Literal) =>
          if (a.dataType == BooleanType) filterSelectivity else equalityFilterSelectivity
        case Equality(_: Literal, a: Attribute) =>
          if (a.dataType == BooleanType) filterSelectivity else equalityFilterSelectivity
        case _ =>
          filterSelectivity
      }
    // Otherwise, we don't know the percentage of selectivity, and we use
    // the filter selectivity as its estimation
    case IsNull(_: Attribute) => filterSelectivity // For IsNull condition
    // Treats IsNotNull as keeping every row, so it never shrinks an estimate.
    case IsNotNull(_: Attribute) => 1.0 // For IsNotNull condition
    case _ => filterSelectivity
  }

  override def visitPhotonShuffleSink(p: com.nortevik.photon.PhotonShuffleExchangeSinkExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitPhotonShuffleSource(p: com.nortevik.photon.PhotonShuffleExchangeSourceExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitPhotonAdapter(p: com.nortevik.photon.PhotonAdapter)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitPhotonBroadcastAdapter(p: com.nortevik.photon.PhotonBroadcastAdapter)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitPhotonParquetWriter(p: com.nortevik.photon.PhotonParquetWriterExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitPhotonClustering(p: com.nortevik.photon.PhotonClusteringExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitPhotonInvariantChecker(p: com.nortevik.photon.PhotonInvariantCheckerExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  /**
   * A range source reports its own stats and pins its segment with Some(-1), like the other
   * known-size leaves.
   */
  override def visitPhotonRange(p: com.nortevik.photon.PhotonRangeExec)
  : (Option[Statistics], BigInt, Option[Int]) =
    (Some(p.stats), 0, Some(-1))

  override def visitPhotonJsonScan(pjs: com.nortevik.photon.PhotonJsonFileScanExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(pjs)

  override def visitPhotonRowToColumnar(p: com.nortevik.photon.PhotonRowToColumnarExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(p)

  override def visitColumnarToRow(c: ColumnarToRowExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(c)

  override def visitAetherFileListing(alf: com.nortevik.aether.experimental.AetherFileListingExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(alf)

  override def visitAetherFileScan(afs: com.nortevik.aether.experimental.AetherFileScanLike)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(afs)

  override def visitPhotonRuntimeFilterSource(r: com.nortevik.photon.PhotonRuntimeFilterSourceExec)
  : (Option[Statistics], BigInt, Option[Int]) = tryEstimate(r)
}
