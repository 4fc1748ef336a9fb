package org.apache.spark.sql.util

import com.nortevik.spark.util.UsageLogging
import com.google.protobuf.ByteString
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogColumnStat, CatalogStatistics, CatalogTable}
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.expressions.{
  Attribute,
  Expression,
  NamedExpression,
  SortOrder
}
import org.apache.spark.sql.catalyst.plans.logical.{
  CTERelationDef,
  ColumnStat,
  Histogram,
  HistogramBin,
  LogicalPlan,
  SubqueryAlias
}
import org.apache.spark.sql.catalyst.plans.logical.{common, proto}
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.types.{AbstractDataType, StructType}
import org.apache.spark.sql.util.ProtoSerializer._
import org.apache.spark.storage.BlockData

import java.net.URI
import org.apache.hadoop.fs.Path
import org.apache.spark.sql.catalyst.plans.logical.common.{
  TablePartitionSpec,
  JavaObject,
  ObjectMapEntry
}
import org.apache.spark.sql.catalyst.plans.logical.proto.{
  CatalogColumnStatEntry,
  ColumnStatEntry,
  CteRelationDef,
  ExpressionSeq,
  StatEntry
}
import org.apache.spark.sql.catalyst.plans.logical.proto.WithCteRelations.CteRelation

/**
 * Converts provided elements of Spark Plan, Expression, etc. into their respective serialized
 * Protobuf format and back.
 */
class ProtoSerializer extends UsageLogging with Logging {

  def anonfunSerializeSQLFunction1(structType: StructType): common.StructType =
    serializeStructType(structType)

  def anonfunSerializeSQLFunction2(dataType: AbstractDataType): common.DataType =
    serializeDataType(dataType)

  def anonfunSerializeSQLFunction3(structType: StructType): common.StructType =
    serializeStructType(structType)

  /**
   * ByteString.copyFrom copies the buffer's remaining bytes, so the result does not share memory
   * with the block's buffer.
   */
  def anonfunSerializeBroadcast1(b: BlockData): ByteString = ByteString.copyFrom(b.toByteBuffer())

  def anonfunSerializeCatalogTable1(b: BucketSpec): common.BucketSpec = serializeBucketSpec(b)

  def anonfunSerializeCatalogTable2(stats: CatalogStatistics): proto.CatalogStatistics =
    serializeStatistics(stats)

  def anonfunSerializeCatalogTables1(table: CatalogTable): proto.CatalogTable =
    serializeCatalogTable(table)

  def anonfunSerializePartition1(stats: CatalogStatistics): proto.CatalogStatistics =
    serializeStatistics(stats)

  def anonfunSerializeStorage1(uri: URI): String = uri.toString

  /**
   * BigInt goes out as a decimal string because protobuf has no arbitrary-precision integer type.
   * This keeps values outside the Long range, e.g. BigInt(2).pow(70) becomes
   * "1180591620717411303424".
   */
  def anonfunSerializeStatistics1(value: BigInt): String = value.toString()

  def anonfunSerializeAttributeStats1(entry: (Attribute, ColumnStat)): StatEntry = entry match {
    // Each map entry becomes one StatEntry, with the attribute and its column statistics
    // serialized separately.
    case (k, v) => StatEntry(toOption(serializeAttr(k)), toOption(serializeColStat(v)))
  }

  def anonfunSerializeStatistics2(value: BigInt): String = value.toString()

  def anonfunSerializeColStats1(entry: (String, ColumnStat)): ColumnStatEntry = entry match {
    // The column name is kept as the key, and only the statistics value is converted.
    case (k, v) => ColumnStatEntry(toOption(k), toOption(serializeColStat(v)))
  }

  def anonfunSerializeColStat1(value: BigInt): String = value.toString()

  def anonfunSerializeColStat4(value: BigInt): String = value.toString()

  def anonfunSerializeColStat5(hist: Histogram): proto.Histogram = serializeHistogram(hist)

  def anonfunSerializeCatalogColStats1(entry: (String, CatalogColumnStat)): CatalogColumnStatEntry =
    entry match {
      case (k, v) => CatalogColumnStatEntry(toOption(k), toOption(serializeCatalogColStat(v)))
    }

  def anonfunSerializeCatalogColStat1(value: BigInt): String = value.toString()

  def anonfunSerializeCatalogColStat2(value: BigInt): String = value.toString()

  def anonfunSerializeCatalogColStat3(hist: Histogram): proto.Histogram = serializeHistogram(hist)

  def anonfunSerializeHistogram1(b: HistogramBin): proto.HistogramBin = {
    // lo, hi and ndv are always wrapped in Some, so every serialized bin has all three fields set.
    new proto.HistogramBin(Some(b.lo), Some(b.hi), Some(b.ndv))
  }

  // Byte arrays are used as they are; any other object goes through the shaded serializer.
  private def getBytes1(isInstanceOfByteArray: Boolean, obj: Object): Array[Byte] = {
    // The flag must match the runtime type of obj. If it is true for anything other than a byte
    // array, the cast throws ClassCastException. A byte array is returned as the same instance,
    // not a copy.
    if (isInstanceOfByteArray) {
      obj.asInstanceOf[Array[Byte]]
    } else {
      serializeShadeAnonObj(obj)
    }
  }

  def anonfunSerializeObjectMapEntry1(entry: (String, SQLMetric)): ObjectMapEntry = entry match {
    // Metrics are stored through the generic object serializer rather than as typed fields.
    case (k, v) => ObjectMapEntry(toOption(k), toOption(serializeObject(v)))
  }

  def anonfunSerializeExpressionEncoderOpt1(enc: ExpressionEncoder[_]): proto.ExpressionEncoder =
    serializeExpressionEncoder(enc)

  /**
   * Writes the path in URI form so the scheme and authority survive, not just the path component.
   */
  def anonfunSerializeFileStatus1(path: Path): String = path.toUri.toString

  /**
   * Called only for its side effect. The deserialized context is not returned.
   */
  def anonfunDeserializePlan1(in: proto.SerializationContext): Unit = deserializeContext(in)

  def anonfunDeserializePlan02(t: common.TableIdentifier): TableIdentifier = deserializeTableIdent(t)

  def anonfunDeserializePlan03(t: common.TableIdentifier): TableIdentifier = deserializeTableIdent(t)

  def anonfunDeserializePlan04(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan05(u: common.UnresolvedAttribute): UnresolvedAttribute =
    // nameParts is passed through without re-parsing. A part containing a dot, such as Seq("a.b"),
    // stays one part instead of splitting into "a" and "b".
    UnresolvedAttribute(u.nameParts)

  def anonfunDeserializePlan08(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan09(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan010(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan011(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan012(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan013(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan014(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan015(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan016(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan017(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan018(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan019(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan020(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan021(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan022(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan023(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  def anonfunDeserializePlan025(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan024(es: ExpressionSeq): List[Expression] =
    // Returns a List, while anonfunDeserializePlan051 returns the mapped Seq as is.
    es.expressions.map(anonfunDeserializePlan025).toList

  def anonfunDeserializePlan026(plan: proto.LogicalPlan): LogicalPlan = deserializePlan(plan)

  def anonfunDeserializePlan027(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan028(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan029(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan030(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan031(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan032(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan033(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan034(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  def anonfunDeserializePlan035(obj: JavaObject): Broadcast[_] = deserializeObject[Broadcast[_]](obj)

  def anonfunDeserializePlan036(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan037(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan038(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan039(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan040(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan041(order: proto.SortOrder): SortOrder = deserializeSortOrder(order)

  def anonfunDeserializePlan042(ret: LogicalRDD, s: proto.Statistics): Unit =
    // Runs for its side effect only. It stores the deserialized statistics as a tag on ret under
    // LogicalRDD.PLAN_STATISTICS and replaces any value already stored there.
    ret.setTagValue(LogicalRDD.PLAN_STATISTICS, deserializeStatistics(s))

  def anonfunDeserializePlan043(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan044(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan045(plan: proto.LogicalPlan): LogicalPlan = deserializePlan(plan)

  def anonfunDeserializePlan046(order: proto.SortOrder): SortOrder = deserializeSortOrder(order)

  def anonfunDeserializePlan047(cte: CteRelation): (String, SubqueryAlias) =
    // The definition must deserialize to a SubqueryAlias, or the cast throws ClassCastException.
    // The pair is keyed by the relation's alias.
    cte.getAlias -> deserializePlan(fromOption(cte.definition)).asInstanceOf[SubqueryAlias]

  def anonfunDeserializePlan048(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan049(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan050(order: proto.SortOrder): SortOrder = deserializeSortOrder(order)

  def anonfunDeserializePlan052(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan051(es: ExpressionSeq): Seq[Expression] =
    es.expressions.map(anonfunDeserializePlan052)

  def anonfunDeserializePlan053(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan054(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan055(expr: proto.Expression): Expression = deserializeExpr(expr)

  def anonfunDeserializePlan056(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan057(expr: proto.NamedExpression): NamedExpression = deserializeNamedExpr(expr)

  def anonfunDeserializePlan058(attr: common.Attribute): Attribute = deserializeAttr(attr)

  def anonfunDeserializePlan059(cteDef: CteRelationDef): CTERelationDef = deserializeCteRelationDef(cteDef)
}
