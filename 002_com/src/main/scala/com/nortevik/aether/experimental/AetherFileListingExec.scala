package com.nortevik.aether.experimental

import com.google.protobuf.ByteString
import org.apache.commons.lang3.SerializationUtils

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{Filter, Statistics}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.CatalogFileIndex
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.execution.datasources.InMemoryFileIndex
import org.apache.spark.sql.execution.datasources.InMemoryFileIndexEdge._
import org.apache.spark.sql.execution.datasources.LogicalRelation

import com.nortevik.aether.AetherNotSupportedException
import com.nortevik.photon.{PhotonMetricsManager, NativePlanInputData, PhotonizedLeafNode, PhotonizedNode}
import com.nortevik.photon.{PhotonMetric, PhotonMetrics}
import com.nortevik.photon.proto.ExecNode
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import com.nortevik.sql.serialization.protobuf.WrappedString
import com.nortevik.sql.transaction.tahoe.util.Codec

/**
 * A physical plan node featuring Aether-optimized file listing. Used for listing data files in
 * a HadoopFsRelation, generally including partition directories; see [[AetherFileScanLike]].
 *
 * This operator can only list relations backed by an InMemoryFileIndex or a CatalogFileIndex,
 * and otherwise fails with an AetherNotSupportedException.
 */
case class AetherFileListingExec(
    @transient relation: HadoopFsRelation,
    output: Seq[Attribute],
    partitionFilters: Seq[Expression],
    @transient logicalRelation: LogicalRelation)
  extends SparkPlan with PhotonizedLeafNode {

  /**
   * Every output attribute is marked as created here, since this leaf has no child to supply them.
   */
  override def producedAttributes: AttributeSet = AttributeSet(output)

  /**
   * The file index containing prunable list of partitions. Shouldn't be used at execution time,
   * as the index should only be used on the driver for query planning.
   */
  private lazy val index: InMemoryFileIndex = relation.location match {
    // A CatalogFileIndex is narrowed to an InMemoryFileIndex holding only partitions matching
    // partitionFilters. Because the val is lazy, the unsupported-index exception is thrown on
    // first use, such as in protoPlan or aetherTaskAffinityKeys, not at construction.
    case index: InMemoryFileIndex => index
    case index: CatalogFileIndex => index.filterPartitions(partitionFilters)
    case fileIndex => throw new AetherNotSupportedException(
      s"AetherFileListingExec does not support scanning $fileIndex"
    )
  }

  override def executeInput(): RDD[NativePlanInputData] = {
    // Spark execution always fails here; the node runs only through its protoPlan.
    throw new UnsupportedOperationException("Can only execute with Aether, not Spark")
  }

  /**
   * The whole listing runs as a single Aether task.
   */
  override def aetherNumPartitions: Int = 1

  /**
   * The hash of the index's file status cache key serves as the task affinity key.
   */
  override def aetherTaskAffinityKeys: Seq[Long] =
    // Indexes with equal cache keys get equal affinity keys. Distinct keys may still collide after
    // hashing.
    Seq(index.fileStatusCacheKeyForAether.hashCode.toLong)

  /**
   * Since we're just listing files and there are no expressions in this operator,
   * we can nop on recompilation.
   */
  override def withRecompiledExprs(): PhotonizedNode = this

  override lazy val customPhotonizedNodeMetrics: Map[String, PhotonMetric] = Map(
    PhotonMetrics.aetherCacheHitSize(sparkContext),
    PhotonMetrics.aetherDiscoveredFiles(sparkContext)
  )

  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    val listFilesBuilder = ExecNode.AetherFileListingNode.newBuilder

    // Add schema used to deserialize and read files
    listFilesBuilder.setPartitionSchema(ctx.toProto(relation.partitionSchema).getStructType)

    // Without partition columns the root paths are listed, otherwise the pruned partitions.
    val partitionSpec = index.partitionSpec
    // The cache key is sent in both branches below, partitioned or not.
    listFilesBuilder.setMetadataCacheKey(
      ByteString.copyFrom(Codec.uuidToBytes(index.fileStatusCacheKeyForAether)))

    if (partitionSpec.partitionColumns.isEmpty) {
      // No partition values are attached here; each root path is listed as is.
      index.rootPaths.foreach { path =>
        listFilesBuilder.addRootPaths(ExecNode.AetherFileSystemPath.newBuilder
          .setPath(WrappedString.newBuilder().setValue(path.toString()).build())
          .build())
      }
    } else {
      // Only partitions that survive the filters become root paths. Their values are
      // Java-serialized, so the consumer must deserialize them the same way.
      index.aetherPrunePartitions(partitionFilters, partitionSpec).foreach { partitionPath =>
        listFilesBuilder.addRootPaths(ExecNode.AetherFileSystemPath.newBuilder
          .setPath(WrappedString.newBuilder().setValue(partitionPath.path.toString).build())
          .setPartitionValues(ByteString.copyFrom(
            SerializationUtils.serialize(partitionPath.values)))
          .build())
      }
    }

    // Nil children: this is a leaf in the Aether plan.
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.AETHER_LIST_FILES, Nil)
      .setAetherListFiles(listFilesBuilder.build()).build()
  }

  override def canonicalizeImpl(): SparkPlan = defaultCanonicalize()

  override def stringArgsImpl: Iterator[Any] = defaultStringArgs

  override def computeStats(): Statistics = {
    // For example, filters [a, b] give Filter(And(a, b), logicalRelation). An empty list gives the
    // relation's own unfiltered stats.
    val withFilterIfNeeded = partitionFilters
      // Reduce with the `And` conjunction
      .reduceOption(And(_, _))
      // Create filter if there is at least 1 partition filter
      .map(Filter(_, logicalRelation))
      // Fallback if no filters with default statistics of the logicalRelation
      .getOrElse(logicalRelation)
    withFilterIfNeeded.stats
  }
}
