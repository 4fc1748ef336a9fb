/*
 * A Photon physical leaf node that scans JSON files for Spark, built from an existing
 * FileSourceScanExec through the companion's tryCreate. Both tryCreate overloads end in a single
 * constructor call and return Some. recompileProtos rebuilds a node from another node's fields by
 * that same path. The case class supplies the explain name and arguments, a canonical form for
 * comparing plans, the Aether partition and affinity values, and a copy that reuses another scan's
 * file listing under new filters.
 */
package com.nortevik.photon

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.QueryPlan
import org.apache.spark.sql.execution.FileSourceScanExec
import org.apache.spark.sql.execution.FileSourceScanExecEdge._
import org.apache.spark.sql.execution.FileSourceScanLike
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.InMemoryFileIndex
import org.apache.spark.sql.execution.datasources.InMemoryFileIndexEdge._
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.{UtilsEdge => Utils}

case class PhotonJsonFileScanExec(
    override val dataFilters: Seq[Expression],
    @transient override val logicalRelation: LogicalRelation,
    override val output: Seq[Attribute],
    override val partitionFilters: Seq[Expression],
    override val preserveInputOrderMode: Boolean,
    @transient override val relation: HadoopFsRelation,
    val dataSchema: StructType,
    override val requiredSchema: StructType,
    override val tableIdentifier: Option[TableIdentifier],
    override val bypassDeltaCacheForOptimize: Boolean = false,
    override val reusesFileListingResultsSourceNode: Option[FileSourceScanLike] = None)
  extends SparkPlan
  with FileSourceScanLike
  with SparkOrAetherPhotonJsonFileScanLike
  with PhotonizedLeafNode {

  override val nodeName: String = {
    s"PhotonJsonScan $relation ${tableIdentifier.map(_.unquotedString).getOrElse("")}"
  }

  /**
   * Reports one partition whatever the relation's file count.
   */
  override def aetherNumPartitions: Int = 1

  /**
   * Only an InMemoryFileIndex yields a key: the hash of its Aether file status cache key, widened
   * to Long. Any other location yields an empty Seq.
   */
  override def aetherTaskAffinityKeys: Seq[Long] = {
    relation.location match {
      case index: InMemoryFileIndex => Seq(index.fileStatusCacheKeyForAether.hashCode.toLong)
      case _ => Seq()
    }
  }

  override def withRecompiledExprs(): PhotonizedNode = PhotonJsonFileScanExec.recompileProtos(this)

  /**
   * Attribute ids in the output and in both filter lists are normalized against output, so two
   * scans that differ only in expression ids canonicalize alike. The transient logicalRelation is
   * nulled and tableIdentifier dropped, so neither affects the comparison.
   */
  override def canonicalizeImpl(): SparkPlan = {
    val normOutput = output.map(QueryPlan.normalizeExpressions(_, output))
    val normFilters = QueryPlan.normalizePredicates(dataFilters, output)
    val normPartitionFilters = QueryPlan.normalizePredicates(partitionFilters, output)
    new PhotonJsonFileScanExec(
      normFilters,
      null,
      normOutput,
      normPartitionFilters,
      preserveInputOrderMode,
      relation,
      dataSchema,
      requiredSchema,
      None,
      bypassDeltaCacheForOptimize,
      reusesFileListingResultsSourceNode)
  }

  /**
   * Keeps this scan's schemas and relation, swaps in the given filters, and records sourceNode as
   * the listing source.
   */
  protected def reuseFileListingResultsWithNewFilters(
      sourceNode: FileSourceScanLike,
      dataFilters: Seq[Expression],
      partitionFilters: Seq[Expression]): FileSourceScanLike = {
    // Input order is preserved only if both nodes preserve it, for example true && false gives
    // false.
    copy(
      dataFilters = dataFilters,
      partitionFilters = partitionFilters,
      preserveInputOrderMode = preserveInputOrderMode && sourceNode.preserveInputOrderMode,
      reusesFileListingResultsSourceNode = Some(sourceNode))
  }

  override def stringArgsImpl: Iterator[Any] = {
    // The location description is the index class's simple name plus metadata for its root paths,
    // built with the session's maxMetadataStringLength.
    val locationDesc = relation.location.getClass.getSimpleName +
      Utils.buildLocationMetadata(relation.location.rootPaths, conf.maxMetadataStringLength)
    Iterator(locationDesc, s"Read Schema: ${requiredSchema.catalogString}")
  }
}

object PhotonJsonFileScanExec extends PhotonizedNodeBuilder {

  def tryCreate(
      dataFilters: Seq[Expression],
      logicalRelation: LogicalRelation,
      output: Seq[Attribute],
      partitionFilters: Seq[Expression],
      preserveInputOrderMode: Boolean,
      relation: HadoopFsRelation,
      dataSchema: StructType,
      requiredSchema: StructType,
      tableIdentifier: Option[TableIdentifier],
      reusesFileListingResultsSourceNode: Option[FileSourceScanLike])
  : Option[PhotonJsonFileScanExec] = {
    Some(
      PhotonJsonFileScanExec(
        dataFilters,
        logicalRelation,
        output,
        partitionFilters,
        preserveInputOrderMode,
        relation,
        dataSchema,
        requiredSchema,
        tableIdentifier,
        reusesFileListingResultsSourceNode = reusesFileListingResultsSourceNode))
  }

  /**
   * Copies the scan's fields one by one; dataSchema comes from the relation, because
   * FileSourceScanExec is not asked for one here.
   */
  def tryCreate(f: FileSourceScanExec): Option[PhotonJsonFileScanExec] = {
    tryCreate(
      f.dataFilters,
      f.logicalRelation,
      f.output,
      f.partitionFilters,
      f.preserveInputOrderMode,
      f.relation,
      f.relation.dataSchema,
      f.requiredSchema,
      f.tableIdentifier,
      f.reusesFileListingResultsSourceNode)
  }

  /**
   * The get cannot fail, because tryCreate always returns Some.
   */
  def recompileProtos(plan: PhotonJsonFileScanExec): PhotonJsonFileScanExec = {
    tryCreate(
      plan.dataFilters,
      plan.logicalRelation,
      plan.output,
      plan.partitionFilters,
      plan.preserveInputOrderMode,
      plan.relation,
      plan.dataSchema,
      plan.requiredSchema,
      plan.tableIdentifier,
      plan.reusesFileListingResultsSourceNode
    ).get
  }
}
