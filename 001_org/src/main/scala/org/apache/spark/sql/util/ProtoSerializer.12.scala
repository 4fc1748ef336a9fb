package org.apache.spark.sql.util

import com.nortevik.spark.util.UsageLogging

import scala.collection.JavaConverters._
import com.nortevik.sql.acl.{ExplainNode, TrustedPlan}
import com.nortevik.sql.execution.Materialize
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.analysis.UnresolvedSubqueryColumnAliases
import org.apache.spark.sql.catalyst.plans.logical
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.proto.UnaryNode
import org.apache.spark.sql.util.ProtoSerializer.{deserializeStringMap, fromOption}
import org.apache.spark.unsafe.types.CalendarInterval

/**
 * Turns protobuf unary plan nodes back into Catalyst logical plans. Each branch builds its child
 * plan from r.child through deserializePlan, except ShowFunctions.
 */
class ProtoSerializer extends UsageLogging with Logging {

  // Rebuilds a logical plan from a unary proto node, one branch per command.
  def deserializeUnaryNode(r: UnaryNode): LogicalPlan = {
    // params carries one command case. The branches test it in order and the first match wins, so
    // each command needs exactly one branch here.
    val params = r.params
    if (params.isAnalyzeColumn) {
      // Here the isAnalyzeColumn test has already passed, so this get finds a value.
      val cmd = params.analyzeColumn.get
      new AnalyzeColumn(
        deserializePlan(fromOption(r.child)),
        if (cmd.columnNames.isEmpty) {
          None
        } else {
          Some(cmd.columnNames)
        },
        fromOption(cmd.allColumns))
    } else if (params.isAnalyzeTable) {
      val cmd = params.analyzeTable.get
      new AnalyzeTable(
        deserializePlan(fromOption(r.child)),
        deserializeStringOptMap(cmd.partitionSpec),
        fromOption(cmd.noscan))
    } else if (params.isAnalyzeTables) {
      val cmd = params.analyzeTables.get
      new AnalyzeTables(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd.noscan))
    } else if (params.isLoadData) {
      val cmd = params.loadData.get
      new logical.LoadData(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd.path),
        fromOption(cmd.isLocal),
        fromOption(cmd.isOverwrite),
        cmd.partition.map(anonfunDeserializeUnaryNode1(_)))
    } else if (params.isShowCreateTable) {
      val cmd = params.showCreateTable.get
      new ShowCreateTable(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd.asSerde))
    } else if (params.isAddPartition) {
      // The case stays an Option and is unwrapped for each field. An unset ifNotExists defaults to
      // false.
      val ap = params.addPartition
      new AddPartitions(
        deserializePlan(fromOption(r.child)),
        fromOption(ap).parts.map(anonfunDeserializeUnaryNode2(_)),
        fromOption(ap).ifNotExists.getOrElse(false))
    } else if (params.isDropPartition) {
      // An unset ifExists or purge defaults to false.
      val dp = params.dropPartition
      new DropPartitions(
        deserializePlan(fromOption(r.child)),
        fromOption(dp).parts.map(anonfunDeserializeUnaryNode4(_)),
        fromOption(dp).ifExists.getOrElse(false),
        fromOption(dp).purge.getOrElse(false))
    } else if (params.isShowColumns) {
      val cmd = params.showColumns
      new ShowColumns(
        deserializePlan(fromOption(r.child)),
        if (fromOption(cmd).namespace.isEmpty) {
          None
        } else {
          Some(fromOption(cmd).namespace)
        },
        fromOption(cmd).outputAttr.map(anonfunDeserializeUnaryNode7(_)))
    } else if (params.isTruncateTable) {
      new TruncateTable(
        deserializePlan(fromOption(r.child)))
    } else if (params.isTruncatePartition) {
      val cmd = params.truncatePartition
      new TruncatePartition(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).partitionSpec.map(anonfunDeserializeUnaryNode8(_))))
    } else if (params.isShowPartitions) {
      val cmd = params.showPartitions
      new ShowPartitions(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).pattern.map(anonfunDeserializeUnaryNode9(_)),
        fromOption(cmd).outputAttrs.map(anonfunDeserializeUnaryNode10(_)))
    } else if (params.isRenameTable) {
      val cmd = params.renameTable
      new RenameTable(
          deserializePlan(fromOption(r.child)),
          fromOption(cmd).newName,
          fromOption(cmd).getIsView)
    } else if (params.isDropView) {
      val cmd = params.dropView
      new logical.DropView(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).getIfExists
      )
    } else if (params.isShowTableExtended) {
      val cmd = params.showTableExtended
      new ShowTableExtended(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).pattern.getOrElse("unknown pattern"),
        fromOption(cmd).partitionSpec.map(anonfunDeserializeUnaryNode12(_)),
        fromOption(cmd).outputAttrs.map(anonfunDeserializeUnaryNode13(_)))
    } else if (params.isRepairTable) {
      val cmd = params.repairTable
      new RepairTable(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).enableAddPartitions),
        fromOption(fromOption(cmd).enableDropPartitions)
      )
    } else if (params.isAlterViewSetProperties) {
      val cmd = params.alterViewSetProperties
      new SetViewProperties(
        deserializePlan(fromOption(r.child)),
        deserializeStringMap(fromOption(cmd).properties))
    } else if (params.isAlterViewUnsetProperties) {
      val cmd = params.alterViewUnsetProperties
      new logical.UnsetViewProperties(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).propertyKeys,
        fromOption(cmd).getIfExists)
    } else if (params.isCacheTable) {
      val cmd = params.cacheTable
      new CacheTable(
        deserializePlan(fromOption(r.child)),
        multipartIdentifier = fromOption(cmd).multipartIdentifier,
        isLazy = fromOption(cmd).getIsLazy,
        options = deserializeStringMap(fromOption(cmd).options),
        isAnalyzed = fromOption(cmd).getIsAnalyzed)
    } else if (params.isCacheTableAsSelect) {
      val cmd = params.cacheTableAsSelect
      // The temp view name comes first here and the child plan second, unlike most commands in
      // this method.
      CacheTableAsSelect(
        fromOption(cmd).getTempViewName,
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).getOriginalText,
        fromOption(cmd).getIsLazy,
        deserializeStringMap(fromOption(cmd).options),
        fromOption(cmd).getIsAnalyzed,
        fromOption(cmd).referredTempFunctions)
    } else if (params.isUncacheTable) {
      val cmd = params.uncacheTable
      UncacheTable(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).getIfExists,
        fromOption(cmd).getIsAnalyzed)
    } else if (params.isRecoverPartitions) {
      RecoverPartitions(deserializePlan(fromOption(r.child)))
    } else if (params.isSerDeProperties) {
      val cmd = params.serDeProperties
      SetTableSerDeProperties(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).serdeClassName,
        fromOption(cmd).serdeProperties.map(anonfunDeserializeUnaryNode14(_)),
        fromOption(cmd).partitionSpec.map(anonfunDeserializeUnaryNode15(_)))
    } else if (params.isRenamePartition) {
      val cmd = params.renamePartition
      RenamePartitions(
        deserializePlan(fromOption(r.child)),
        deserializeV2PartitionSpec(fromOption(fromOption(cmd).from)),
        deserializeV2PartitionSpec(fromOption(fromOption(cmd).to)))
    } else if (params.isDropColumns) {
      val cmd = params.dropColumns
      DropColumns(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).columnsToDrop.map(anonfunDeserializeUnaryNode16(_)))
    } else if (params.isRenameColumn) {
      val cmd = params.renameColumn
      RenameColumn(
        deserializePlan(fromOption(r.child)),
        deserializeFieldName(fromOption(fromOption(cmd).column)),
        fromOption(fromOption(cmd).newName))
    } else if (params.isAlterColumn) {
      val cmd = params.alterColumn
      // nullable, comment and syncIdentity are passed as they are, without fromOption, so their
      // Option wrapping reaches AlterColumn unchanged.
      logical.AlterColumn(
        deserializePlan(fromOption(r.child)),
        deserializeFieldName(fromOption(fromOption(cmd).column)),
        fromOption(cmd).dataType.map(anonfunDeserializeUnaryNode17(_)),
        fromOption(cmd).nullable,
        fromOption(cmd).comment,
        fromOption(cmd).position.map(anonfunDeserializeUnaryNode18(_)),
        fromOption(cmd).syncIdentity)
    } else if (params.isAddColumns) {
      val cmd = params.addColumns
      AddColumns(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).columnsToAdd.map(anonfunDeserializeUnaryNode19(_)))
    } else if (params.isReplaceColumns) {
      val cmd = params.replaceColumns
      ReplaceColumns(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).columnsToAdd.map(anonfunDeserializeUnaryNode20(_)))
    } else if (params.isSetLocation) {
      val cmd = params.setLocation
      SetTableLocation(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).partitionSpec.map(anonfunDeserializeUnaryNode21(_)),
        fromOption(fromOption(cmd).location))
    } else if (params.isSetProperties) {
      val cmd = params.setProperties
      SetTableProperties(
        deserializePlan(fromOption(r.child)),
        deserializeStringMap(fromOption(cmd).properties))
    } else if (params.isUnsetProperties) {
      val cmd = params.unsetProperties
      // A missing ifExists defaults to false, the same as for DropTable.
      UnsetTableProperties(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).propertyKeys,
        fromOption(cmd).ifExists.getOrElse(false))
    } else if (params.isAclExplainNode) {
      // The child is deserialized inside this block, so the false setting covers the whole subtree
      // as well as ExplainNode.
      withResolveOperators(false) {
        new ExplainNode(deserializePlan(fromOption(r.child)))
      }
    } else if (params.isReturnAnswer) {
      ReturnAnswer(deserializePlan(fromOption(r.child)))
    } else if (params.isMapPartitions) {
      val mp = params.mapPartitions.get
      new MapPartitions(
        func = deserializeObject(fromOption(mp.func)).asInstanceOf[Iterator[Any] => Iterator[Any]],
        outputObjAttr = deserializeAttr(fromOption(mp.outputObjAttr)),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isMapPartitionsInR) {
      val mp = params.mapPartitionsInR.get
      MapPartitionsInR(
        func = mp.getFunc.toByteArray,
        packageNames = mp.getPackageNames.toByteArray,
        broadcastVars =
          mp.broadcastVars.map(anonfunDeserializeUnaryNode24(_)).toArray.asInstanceOf[Array[Broadcast[Object]]],
        inputSchema = deserializeStructType(mp.getInputSchema),
        outputSchema = deserializeStructType(mp.getOutputSchema),
        outputObjAttr = deserializeAttr(mp.getOutputObjAttr),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isMapElements) {
      val me = params.mapElements.get
      new MapElements(
        func = deserializeObject(fromOption(me.func)),
        argumentClass = deserializeClass(fromOption(me.argumentClass)),
        argumentSchema = deserializeStructType(fromOption(me.argumentSchema)),
        outputObjAttr = deserializeAttr(fromOption(me.outputObjAttr)),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isTrustedPlan) {
      // The permission check runs before the child is deserialized or wrapped. A caller without
      // permission therefore fails before any TrustedPlan is built.
      checkHasUdfPermission()
      TrustedPlan(deserializePlan(fromOption(r.child)))
    } else if (params.isMaterialize) {
      Materialize(deserializePlan(fromOption(r.child)))
    } else if (params.isRefreshFunction) {
      RefreshFunction(
        deserializePlan(fromOption(r.child)))
    } else if (params.isResolvedHint) {
      val rh = params.resolvedHint.get
      ResolvedHint(
        deserializePlan(fromOption(r.child)),
        hints = deserializeObject(fromOption(rh.hints)).asInstanceOf[HintInfo])
    } else if (params.isUnresolvedHint) {
      val uh = params.unresolvedHint.get
      UnresolvedHint(
        name = fromOption(uh.name),
        parameters = uh.parameters.map(anonfunDeserializeUnaryNode25(_)),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isDropFunction) {
      val df = params.dropFunction.get
      DropFunction(deserializePlan(fromOption(r.child)), fromOption(df.ifExists))
    } else if (params.isDescribeFunction) {
      val df = params.describeFunction.get
      DescribeFunction(deserializePlan(fromOption(r.child)), fromOption(df.isExtended))
    } else if (params.isShowFunctions) {
      val sf = params.showFunctions.get
      ShowFunctions(
        child = fromOption(r.child.map(x => anonfunDeserializeUnaryNode26(x))),
        userScope = fromOption(sf.userScope),
        systemScope = fromOption(sf.systemScope),
        pattern = sf.pattern,
        output = sf.outputAttrs.map(anonfunDeserializeUnaryNode27(_)))
    } else if (params.isSubquery) {
      val s = params.subquery.get
      Subquery(deserializePlan(fromOption(r.child)), s.getCorrelated)
    } else if (params.isEventTimeWatermark) {
      val etw = params.eventTimeWatermark.get
      EventTimeWatermark(
        eventTime = deserializeAttr(fromOption(etw.eventTime)),
        delay = deserializeObject(fromOption(etw.delay)).asInstanceOf[CalendarInterval],
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isUnresolvedSubqueryColumnAliases) {
      val usca = params.unresolvedSubqueryColumnAliases.get
      UnresolvedSubqueryColumnAliases(
        outputColumnNames = usca.outputColumnNames,
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isRepartition) {
      val rp = params.repartition.get
      // Repartition and Sample take the child last. Partition count, shuffle flag, bounds and seed
      // are unwrapped with fromOption first.
      Repartition(
        fromOption(rp.numPartitions),
        fromOption(rp.shuffle),
        deserializePlan(fromOption(r.child)))
    } else if (params.isSample) {
      val s = params.sample.get
      Sample(
        lowerBound = fromOption(s.lowerBound),
        upperBound = fromOption(s.upperBound),
        withReplacement = fromOption(s.withReplacement),
        seed = fromOption(s.seed),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isDistinct) {
      Distinct(deserializePlan(fromOption(r.child)))
    } else if (params.isDropTable) {
      // DropTable keeps its case as an Option. ifExists and purge default to false when unset.
      val dt = params.dropTable
      DropTable(
        deserializePlan(fromOption(r.child)),
        fromOption(dt).ifExists.getOrElse(false),
        fromOption(dt).purge.getOrElse(false))
    } else if (params.isCommentOnNamespace) {
      val cmd = params.commentOnNamespace
      CommentOnNamespace(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).comment))
    } else if (params.isCommentOnTable) {
      val cmd = params.commentOnTable
      logical.CommentOnTable(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).comment))
    } else if (params.isCreateNamespace) {
      val cmd = params.createNamespace
      CreateNamespace(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).ifNotExists),
        deserializeStringMap(fromOption(cmd).properties))
    } else if (params.isCreateFunction) {
      val cmd = params.createFunction
      CreateFunction(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).className),
        fromOption(cmd).resources.map(anonfunDeserializeUnaryNode30(_)),
        fromOption(fromOption(cmd).ifExists),
        fromOption(fromOption(cmd).replace))
    } else if (params.isCreateSqlFunction) {
      val cmd = params.createSqlFunction
      CreateSQLFunction(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).inputParamText,
        fromOption(fromOption(cmd).returnTypeText),
        fromOption(cmd).exprText,
        fromOption(cmd).queryText,
        fromOption(cmd).comment,
        fromOption(cmd).isDeterministic,
        fromOption(cmd).containsSql,
        fromOption(fromOption(cmd).isTableFunc),
        fromOption(fromOption(cmd).ignoreIfExists),
        fromOption(fromOption(cmd).replace))
    } else if (params.isSetCatalogAndNamespace) {
      SetCatalogAndNamespace(
        deserializePlan(fromOption(r.child)))
    } else if (params.isCreateTable) {
      val cmd = params.createTable
      CreateTable(
        deserializePlan(fromOption(r.child)),
        deserializeStructType(fromOption(cmd).getTableSchema),
        fromOption(cmd).partitioning.map(anonfunDeserializeUnaryNode31(_)),
        deserializeTableSpec(fromOption(cmd).getTableSpec),
        fromOption(cmd).getIgnoreIfExists)
    } else if (params.isReplaceTable) {
      val cmd = params.replaceTable
      ReplaceTable(
        deserializePlan(fromOption(r.child)),
        deserializeStructType(fromOption(cmd).getTableSchema),
        fromOption(cmd).partitioning.map(anonfunDeserializeUnaryNode32(_)),
        deserializeTableSpec(fromOption(cmd).getTableSpec),
        fromOption(fromOption(cmd).orCreate))
    } else {
      // Reached when no branch matches, whether the case is empty or has no branch. Add a branch
      // for each new case or it fails here at runtime.
      throw new MatchError(params)
    }
  }
}
