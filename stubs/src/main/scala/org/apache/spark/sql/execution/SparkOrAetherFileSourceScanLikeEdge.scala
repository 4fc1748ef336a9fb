// Stand-in for the private Spark fork's SparkOrAetherFileSourceScanLike, the file scans of Spark
// and of the Aether engine with their relation. Stock Spark's FileSourceScanLike already has it,
// and stock Spark's package object of this package holds no alias, so callers import the alias
// as `org.apache.spark.sql.execution.SparkOrAetherFileSourceScanLikeEdge.
// SparkOrAetherFileSourceScanLike`.
// Also the fork's trait as the Aether scan mixes it in (SparkOrAetherFileSourceScanBase below).
package org.apache.spark.sql.execution

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.datasources.PartitionDirectory
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.collection.BitSet

object SparkOrAetherFileSourceScanLikeEdge {
  type SparkOrAetherFileSourceScanLike = FileSourceScanLike
}

/**
 * The fork's SparkOrAetherFileSourceScanLike as the Aether engine's file scan mixes it in: the
 * members a file scan has over its relation, without the leaf shape of Spark's own scans, since
 * the Aether scan reads its files from a child plan that lists them. The Aether scan imports it
 * as `import org.apache.spark.sql.execution.{SparkOrAetherFileSourceScanBase =>
 * SparkOrAetherFileSourceScanLike}`.
 */
trait SparkOrAetherFileSourceScanBase extends SparkPlan {
  def logicalRelation: LogicalRelation
  def relation: HadoopFsRelation
  def partitionFilters: Seq[Expression]
  def dataFilters: Seq[Expression]
  def requiredSchema: StructType
  def tableIdentifier: Option[TableIdentifier]
  def disableBucketedScan: Boolean
  def optionalBucketSet: Option[BitSet]
  def optionalNumCoalescedBuckets: Option[Int]
  def preserveInputOrderMode: Boolean
  def bypassDeltaCacheForOptimize: Boolean
  def reusesFileListingResultsSourceNode: Option[FileSourceScanLike]
  def selectedPartitions: Array[PartitionDirectory]
  def dynamicallySelectedPartitions: Array[PartitionDirectory]
  def inputRDDs(): Seq[RDD[InternalRow]]
}
