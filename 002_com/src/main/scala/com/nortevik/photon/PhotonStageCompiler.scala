package com.nortevik.photon

import java.util.concurrent.atomic.AtomicInteger

import scala.collection.mutable

import com.nortevik.aether.experimental.{AetherPhotonParquetFileScanExec, AetherScanExec}
import com.nortevik.sql.DatabricksSQLConf.{PHOTON_ENABLED, PHOTON_PARQUET_WRITER_ENABLED,
  PHOTON_TOPK_ENABLED}
import com.nortevik.sql.transaction.tahoe.constraints.DeltaInvariantCheckerExec

import org.apache.spark.SparkEnv
import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight, BuildSide}
import org.apache.spark.sql.catalyst.plans._
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.execution.{ColumnarToRowExec, ExpandExec, FileSourceScanExec,
  FilterExec, GenerateExec, GlobalLimitExec, LocalLimitExec, ProjectExec, RangeExec,
  SecureViewUnaryExecNode, SortExec, SparkPlan, TakeOrderedAndProjectExec, UnionExec}
import org.apache.spark.sql.execution.adaptive.{AQEShuffleReadExec, ShuffleQueryStageExec}
import org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContextEdge.ID_TAG
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.execution.datasources.WriteFilesExec
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.exchange.{BroadcastExchangeExec, ShuffleExchangeExec,
  ShuffleExchangeLike}
import org.apache.spark.sql.execution.joins.ShuffledHashJoinExec
import org.apache.spark.sql.execution.window.WindowExec

/**
 * Compiles a physical plan to Photon: each node that Photon supports, and that the context allows,
 * is replaced by its Photon node, bottom-up; a Photon subtree whose parent is not a Photon node
 * runs as one [[PhotonResultStageExec]]. Rows that a supported node reads from a non-Photon child
 * come in through a [[PhotonRowToColumnarExec]]. An exchange of a Photon plan becomes a Photon
 * shuffle map stage, which Photon reads through a [[PhotonShuffleExchangeSourceExec]].
 */
case class PhotonStageCompiler(photonStageCompilerContext: PhotonStageCompilerContext)
    extends Rule[SparkPlan] {

  override def apply(plan: SparkPlan): SparkPlan = {
    if (!conf.getConf(PHOTON_ENABLED)) {
      return plan
    }
    // The native engine tells which expressions it supports.
    JniApi.init()
    PhotonStageCompiler.attachIDsToPlan(plan)
    val compiled = plan.transformUp {
      case p if (!p.isInstanceOf[PhotonizedNode] || p.isInstanceOf[AetherScanExec]) &&
          !p.isInstanceOf[PhotonExec] =>
        if (photonStageCompilerContext.allowPhotonize(p)) {
          PhotonStageCompiler.tryPhotonize(p).getOrElse(p)
        } else {
          p
        }
    }
    compiled match {
      // Adaptive execution runs the rule on the exchange of each query stage it makes, which must
      // stay an exchange: the stages above read it through their own sources.
      case PhotonShuffleExchangeSourceExec(mapStage: PhotonShuffleMapStageExec)
          if plan.isInstanceOf[ShuffleExchangeLike] && conf.adaptiveExecutionEnabled =>
        PhotonStageCompiler.insertResultStagesBelow(mapStage)
      case _ => PhotonStageCompiler.insertResultStages(compiled)
    }
  }
}

object PhotonStageCompiler {

  private val nextId = new AtomicInteger(0)

  /** Gives every node of the plan that has none an identifier in ID_TAG. */
  def attachIDsToPlan(plan: SparkPlan): Unit = {
    plan.foreach { node =>
      if (node.getTagValue(ID_TAG).isEmpty) {
        node.setTagValue(ID_TAG, nextId.getAndIncrement())
      }
    }
  }

  /**
   * The reasons why this cluster cannot run Photon; empty when it can. The native engine
   * allocates its memory off-heap, so off-heap memory must be enabled and sized.
   */
  def getConfigErrors: Seq[String] = {
    val env = SparkEnv.get
    if (env == null) {
      return Nil
    }
    val errors = mutable.ArrayBuffer[String]()
    if (!env.conf.getBoolean("spark.memory.offHeap.enabled", false)) {
      errors += "spark.memory.offHeap.enabled must be true"
    }
    if (env.conf.getSizeAsBytes("spark.memory.offHeap.size", "0") <= 0) {
      errors += "spark.memory.offHeap.size must be positive"
    }
    errors.toSeq
  }

  /** Whether Photon runs a broadcast hash join of this type that builds on this side. */
  def supportsBroadcastHashJoin(joinType: JoinType, buildSide: BuildSide): Boolean =
    (joinType, buildSide) match {
      case (_: InnerLike, _) => true
      case (LeftOuter | LeftSemi | LeftAnti | _: ExistenceJoin, BuildRight) => true
      case (RightOuter, BuildLeft) => true
      case _ => false
    }

  /** Whether Photon runs a broadcast nested loop join of this type that builds on this side. */
  def supportsBroadcastNestedLoopJoin(joinType: JoinType, buildSide: BuildSide): Boolean =
    supportsBroadcastHashJoin(joinType, buildSide)

  /** Whether the build side of a broadcast join is a broadcast of a Photon plan. */
  def canPhotonizeAsBroadcastJoinBuildSide(buildPlan: SparkPlan): Boolean = buildPlan match {
    case b: BroadcastExchangeExec => b.child.isInstanceOf[PhotonizedNode]
    case b: PhotonBroadcastExchangeExec => b.child.isInstanceOf[PhotonizedNode]
    case _ => false
  }

  /**
   * The rows of `plan` handed to the Photon write stage: through a [[PhotonRowToColumnarExec]]
   * when Photon reads all of the plan's column types, else through `fallback`.
   */
  def getWriteStagePhotonRowToColumnarOrFallback(
      plan: SparkPlan,
      fallback: SparkPlan): SparkPlan = {
    if (PhotonExprCompiler.supportsDataTypes(plan.output)) {
      PhotonRowToColumnarExec(plan)
    } else {
      fallback
    }
  }

  /**
   * The write of `write`, whose rows come from a plan prepared already (a table write's), as the
   * session's rules make it: Spark's write over a Photon write stage that takes in that plan, the
   * rows of each partition brought together as Spark's writer sorts them. None when Photon does
   * not write them.
   */
  def tryPhotonizeWrite(write: WriteFilesExec): Option[SparkPlan] = {
    if (!write.conf.getConf(PHOTON_ENABLED) || !write.conf.getConf(PHOTON_PARQUET_WRITER_ENABLED) ||
        !PhotonExprCompiler.supportsDataTypes(write.child.output)) {
      return None
    }
    JniApi.init()
    val rows = PhotonRowToColumnarExec(write.child)
    val clustered = if (write.partitionColumns.isEmpty) Some(rows) else {
      PhotonClusteringExec.tryCreate(write, write.partitionColumns, rows)
    }
    clustered.flatMap(c => tryPhotonize(write.withNewChildren(Seq(c)))).map(_.transformDown {
      case s: PhotonWriteStageExec => ExtendPhotonWriteStage(s)
    })
  }

  /** The Photon node of `plan`, if Photon supports it. */
  private def tryPhotonize(plan: SparkPlan): Option[SparkPlan] = plan match {
    case r: RangeExec => Some(PhotonRangeExec(r))
    case f: FilterExec => withPhotonChild(f).flatMap(PhotonFilterExec.tryCreate)
    case p: ProjectExec => withPhotonChild(p).flatMap(PhotonProjectExec.tryCreate)
    case l: LocalLimitExec => withPhotonChild(l).map(l => PhotonLocalLimitExec(l.limit, l.child))
    // A Photon limit carries no offset.
    case g: GlobalLimitExec if g.offset == 0 =>
      withPhotonChild(g).map(g => PhotonGlobalLimitExec(g.limit, g.child))
    case s: SortExec =>
      withPhotonChild(s).flatMap(s => PhotonSortExec.tryCreate(s, s.global, s.sortOrder, s.child))
    case e: ExpandExec => withPhotonChild(e).flatMap(e => PhotonExpandExec.tryCreate(e))
    // A rollup's partial aggregate over its Photon expand runs as one node, else as a plain one.
    case h @ CanPhotonizeGroupingAggregationWithRollup(projections, expandOutput, grouping,
        aggregates, aggregateAttributes, results, distribution, isStreaming, numPartitions,
        expand) =>
      PhotonGroupingAggWithRollupExec.tryCreate(h, projections, expandOutput, grouping, aggregates,
        aggregateAttributes, results, distribution, isStreaming, numPartitions, expand.child,
        Some(expand)).orElse(PhotonGroupingAggExec.tryCreate(h.asInstanceOf[HashAggregateExec]))
    case h: HashAggregateExec if h.groupingExpressions.nonEmpty =>
      withPhotonChild(h).flatMap(h => PhotonGroupingAggExec.tryCreate(h))
    case h: HashAggregateExec => withPhotonChild(h).flatMap(h => PhotonAggExec.tryCreate(h))
    case g: GenerateExec => withPhotonChild(g).flatMap(g => PhotonGenerateExec.tryCreate(g))
    // A top-K over all rows: one per partition, then one over their rows in a single partition.
    case t: TakeOrderedAndProjectExec if t.offset == 0 && t.conf.getConf(PHOTON_TOPK_ENABLED) =>
      withPhotonChild(t).flatMap(t => PhotonTopKExec.tryCreateWithProject(t, t.limit,
        includeTies = false, global = true, partitionOrderCount = 0, t.sortOrder, t.projectList,
        t.child))
    case j: ShuffledHashJoinExec =>
      withPhotonChildren(j).flatMap(j =>
        PhotonShuffledHashJoinExec.tryCreate(j, j.left, j.right, j.buildSide))
    case f: FileSourceScanExec if PhotonExprCompiler.supportsDataTypes(f.output) =>
      f.relation.fileFormat match {
        case _: ParquetFileFormat => PhotonParquetFileScanExec.tryCreate(f)
        case _: JsonFileFormat => PhotonJsonFileScanExec.tryCreate(f)
        case _ => None
      }
    // The Aether engine reads Parquet files, the table format's too, through a Photon scan.
    case s: AetherScanExec => s.relation.fileFormat match {
      case _: ParquetFileFormat if PhotonExprCompiler.supportsDataTypes(s.output) =>
        AetherPhotonParquetFileScanExec.tryCreate(s)
      case _ => None
    }
    case w: WindowExec => withPhotonChild(w).flatMap(w => PhotonWindowExec.tryCreate(w))
    case d: DeltaInvariantCheckerExec =>
      withPhotonChild(d).flatMap(d => PhotonInvariantCheckerExec.tryCreate(d))
    case CanPhotonizeBroadcastHashJoin(j, buildSide, buildPlan, _) =>
      val (left, right) = withBroadcastAdapter(j.left, j.right, buildSide, buildPlan)
      PhotonBroadcastHashJoinExec.tryCreate(j, left, right, j.joinType, buildSide, j.leftKeys,
        j.rightKeys, j.condition, j.isNullAwareAntiJoin, isExecutorBroadcast = false)
    case CanPhotonizeBroadcastNestedLoopJoin(j, buildSide, buildPlan, _) =>
      val (left, right) = withBroadcastAdapter(j.left, j.right, buildSide, buildPlan)
      PhotonBroadcastNestedLoopJoinExec.tryCreate(j, left, right, isExecutorBroadcast = false)
    // Unions, secure views and broadcasts of Photon plans. A union's children each run as a
    // Photon stage; a broadcast joined by a Photon join becomes its adapter there instead.
    case u: UnionExec if u.children.forall(_.isInstanceOf[PhotonizedNode]) =>
      Some(PhotonUnionExec(
        u.children.map(c => PhotonResultStageExec(c.asInstanceOf[PhotonizedNode]))))
    case s: SecureViewUnaryExecNode if s.child.isInstanceOf[PhotonizedNode] =>
      Some(PhotonSecureViewExec(s.name, s.child))
    case b: BroadcastExchangeExec if b.child.isInstanceOf[PhotonizedNode] =>
      Some(PhotonBroadcastExchangeExec(b.mode, b.child))
    // A shuffle of a Photon plan writes in Photon, and Photon reads it back.
    case s: ShuffleExchangeExec if s.child.isInstanceOf[PhotonizedNode] =>
      PhotonShuffleExchangeSinkExec.tryCreate(s).flatMap { sink =>
        val mapStage = PhotonShuffleMapStageExec(sink, s.shuffleOrigin)
        mapStage.copyTagsFrom(s)
        PhotonShuffleExchangeSourceExec.tryCreate(mapStage)
      }
    // With adaptive execution, the query stages of Photon shuffles and the reads of their
    // partitions.
    case s: ShuffleQueryStageExec if s.shuffle.isInstanceOf[PhotonShuffleExchangeExec] =>
      PhotonShuffleExchangeSourceExec.tryCreate(s)
    case r @ AQEShuffleReadExec(PhotonShuffleExchangeSourceExec(s: ShuffleQueryStageExec), _) =>
      PhotonShuffleExchangeSourceExec.tryCreate(r.withNewChildren(Seq(s)))
    // A Parquet write (with the native writer on) of a codec that Photon writes: a Photon write
    // stage writes the files of Spark's write; any other write stays Spark's.
    case w: WriteFilesExec if !w.isInstanceOf[PhotonWriteFilesExec] && w.bucketSpec.isEmpty &&
        w.fileFormat.isInstanceOf[ParquetFileFormat] &&
        w.conf.getConf(PHOTON_PARQUET_WRITER_ENABLED) =>
      val options = CaseInsensitiveMap(w.options)
      val codec = PhotonParquetWriterExec.getCompressionCodecClassName(options)
      val partitionColumns = AttributeSet(w.partitionColumns)
      withPhotonChild(w)
        .filter(_ => PhotonParquetWriterExec.supportedCompressionCodecs().contains(codec))
        .flatMap { p =>
          val child = clusterPartitions(p.child, partitionColumns)
          PhotonParquetWriterExec.tryCreate(w.child, p.fileFormat, p.partitionColumns,
            child.output.filterNot(partitionColumns.contains), options, child)
        }
        .map(writer => PhotonWriteFilesExec(PhotonWriteStageExec(writer), w))
    case other =>
      PhotonExplain.setUnimplementedOperator(other)
      None
  }

  /**
   * The unary plan with a Photon child: reading the rows of a non-Photon child through a Photon
   * row to columnar node; None when Photon cannot read the child's column types.
   */
  private def withPhotonChild[T <: SparkPlan](plan: T): Option[T] = plan.children match {
    case Seq(_: PhotonizedNode) => Some(plan)
    case Seq(child) if PhotonExprCompiler.supportsDataTypes(child.output) =>
      Some(plan.withNewChildren(Seq(PhotonRowToColumnarExec(child))).asInstanceOf[T])
    case _ => None
  }

  /**
   * The rows a Photon writer writes: the writer writes each partition's rows in one go, so a local
   * sort of them by partition columns alone becomes a Photon clustering, which brings the rows of
   * each partition together without ordering them.
   */
  private def clusterPartitions(plan: SparkPlan, partitionColumns: AttributeSet): SparkPlan =
    plan match {
      case s: PhotonSortExec if !s.global && s.sortOrder.nonEmpty &&
          s.sortOrder.forall(_.child match {
            case a: Attribute => partitionColumns.contains(a)
            case _ => false
          }) =>
        PhotonClusteringExec.tryCreate(s, s.sortOrder.map(_.child.asInstanceOf[Attribute]), s.child)
          .getOrElse(s)
      case other => other
    }

  /**
   * The plan with Photon children: each non-Photon child's rows are read through a Photon row to
   * columnar node; None when Photon cannot read a child's column types.
   */
  private def withPhotonChildren[T <: SparkPlan](plan: T): Option[T] = {
    if (plan.children.forall(_.isInstanceOf[PhotonizedNode])) {
      Some(plan)
    } else if (plan.children.forall(c => PhotonExprCompiler.supportsDataTypes(c.output))) {
      Some(plan.withNewChildren(plan.children.map {
        case p: PhotonizedNode => p
        case c => PhotonRowToColumnarExec(c)
      }).asInstanceOf[T])
    } else {
      None
    }
  }

  /**
   * The children of a broadcast join whose build side, a broadcast exchange over a Photon plan, is
   * replaced by a [[PhotonBroadcastAdapter]] that broadcasts the batches of that plan's stage.
   */
  private def withBroadcastAdapter(
      left: SparkPlan,
      right: SparkPlan,
      buildSide: BuildSide,
      buildPlan: SparkPlan): (SparkPlan, SparkPlan) = {
    val photonBuildPlan = buildPlan.children.head
    val adapter = PhotonBroadcastAdapter(
      PhotonResultStageExec(photonBuildPlan.asInstanceOf[PhotonizedNode]))
    buildSide match {
      case BuildLeft => (adapter, right)
      case BuildRight => (left, adapter)
    }
  }

  /**
   * Runs each topmost Photon subtree as a result stage; so too the Photon subtrees below the Spark
   * plans that a Photon subtree reads.
   */
  private def insertResultStages(plan: SparkPlan): SparkPlan = plan match {
    case p: PhotonizedNode =>
      PhotonResultStageExec(insertResultStagesBelow(p).asInstanceOf[PhotonizedNode])
    // A write stage runs its writer's Photon subtree.
    case w: PhotonWriteStageExec =>
      PhotonWriteStageExec(insertResultStagesBelow(w.child).asInstanceOf[PhotonParquetWriterExec])
    case _: PhotonExec => plan
    case other => other.mapChildren(insertResultStages)
  }

  private def insertResultStagesBelow(plan: SparkPlan): SparkPlan = plan.mapChildren {
    case p @ (_: PhotonizedNode | _: PhotonShuffleMapStageExec) => insertResultStagesBelow(p)
    case other => insertRowResultStages(other)
  }

  /**
   * Spark inserts no transitions below a Photon plan, so the result stages below the Spark plans
   * that it reads give their rows through a [[ColumnarToRowExec]].
   */
  private def insertRowResultStages(plan: SparkPlan): SparkPlan = plan match {
    case p: PhotonizedNode => ColumnarToRowExec(insertResultStages(p))
    case _: PhotonExec => plan
    case other => other.mapChildren(insertRowResultStages)
  }
}
