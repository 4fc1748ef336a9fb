package org.apache.spark.sql.util

import org.apache.spark.sql.catalyst.analysis.{
  FieldName => FieldNameV1,
  FieldPosition => FieldPosV1,
  PartitionSpec => V2PartitionSpec,
  ResolvedFieldName,
  ResolvedFieldPosition,
  ResolvedPartitionSpec,
  UnresolvedAttribute => UnresolvedAttributeV1,
  UnresolvedFieldName,
  UnresolvedFieldPosition,
  UnresolvedPartitionSpec
}
import org.apache.spark.sql.catalyst.{
  InternalRow,
  TableIdentifier
}
import com.google.protobuf.ByteString

import java.net.URI

import com.nortevik.spark.util.UsageLogging

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.trees.{
  CurrentOrigin,
  Origin => OriginV1
}

// Converts catalyst plans, statistics and encoders to and from their protobuf messages.
class ProtoSerializer
  extends UsageLogging with Logging {

  import ProtoSerializer._

  def deserializePartitionSpec(spec: common.TablePartitionSpec): Map[String, String] =
    deserializeStringMap(spec.spec)

  def deserializeV2PartitionSpec(spec: common.PartitionSpec): V2PartitionSpec =
    // There is no default case, so a message whose impl is neither resolved nor unresolved throws
    // a MatchError.
    spec.impl match {
      case impl if impl.isResolved =>
        val resolved = impl.resolved.get
        // Calling get on ident throws if a resolved spec arrives without one.
        val values = deserializeInternalRows(resolved.ident.get)
        // Only the first row is kept as the partition values, and an empty row list becomes
        // InternalRow.empty rather than failing on values(0).
        ResolvedPartitionSpec(resolved.names, if (values.isEmpty) InternalRow.empty else values(0),
          resolved.location)

      case impl if impl.isUnresolved =>
        val unresolved = impl.unresolved.get
        UnresolvedPartitionSpec(deserializePartitionSpec(unresolved.spec.get),
          unresolved.location)
    }

  def deserializeFieldName(name: common.FieldName): FieldNameV1 =
    // There is no default case, so an impl that is neither resolved nor unresolved throws a
    // MatchError.
    name.impl match {
      case impl if impl.isResolved =>
        val resolved = impl.resolved.get
        ResolvedFieldName(resolved.path, deserializeStructField(fromOption(resolved.field)))

      case impl if impl.isUnresolved =>
        val unresolved = impl.unresolved.get
        // Rebuild the node under the origin recorded in the message.
        CurrentOrigin.withOrigin(OriginV1(line = fromOption(unresolved.origin).line,
          startPosition = fromOption(unresolved.origin).startPosition)) {
          UnresolvedFieldName(unresolved.name)
        }
    }

  def deserializeFieldPosition(position: common.FieldPosition): FieldPosV1 =
    // There is no default case, so an impl that is neither resolved nor unresolved throws a
    // MatchError.
    position.impl match {
      case impl if impl.isResolved =>
        val resolved = impl.resolved.get
        ResolvedFieldPosition(deserializeColPosition(fromOption(resolved.position)))

      case impl if impl.isUnresolved =>
        val unresolved = impl.unresolved.get
        // Rebuild the node under the origin recorded in the message.
        CurrentOrigin.withOrigin(OriginV1(line = fromOption(unresolved.origin).line,
          startPosition = fromOption(unresolved.origin).startPosition)) {
          UnresolvedFieldPosition(deserializeColPosition(fromOption(unresolved.position)))
        }
    }

  def deserializeCatalogDatabase(db: proto.CatalogDatabase): CatalogDatabase =
    CatalogDatabase(
      fromOption(db.name),
      fromOption(db.description),
      new URI(fromOption(db.locationUri)),
      deserializeStringMap(db.properties),
      db.catalogName)

  def deserializeStorage(
    s: proto.CatalogStorageFormat) : CatalogStorageFormat = CatalogStorageFormat(
    s.locationUri.map(anonfunDeserializeStorage1),
    s.inputFormat,
    s.outputFormat,
    s.serde,
    fromOption(s.compressed),
    deserializeStringMap(s.properties))

  def deserializeStatistics(s: proto.CatalogStatistics): CatalogStatistics = CatalogStatistics(
    BigInt(fromOption(s.sizeInBytes)),
    s.rowCount.map(anonfunDeserializeStatistics1),
    deserializeCatalogColStats(s.colStats))

  def deserializeStatistics(s: proto.Statistics): Statistics = Statistics(
    BigInt(fromOption(s.sizeInBytes)),
    s.rowCount.map(anonfunDeserializeStatistics2),
    deserializeAttributeStats(s.attributeStats))

  def deserializeAttributeStats(colStats: Seq[proto.StatEntry]): AttributeMap[ColumnStat] = {
    AttributeMap(colStats.map(anonfunDeserializeAttributeStats1))
  }

  def deserializeColStat(colStat: proto.ColumnStat): ColumnStat = ColumnStat(
    colStat.distinctCount.map(anonfunDeserializeColStat1),
    colStat.minValue.map(anonfunDeserializeColStat2),
    colStat.maxValue.map(anonfunDeserializeColStat3),
    colStat.nullCount.map(anonfunDeserializeColStat4),
    colStat.avgLen,
    colStat.maxLen,
    colStat.histogram.map(anonfunDeserializeColStat5),
    fromOption(colStat.version))

  def deserializeCatalogColStats(colStats: Seq[proto.CatalogColumnStatEntry]): Map[String, CatalogColumnStat] =
    // If two entries share a column name, toMap keeps the later one.
    colStats.map(anonfunDeserializeCatalogColStats1).toMap

  def deserializeCatalogColStat(colStat: proto.CatalogColumnStat): CatalogColumnStat = CatalogColumnStat(
    colStat.distinctCount.map(anonfunDeserializeCatalogColStat1),
    colStat.minValue,
    colStat.maxValue,
    colStat.nullCount.map(anonfunDeserializeCatalogColStat2),
    colStat.avgLen,
    colStat.maxLen,
    colStat.histogram.map(anonfunDeserializeCatalogColStat3),
    fromOption(colStat.version))

  def deserializeHistogram(hist: proto.Histogram): Histogram = Histogram(
    hist.getHeight,
    hist.bins.map(anonfunDeserializeHistogram1).toArray
  )

  def deserializeFileStatus(status: requests.FileStatus): org.apache.hadoop.fs.FileStatus =
    new org.apache.hadoop.fs.FileStatus(
      status.getLength,
      status.getIsDir,
      status.getReplication,
      status.getBlockSize,
      status.getModificationTime,
      status.path.map(anonfunDeserializeFileStatus1).orNull)

  def deserializeExpressionEncoder(
    inputEncoder: proto.ExpressionEncoder): ExpressionEncoder[_] =
    new ExpressionEncoder(
      deserializeExpr(inputEncoder.getObjSerializer),
      deserializeExpr(inputEncoder.getObjDeserializer),
      deserializeClassTag(inputEncoder.getClsTag))

  def deserializeExpressionEncoderOpt(
    inputEncoderOpt: proto.ExpressionEncoderOpt): Option[ExpressionEncoder[_]] =
    // An absent encoder yields None instead of an encoder built from empty fields.
    inputEncoderOpt.encoder.map(anonfunDeserializeExpressionEncoderOpt1)

  def deserializeCteRelationDef(cteDef: proto.CteRelationDef): CTERelationDef =
    CTERelationDef(
      deserializePlan(fromOption(cteDef.child)),
      fromOption(cteDef.id))

  def anonfunGetCurrentContextProto1(entry: (String, SerializedObj)): common.ObjectMapEntry = {
    val (uuid, serializedObj) = entry
    common.ObjectMapEntry(
      toOption(uuid),
      toOption(
        common.JavaObject(
          toOption(serializedObj.isObjInstanceOfByteArray)
        ).withData(ByteString.copyFrom(serializedObj.bytes))
      )
    )
  }

  def anonfunGetCurrentContextProto2(i: Int) = {
    // The cast throws ClassCastException if the stored entry is not a proto.RDD.
    val rddProto: proto.RDD = context.canonicalRDDProtos(i).asInstanceOf[proto.RDD]
    proto.RDDEntry(toOption(i), toOption(rddProto))
  }

  def anonfunDeserializeContext1(entry: common.ObjectMapEntry): Unit =
    // Assigning by key replaces any object already stored under the same uuid.
    context.deserializedObjects(fromOption(entry.key)) =
      deserializeObject(fromOption(entry.value))

  def anonfunDeserializeContext2(entry: proto.RDDEntry): Unit =
    // Assigning by id replaces any RDD already stored under the same id.
    context.canonicalRDDs(fromOption(entry.rddId)) =
      deserializeRDD(fromOption(entry.rdd))

  def anonfunSerializePlan04(identifier: TableIdentifier) = serializeTableIdent(identifier)

  def anonfunSerializePlan05(identifier: TableIdentifier) = serializeTableIdent(identifier)

  def anonfunSerializePlan06(expr: Expression) = serializeExpr(expr)

  /**
   * Only the name parts are written for an unresolved attribute.
   */
  def anonfunSerializePlan07(attr: UnresolvedAttributeV1) = common.UnresolvedAttribute(attr.nameParts)

  def anonfunSerializePlan08(attr: Attribute) = serializeAttr(attr)

  def anonfunSerializePlan09(expr: NamedExpression) = serializeNamedExpr(expr)

  def anonfunSerializePlan010(expr: Expression) = serializeExpr(expr)

  def anonfunSerializePlan011(expr: Expression) = serializeExpr(expr)

  def anonfunSerializePlan012(attr: Attribute) = serializeAttr(attr)

  def anonfunSerializePlan013(expr: Expression) = serializeExpr(expr)

  def anonfunSerializePlan014(expr: Expression) = serializeExpr(expr)

  def anonfunSerializePlan015(expr: Expression) = serializeExpr(expr)

  def anonfunSerializePlan016(expr: Expression) = serializeExpr(expr)

}
