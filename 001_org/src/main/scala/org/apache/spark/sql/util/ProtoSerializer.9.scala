package org.apache.spark.sql.util

import scala.language.implicitConversions

import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.catalyst.catalog.SQLFunction
import com.google.protobuf.ByteString

import org.apache.spark.broadcast.{Broadcast, TorrentBroadcast}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.{analysis, expressions => sql, FunctionIdentifier, InternalRow}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, FunctionResource}
import org.apache.spark.sql.catalyst.plans.logical
import org.apache.spark.sql.catalyst.plans.logical.{common, exprs, proto, requests}
import org.apache.spark.sql.catalyst.plans.logical.common.{FunctionResource => FunctionResourceProto}
import org.apache.spark.sql.catalyst.plans.logical.proto.{CatalogFunction => CatalogFunctionProto, CatalogTablePartition => CatalogTablePartitionProto, FunctionIdentifier => FunctionIdentifierProto, SQLFunction => SQLFunctionProto}
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.ProtoSerializer.{serializeStringMap, toOption}
import org.apache.spark.util.Utils

/**
 * Converts Catalyst expressions, catalog metadata, rows and broadcasts into their protobuf message
 * forms.
 */
class ProtoSerializer extends UsageLogging with Logging {

  def serializeTableSpec(spec: logical.TableSpec): common.TableSpec = {
    common.TableSpec(
      bucketSpec = spec.bucketSpec.map(anonfunSerializeTableSpec1),
      properties = serializeStringMap(spec.properties),
      provider = spec.provider,
      options = serializeStringMap(spec.options),
      location = spec.location,
      comment = spec.comment,
      serde = spec.serde.map(anonfunSerializeTableSpec2),
      external = toOption(spec.external))
  }

  def serializeExprId(exprId: sql.ExprId): common.ExprId = {
    // jvmId is sent as its string form next to the numeric id, because the id alone can repeat
    // across JVMs.
    common.ExprId(id = toOption(exprId.id), jvmId = toOption(exprId.jvmId.toString))
  }

  /**
   * Only the subtypes matched below are handled. Any other NamedExpression raises a MatchError.
   */
  def serializeNamedExpr(expr: sql.NamedExpression): proto.NamedExpression = expr match {
    case a: sql.Attribute => proto.NamedExpression().withAttr(serializeAttr(a))
    case alias: sql.Alias =>
      proto.NamedExpression().withAlias(proto.Alias(
        toOption(serializeExpr(alias.child)),
        toOption(alias.name),
        toOption(serializeExprId(alias.exprId)),
        qualifier = alias.qualifier,
        explicitMetadata = alias.explicitMetadata.map(anonfunSerializeNamedExpr1)))
    case s: analysis.UnresolvedStar =>
      // A repeated proto field cannot tell an absent target from an empty one, so hasTarget
      // records which case this is. For example, `*` is written as hasTarget=false with target=[],
      // and `t.*` as hasTarget=true with target=["t"].
      proto.NamedExpression().withUnresolvedStar(s.target match {
        case Some(target) =>
          exprs.UnresolvedStar(
            hasTarget = toOption(true),
            target = target)

        case None =>
          exprs.UnresolvedStar (
            hasTarget = toOption(false),
            target = Nil)
      })

    case sql.OuterReference(e) =>
      proto.NamedExpression().withOuterReference(proto.OuterReference(toOption(serializeNamedExpr(e))))

    case sql.UnresolvedNamedLambdaVariable(nameParts) =>
      proto.NamedExpression().withUnresolvedNamedLambdaVariable(
        proto.UnresolvedNamedLambdaVariable(nameParts = nameParts))

    case analysis.UnresolvedAlias(child, aliasFunc) =>
      proto.NamedExpression().withUnresolvedAlias(proto.UnresolvedAlias(
        toOption(serializeExpr(child)),
        aliasFunc.map(anonfunSerializeNamedExpr2)))
    case variable: sql.NamedLambdaVariable =>
      proto.NamedExpression().withNamedLambdaVariable(
        exprs.NamedLambdaVariable(
          toOption(variable.name),
          toOption(serializeDataType(variable.dataType)),
          toOption(variable.nullable),
          toOption(serializeExprId(variable.exprId))))

    case analysis.UnresolvedRegex(regexPattern, table, caseSensitive) =>
      proto.NamedExpression().withUnresolvedRegex(proto.UnresolvedRegex(
        toOption(regexPattern),
        table,
        toOption(caseSensitive)))

    case analysis.MultiAlias(child, names) =>
      proto.NamedExpression().withMultiAlias(proto.MultiAlias(toOption(serializeExpr(child)), names))

    case rs: analysis.ResolvedStar =>
      proto.NamedExpression().withResolvedStar(
        proto.ResolvedStar(
          expressions = rs.expressions.map(anonfunSerializeNamedExpr3)))
  }

  /**
   * Only AttributeReference and UnresolvedAttribute are handled. Any other Attribute raises a
   * MatchError.
   */
  def serializeAttr(attr: sql.Attribute): common.Attribute = attr match {
    case a: sql.AttributeReference => common.Attribute().withAttrRef(serializeAttrRef(a))
    case analysis.UnresolvedAttribute(nameParts) =>
      common.Attribute().withUnresolved(common.UnresolvedAttribute(nameParts = nameParts))
  }

  def serializeAttrRef(a: sql.AttributeReference): common.AttributeReference = a match {
    // The extractor yields only name, dataType, nullable and metadata, so exprId and qualifier are
    // read from `a` directly. Metadata travels as its JSON text.
    case sql.AttributeReference(name, dataType, nullable, metadata) =>
      common.AttributeReference(
        name = toOption(name),
        dataType = toOption(serializeDataType(dataType)),
        nullable = toOption(nullable),
        metadata = toOption(common.Metadata(json = toOption(metadata.json))),
        exprId = toOption(serializeExprId(a.exprId)),
        qualifier = a.qualifier)
  }

  /**
   * This is an implicit conversion, so any Array[InternalRow] passed where InternalRows is
   * expected is Java-serialized whole into one byte string. Every row must be java-serializable,
   * or the conversion throws.
   */
  implicit def serializeInternalRows(rows: Array[InternalRow]): common.InternalRows = {
    common.InternalRows().withJavaRows(ByteString.copyFrom(Utils.serialize(rows)))
  }

  def serializeUnsafeRows(
      unsafeRowData: Array[Array[Byte]], schema: StructType): common.InternalRows = {
    // Unsafe row bytes carry no type information, so the schema is sent with them. Each array
    // element stays one row's raw bytes.
    common.InternalRows()
      .withUnsafeRowData(unsafeRowData.toSeq.map(anonfunSerializeUnsafeRows1))
      .withSchema(serializeStructType(schema))
  }

  def serializeCatalogFunction(f: org.apache.spark.sql.catalyst.catalog.CatalogFunction
      ): CatalogFunctionProto = {
    CatalogFunctionProto(
      identifier = toOption(serializeFunctionIdent(f.identifier)),
      className = toOption(f.className),
      resources = f.resources.map(anonfunSerializeCatalogFunction1),
      owner = f.owner,
      createTime = toOption(f.createTime))
  }

  def serializeSQLFunction(f: SQLFunction): SQLFunctionProto = {
    SQLFunctionProto(
      name = toOption(serializeFunctionIdent(f.name)),
      inputParam = f.inputParam.map(anonfunSerializeSQLFunction1),
      returnTypeDataType = f.returnType.left.toOption.map(anonfunSerializeSQLFunction2),
      returnTypeStructType = f.returnType.right.toOption.map(anonfunSerializeSQLFunction3),
      exprText = f.exprText,
      queryText = f.queryText,
      comment = f.comment,
      deterministic = f.deterministic,
      containsSQL = f.containsSQL,
      isTableFunc = toOption(f.isTableFunc),
      properties = serializeStringMap(f.properties),
      owner = f.owner,
      createTime = toOption(f.createTime))
  }

  def serializeFunctionResources(f: FunctionResource): FunctionResourceProto = {
    FunctionResourceProto(
      resourceType = toOption(f.resourceType.resourceType), uri = toOption(f.uri))
  }

  def serializeFunctionIdent(identifier: FunctionIdentifier): FunctionIdentifierProto = {
    FunctionIdentifierProto(
      funcName = toOption(identifier.funcName),
      database = identifier.database,
      catalog = identifier.catalog
    )
  }

  /**
   * Any broadcast that is not a TorrentBroadcast fails the cast with a ClassCastException before
   * any message is built.
   */
  def serializeBroadcast[T](broadcast: Broadcast[T]): requests.Broadcast = {
    // Only torrent broadcasts are supported: their blocks are read and shipped as bytes.
    val existingBlocks = broadcast.asInstanceOf[TorrentBroadcast[T]].readBlocks()
    // The id and the class tag are sent with the block bytes, since the blocks alone say nothing
    // about the element type.
    requests.Broadcast(
      toOption(broadcast.id),
      existingBlocks.map(anonfunSerializeBroadcast1),
      toOption(serializeClassTag(broadcast.getClassTag)))
  }

  def serializeCatalogTable(table: CatalogTable): proto.CatalogTable = table match {
    // This pattern lists every CatalogTable field by position. If a field is added to or removed
    // from CatalogTable, this stops compiling, so the serializer cannot silently drop the new
    // field.
    case CatalogTable(
      identifier,
      tableType,
      storage,
      schema,
      provider,
      partitionColumnNames,
      bucketSpec,
      owner,
      createTime,
      lastAccessTime,
      createVersion,
      properties,
      stats,
      viewText,
      comment,
      unsupportedFeatures,
      tracksPartitionsInCatalog,
      schemaPreservesCase,
      ignoredProperties,
      viewOriginalText) =>
      proto.CatalogTable(identifier = toOption(serializeTableIdent(identifier)),
        tableType = toOption(tableType.name),
        storage = toOption(serializeStorage(storage)),
        schema = toOption(serializeStructType(schema)),
        provider = provider,
        partitionColumnNames = partitionColumnNames,
        bucketSpec = bucketSpec.map(anonfunSerializeCatalogTable1),
        owner = toOption(owner),
        createTime = toOption(createTime),
        lastAccessTime = toOption(lastAccessTime),
        createVersion = toOption(createVersion),
        properties = serializeStringMap(properties),
        stats = stats.map(anonfunSerializeCatalogTable2),
        viewText = viewText,
        comment = comment,
        unsupportedFeatures = unsupportedFeatures,
        tracksPartitionsInCatalog = toOption(tracksPartitionsInCatalog),
        schemaPreservesCase = toOption(schemaPreservesCase),
        ignoredProperties = serializeStringMap(ignoredProperties),
        viewOriginalText = viewOriginalText)
  }

  def serializeCatalogTables(tables: Seq[CatalogTable]): Seq[proto.CatalogTable] = {
    tables.map(anonfunSerializeCatalogTables1)
  }

  def serializePartition(
      part: org.apache.spark.sql.catalyst.catalog.CatalogTablePartition): CatalogTablePartitionProto = part match {
    // This destructures every field by position, as serializeCatalogTable does, so a change in
    // CatalogTablePartition's arity fails compilation here.
    case org.apache.spark.sql.catalyst.catalog.CatalogTablePartition(
      spec, storage, parameters, createTime, lastAccessTime, stats) =>
      CatalogTablePartitionProto(
        spec = toOption(serializePartitionSpec(spec)),
        storage = toOption(serializeStorage(storage)),
        parameters = serializeStringMap(parameters),
        createTime = toOption(createTime),
        lastAccessTime = toOption(lastAccessTime),
        stats = stats.map(anonfunSerializePartition1))
  }

  def serializePartitionSpec(spec: Map[String, String]): common.TablePartitionSpec = {
    common.TablePartitionSpec(serializeStringMap(spec))
  }
}
