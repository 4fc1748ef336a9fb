// Helpers that delegate to the serializer's instance methods, plus small conversions,
// used when building the plan protos.
package org.apache.spark.sql.util

import java.util.Date

import com.nortevik.service.PlaceholderTimeTravelInfo
import com.nortevik.spark.util.UsageLogging
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.{PartitionCoalescer, RDD}
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis.{FieldName, FieldPosition, PartitionSpec}
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogTable, FunctionResource}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference, Expression, NamedExpression, SortOrder, WindowSpecDefinition}
import org.apache.spark.sql.catalyst.plans.logical.{common, proto, DeltaMergeIntoClause, QualifiedColType, Statistics}
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.connector.catalog.{CatalogPlugin, Identifier, TableChange}
import org.apache.spark.sql.connector.expressions.{ApplyTransform, NamedReference, Transform}
import org.apache.spark.sql.execution.ShufflePartitionSpec
import org.apache.spark.sql.types.{AbstractDataType, StructField, StructType}

/**
 * Every method here forwards a single value to the matching serialize* method or makes a small
 * conversion, and keeps no state. Several share an identical body but stay separate entry points,
 * so editing one leaves its twins unchanged.
 */
class ProtoSerializer extends UsageLogging with Logging {

  def anonfunSerializePlan0109(pos: TableChange.ColumnPosition): common.ColPosition = {
    serializeColPosition(pos)
  }

  def anonfunSerializePlan0110(field: StructField): common.StructField = {
    serializeStructField(field)
  }

  def anonfunSerializePlan0111(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0112(spec: Map[String, String]): common.TablePartitionSpec = {
    serializePartitionSpec(spec)
  }

  def anonfunSerializePlan0113(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0114(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }

  def anonfunSerializePlan0115(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }

  def anonfunSerializePlan0116(identifier: TableIdentifier): common.TableIdentifier = {
    serializeTableIdent(identifier)
  }

  def anonfunSerializePlan0117(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0118(identifier: TableIdentifier): common.TableIdentifier = {
    serializeTableIdent(identifier)
  }

  def anonfunSerializePlan0119(opt: (String, Option[String])): proto.ColumnOption = {
    serializeColumnOption(opt)
  }

  /**
   * The strings are wrapped as they stand, with no per-element conversion.
   */
  def anonfunSerializePlan0120(c: Seq[String]): common.StringSeq = {
    new common.StringSeq(c)
  }

  def anonfunSerializePlan0121(structType: StructType): common.StructType = {
    serializeStructType(structType)
  }

  def anonfunSerializePlan0122(clause: DeltaMergeIntoClause): proto.MergeIntoClause = {
    serializeMergeIntoClause(clause)
  }

  def anonfunSerializePlan0123(structType: StructType): common.StructType = {
    serializeStructType(structType)
  }

  def anonfunSerializePlan0124(clause: DeltaMergeIntoClause): proto.MergeIntoClause = {
    serializeMergeIntoClause(clause)
  }

  def anonfunSerializePlan0125(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0126(a: AttributeReference): common.AttributeReference = {
    serializeAttrRef(a)
  }

  def anonfunSerializePlan0127(table: CatalogTable): proto.CatalogTable = {
    serializeCatalogTable(table)
  }

  def anonfunSerializePlan0128(tt: PlaceholderTimeTravelInfo): proto.PlaceholderTimeTravelInfo = {
    serializePlaceholderTimeTravelInfo(tt)
  }

  def anonfunSerializePlan0129(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0130(a: AttributeReference): common.AttributeReference = {
    serializeAttrRef(a)
  }

  /**
   * Only the catalog's name is kept, not the plugin itself, so a plugin must be resolvable again
   * by that name. A null plugin throws.
   */
  def anonfunSerializePlan0131(plugin: CatalogPlugin): String = {
    plugin.name()
  }

  def anonfunSerializePlan0132(id: Identifier): proto.Identifier = {
    serializeIdentifier(id)
  }

  def anonfunSerializePlan0133(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0134(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0135(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0137(expr: NamedExpression): proto.NamedExpression = {
    serializeNamedExpr(expr)
  }

  /**
   * Each element is serialized through anonfunSerializePlan0137, and map keeps the input order. An
   * empty sequence gives a NamedExpressionSeq built from an empty sequence.
   */
  def anonfunSerializePlan0136(exprs: Seq[NamedExpression]): proto.NamedExpressionSeq = {
    new proto.NamedExpressionSeq(exprs.map { e => anonfunSerializePlan0137(e) })
  }

  def anonfunSerializePlan0138(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }

  def anonfunSerializePlan0139(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }

  /**
   * The pattern always matches, since any two-element tuple fits. The definition is serialized
   * before the entry is built, so an exception from serializeWindowSpecDefinition leaves no
   * partial entry.
   */
  def anonfunSerializePlan0140(tuple: (String, WindowSpecDefinition)): proto.WindowSpecDefinitionMapEntry = {
    tuple match {
      case (key, value) => new proto.WindowSpecDefinitionMapEntry(ProtoSerializer.toOption(key),
        ProtoSerializer.toOption(serializeWindowSpecDefinition(value)))
    }
  }

  def anonfunSerializePlan0141(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0142(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0143(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0144(spec: Map[String, String]): common.TablePartitionSpec = {
    serializePartitionSpec(spec)
  }

  def anonfunSerializePlan0145(spec: PartitionSpec): common.PartitionSpec = {
    serializeV2PartitionSpec(spec)
  }

  def anonfunSerializePlan0146(spec: PartitionSpec): common.PartitionSpec = {
    serializeV2PartitionSpec(spec)
  }

  def anonfunSerializePlan0147(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0148(spec: PartitionSpec): common.PartitionSpec = {
    serializeV2PartitionSpec(spec)
  }

  def anonfunSerializePlan0149(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0150(spec: PartitionSpec): common.PartitionSpec = {
    serializeV2PartitionSpec(spec)
  }

  def anonfunSerializePlan0151(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  /**
   * The map's entries are converted by ProtoSerializer.serializeStringMap before wrapping.
   */
  def anonfunSerializePlan0152(props: Map[String, String]): common.StringMapEntryArray = {
    new common.StringMapEntryArray(ProtoSerializer.serializeStringMap(props))
  }

  def anonfunSerializePlan0153(spec: Map[String, String]): common.TablePartitionSpec = {
    serializePartitionSpec(spec)
  }

  def anonfunSerializePlan0154(name: FieldName): common.FieldName = {
    serializeFieldName(name)
  }

  def anonfunSerializePlan0155(dataType: AbstractDataType): common.DataType = {
    serializeDataType(dataType)
  }

  def anonfunSerializePlan0156(position: FieldPosition): common.FieldPosition = {
    serializeFieldPosition(position)
  }

  def anonfunSerializePlan0157(col: QualifiedColType): common.QualifiedColType = {
    serializeQualifiedColType(col)
  }

  def anonfunSerializePlan0158(col: QualifiedColType): common.QualifiedColType = {
    serializeQualifiedColType(col)
  }

  def anonfunSerializePlan0159(spec: Map[String, String]): common.TablePartitionSpec = {
    serializePartitionSpec(spec)
  }

  def anonfunSerializePlan0160(attr: Attribute): common.Attribute = {
    serializeAttr(attr)
  }

  def anonfunSerializePlan0161(f: FunctionResource): common.FunctionResource = {
    serializeFunctionResources(f)
  }

  /**
   * This is true only for ApplyTransform instances. A null transform yields false rather than
   * throwing, since isInstanceOf on null is false.
   */
  def anonfunSerializePlan0162(transform: Transform): Boolean = {
    transform.isInstanceOf[ApplyTransform]
  }

  def anonfunSerializePlan0163(t: Transform): common.Transform = {
    serializeV2Transform(t)
  }

  def anonfunSerializePlan0164(t: Transform): common.Transform = {
    serializeV2Transform(t)
  }

  def anonfunSerializePlan0165(t: Transform): common.Transform = {
    serializeV2Transform(t)
  }

  def anonfunSerializePlan0166(t: Transform): common.Transform = {
    serializeV2Transform(t)
  }

  def anonfunSerializeDeltaTableIdent1(identifier: TableIdentifier): common.TableIdentifier = {
    serializeTableIdent(identifier)
  }

  def anonfunSerializePlaceholderTimeTravelInfo1(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }

  /**
   * The match is an exact, case-sensitive string equality. Scala's == on String is null-safe, so a
   * null name only equals a null capName, but a null capability throws.
   */
  def anonfunSerializeTableCapability1(capName: String, capability: proto.TableCapability): Boolean = {
    capability.name == capName
  }

  def anonfunSerializeV2Transform1(ref: NamedReference): common.NamedReference = {
    serializeNamedReference(ref)
  }

  def anonfunSerializeV2Transform2(ref: NamedReference): common.NamedReference = {
    serializeNamedReference(ref)
  }

  def anonfunSerializeV2TablePlaceholder1(t: Transform): common.Transform = {
    serializeV2Transform(t)
  }

  /**
   * The connector TableCapability is fully qualified because the short name TableCapability here
   * refers to the proto type.
   */
  def anonfunSerializeV2TablePlaceholder2(
      tableCapability: org.apache.spark.sql.connector.catalog.TableCapability): proto.TableCapability = {
    serializeTableCapability(tableCapability)
  }

  def anonfunSerializeQualifiedColType1(name: FieldName): common.FieldName = {
    serializeFieldName(name)
  }

  def anonfunSerializeQualifiedColType2(position: FieldPosition): common.FieldPosition = {
    serializeFieldPosition(position)
  }

  def anonfunSerializeHiveTable1(a: AttributeReference): common.AttributeReference = {
    serializeAttrRef(a)
  }

  def anonfunSerializeHiveTable2(a: AttributeReference): common.AttributeReference = {
    serializeAttrRef(a)
  }

  def anonfunSerializeHiveTable3(stats: Statistics): proto.Statistics = {
    serializeStatistics(stats)
  }

  def anonfunSerializeRDDOrNull1(rdd: RDD[InternalRow]): proto.RDD = {
    serializeRDD(rdd)
  }

  def anonfunSerializeRDDListOrNull1(rdd: RDD[InternalRow]): proto.RDD = {
    serializeRDD(rdd)
  }

  /**
   * The wildcard type lets a ClassTag of any element type be serialized through one method.
   */
  def anonfunSerializeRDD06(classTag: scala.reflect.ClassTag[_]): common.ClassTag = {
    serializeClassTag(classTag)
  }

  /**
   * The coalescer is serialized as a generic Java object, so it must be acceptable to
   * serializeObject.
   */
  def anonfunSerializeRDD08(coalescer: PartitionCoalescer): common.JavaObject = {
    serializeObject(coalescer)
  }

  def anonfunSerializeRDD011(spec: ShufflePartitionSpec): proto.ShufflePartitionSpec = {
    serializeShufflePartitionSpec(spec)
  }

  /**
   * The broadcast handle is serialized as a generic Java object through serializeObject.
   */
  def anonfunSerializePythonFunc1(b: Broadcast[_]): common.JavaObject = {
    serializeObject(b)
  }

  def anonfunSerializeTableIdents1(identifier: TableIdentifier): common.TableIdentifier = {
    serializeTableIdent(identifier)
  }

  /**
   * This converts to milliseconds since the Unix epoch, so new Date(0) gives 0 and new Date(1500)
   * gives 1500. A null date throws NullPointerException.
   */
  def anonfunSerializeStageData1(date: Date): Long = date.getTime

  def anonfunSerializeDataSource1(t: StructType): common.StructType = {
    serializeStructType(t)
  }

  def anonfunSerializeDataSource2(b: BucketSpec): common.BucketSpec = {
    serializeBucketSpec(b)
  }

  def anonfunSerializeDataSource3(table: CatalogTable): proto.CatalogTable = {
    serializeCatalogTable(table)
  }

  def anonfunSerializePartitioningSpec1(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }

  def anonfunSerializePartitioningSpec2(order: SortOrder): proto.SortOrder = {
    serializeSortOrder(order)
  }

  def anonfunSerializePartitioningSpec3(part: Partitioning): proto.PartitioningSpec = {
    serializePartitioningSpec(part)
  }

  def anonfunSerializeBroadcastMode1(expr: Expression): proto.Expression = {
    serializeExpr(expr)
  }
}
