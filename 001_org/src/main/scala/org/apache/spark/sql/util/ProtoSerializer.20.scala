// This part of ProtoSerializer holds the helper functions used when deserializing plans,
// unary nodes and their parts. Each helper forwards one proto value to the serializer's
// deserialize methods, which are declared in other parts of the class:
//   def deserializeExpr(expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression
//   def deserializeAttr(attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute
//   def deserializePartitionSpec(spec: TablePartitionSpec): Map[String, String]
//   def deserializeV2PartitionSpec(spec: org.apache.spark.sql.catalyst.plans.logical.common.PartitionSpec): PartitionSpec
package org.apache.spark.sql.util

import java.net.URI

import com.nortevik.service.PlaceholderTimeTravelInfo
import com.nortevik.spark.util.UsageLogging

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{FieldName, FieldPosition, PartitionSpec, UnresolvedAttribute}
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogTable}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference, Expression, NamedExpression}
import org.apache.spark.sql.catalyst.plans.logical.{DeltaMergeIntoInsertClause, DeltaMergeIntoMatchedClause, MergeAction, QualifiedColType}
import org.apache.spark.sql.catalyst.plans.logical.common.{ColPosition, NonSerializable, StringMapEntryArray, StringSeq, TablePartitionSpec}
import org.apache.spark.sql.catalyst.plans.logical.proto.{ColumnOption, LogicalPlan, MergeIntoClause, NamedExpressionSeq, WindowSpecDefinitionMapEntry}
import org.apache.spark.sql.connector.catalog.{CatalogManager, CatalogPlugin, TableChange}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.{DataType => V1DataType, StructField => V1StructField, StructType => V1StructType}

/**
 * Every method here is a one-argument adapter that turns one proto value into its Catalyst
 * counterpart. Many bodies are identical and differ only by number, and each numbered name is a
 * separate entry point, so merging or renumbering them changes the names that callers use.
 */
class ProtoSerializer extends UsageLogging with Logging {

  def anonfunDeserializePlan060(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan061(
      b: org.apache.spark.sql.catalyst.plans.logical.common.BucketSpec): BucketSpec =
    deserializeBucketSpec(b)

  def anonfunDeserializePlan062(
      t: org.apache.spark.sql.catalyst.plans.logical.proto.CatalogTable): CatalogTable =
    deserializeCatalogTable(t)

  /**
   * The result is untyped, so the caller has to cast it to the type it expects.
   */
  def anonfunDeserializePlan063(objRef: NonSerializable): Any =
    deserializeNonSerializable(objRef)

  def anonfunDeserializePlan065(
      t: org.apache.spark.sql.catalyst.plans.logical.proto.CatalogTable): CatalogTable =
    deserializeCatalogTable(t)

  def anonfunDeserializePlan066(
      plan: LogicalPlan): org.apache.spark.sql.catalyst.plans.logical.LogicalPlan =
    deserializePlan(plan)

  def anonfunDeserializePlan068(mode: String): SaveMode =
    deserializeSaveMode(mode)

  /**
   * The string values are returned as stored in the proto, and the order is kept.
   */
  def anonfunDeserializePlan069(stringSeq: StringSeq): Seq[String] = stringSeq.value

  def anonfunDeserializePlan070(stringSeq: StringSeq): Seq[String] = stringSeq.value

  def anonfunDeserializePlan071(stringSeq: StringSeq): Seq[String] = stringSeq.value

  def anonfunDeserializePlan072(
      t: org.apache.spark.sql.catalyst.plans.logical.common.TableIdentifier): TableIdentifier =
    deserializeTableIdent(t)

  def anonfunDeserializePlan073(
      plan: LogicalPlan): org.apache.spark.sql.catalyst.plans.logical.LogicalPlan =
    deserializePlan(plan)

  def anonfunDeserializePlan074(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan075(
      plan: LogicalPlan): org.apache.spark.sql.catalyst.plans.logical.LogicalPlan =
    deserializePlan(plan)

  def anonfunDeserializePlan076(
      plan: LogicalPlan): org.apache.spark.sql.catalyst.plans.logical.LogicalPlan =
    deserializePlan(plan)

  def anonfunDeserializePlan077(
      structType: org.apache.spark.sql.catalyst.plans.logical.common.StructType): V1StructType =
    deserializeStructType(structType)

  def anonfunDeserializePlan078(
      t: org.apache.spark.sql.catalyst.plans.logical.common.Transform): Transform =
    deserializeV2Transform(t)

  def anonfunDeserializePlan079(
      key: org.apache.spark.sql.catalyst.plans.logical.common.UnresolvedAttribute)
      : UnresolvedAttribute =
    // The name parts are passed whole, so a part that holds a dot stays one part. For example,
    // Seq("a.b", "c") stays two parts and is not split into three.
    UnresolvedAttribute(key.nameParts)

  def anonfunDeserializePlan080(
      col: org.apache.spark.sql.catalyst.plans.logical.common.UnresolvedAttribute)
      : UnresolvedAttribute =
    UnresolvedAttribute(col.nameParts)

  def anonfunDeserializePlan081(
      col: org.apache.spark.sql.catalyst.plans.logical.common.UnresolvedAttribute)
      : UnresolvedAttribute =
    UnresolvedAttribute(col.nameParts)

  /**
   * java.net.URI throws URISyntaxException on malformed text and NullPointerException on null. The
   * failure reaches the caller unchanged.
   */
  def anonfunDeserializePlan082(text: String): URI = new URI(text)

  def anonfunDeserializePlan083(text: String): URI = new URI(text)

  def anonfunDeserializePlan084(text: String): URI = new URI(text)

  def anonfunDeserializePlan085(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  /**
   * The attribute is returned widened to NamedExpression, so it can sit in sequences of named
   * expressions.
   */
  def anonfunDeserializePlan086(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): NamedExpression =
    deserializeAttr(attr)

  def anonfunDeserializePlan087(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  def anonfunDeserializePlan088(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  def anonfunDeserializePlan089(
      mergeAction: org.apache.spark.sql.catalyst.plans.logical.proto.MergeAction): MergeAction =
    deserializeMergeAction(mergeAction)

  def anonfunDeserializePlan090(
      mergeAction: org.apache.spark.sql.catalyst.plans.logical.proto.MergeAction): MergeAction =
    deserializeMergeAction(mergeAction)

  def anonfunDeserializePlan091(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan092(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan093(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  def anonfunDeserializePlan094(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  /**
   * Returns a pair: the decoded partition map and the location string as carried, unchanged. The
   * spec goes through ProtoSerializer.fromOption before decoding, so what happens when the spec
   * field is unset follows that helper.
   */
  def anonfunDeserializePlan095(
      loc: org.apache.spark.sql.catalyst.plans.logical.proto.AlterTableAddPartitionCommand.SpecAndLoc) =
    (deserializePartitionSpec(ProtoSerializer.fromOption(loc.spec)), loc.loc)

  def anonfunDeserializePlan096(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  def anonfunDeserializePlan097(
      structType: org.apache.spark.sql.catalyst.plans.logical.common.StructType): V1StructType =
    deserializeStructType(structType)

  def anonfunDeserializePlan098(
      col: org.apache.spark.sql.catalyst.plans.logical.common.QualifiedColType)
      : QualifiedColType =
    deserializeQualifiedColType(col)

  /**
   * This yields a connector TableChange.ColumnPosition rather than an analysis FieldPosition.
   * Compare it with the unary-node helper for positions.
   */
  def anonfunDeserializePlan099(pos: ColPosition): TableChange.ColumnPosition =
    deserializeColPosition(pos)

  def anonfunDeserializePlan0100(
      field: org.apache.spark.sql.catalyst.plans.logical.common.StructField): V1StructField =
    deserializeStructField(field)

  def anonfunDeserializePlan0101(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0102(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0103(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  def anonfunDeserializePlan0104(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  def anonfunDeserializePlan0105(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  def anonfunDeserializePlan0106(
      t: org.apache.spark.sql.catalyst.plans.logical.common.TableIdentifier)
      : TableIdentifier =
    deserializeTableIdent(t)

  def anonfunDeserializePlan0107(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0108(
      t: org.apache.spark.sql.catalyst.plans.logical.common.TableIdentifier)
      : TableIdentifier =
    deserializeTableIdent(t)

  def anonfunDeserializePlan0109(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  def anonfunDeserializePlan0111(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0112(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  /**
   * The result type is inferred from deserializeColumnOption, so changing that method's return
   * type changes this one too.
   */
  def anonfunDeserializePlan0113(opt: ColumnOption) =
    deserializeColumnOption(opt);

  def anonfunDeserializePlan0114(stringSeq: StringSeq): Seq[String] =
    stringSeq.value

  def anonfunDeserializePlan0115(
      structType: org.apache.spark.sql.catalyst.plans.logical.common.StructType): V1StructType =
    deserializeStructType(structType)

  /**
   * The cast throws ClassCastException when the clause decodes to any other kind, so callers must
   * pass only clauses that decode to a matched clause.
   */
  def anonfunDeserializePlan0116(x: MergeIntoClause): DeltaMergeIntoMatchedClause =
    deserializeMergeIntoClause(x).asInstanceOf[DeltaMergeIntoMatchedClause]

  /**
   * Same rule as above, but the clause must decode to an insert clause, or the cast throws
   * ClassCastException.
   */
  def anonfunDeserializePlan0117(x: MergeIntoClause): DeltaMergeIntoInsertClause =
    deserializeMergeIntoClause(x).asInstanceOf[DeltaMergeIntoInsertClause]

  def anonfunDeserializePlan0118(
      structType: org.apache.spark.sql.catalyst.plans.logical.common.StructType): V1StructType =
    deserializeStructType(structType)

  def anonfunDeserializePlan0119(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0120(
      tt: org.apache.spark.sql.catalyst.plans.logical.proto.PlaceholderTimeTravelInfo)
      : PlaceholderTimeTravelInfo =
    deserializePlaceholderTimeTravelInfo(tt)

  def anonfunDeserializePlan0121(
      a: org.apache.spark.sql.catalyst.plans.logical.common.AttributeReference): AttributeReference =
    deserializeAttrRef(a)

  def anonfunDeserializePlan0122(
      t: org.apache.spark.sql.catalyst.plans.logical.proto.CatalogTable): CatalogTable =
    deserializeCatalogTable(t)

  /**
   * The name is resolved through the given manager. This is the only helper here that takes a
   * second argument and reads state outside the proto value.
   */
  def anonfunDeserializePlan0123(catalogManager: CatalogManager, name: String): CatalogPlugin =
    catalogManager.catalog(name)

  def anonfunDeserializePlan0126(
      a: org.apache.spark.sql.catalyst.plans.logical.common.AttributeReference): AttributeReference =
    deserializeAttrRef(a)

  def anonfunDeserializePlan0127(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0128(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0129(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0131(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.NamedExpression): NamedExpression = {
    deserializeNamedExpr(expr)
  }

  /**
   * Decodes each expression in order through the helper below, so the output keeps the proto
   * order, and an empty sequence gives an empty result.
   */
  def anonfunDeserializePlan0130(exprSeq: NamedExpressionSeq): Seq[NamedExpression] = {
    exprSeq.exprs.map(expr => anonfunDeserializePlan0131(expr))
  }

  def anonfunDeserializePlan0132(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  def anonfunDeserializePlan0133(
      expr: org.apache.spark.sql.catalyst.plans.logical.proto.Expression): Expression =
    deserializeExpr(expr)

  /**
   * Builds a key-to-window-spec pair. The key is taken as is, and only the value is decoded
   * through ProtoSerializer.fromOption and deserializeWindowSpecDefinition.
   */
  def anonfunDeserializePlan0134(entry: WindowSpecDefinitionMapEntry) = {
    entry.getKey -> deserializeWindowSpecDefinition(ProtoSerializer.fromOption(entry.value))
  }

  def anonfunDeserializePlan0135(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0136(
    attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0137(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializePlan0138(
    attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  /**
   * This is the V1 form. It decodes to a plain column-to-value map, unlike the V2 PartitionSpec
   * helpers that follow.
   */
  def anonfunDeserializeUnaryNode1(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  /**
   * This is the V2 form. It yields an analysis PartitionSpec rather than a string map.
   */
  def anonfunDeserializeUnaryNode2(
      spec: org.apache.spark.sql.catalyst.plans.logical.common.PartitionSpec)
      : PartitionSpec =
    deserializeV2PartitionSpec(spec)

  def anonfunDeserializeUnaryNode4(
      spec: org.apache.spark.sql.catalyst.plans.logical.common.PartitionSpec)
      : PartitionSpec =
    deserializeV2PartitionSpec(spec)

  def anonfunDeserializeUnaryNode7(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializeUnaryNode8(
      spec: org.apache.spark.sql.catalyst.plans.logical.common.PartitionSpec)
      : PartitionSpec =
    deserializeV2PartitionSpec(spec)

  def anonfunDeserializeUnaryNode9(
      spec: org.apache.spark.sql.catalyst.plans.logical.common.PartitionSpec)
      : PartitionSpec =
    deserializeV2PartitionSpec(spec)

  def anonfunDeserializeUnaryNode10(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  def anonfunDeserializeUnaryNode12(
      spec: org.apache.spark.sql.catalyst.plans.logical.common.PartitionSpec)
      : PartitionSpec =
    deserializeV2PartitionSpec(spec)

  def anonfunDeserializeUnaryNode13(
      attr: org.apache.spark.sql.catalyst.plans.logical.common.Attribute): Attribute =
    deserializeAttr(attr)

  /**
   * The entries are decoded by the shared companion helper, so how duplicate keys are handled is
   * decided there.
   */
  def anonfunDeserializeUnaryNode14(props: StringMapEntryArray): Map[String, String] =
    ProtoSerializer.deserializeStringMap(props.entries)

  def anonfunDeserializeUnaryNode15(spec: TablePartitionSpec): Map[String, String] =
    deserializePartitionSpec(spec)

  def anonfunDeserializeUnaryNode16(
      name: org.apache.spark.sql.catalyst.plans.logical.common.FieldName): FieldName =
    deserializeFieldName(name)

  /**
   * The type is decoded to the V1 DataType, and V1StructType and V1StructField name the same
   * family of types in other helpers.
   */
  def anonfunDeserializeUnaryNode17(
      dataType: org.apache.spark.sql.catalyst.plans.logical.common.DataType): V1DataType =
    deserializeDataType(dataType)

  /**
   * This yields an analysis FieldPosition, while the plan-level helper yields a
   * TableChange.ColumnPosition.
   */
  def anonfunDeserializeUnaryNode18(
      position: org.apache.spark.sql.catalyst.plans.logical.common.FieldPosition): FieldPosition =
    deserializeFieldPosition(position)
}
