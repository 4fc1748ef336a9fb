/*
 * Turns a Spark shuffle exchange into a Photon shuffle sink node and serializes that node as a
 * proto ShuffleSinkNode. Every companion tryCreate overload and recompileProtos go through the
 * five-argument tryCreate. That method first maps the Spark partitioning to a proto Partitioning
 * plus the partitioning the node will report, then compiles the runtime filter aggregates against
 * the same child context; if either step yields None, the result is None. The case class keeps
 * both the Spark-side values and their compiled proto forms, and protoPlan packs the proto forms
 * into the node. withRecompiledExprs and withNewOutputPartitioning rebuild the proto fields from
 * the Spark-side ones through recompileProtos.
 */
package com.nortevik.photon

import scala.jdk.CollectionConverters._

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.proto.BoundaryRow
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.{AttributeRef, Expr}
import com.nortevik.photon.{proto => pb}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.NullsFirst
import org.apache.spark.sql.catalyst.expressions.NullsLast
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.plans.physical.RangePartitioning
import org.apache.spark.sql.catalyst.plans.physical.RoundRobinPartitioning
import org.apache.spark.sql.catalyst.plans.physical.SinglePartition
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.UnaryExecNode
import org.apache.spark.sql.execution.exchange.ShuffleExchangeExec
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._

// Photon shuffle sink node. Instances are built through the companion's tryCreate, which
// translates the Spark partitioning into its Photon proto form.
case class PhotonShuffleExchangeSinkExec(
    override val outputPartitioning: Partitioning,
    @transient part: pb.Partitioning,
    child: SparkPlan)(
    val runtimeFilterExpressions: Seq[AggregateExpression] = Nil,
    val protoRuntimeFilterExprs: Seq[Expr] = Nil)
    extends SparkPlan with PhotonizedNode with UnaryExecNode {

  /**
   * The runtime filter fields sit in a second parameter list, so they are returned here so that
   * tree copies keep them; the order must match that parameter list.
   */
  override protected def otherCopyArgs: Seq[AnyRef] = {
    runtimeFilterExpressions :: protoRuntimeFilterExprs :: Nil
  }

  /**
   * A shuffle only moves rows between partitions, so the columns are the child's own.
   */
  override def output: Seq[Attribute] = child.output

  /**
   * Only numPartitions of this value is read, in protoPlan; it is a def, so the config is read
   * again on each call.
   */
  def runtimeFilterOutputPartitioning: Partitioning = {
    new RoundRobinPartitioning(
      SQLConf.get.getConf(
        DatabricksSQLConf.PHOTON_SHUFFLE_RUNTIME_FILTER_PARTITION_NUM
      )
    )
  }

  /**
   * recompileProtos calls get on its result, so this throws if the node no longer compiles under
   * the current configuration.
   */
  override def withRecompiledExprs(): PhotonizedNode = {
    PhotonShuffleExchangeSinkExec.recompileProtos(this)
  }

  override def protoPlan(
    ctx: MarshallingContext,
    metricsMgr: PhotonMetricsManager): pb.ExecNode = {
    val ssn = {
      val builder = ExecNode
        .ShuffleSinkNode
        .newBuilder()
        .setPartitioning(part)
        .setIsAetherPipelinedShuffle(false)

      // The runtime filter is emitted only when compiled aggregate expressions exist.
      if (protoRuntimeFilterExprs.nonEmpty) {
        val aggBuilder = ExecNode.AggExprs.newBuilder()
        // For each aggregate at index i, a result expression refers to column i with the
        // aggregate's type; for example, two aggregates give result references to columns 0 and 1.
        for (colIdx <- 0 to (protoRuntimeFilterExprs.length - 1)) {
          aggBuilder.addAggregateExprs(protoRuntimeFilterExprs(colIdx))

          // Reference each aggregate result by its column index.
          aggBuilder.addResultExprs(Expr
            .newBuilder()
            .setTag(Expr.Tag.ATTRIBUTE_REF)
            .setType(protoRuntimeFilterExprs(colIdx).getType)
            .setAttributeRef(
              AttributeRef
                .newBuilder()
                .setColIdx(colIdx))
            .build)
        }

        // The filter is keyed by this node's id, and its partition count comes from
        // runtimeFilterOutputPartitioning, not from the shuffle's own partitioning.
        val runtimeFilterBuilder = ExecNode
          .RuntimeFilter
          .newBuilder()
          .setRuntimeFilterId(this.id)
          .setFilterExprs(aggBuilder.build())
          .setNumPartitions(runtimeFilterOutputPartitioning.numPartitions)
        builder.setRuntimeFilter(runtimeFilterBuilder.build())
      }
      builder.build()
    }
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.SHUFFLE_SINK, Nil).
      setShuffleSink(ssn).build
  }

  /**
   * Setting part to null lets two sinks that differ only in their compiled proto canonicalize to
   * equal plans; the runtime filter fields are passed explicitly so they stay in the comparison.
   */
  override protected def canonicalizeImpl(): SparkPlan = {
    // The proto partitioning is dropped from the canonical form.
    defaultCanonicalize().asInstanceOf[PhotonShuffleExchangeSinkExec]
      .copy(part = null)(runtimeFilterExpressions, protoRuntimeFilterExprs)
  }

  /**
   * The proto fields part and protoRuntimeFilterExprs are left out of the string form.
   */
  override protected def stringArgsImpl: Iterator[Any] = {
    Iterator(outputPartitioning, runtimeFilterExpressions, child)
  }

  /**
   * Recompiling keeps part in step with the new partitioning; if the new one is a range
   * partitioning, recompileProtos reads its boundaries from the old part.
   */
  def withNewOutputPartitioning(
      newOutputPartitioning: Partitioning): PhotonShuffleExchangeSinkExec = {
    PhotonShuffleExchangeSinkExec.recompileProtos(
      copy(outputPartitioning = newOutputPartitioning)(
        runtimeFilterExpressions, protoRuntimeFilterExprs))
  }

  /**
   * Lazy, so the metric set is built once per node, on first use.
   */
  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = {
    Map(
      PhotonMetrics.numBytesWritten(sparkContext),
      PhotonMetrics.numUncompressedBytesWritten(sparkContext),
      PhotonMetrics.peakMemoryUsage(sparkContext),
      // Spill metrics
      PhotonMetrics.numBytesSpilled(sparkContext),
      PhotonMetrics.numRowsSpilled(sparkContext),
      PhotonMetrics.spillEvents(sparkContext),
      PhotonMetrics.shuffleSpillFileMergeTime(sparkContext),
      PhotonMetrics.shuffleFileWriteTime(sparkContext),
      PhotonMetrics.varLenMemorySizeBytes(sparkContext),
      PhotonMetrics.columnToRowPivotTimeNs(sparkContext),
      PhotonMetrics.shuffleRowToColumnPivotTimeNs(sparkContext),
      PhotonMetrics.memoryReservationTimeNs(sparkContext),
      PhotonMetrics.sortTimeNs(sparkContext),
      PhotonMetrics.fileIoWaitTimeNs(sparkContext),
      PhotonMetrics.compressionTimeNs(sparkContext),

      // Min and max sizes of variable-length keys
      PhotonMetrics.varLenKey1MinSize(sparkContext),
      PhotonMetrics.varLenKey1MaxSize(sparkContext),
      PhotonMetrics.varLenKey2MinSize(sparkContext),
      PhotonMetrics.varLenKey2MaxSize(sparkContext),
      PhotonMetrics.varLenKey3MinSize(sparkContext),
      PhotonMetrics.varLenKey3MaxSize(sparkContext),

      // Shuffle accumulation duration
      PhotonMetrics.shuffleAccumulationTimeNs(sparkContext),
      // Runtime filter build duration.
      PhotonMetrics.shuffleRuntimeFilterBuildTimeNs(sparkContext),
      // Runtime filter write duration.
      PhotonMetrics.shuffleRuntimeFilterWriteTimeNs(sparkContext),
      // Runtime filter sizes.
      PhotonMetrics.shuffleRuntimeFilterBytes(sparkContext),
      PhotonMetrics.shuffleRuntimeFilterUncompressedBytes(sparkContext),

      // Partition information
      PhotonMetrics.numShufflePartitions(sparkContext),
      PhotonMetrics.shufflePartitioningType(sparkContext),
      PhotonMetrics.samplingAndRangeBoundaryCalculationTime(sparkContext),
      PhotonMetrics.shufflePartitionExpressionEvalTime(sparkContext),
      PhotonMetrics.shuffleChecksumExpressionEvalTime(sparkContext)
    )
  }

  /**
   * The second parameter list is passed explicitly; leaving it out would reset the runtime filter
   * fields to their Nil defaults.
   */
  override protected def withNewChildInternal(newChild: SparkPlan): PhotonShuffleExchangeSinkExec =
    copy(child = newChild)(runtimeFilterExpressions, protoRuntimeFilterExprs)
}

object PhotonShuffleExchangeSinkExec extends PhotonizedNodeBuilder {
  /**
   * Checks if the given data type is supported in range partitioning.
   */
  def isTypeSupportedInRangePartitioning(dataType: DataType): Boolean = {
    dataType match {
      case BooleanType | ByteType | ShortType | IntegerType | LongType | DateType | TimestampType |
        FloatType | DoubleType | StringType | BinaryType => true

      // The DecimalType() extractor matches every precision and scale.
      case DecimalType() => true

      // NullType, CalendarIntervalType, ArrayType, MapType, StructType are not supported.
      case _ => false
    }
  }

  // Convert Spark partitioning expression values to Photon.
  def tryCreate(plan: ShuffleExchangeExec): Option[PhotonShuffleExchangeSinkExec] = {
    // A fresh shuffle has no range boundaries yet and, here, no runtime filter.
    tryCreate(plan, plan.outputPartitioning, Seq.empty, Seq.empty, plan.child)
  }

  def tryCreate(
      plan: ShuffleExchangeExec,
      runtimeFilterExpressions: Seq[AggregateExpression]): Option[PhotonShuffleExchangeSinkExec] = {
    tryCreate(
      plan, plan.outputPartitioning, Seq.empty, runtimeFilterExpressions, plan.child)
  }

  /**
   * Recompiles the protobuf fields of the given node, keeping the range boundaries of a range
   * partitioning.
   */
  def recompileProtos(plan: PhotonShuffleExchangeSinkExec): PhotonShuffleExchangeSinkExec = {
    // Only a range partitioning carries boundaries; they are taken from the existing proto so they
    // survive the rebuild.
    val protoRangeBoundaries = plan.outputPartitioning match {
      case _: RangePartitioning => plan.part.getRangePartitioning.getRangeBoundariesList.asScala
      case _ => Seq.empty[BoundaryRow]
    }
    // get throws if the partitioning no longer compiles, for example when range partitioning has
    // been turned off in the config and the single-partition fallback is off too.
    tryCreate(
      plan,
      plan.outputPartitioning,
      protoRangeBoundaries,
      plan.runtimeFilterExpressions,
      plan.child)
      .get
  }

  /**
   * Builds a sink with a partitioning other than the source plan's own, with no boundaries and no
   * runtime filter.
   */
  def tryCreate(
      sourcePlan: SparkPlan, outputPartitioning: Partitioning,
      child: SparkPlan): Option[PhotonShuffleExchangeSinkExec]
  = {
    PhotonShuffleExchangeSinkExec.tryCreate(sourcePlan, outputPartitioning,
      Seq.empty, Seq.empty, child)
  }

  def tryCreate(
      sourcePlan: SparkPlan,
      outputPartitioning: Partitioning,
      protoRangeBoundaries: Seq[BoundaryRow],
      runtimeFilterExpressions: Seq[AggregateExpression],
      child: SparkPlan
  ): Option[PhotonShuffleExchangeSinkExec] = {
    // Each case yields an optional pair of the proto partitioning and the Spark partitioning the
    // node will report, which can differ from the input.
    val partAndOutputPartitioning = outputPartitioning match {
      case SinglePartition =>
        Some(
          pb
            .Partitioning
            .newBuilder()
            .setTag(pb.Partitioning.Tag.SINGLE_PARTITIONING)
            .build,
          outputPartitioning
        )

      // Hash expressions are compiled against the child's output, since they are evaluated on the
      // rows the child produces.
      case HashPartitioning(expressions, numPartitions) =>
        val exprCtx: ExprContext = PhotonExprCompiler.ExprContext.fromPlan(child)
        withPhotonizedExprs(
          sourcePlan,
          Seq(expressions -> exprCtx)
        ) { case Seq(protoExprs) =>
          val hp = pb
            .HashPartitioning
            .newBuilder()
            .setNumPartitions(numPartitions)
          // Expressions are added in Spark's order, so their positions match the Spark-side
          // partitioning.
          protoExprs.foreach(hp.addPartitioningExprs)
          pb
            .Partitioning
            .newBuilder()
            .setTag(pb.Partitioning.Tag.HASH_PARTITIONING)
            .setHashPartitioning(hp.build)
            .build -> outputPartitioning // no change to partitioning
        }

      // Range partitioning is only used when it is enabled in the Photon configs, Aether is
      // disabled, and all sort keys have supported types.
      case RangePartitioning(ordering, numPartitions) if (
        SQLConf.get.getConf(DatabricksSQLConf.PHOTON_RANGE_PARTITIONING_ENABLED) &&
        !SQLConf.get.getConf(DatabricksSQLConf.AETHER_ENABLED) &&
        ordering.size > 0 &&
        ordering.forall(ord => isTypeSupportedInRangePartitioning(ord.child.dataType))) =>

        val exprCtx: ExprContext = PhotonExprCompiler.ExprContext.fromPlan(child)
        withPhotonizedExprs(
          sourcePlan,
          Seq(ordering.map(_.child) -> exprCtx)
        ) { case Seq(protoExprs) =>
          // Each compiled expression is paired with its sort order by position; zip stops at the
          // shorter sequence.
          val photonSortOrder: Seq[pb.ExecNode.SortOrder] = protoExprs.zip(ordering).map {
            case (expr, sortOrder) =>
              val builder = pb
                .ExecNode
                .SortOrder
                .newBuilder()
                .setChild(expr)
                .setAscending(sortOrder.isAscending)
                .setStructFieldToParentDistance(0) // always set to 0
              // Spark has only these two null orderings, so the match covers every case.
              val nullFirst = sortOrder.nullOrdering match {
                case NullsFirst => true
                case NullsLast => false
              }
              builder.setNullsFirst(nullFirst).build
          }

          val rp = pb
            .RangePartitioning
            .newBuilder()
            .setNumPartitions(numPartitions)

          // With boundaries from tryCreate(plan), the list is empty and no boundaries are added;
          // with boundaries from recompileProtos, they are copied over unchanged.
          protoRangeBoundaries.foreach(rp.addRangeBoundaries)
          photonSortOrder.foreach(rp.addOrderingExprs)
          pb
            .Partitioning
            .newBuilder()
            .setTag(pb.Partitioning.Tag.RANGE_PARTITIONING)
            .setRangePartitioning(rp.build)
            .build -> outputPartitioning // no change to partitioning
        }

      // Optionally treats any other range partitioning as a single partition.
      case _: RangePartitioning if (
        sourcePlan.conf.getConf(DatabricksSQLConf.PHOTON_EXPERIMENTAL_SINGLE_RANGE_PARTITION_ENABLED)
        ) =>
        // Any range partitioning that fails the guard above, for example one with a MapType sort
        // key, ends up here when the flag is on, and the node then reports SinglePartition to its
        // parents.
        Some(
          pb.Partitioning.newBuilder().setTag(pb.Partitioning.Tag.SINGLE_PARTITIONING).build,
          SinglePartition
        )

      // Covers round-robin and every other partitioning, including range partitioning when both
      // range paths are off.
      case _ =>
        // Other partitionings are not supported.
        PhotonExplain.setUnimplementedOperator(sourcePlan)
        None
    }

    // Runtime filter expressions are compiled against the same child context as the partitioning.
    // None is returned if they cannot be compiled even when the partitioning could.
    partAndOutputPartitioning.flatMap {
      // The context is rebuilt from the same child, so the filter aggregates see the same column
      // layout as the partitioning expressions.
      case (part, newOutputPartitioning) =>
        val exprCtx: ExprContext = PhotonExprCompiler.ExprContext.fromPlan(child)
        withPhotonizedExprs(
          sourcePlan,
          Seq(runtimeFilterExpressions -> exprCtx)
        ) { case Seq(protoAggExprs) =>
            // protoPlan emits a runtime filter only when protoAggExprs is non-empty.
            PhotonShuffleExchangeSinkExec(
              newOutputPartitioning,
              part,
              child)(
              runtimeFilterExpressions = runtimeFilterExpressions,
              protoRuntimeFilterExprs = protoAggExprs
            )
        }
    }
  }
}
