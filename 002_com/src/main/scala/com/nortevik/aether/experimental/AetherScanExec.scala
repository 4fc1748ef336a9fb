/*
 * Describes a file scan that can only run on the native engine, and every Spark execution path
 * throws. `protoPlan` builds an AETHER_SCAN exec node whose file reader comes from the companion's
 * `createProtoFileReader`. That method serializes the relation's data and partition schemas, plus
 * the required and output schemas, through the marshalling context. It then picks a reader variant
 * from the relation's file format. Bucketing, order preservation and reuse of file listings are
 * switched off by fixed values.
 */
package com.nortevik.aether.experimental

import com.nortevik.aether.AetherNotSupportedException
import com.nortevik.photon.{NativePlanInputData, PhotonMetricsManager, PhotonizedNode}
import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.{AetherFileReader, AetherScanNode}
import com.nortevik.sql.serialization.marshalling.MarshallingContext
import com.nortevik.sql.transaction.tahoe.{DeltaParquetFileFormat, IdMapping, NameMapping, NoMapping}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet, Expression}
import org.apache.spark.sql.execution.{FileSourceScanLike, SparkPlan}
import org.apache.spark.sql.execution.{SparkOrAetherFileSourceScanBase =>
  SparkOrAetherFileSourceScanLike}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation, PartitionDirectory}
import org.apache.spark.sql.execution.datasources.json.JsonFileFormat
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.types.StructType
import org.apache.spark.util.collection.BitSet

case class AetherScanExec(
  @transient override val logicalRelation: LogicalRelation,
  override val output: Seq[Attribute],
  override val partitionFilters: Seq[Expression],
  override val dataFilters: Seq[Expression],
  @transient override val relation: HadoopFsRelation,
  override val requiredSchema: StructType,
  child: SparkPlan
  )
  extends SparkPlan
  with SparkOrAetherFileSourceScanLike
  with PhotonizedNode
  with AetherFileScanLike {

  /**
   * Declaring the whole output as produced here keeps these attributes from counting as references
   * this node needs from its input.
   */
  override def producedAttributes: AttributeSet = AttributeSet(output)

  /**
   * Lazy, so the child's output is read only on first use.
   */
  override lazy val references: AttributeSet = AttributeSet(child.output)

  override def tableIdentifier: Option[TableIdentifier] =
    // `Option` guards against the null `logicalRelation` left by `canonicalizeImpl`, which makes
    // the result None.
    Option(logicalRelation)
      .flatMap(_.catalogTable)
      .map(_.identifier)

  /**
   * Fixed values keep every bucketing and ordering feature of the scan trait off for this node.
   */
  override val disableBucketedScan: Boolean = true
  override val optionalBucketSet: Option[BitSet] = None
  override val optionalNumCoalescedBuckets: Option[Int] = None
  override val preserveInputOrderMode: Boolean = false
  override val bypassDeltaCacheForOptimize: Boolean = false

  override def reusesFileListingResultsSourceNode: Option[FileSourceScanLike] = None

  /**
   * A lazy val whose initializer throws is retried on each access, so every read throws again.
   */
  override lazy val selectedPartitions: Array[PartitionDirectory] =
    throw new UnsupportedOperationException("Can only execute with Aether, not Spark")

  override lazy val dynamicallySelectedPartitions: Array[PartitionDirectory] =
    throw new UnsupportedOperationException("Can only execute with Aether, not Spark")

  override def inputRDDs(): Seq[RDD[InternalRow]] =
    throw new UnsupportedOperationException("Can only execute with Aether, not Spark")

  override def executeInput(): RDD[NativePlanInputData] =
    throw new UnsupportedOperationException("Can only execute with Aether, not Spark")

  override def withRecompiledExprs(): PhotonizedNode = this

  /**
   * The node's own output schema becomes the reader's output schema, and `requiredSchema` is
   * passed on as the columns to read.
   */
  override def protoPlan(ctx: MarshallingContext, metricsMgr: PhotonMetricsManager): ExecNode = {
    newExecBuilder(ctx, metricsMgr, ExecNode.Tag.AETHER_SCAN, Nil)
      .setAetherScan(
        AetherScanNode.newBuilder()
          .setFileReader(AetherScanExec.createProtoFileReader(relation, schema, requiredSchema, ctx))
          .build())
      .build()
  }

  override def canonicalizeImpl(): SparkPlan = {
    // Nulling `logicalRelation` after default canonicalization removes it from case-class
    // equality, so plans that differ only there canonicalize alike.
    this.defaultCanonicalize().asInstanceOf[AetherScanExec].copy(logicalRelation = null)
  }

  override def stringArgsImpl: Iterator[Any] = defaultStringArgs

  override protected def withNewChildInternal(newChild: SparkPlan): AetherScanExec = {
    this.copy(child = newChild)
  }

  /**
   * With no catalog table the identifier part is empty, giving "AetherScan <relation> " with a
   * trailing space.
   */
  override val nodeName: String = {
    s"AetherScan $relation ${tableIdentifier.map(_.unquotedString).getOrElse("")}"
  }


}

object AetherScanExec extends Serializable {
  def createProtoFileReader(
      relation: HadoopFsRelation,
      outputSchema: StructType,
      requiredSchema: StructType,
      ctx: MarshallingContext): AetherFileReader = {

    // All four schemas are set before the format-specific part, so each reader variant carries
    // them.
    val fileReaderBuilder = AetherFileReader.newBuilder()
      .setDataSchema(structTypeToProto(relation.dataSchema, ctx))
      .setPartitionSchema(structTypeToProto(relation.partitionSchema, ctx))
      .setRequiredSchema(structTypeToProto(requiredSchema, ctx))
      .setOutputSchema(structTypeToProto(outputSchema, ctx))

    // Cases are tried in order, and a format matching none of the three listed cases throws
    // `AetherNotSupportedException`.
    relation.fileFormat match {
      case format: DeltaParquetFileFormat =>
        // Each Delta column mapping mode maps one-to-one to its proto enum, and a mode not listed
        // here would fail with a MatchError.
        val protoColumnMappingMode = format.columnMappingMode match {
          case NoMapping =>
            AetherFileReader.DeltaParquet.DeltaColumnMappingMode.NO_MAPPING
          case IdMapping =>
            AetherFileReader.DeltaParquet.DeltaColumnMappingMode.ID_MAPPING
          case NameMapping =>
            AetherFileReader.DeltaParquet.DeltaColumnMappingMode.NAME_MAPPING
        }
        fileReaderBuilder.setDeltaParquet(
          AetherFileReader.DeltaParquet.newBuilder()
            .setColumnMappingMode(protoColumnMappingMode)
            .setReferenceSchema(structTypeToProto(format.referenceSchema, ctx))
            .build()
        )
      // Plain Parquet and JSON readers carry no settings beyond the shared schemas.
      case _: ParquetFileFormat => fileReaderBuilder.setParquet(AetherFileReader.Parquet.newBuilder().build())
      case _: JsonFileFormat => fileReaderBuilder.setJson(AetherFileReader.Json.newBuilder().build())
      case _ =>
        throw new AetherNotSupportedException(s"Aether does not support FileFormat ${relation.fileFormat}")
    }

    fileReaderBuilder.build()
  }

  private def structTypeToProto(
      structType: StructType,
      ctx: MarshallingContext): com.nortevik.sql.serialization.protobuf.StructType = {
    // Takes the struct variant of the proto type that `toProto` returns for the given schema.
    ctx.toProto(structType).getStructType
  }
}
