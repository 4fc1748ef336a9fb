/*
 * Dispatches a physical query plan node to a typed handler and returns a result of type T chosen
 * by the implementer. visit matches the node's runtime class against a fixed list of row-based and
 * Photon operator types and calls the abstract visit method for the first match. Implementations
 * supply every handler plus default. visit does not walk children on its own, except for two
 * pass-through node types. A handler that needs the whole subtree must call visit on the children
 * itself, and the trait holds no state.
 */
package com.nortevik.sql.execution

import com.nortevik.aether.experimental._
import com.nortevik.photon._
import com.nortevik.sql.execution.window.RunningWindowFunctionExec

import org.apache.spark.sql.catalyst.trees.TreeNode
import org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.adaptive.AQEShuffleReadExec
import org.apache.spark.sql.execution.aggregate._
import org.apache.spark.sql.execution.exchange.Exchange
import org.apache.spark.sql.execution.joins._
import org.apache.spark.sql.execution.window.WindowExec

trait SparkPlanVisitor[T] {

  /**
   * Cases are tried top to bottom and the first matching type wins. Moving a case above a broader
   * trait case, such as LocalLimitLike or Exchange, changes which handler a node reaches.
   */
  def visit(p: SparkPlan): T = p match {
    case p: ProjectExec => visitProject(p)
    case p: PhotonProjectExec => visitPhotonProject(p)
    // Matches any Exchange subclass, so every shuffle or broadcast exchange not caught by an
    // earlier case goes to visitExchange.
    case p: Exchange => visitExchange(p)
    case p: PhotonShuffleExchangeSinkExec => visitPhotonShuffleSink(p)
    case p: PhotonUnionShuffleExchangeSinkExec => visitPhotonUnionShuffleSink(p)
    case p: PhotonShuffleExchangeSourceExec => visitPhotonShuffleSource(p)
    case p: WholeStageCodegenExec => visitWholeStageCodegen(p)
    case p: FilterExec => visitFilter(p)
    case p: PhotonFilterExec => visitPhotonFilter(p)
    case p: SortExec => visitSort(p)
    case p: PhotonSortExec => visitPhotonSort(p)
    case p: PhotonTopKExec => visitPhotonTopK(p)
    case p: ExpandExec => visitExpand(p)
    case p: PhotonExpandExec => visitPhotonExpand(p)
    case p: GenerateExec => visitGenerate(p)
    case p: PhotonGenerateExec => visitPhotonGenerate(p)
    case p: SampleExec => visitSample(p)
    case p: LocalLimitLike => visitLocalLimit(p)
    case p: GlobalLimitLike => visitGlobalLimit(p)
    case p: SortMergeJoinExec => visitSortMergeJoin(p)
    case p: ShuffledHashJoinExec => visitShuffledHashJoin(p)
    case p: PhotonShuffledHashJoinExec => visitPhotonShuffledHashJoin(p)
    case p: BroadcastHashJoinExec => visitBroadcastHashJoin(p)
    case p: PhotonBroadcastHashJoinExec => visitPhotonBroadcastHashJoin(p)
    case p: CartesianProductExec => visitCartesianProduct(p)
    case p: BroadcastNestedLoopJoinExec => visitBroadcastNestedLoopJoin(p)
    case p: PhotonBroadcastNestedLoopJoinExec => visitPhotonBroadcastNestedLoopJoin(p)
    case p: HashAggregateExec => visitHashAggregate(p)
    case p: ObjectHashAggregateExec => visitObjectHashAggregate(p)
    case p: SortAggregateExec => visitSortAggregate(p)
    case p: PhotonAggExec => visitPhotonAggExec(p)
    case p: PhotonGroupingAggExec => visitPhotonGroupingAggExec(p)
    case p: PhotonGroupingAggWithRollupExec => visitPhotonGroupingAggWithRollupExec(p)
    case p: PhotonWindowExec => visitPhotonWindow(p)
    case p: UnionExec => visitUnion(p)
    case p: PhotonUnionExec => visitPhotonUnion(p)
    case p: WindowExec => visitWindow(p)
    case p: RunningWindowFunctionExec => visitRunningWindowFunction(p)
    case p: InputAdapter => visitInputAdapter(p)
    case p: PhotonAdapter => visitPhotonAdapter(p)
    case p: PhotonBroadcastAdapter => visitPhotonBroadcastAdapter(p)
    case p: AQEShuffleReadExec => visitAQEShuffleRead(p)
    case p: ColumnarToRowExec => visitColumnarToRow(p)
    // RowToColumnarExec has no handler of its own, so the result is whatever visiting its child
    // yields. For example, a RowToColumnarExec over a FilterExec returns visitFilter's result for
    // that filter.
    case p: RowToColumnarExec => visit(p.child)
    case p: PhotonParquetWriterExec => visitPhotonParquetWriter(p)
    case p: PhotonClusteringExec => visitPhotonClustering(p)
    case p: PhotonInvariantCheckerExec => visitPhotonInvariantChecker(p)
    case p: PhotonRangeExec => visitPhotonRange(p)
    case p: PhotonRowToColumnarExec => visitPhotonRowToColumnar(p)
    case p: PhotonParquetFileScanExec => visitPhotonParquetScan(p)
    case p: PhotonJsonFileScanExec => visitPhotonJsonScan(p)
    // Listing is checked before the broader AetherFileScanLike case, so a listing node that would
    // also match the scan trait still reaches visitAetherFileListing.
    case p: AetherFileListingExec => visitAetherFileListing(p)
    case p: AetherFileScanLike => visitAetherFileScan(p)
    case p: PhotonRuntimeFilterSourceExec => visitPhotonRuntimeFilterSource(p)
    // Passed through like RowToColumnarExec, so this node adds nothing of its own to the result.
    case p: PhotonSecureViewExec => visit(p.child)
    // Sits after every named Photon case, so it fires only for PhotonizedNode types with no case
    // above, and these throw instead of falling to default. The node is cast to TreeNode to read
    // nodeName for the error message.
    case p: PhotonizedNode => throw
      QueryExecutionErrors.unsupportedPhotonNodeInSparkPlanVisitor(p.asInstanceOf[TreeNode[_]].nodeName)
    // Every remaining SparkPlan goes to default, so the match covers all inputs and cannot raise a
    // MatchError.
    case p => default(p)
  }

  def visitPhotonProject(project: PhotonProjectExec): T

  def visitProject(project: ProjectExec): T

  def visitColumnarToRow(columnarToRow: ColumnarToRowExec): T

  def visitExpand(expand: ExpandExec): T

  def visitPhotonExpand(expand: PhotonExpandExec): T

  /**
   * Fallback for every plan node that no case in visit names. Implementations decide whether to
   * recurse, return a neutral value or fail.
   */
  def default(p: SparkPlan): T

  def visitFilter(filter: FilterExec): T

  def visitPhotonFilter(filter: PhotonFilterExec): T

  def visitGenerate(generate: GenerateExec): T

  def visitPhotonGenerate(generate: PhotonGenerateExec): T

  /**
   * Receives any GlobalLimitLike rather than one concrete class, so implementations can rely only
   * on what the trait exposes or must match further.
   */
  def visitGlobalLimit(globalLimitExec: GlobalLimitLike): T

  def visitLocalLimit(localLimitExec: LocalLimitLike): T

  def visitSortMergeJoin(smj: SortMergeJoinExec): T

  def visitShuffledHashJoin(j: ShuffledHashJoinExec): T

  def visitPhotonShuffledHashJoin(j: PhotonShuffledHashJoinExec): T

  def visitBroadcastHashJoin(bhj: BroadcastHashJoinExec): T

  def visitPhotonBroadcastHashJoin(pbhj: PhotonBroadcastHashJoinExec): T

  def visitBroadcastNestedLoopJoin(p: BroadcastNestedLoopJoinExec): T

  def visitPhotonBroadcastNestedLoopJoin(p: PhotonBroadcastNestedLoopJoinExec): T

  def visitCartesianProduct(p: CartesianProductExec): T

  def visitSample(sample: SampleExec): T

  def visitSort(sort: SortExec): T

  def visitPhotonSort(sort: PhotonSortExec): T

  def visitPhotonTopK(topk: PhotonTopKExec): T

  def visitUnion(union: UnionExec): T

  def visitPhotonUnion(union: PhotonUnionExec): T

  def visitWindow(window: WindowExec): T

  def visitPhotonWindow(pw: PhotonWindowExec): T

  /**
   * Receives every Exchange subtype not caught earlier in visit, including shuffle and broadcast
   * exchanges.
   */
  def visitExchange(exchange: Exchange): T

  def visitPhotonShuffleSink(exchange: PhotonShuffleExchangeSinkExec): T

  def visitPhotonUnionShuffleSink(exchange: PhotonUnionShuffleExchangeSinkExec): T

  def visitPhotonShuffleSource(exchange: PhotonShuffleExchangeSourceExec): T

  /**
   * Called for the codegen wrapper itself; the stage inside it is not visited unless the
   * implementation calls visit on its child.
   */
  def visitWholeStageCodegen(exec: WholeStageCodegenExec): T

  def visitRunningWindowFunction(value: RunningWindowFunctionExec): T

  def visitHashAggregate(p: HashAggregateExec): T

  def visitObjectHashAggregate(p: ObjectHashAggregateExec): T

  def visitSortAggregate(p: SortAggregateExec): T

  def visitPhotonAggExec(p: PhotonAggExec): T

  def visitPhotonGroupingAggExec(p: PhotonGroupingAggExec): T

  def visitPhotonGroupingAggWithRollupExec(p: PhotonGroupingAggWithRollupExec): T

  def visitInputAdapter(adapter: InputAdapter): T

  def visitPhotonAdapter(adapter: PhotonAdapter): T

  def visitPhotonBroadcastAdapter(adapter: PhotonBroadcastAdapter): T

  def visitAQEShuffleRead(c: AQEShuffleReadExec): T

  def visitPhotonParquetWriter(p: PhotonParquetWriterExec): T

  def visitPhotonClustering(p: PhotonClusteringExec): T

  def visitPhotonInvariantChecker(p: PhotonInvariantCheckerExec): T

  def visitPhotonRange(p: PhotonRangeExec): T

  def visitPhotonParquetScan(ps: PhotonParquetFileScanExec): T

  def visitPhotonJsonScan(pjs: PhotonJsonFileScanExec): T

  def visitPhotonRowToColumnar(prc: PhotonRowToColumnarExec): T

  // Aether scans
  def visitAetherFileListing(alf: AetherFileListingExec): T

  /**
   * Receives any AetherFileScanLike node except those already routed by visit to
   * visitAetherFileListing.
   */
  def visitAetherFileScan(afs: AetherFileScanLike): T

  def visitPhotonRuntimeFilterSource(r: PhotonRuntimeFilterSourceExec): T
}
