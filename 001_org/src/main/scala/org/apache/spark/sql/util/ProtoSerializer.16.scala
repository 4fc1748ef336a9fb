package org.apache.spark.sql.util

import java.util.UUID

import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.catalyst.catalog.SQLFunction

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.{FunctionIdentifier, InternalRow}
import org.apache.spark.sql.catalyst.analysis.{MultiAlias, ResolvedStar, UnresolvedAlias, UnresolvedAttribute, UnresolvedRegex, UnresolvedStar}
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogTableType, FunctionResourceType}
import org.apache.spark.sql.catalyst.catalog.{CatalogFunction => SparkCatalogFunction, FunctionResource => SparkFunctionResource}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable => SparkCatalogTable, CatalogTablePartition => SparkCatalogTablePartition}
import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, AttributeReference, ExprId, NamedExpression, OuterReference, UnresolvedNamedLambdaVariable}
import org.apache.spark.sql.catalyst.plans.logical.{common, proto}
import org.apache.spark.sql.catalyst.plans.logical.{Assignment => SparkAssignment, DeleteAction => SparkDeleteAction, InsertAction => SparkInsertAction, InsertStarAction => SparkInsertStarAction, MergeAction => SparkMergeAction, UpdateAction => SparkUpdateAction, UpdateStarAction => SparkUpdateStarAction}
import org.apache.spark.util.{Utils => SparkUtils}


class ProtoSerializer extends UsageLogging with Logging {
  import ProtoSerializer._

  def deserializeNamedExpr(expr: proto.NamedExpression): NamedExpression =
    expr.expr match {
      case expr if expr.isAlias =>
        val a = expr.alias.get
        Alias(
          child = deserializeExpr(a.child),
          name = a.name)(
            exprId = deserializeExprId(a.exprId),
            qualifier = a.qualifier,
            explicitMetadata = a.explicitMetadata.map(anonfunDeserializeNamedExpr1)
        )
      case expr if expr.isAttr => deserializeAttr(expr.attr.get)
      case expr if expr.isUnresolvedStar =>
        val s = expr.unresolvedStar.get
        UnresolvedStar(
          if (s.hasTarget) Some(s.target) else None
        )
      case expr if expr.isOuterReference =>
        val r = expr.outerReference.get
        OuterReference(deserializeNamedExpr(r.target))
      case expr if expr.isUnresolvedNamedLambdaVariable =>
        val v = expr.unresolvedNamedLambdaVariable.get
        UnresolvedNamedLambdaVariable(v.nameParts)
      case expr if expr.isUnresolvedAlias =>
        val a = expr.unresolvedAlias.get
        UnresolvedAlias(
          deserializeExpr(a.child),
          a.aliasFunc.map(anonfunDeserializeNamedExpr2)
        )
      case expr if expr.isNamedLambdaVariable =>
        val v = expr.namedLambdaVariable.get
        org.apache.spark.sql.catalyst.expressions.NamedLambdaVariable(
          v.name,
          deserializeDataType(v.dataType),
          v.nullable,
          deserializeExprId(v.exprId)
        )
      case expr if expr.isUnresolvedRegex =>
        val s = expr.unresolvedRegex.get
        new UnresolvedRegex(
          regexPattern = s.regexPattern,
          table = s.table,
          caseSensitive = s.caseSensitive
        )
      case expr if expr.isMultiAlias =>
        val s = expr.multiAlias.get
        MultiAlias(
          child = deserializeExpr(s.child),
          names = s.names
        )
      case expr if expr.isResolvedStar =>
        val s = expr.resolvedStar.get
        ResolvedStar(s.expressions.map(anonfunDeserializeNamedExpr3))
    }

  def deserializeAttr(attr: common.Attribute): Attribute = {
    attr.attr match {
      case a if a.isAttrRef =>
        deserializeAttrRef(a.attrRef.get)
      case a if a.isUnresolved =>
        val u = a.unresolved.get
        UnresolvedAttribute(u.nameParts)
    }
  }

  def deserializeExprId(exprId: common.ExprId): ExprId =
    ExprId(
        exprId.id,
        UUID.fromString(exprId.jvmId)
    )

  def deserializeAttrRef(a: common.AttributeReference): AttributeReference = {
    AttributeReference(
      name = a.name,
      dataType = deserializeDataType(a.dataType),
      nullable = a.nullable,
      metadata = org.apache.spark.sql.types.Metadata.fromJson(a.metadata.jsonRepr)
    )(
      exprId = deserializeExprId(a.exprId),
      qualifier = a.qualifier
    )
  }

  def deserializeBucketSpec(b: common.BucketSpec): BucketSpec =
    BucketSpec(
      b.numBuckets,
      b.bucketColumnNames,
      b.sortColumnNames
    )

  def deserializeInternalRows(rows: common.InternalRows): Array[InternalRow] = {
    if (rows.javaRows.isDefined) {
      SparkUtils.deserialize[Array[InternalRow]](rows.getJavaRows.toByteArray)
    } else {
      rows.unsafeRowData.flatMap(anonfunDeserializeInternalRows1(rows, _)).toArray[InternalRow]
    }
  }

  def deserializeCatalogFunction(f: proto.CatalogFunction): SparkCatalogFunction = {
    SparkCatalogFunction(
      deserializeFunctionIdent(f.identifier),
      f.className,
      f.resources.map(anonfunDeserializeCatalogFunction1),
      f.owner,
      f.createTime
    )
  }

  def deserializeSQLFunction(f: proto.SQLFunction): SQLFunction = {
    SQLFunction(
      function = deserializeFunctionIdent(f.name),
      inputParam = f.inputParam.map(anonfunDeserializeSQLFunction3),
      returnType = Either.cond(
        f.returnParam.isDefined,
        deserializeStructType(f.getReturnParam),
        deserializeDataType(f.getReturnType)
      ),
      exprText = f.exprText,
      queryText = f.queryText,
      comment = f.comment,
      deterministic = f.deterministic,
      containsSQL = f.containsSql,
      isTableFunc = f.isTableFunc,
      properties = deserializeStringMap(f.properties),
      owner = f.owner,
      createTime = f.createTime
    )
  }

  def deserializeFunctionResources(f: common.FunctionResource): SparkFunctionResource =
    SparkFunctionResource(
      FunctionResourceType.fromString(f.resourceType),
      f.uri
    )

  def deserializeAssignment(assignment: proto.Assignment): SparkAssignment =
    SparkAssignment(
      deserializeExpr(assignment.getKey),
      deserializeExpr(assignment.getValue)
    )

  def deserializeMergeAction(mergeAction: proto.MergeAction): SparkMergeAction = {
    mergeAction.action match {
      case a if a.isDeleteAction =>
        val r = a.deleteAction
        SparkDeleteAction(
          condition = fromOption(r).condition.map(anonfunDeserializeMergeAction1)
        )
      case a if a.isUpdateAction =>
        val r = a.updateAction
        SparkUpdateAction(
          condition = fromOption(r).condition.map(anonfunDeserializeMergeAction2),
          assignments = fromOption(r).assignments.map(anonfunDeserializeMergeAction3)
        )
      case a if a.isUpdateStarAction =>
        val r = a.updateStarAction
        SparkUpdateStarAction(
          condition = fromOption(r).condition.map(anonfunDeserializeMergeAction4)
        )
      case a if a.isInsertAction =>
        val r = a.insertAction
        SparkInsertAction(
          condition = fromOption(r).condition.map(anonfunDeserializeMergeAction5),
          assignments = fromOption(r).assignments.map(anonfunDeserializeMergeAction6)
        )
      case a if a.isInsertStarAction =>
        val r = a.insertStarAction
        SparkInsertStarAction(
          condition = fromOption(r).condition.map(anonfunDeserializeMergeAction7)
        )
    }
  }

  def deserializeFunctionIdent(t: proto.FunctionIdentifier): FunctionIdentifier = {
    FunctionIdentifier(t.funcName, t.database, t.catalog)
  }

  def deserializeCatalogTable(t: proto.CatalogTable): SparkCatalogTable = {
    SparkCatalogTable(
      identifier = deserializeTableIdent(t.identifier),
      tableType = t.getTableType match {
        case tableType if CatalogTableType.EXTERNAL.name == tableType => CatalogTableType.EXTERNAL
        case tableType if CatalogTableType.MANAGED.name == tableType => CatalogTableType.MANAGED
        case tableType if CatalogTableType.VIEW.name == tableType => CatalogTableType.VIEW
      },
      storage = deserializeStorage(t.storage),
      schema = deserializeStructType(t.schema),
      provider = t.provider,
      partitionColumnNames = t.partitionColumnNames,
      bucketSpec = t.bucketSpec.map(anonfunDeserializeCatalogTable1),
      owner = t.owner,
      createTime = t.createTime,
      lastAccessTime = t.lastAccessTime,
      createVersion = t.createVersion,
      properties = deserializeStringMap(t.properties),
      stats = t.stats.map(anonfunDeserializeCatalogTable2),
      viewText = t.viewText,
      comment = t.comment,
      unsupportedFeatures = t.unsupportedFeatures,
      tracksPartitionsInCatalog = t.tracksPartitionsInCatalog,
      schemaPreservesCase = t.schemaPreservesCase,
      ignoredProperties = deserializeStringMap(t.ignoredProperties),
      viewOriginalText = t.viewOriginalText
    )
  }

  def deserializeCatalogTables(t: Seq[proto.CatalogTable]): Seq[SparkCatalogTable] = {
    t.map(anonfunDeserializeCatalogTables1)
  }

  def deserializePartition(part: proto.CatalogTablePartition): SparkCatalogTablePartition = {
    SparkCatalogTablePartition(
      spec = deserializePartitionSpec(part.spec),
      storage = deserializeStorage(part.storage),
      parameters = deserializeStringMap(part.parameters),
      createTime = part.createTime,
      lastAccessTime = part.lastAccessTime,
      stats = part.stats.map(anonfunDeserializePartition1)
    )
  }
}
