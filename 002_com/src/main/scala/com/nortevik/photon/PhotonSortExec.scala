/*
 * Wraps a Spark sort as a Photon operator. It keeps the Spark sort order and the matching proto
 * sort orders side by side, and marshals the protos into a SORT exec node. The companion builds
 * these nodes. tryCreate gets a possibly rewritten child plus protos from
 * tryCreateSortOrderProtos. When the child changed, it puts a Photon project on top to restore the
 * original child's columns. isPhotonSortPlan recognizes both shapes that tryCreate can return.
 */
package com.nortevik.photon

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.Tag
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions.{Attribute, SortOrder}
import org.apache.spark.sql.catalyst.plans.physical.{Distribution, OrderedDistribution, Partitioning, UnspecifiedDistribution}
import org.apache.spark.sql.execution.{ProjectExec, SparkPlan, UnaryExecNode}

case class PhotonSortExec(
  sortOrder: Seq[SortOrder],
  global: Boolean,
  @transient photonSortOrder: Seq[ExecNode.SortOrder],
  child: SparkPlan
) extends SparkPlan
    with PhotonizedNode
    with UnaryExecNode {

  /**
   * Each entry is a name-to-metric pair from PhotonMetrics. Being lazy, the map is built only on
   * first access.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    PhotonMetrics.spillEvents(sparkContext),
    PhotonMetrics.numRowsSpilled(sparkContext),
    PhotonMetrics.numBytesSpilled(sparkContext),
    PhotonMetrics.numUncompressedBytesSpilled(sparkContext),
    PhotonMetrics.peakMemoryUsage(sparkContext),
    PhotonMetrics.addBatchTime(sparkContext),
    PhotonMetrics.inCacheSortTime(sparkContext),
    PhotonMetrics.spillTime(sparkContext),
    PhotonMetrics.spilledMergeTime(sparkContext),
    PhotonMetrics.inputSizeBytes(sparkContext),
    PhotonMetrics.maxSpilledBatchSizeBytes(sparkContext),
    PhotonMetrics.numSpillBuffers(sparkContext),
    PhotonMetrics.minProducedBatchSize(sparkContext),
    PhotonMetrics.maxProducedBatchSize(sparkContext),
    PhotonMetrics.inMemoryMergeTime(sparkContext),
    PhotonMetrics.ovcIsUsed(sparkContext),
    PhotonMetrics.varLenMemorySizeBytes(sparkContext),
    PhotonMetrics.columnToRowPivotTimeNs(sparkContext)
  )

  override def protoPlan(
    ctx: MarshallingContext,
    metricsMgr: PhotonMetricsManager
  ): ExecNode = {
    val nodeBuilder = ExecNode.SortNode.newBuilder()
    // The protos are appended in the same sequence as sortOrder, so the earlier keys keep their
    // precedence.
    for (sortOrder <- photonSortOrder) {
      nodeBuilder.addSortOrder(sortOrder)
    }
    // The sort payload is attached to a generic exec node tagged SORT.
    newExecBuilder(ctx, metricsMgr, Tag.SORT, Nil).setSort(nodeBuilder.build()).build()
  }

  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonSortExec.recompileProtos(this)
  }

  /** The output of this operator preserves its child's output. */
  override def output: Seq[Attribute] = child.output

  override def outputOrdering: Seq[SortOrder] = sortOrder

  /**
   * Sorting only reorders rows inside each partition, so the child's partitioning still holds.
   */
  override def outputPartitioning: Partitioning = child.outputPartitioning

  override def requiredChildDistribution: Seq[Distribution] = {
    // A global sort needs the child range-partitioned on the sort keys, so that the sorted
    // partitions, taken in order, form one total order. A local sort accepts any distribution.
    if (global) OrderedDistribution(sortOrder) :: Nil else UnspecifiedDistribution :: Nil
  }

  override protected def canonicalizeImpl(): SparkPlan = defaultCanonicalize()

  override protected def stringArgsImpl: Iterator[Any] = {
    Iterator(sortOrder)
  }

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonSortExec =
    copy(child = newChild)
}

object PhotonSortExec extends PhotonSortBuilder {

  def recompileProtos(plan: PhotonSortExec): PhotonSortExec = {
    // The plan's own fields are passed back in. Note that create never adds the project wrapper
    // that tryCreate may add.
    PhotonSortExec.create(
      sourcePlan = plan,
      global = plan.global,
      sortOrder = plan.sortOrder,
      child = plan.child
    )
  }

  /**
   * Create a PhotonSortExec for the given sort, or return None if the sort order protos
   * cannot be created. If the child was rewritten, the sort is wrapped in a Photon project
   * that restores the original child's output.
   */
  def tryCreate(
    sourcePlan: SparkPlan,
    global: Boolean,
    sortOrder: Seq[SortOrder],
    child: SparkPlan
  ): Option[PhotonizedNode] = {
    val photonSortOrderMaybe = tryCreateSortOrderProtos(sourcePlan, sortOrder, child)
    if (photonSortOrderMaybe.isEmpty) {
      return None
    }
    // The pair holds the child to sort, which may be rewritten, and the proto sort orders for it.
    val (newChild, photonSortOrder) = photonSortOrderMaybe.get
    val photonSort = PhotonSortExec(
      sortOrder = sortOrder,
      global = global,
      photonSortOrder = photonSortOrder,
      child = newChild
    )
    // fastEquals compares the plan trees. If the child was rewritten, its output may differ from
    // what callers expect.
    val addPhotonProject = !(newChild fastEquals child)
    if (addPhotonProject) {
      // The Option from PhotonProjectExec.tryCreate is the method's result. So if the project
      // can't be built, tryCreate returns None.
      PhotonProjectExec.tryCreate(
        ProjectExec(
          projectList = child.output,
          child = photonSort
        )
      )
    } else {
      return Some(photonSort)
    }
  }

  /**
   * Like tryCreate without the project wrapper, but assumes the sort order protos can be
   * created successfully. Throws if proto creation failed for any reason.
   */
  private def create(
    sourcePlan: SparkPlan,
    global: Boolean,
    sortOrder: Seq[SortOrder],
    child: SparkPlan
  ): PhotonSortExec = {
    val (newChild, photonSortOrder) =
      // There is no None case. A failed proto build therefore throws a MatchError here.
      tryCreateSortOrderProtos(sourcePlan, sortOrder, child) match {
        case Some((resChild, resSortOrder)) => (resChild, resSortOrder)
      }
    PhotonSortExec(
      sortOrder = sortOrder,
      global = global,
      photonSortOrder = photonSortOrder,
      child = newChild
    )
  }

  def isPhotonSortPlan(plan: SparkPlan): Boolean = plan match {
    case _: PhotonSortExec => true
    // This matches the project-over-sort shape that tryCreate builds when the child was rewritten.
    case PhotonProjectExec(_, _, _: PhotonSortExec) => true
    case _ => false
  }
}
