package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.physical._
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec

/**
 * The Photon physical plan for TopK, i.e., ORDER BY ... LIMIT.
 *
 * @param limit The top `limit` rows are retained and returned.
 * @param includeTies Whether to include tied rows in the results. If true, the number of rows
 *                    returned can be larger than `limit`.
 * @param global If true, this node produces the global top K; otherwise it produces the local top
 *               K in each partition.
 * @param partitionOrderCount The length of prefix of `sortOrder`, i.e., the outer sort keys, such
 *                            that it must be satisfied that the input rows from each partition are
 *                            ordered by `sortOrder[:partitionOrderCount]`.
 * @param sortOrder The sort order of the result.
 * @param photonSortOrder Photon protobuf representation of `sortOrder`, used when serializing this
 *                        plan to Photon.
 */
case class PhotonTopKExec(
    limit: Int,
    includeTies: Boolean,
    global: Boolean,
    partitionOrderCount: Int,
    sortOrder: Seq[SortOrder],
    @transient photonSortOrder: Seq[ExecNode.SortOrder],
    child: SparkPlan
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  /**
   * `photonSortOrder` is transient and not kept by Java serialization, so it is rebuilt from
   * `sortOrder`.
   */
  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonTopKExec.recompileProtos(this)
  }

  override def protoPlan(
      ctx: MarshallingContext,
      metricsMgr: PhotonMetricsManager
  ): ExecNode = {
    val nodeBuilder = ExecNode.TopKNode.newBuilder()
    photonSortOrder.foreach(nodeBuilder.addSortOrder)
    nodeBuilder.setLimit(limit)
    nodeBuilder.setIncludeTies(includeTies)
    nodeBuilder.setPartitionOrderCount(partitionOrderCount)

    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.TOPK, Nil)
      .setTopk(nodeBuilder.build())
      .build()
  }

  override def output: Seq[Attribute] = child.output

  override def outputOrdering: Seq[SortOrder] = sortOrder

  override def outputPartitioning: Partitioning = child.outputPartitioning

  /**
   * A global TopK needs its input range-ordered by the full sort order. A local TopK accepts any
   * distribution.
   */
  override def requiredChildDistribution: Seq[Distribution] = if (global) {
    OrderedDistribution(sortOrder) :: Nil
  } else {
    UnspecifiedDistribution :: Nil
  }

  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize

  override protected def stringArgsImpl: Iterator[Any] = Iterator(sortOrder)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonTopKExec =
    copy(child = newChild)
}

object PhotonTopKExec extends PhotonSortBuilder {
  def recompileProtos(plan: PhotonTopKExec): PhotonTopKExec = {
    create(
      plan,
      plan.limit,
      plan.includeTies,
      plan.global,
      plan.partitionOrderCount,
      plan.sortOrder,
      plan.child
    )
  }

  /**
   * Try to create the requested `PhotonTopKExec`, if possible, with additional project
   */
  def tryCreateWithProject(
      sourcePlan: SparkPlan,
      limit: Int,
      includeTies: Boolean,
      global: Boolean,
      partitionOrderCount: Int,
      sortOrder: Seq[SortOrder],
      projectList: Seq[NamedExpression],
      child: SparkPlan
    ): Option[PhotonizedNode] = {
    tryCreate(
      sourcePlan,
      limit,
      includeTies,
      global,
      partitionOrderCount,
      sortOrder,
      child
    ).flatMap { topKNode =>
        // The project is skipped when it would only repeat the TopK output unchanged.
        if (projectList != topKNode.output) {
          PhotonProjectExec.tryCreate(
            ProjectExec(projectList, topKNode))
        } else Some(topKNode)
    }
  }

  /**
   * Try to create the requested `PhotonTopKExec`. Returns None if TopK is not
   * supported by photon for the given input parameters.
   */
  def tryCreate(
      sourcePlan: SparkPlan,
      limit: Int,
      includeTies: Boolean,
      global: Boolean,
      partitionOrderCount: Int,
      sortOrder: Seq[SortOrder],
      child: SparkPlan
    ): Option[PhotonizedNode] = {

    // A top K on each partition, shuffled into a single partition, followed by a final top K
    for {
      (newChild, photonSortOrder) <- tryCreateSortOrderProtos(sourcePlan, sortOrder, child)
      // Each partition keeps at most `limit` rows, plus ties when `includeTies` is set, so the
      // shuffle moves few rows. For example, 8 partitions with limit 10 send at most 80 rows to
      // the single final partition.
      initialTopK = PhotonTopKExec(
        limit,
        includeTies,
        global,
        partitionOrderCount,
        sortOrder,
        photonSortOrder,
        newChild)
      // The final TopK must see every partition's candidates, so the shuffle target is
      // SinglePartition. If Photon cannot build the shuffle, the whole conversion yields None.
      photonShuffle <- createPhotonShuffle(SinglePartition, initialTopK)
      finalTopK = PhotonTopKExec(
        limit,
        includeTies,
        global,
        partitionOrderCount,
        sortOrder,
        photonSortOrder,
        photonShuffle)
      // The sort-key conversion may return a different child, so its output can differ from
      // `child.output`. A project then restores the original columns.
      addPhotonProject = !newChild.fastEquals(child)
      result <- if (addPhotonProject) {
        PhotonProjectExec.tryCreate(ProjectExec(child.output, finalTopK))
      } else {
        Some(finalTopK)
      }
    } yield result
  }

  private def createPhotonShuffle(
      outputPartitioning: Partitioning,
      child: PhotonizedNode): Option[SparkPlan] = {
    // Create a shim spark node so that we can reuse `PhotonShuffleExchangeSinkExec.tryCreate`
    val sparkShuffle = ShuffleExchangeExec(outputPartitioning, child)
    PhotonShuffleExchangeSinkExec.tryCreate(sparkShuffle).flatMap {
      photonSink =>
        val photonShuffleStage = PhotonShuffleMapStageExec(photonSink, sparkShuffle.shuffleOrigin)
        // Tags are copied from the shim exchange so they stay on the Photon stage that replaces
        // it.
        photonShuffleStage.copyTagsFrom(sparkShuffle)
        PhotonShuffleExchangeSourceExec.tryCreate(photonShuffleStage)
    }
  }

  private def create(
      sourcePlan: SparkPlan,
      limit: Int,
      includeTies: Boolean,
      global: Boolean,
      partitionOrderCount: Int,
      sortOrder: Seq[SortOrder],
      child: SparkPlan
    ): PhotonTopKExec = {

    // Only the Some case is matched. This relies on `sortOrder` having converted successfully
    // before, since `recompileProtos` is the only caller shown.
    val (newChild, photonSortOrder) =
      tryCreateSortOrderProtos(sourcePlan, sortOrder, child) match {
        case Some((newChild, photonSortOrder)) => (newChild, photonSortOrder)
      }

    PhotonTopKExec(
      limit,
      includeTies,
      global,
      partitionOrderCount,
      sortOrder,
      photonSortOrder,
      newChild)
  }

  def isPhotonTopKPlan(plan: SparkPlan): Boolean = {
    plan match {
      case _: PhotonTopKExec => true
      // This also matches a TopK wrapped in the project that `tryCreate` or `tryCreateWithProject`
      // may add.
      case PhotonProjectExec(_, _, PhotonTopKExec(_, _, _, _, _, _, _)) => true
      case _ => false
    }
  }
}
