/*
 * A Photon Parquet scan node whose file listing comes from a child plan instead of the driver, and
 * whose protobuf plan carries an extra Aether file-scan section. The companion builds it by
 * calling PhotonParquetFileScanExec.tryCreate and keeping only that result's requiredDataFilters,
 * and recompileProtos reruns the same path on an existing node. Canonicalization nulls the logical
 * relation and normalizes all three filter lists against scanOutput.
 */
package com.nortevik.aether.experimental

import com.nortevik.photon.{PhotonMetricsManager, PhotonParquetFileScanExec, PhotonizedNode, PhotonizedNodeBuilder, SparkOrAetherPhotonParquetFileScanLike}
import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.DatabricksSQLConf.AETHER_FILE_SCAN_TARGET_PREFETCH_DEPTH
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSeq, Expression}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.expressions.FileSourceConstantMetadataAttribute
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.PartitionDirectory
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.types.StructType

/**
 * The child is whatever plan tryCreate received as metadataPlan, and withNewChildInternal replaces
 * only that field.
 */
case class AetherPhotonParquetFileScanExec(
    @transient override val logicalRelation: LogicalRelation,
    override val scanOutput: Seq[Attribute],
    override val partitionFilters: Seq[Expression],
    override val dataFilters: Seq[Expression],
    /**
     * Filters that are not fully applied to the given source.
     */
    override val requiredDataFilters: Seq[Expression],
    @transient override val relation: HadoopFsRelation,
    override val requiredSchema: StructType,
    //
    // Aether Specific Fields
    //
    child: SparkPlan
  ) extends SparkOrAetherPhotonParquetFileScanLike with AetherFileScanLike {

  /**
   * Option guards the null logicalRelation left by canonicalizeImpl, so a canonical node yields
   * None instead of throwing.
   */
  override def tableIdentifier: Option[TableIdentifier] = {
    Option(logicalRelation).flatMap(_.catalogTable.map(_.identifier))
  }

  override val preserveInputOrderMode: Boolean = false

  // The files are listed by the child plan, not on the driver: no driver metrics.
  override def driverMetrics: Map[String, SQLMetric] = Map.empty

  /** The partitions of the relation that the partition filters select. */
  @transient override protected lazy val dynamicallySelectedPartitions: Array[PartitionDirectory] =
    // Being transient and lazy, the listing runs on first access and is not carried when the node
    // is serialized.
    relation.location.listFiles(partitionFilters, dataFilters).toArray

  /**
   * Keeps only output attributes matched by FileSourceConstantMetadataAttribute and unwraps each
   * one; the result is empty when no such columns are scanned.
   */
  override def fileConstantMetadataColumns: Seq[AttributeReference] = scanOutput.collect {
    case FileSourceConstantMetadataAttribute(attr) => attr
  }

  override protected lazy val metadata: Map[String, String] = photonScanMetadata
  override val bypassDeltaCacheForOptimize: Boolean = false

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    // Only the exact string "true" counts; a missing option or any other value such as "TRUE"
    // gives false.
    val isDeltaLogScan = relation.options.getOrElse("isDeltaLogScan", "false") == "true"
    // Starts from the parent's proto so every field it sets is kept, then adds the Aether section
    // to the file scan builder.
    val builder = super.protoPlan(ctx, metricsMgr).toBuilder
    builder.getFileScanBuilder
      .setAetherFileScan(
        ExecNode.FileScanNode.AetherFileScan.newBuilder
          // Delta sources and Delta log scans get their file status reconstructed.
          .setReconstructFileStatus(this.isDeltaSource || isDeltaLogScan)
          .setTargetPrefetchDepth(conf.getConf[Long](AETHER_FILE_SCAN_TARGET_PREFETCH_DEPTH))
          .build()
      )
    builder.build()
  }

  override val nodeName: String = {
    s"AetherPhotonScan ${relation}"
  }

  override protected def withNewChildInternal(newChild: SparkPlan): AetherPhotonParquetFileScanExec = {
    copy(child = newChild)
  }

  override def withRecompiledExprs(): PhotonizedNode = {
    AetherPhotonParquetFileScanExec.recompileProtos(this)
  }

  /**
   * Canonicalizes in two steps: default canonicalization first, then the filters are normalized
   * against scanOutput so attribute ids no longer affect equality.
   */
  override def canonicalizeImpl(): SparkPlan = {
    val qual = defaultCanonicalize()
      .asInstanceOf[AetherPhotonParquetFileScanExec]
    val normalizedPartitionFilters = QueryPlan.normalizePredicates(
      partitionFilters,
      AttributeSeq(scanOutput)
    )

    val normalizedDataFilters = QueryPlan.normalizePredicates(
      dataFilters, AttributeSeq(scanOutput)
    )

    val normalizedRequiredDataFilters = QueryPlan.normalizePredicates(
      requiredDataFilters, AttributeSeq(scanOutput)
    )

    // Nulling logicalRelation stops two canonical forms from differing only by relation instance.
    qual.copy(
      logicalRelation = null,
      partitionFilters = normalizedPartitionFilters,
      dataFilters = normalizedDataFilters,
      requiredDataFilters = normalizedRequiredDataFilters
    )
  }

  /**
   * Only the partition and data filters appear in the node's string arguments; requiredDataFilters
   * are left out.
   */
  override protected def stringArgsImpl: Iterator[Any] = {
    Iterator(partitionFilters, dataFilters)
  }
}

object AetherPhotonParquetFileScanExec extends PhotonizedNodeBuilder {
  def recompileProtos(plan: AetherPhotonParquetFileScanExec): AetherPhotonParquetFileScanExec = {
    // Passes the plan's own fields back through tryCreate; .get throws if the Photon check now
    // rejects them.
    tryCreate(
      plan,
      plan.logicalRelation,
      plan.scanOutput,
      plan.partitionFilters,
      plan.dataFilters,
      plan.relation,
      plan.requiredSchema,
      plan.child
    ).get
  }

  /**
   * Uses the AetherScanExec's output as scanOutput and its child as the metadata plan.
   */
  def tryCreate(plan: AetherScanExec): Option[AetherPhotonParquetFileScanExec] = {
    tryCreate(
      plan,
      plan.logicalRelation,
      plan.output,
      plan.partitionFilters,
      plan.dataFilters,
      plan.relation,
      plan.requiredSchema,
      plan.child
    )
  }

  def tryCreate(
    sourcePlan: SparkPlan,
    logicalRelation: LogicalRelation,
    output: Seq[Attribute],
    partitionFilters: Seq[Expression],
    dataFilters: Seq[Expression],
    relation: HadoopFsRelation,
    requiredSchema: StructType,
    metadataPlan: SparkPlan
    ): Option[AetherPhotonParquetFileScanExec] = {
    // The Photon scan built here is used only for its requiredDataFilters and is then dropped;
    // when this call returns None, so does tryCreate.
    PhotonParquetFileScanExec.tryCreate(
      sourcePlan,
      dataFilters,
      logicalRelation,
      output,
      partitionFilters,
      false,
      relation,
      requiredSchema,
      None,
      None
    ).map( sparkScan =>
      AetherPhotonParquetFileScanExec(
        logicalRelation,
        output,
        partitionFilters,
        dataFilters,
        sparkScan.requiredDataFilters,
        relation,
        requiredSchema,
        metadataPlan)
    )
  }
}
