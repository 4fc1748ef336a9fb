package org.apache.spark.sql.util

import scala.collection.JavaConverters._

import com.nortevik.service.DataFrameWriteCommand
import com.nortevik.service.PlaceholderCreate
import com.nortevik.service.PlaceholderDelete
import com.nortevik.service.PlaceholderInsert
import com.nortevik.service.PlaceholderRelation
import com.nortevik.service.PlaceholderUpdate
import com.nortevik.spark.util.UsageLogging
import com.nortevik.sql.catalyst.plans.logical.ApplyChangesIntoCommand
import com.nortevik.sql.catalyst.plans.logical.CreateLiveTableCommand
import com.nortevik.sql.catalyst.plans.logical.CreateLiveViewCommand
import com.nortevik.sql.catalyst.plans.logical.SQLFunctionNode
import com.nortevik.sql.execution.DatabricksIOCacheCommand
import com.nortevik.sql.transaction.directory.VacuumTableCommand
import com.nortevik.sql.transaction.tahoe.commands.ConvertToDeltaCommandEdge
import com.nortevik.sql.transaction.tahoe.commands.CreateDeltaTableCommand
import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaDetailCommand
import com.nortevik.sql.transaction.tahoe.commands.DescribeDeltaHistory
import com.nortevik.sql.transaction.tahoe.commands.FsckRepairTableCommand
import com.nortevik.sql.transaction.tahoe.commands.OptimizeTableCommandEdge
import com.nortevik.sql.transaction.tahoe.commands.TableCreationModes
import org.apache.hadoop.fs.Path

import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.analysis.NamedRelation
import org.apache.spark.sql.catalyst.analysis.NoSuchTableException
import org.apache.spark.sql.catalyst.analysis.ResolvedDBObjectName
import org.apache.spark.sql.catalyst.analysis.ResolvedNamespace
import org.apache.spark.sql.catalyst.analysis.ResolvedTable
import org.apache.spark.sql.catalyst.analysis.ResolvedTableName
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.analysis.UnresolvedDBObjectName
import org.apache.spark.sql.catalyst.analysis.UnresolvedFunc
import org.apache.spark.sql.catalyst.analysis.UnresolvedHaving
import org.apache.spark.sql.catalyst.analysis.UnresolvedInlineTable
import org.apache.spark.sql.catalyst.analysis.UnresolvedNamespace
import org.apache.spark.sql.catalyst.analysis.UnresolvedRelation
import org.apache.spark.sql.catalyst.analysis.UnresolvedTable
import org.apache.spark.sql.catalyst.analysis.UnresolvedTableName
import org.apache.spark.sql.catalyst.analysis.UnresolvedTableOrView
import org.apache.spark.sql.catalyst.analysis.UnresolvedView
import org.apache.spark.sql.catalyst.catalog.CatalogStorageFormat
import org.apache.spark.sql.catalyst.catalog.CatalogTable
import org.apache.spark.sql.catalyst.catalog.TemporaryViewRelation
import org.apache.spark.sql.catalyst.catalog.UnresolvedCatalogRelation
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.ExpressionSet
import org.apache.spark.sql.catalyst.expressions.Generator
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.catalyst.plans.logical.AggregatePart
import org.apache.spark.sql.catalyst.plans.logical.AlterViewAs
import org.apache.spark.sql.catalyst.plans.logical.AppendColumns
import org.apache.spark.sql.catalyst.plans.logical.AppendData
import org.apache.spark.sql.catalyst.plans.logical.AsOfJoin
import org.apache.spark.sql.catalyst.plans.logical.AttachDistributedSequence
import org.apache.spark.sql.catalyst.plans.logical.CTERelationRef
import org.apache.spark.sql.catalyst.plans.logical.CoGroup
import org.apache.spark.sql.catalyst.plans.logical.CollectMetrics
import org.apache.spark.sql.catalyst.plans.logical.DeleteFromTable
import org.apache.spark.sql.catalyst.plans.logical.DeltaDelete
import org.apache.spark.sql.catalyst.plans.logical.DeltaMergeInto
import org.apache.spark.sql.catalyst.plans.logical.DeltaUpdateTable
import org.apache.spark.sql.catalyst.plans.logical.DescribeColumn
import org.apache.spark.sql.catalyst.plans.logical.DescribeNamespace
import org.apache.spark.sql.catalyst.plans.logical.DescribeRelation
import org.apache.spark.sql.catalyst.plans.logical.DeserializeToObject
import org.apache.spark.sql.catalyst.plans.logical.DomainJoin
import org.apache.spark.sql.catalyst.plans.logical.DropNamespace
import org.apache.spark.sql.catalyst.plans.logical.Except
import org.apache.spark.sql.catalyst.plans.logical.Expand
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.logical.FlatMapCoGroupsInPandas
import org.apache.spark.sql.catalyst.plans.logical.FlatMapGroupsInPandas
import org.apache.spark.sql.catalyst.plans.logical.FlatMapGroupsInR
import org.apache.spark.sql.catalyst.plans.logical.Generate
import org.apache.spark.sql.catalyst.plans.logical.GlobalLimit
import org.apache.spark.sql.catalyst.plans.logical.InsertIntoDir
import org.apache.spark.sql.catalyst.plans.logical.InsertIntoStatement
import org.apache.spark.sql.catalyst.plans.logical.Intersect
import org.apache.spark.sql.catalyst.plans.logical.Join
import org.apache.spark.sql.catalyst.plans.logical.JoinHint
import org.apache.spark.sql.catalyst.plans.logical.LateralJoin
import org.apache.spark.sql.catalyst.plans.logical.LocalLimit
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.MapGroups
import org.apache.spark.sql.catalyst.plans.logical.MapInPandas
import org.apache.spark.sql.catalyst.plans.logical.MergeIntoTable
import org.apache.spark.sql.catalyst.plans.logical.OneRowRelation
import org.apache.spark.sql.catalyst.plans.logical.OverwriteByExpression
import org.apache.spark.sql.catalyst.plans.logical.OverwritePartitionsDynamic
import org.apache.spark.sql.catalyst.plans.logical.ParsedStatement
import org.apache.spark.sql.catalyst.plans.logical.Pivot
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.catalyst.plans.logical.Range
import org.apache.spark.sql.catalyst.plans.logical.RebalancePartitions
import org.apache.spark.sql.catalyst.plans.logical.RepartitionByExpression
import org.apache.spark.sql.catalyst.plans.logical.ScriptInputOutputSchema
import org.apache.spark.sql.catalyst.plans.logical.ScriptTransformation
import org.apache.spark.sql.catalyst.plans.logical.SerializeFromObject
import org.apache.spark.sql.catalyst.plans.logical.SetNamespaceLocation
import org.apache.spark.sql.catalyst.plans.logical.SetNamespaceProperties
import org.apache.spark.sql.catalyst.plans.logical.ShowNamespaces
import org.apache.spark.sql.catalyst.plans.logical.ShowTableProperties
import org.apache.spark.sql.catalyst.plans.logical.ShowTables
import org.apache.spark.sql.catalyst.plans.logical.ShowViews
import org.apache.spark.sql.catalyst.plans.logical.Sort
import org.apache.spark.sql.catalyst.plans.logical.SubqueryAlias
import org.apache.spark.sql.catalyst.plans.logical.Tail
import org.apache.spark.sql.catalyst.plans.logical.TypedFilter
import org.apache.spark.sql.catalyst.plans.logical.Union
import org.apache.spark.sql.catalyst.plans.logical.UnresolvedWith
import org.apache.spark.sql.catalyst.plans.logical.View
import org.apache.spark.sql.catalyst.plans.logical.Window
import org.apache.spark.sql.catalyst.plans.logical.WithCTE
import org.apache.spark.sql.catalyst.plans.logical.WithWindowDefinition
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.connector.catalog.CatalogPlugin
import org.apache.spark.sql.connector.catalog.CatalogV2Implicits._
import org.apache.spark.sql.connector.catalog.CatalogV2Util
import org.apache.spark.sql.connector.catalog.Identifier
import org.apache.spark.sql.connector.catalog.TableCatalog
import org.apache.spark.sql.execution.ExplainMode
import org.apache.spark.sql.execution.ExternalRDD
import org.apache.spark.sql.execution.LogicalRDD
import org.apache.spark.sql.execution.command.AlterDatabaseSetLocationCommand
import org.apache.spark.sql.execution.command.AlterTableAddColumnsCommand
import org.apache.spark.sql.execution.command.AlterTableAddPartitionCommand
import org.apache.spark.sql.execution.command.AlterTableChangeColumnCommand
import org.apache.spark.sql.execution.command.AlterTableDropPartitionCommand
import org.apache.spark.sql.execution.command.AlterTableReplaceColumnsCommand
import org.apache.spark.sql.execution.command.AlterTableSetPropertiesCommand
import org.apache.spark.sql.execution.command.AlterTableUnsetPropertiesCommand
import org.apache.spark.sql.execution.command.AnalyzeColumnCommand
import org.apache.spark.sql.execution.command.AnalyzePartitionCommand
import org.apache.spark.sql.execution.command.AnalyzeTableCommand
import org.apache.spark.sql.execution.command.AnalyzeTablesCommand
import org.apache.spark.sql.execution.command.ClearCacheCommand
import org.apache.spark.sql.execution.command.CreateDataSourceTableAsSelectCommand
import org.apache.spark.sql.execution.command.CreateDataSourceTableCommand
import org.apache.spark.sql.execution.command.CreateDatabaseCommand
import org.apache.spark.sql.execution.command.CreateTableCommand
import org.apache.spark.sql.execution.command.DescribeQueryCommand
import org.apache.spark.sql.execution.command.DescribeTableCommand
import org.apache.spark.sql.execution.command.ExplainCommand
import org.apache.spark.sql.execution.command.InsertIntoDataSourceDirCommand
import org.apache.spark.sql.execution.command.LoadDataCommand
import org.apache.spark.sql.execution.command.RefreshFunctionCommand
import org.apache.spark.sql.execution.command.RepairTableCommand
import org.apache.spark.sql.execution.command.SetCatalogCommand
import org.apache.spark.sql.execution.command.SetNamespaceCommand
import org.apache.spark.sql.execution.command.ShowCatalogsCommand
import org.apache.spark.sql.execution.command.ShowColumnsCommand
import org.apache.spark.sql.execution.command.ShowCurrentNamespaceCommand
import org.apache.spark.sql.execution.command.ShowPartitionsCommand
import org.apache.spark.sql.execution.command.ShowTablePropertiesCommand
import org.apache.spark.sql.execution.command.ShowTablesCommand
import org.apache.spark.sql.execution.command.ShowViewsCommand
import org.apache.spark.sql.execution.command.TruncateTableCommand
import org.apache.spark.sql.execution.datasources.CreateTempViewUsing
import org.apache.spark.sql.execution.datasources.InsertIntoDataSourceCommand
import org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.SaveIntoDataSourceCommand
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.execution.streaming.StreamingRelation
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.sources.CreatableRelationProvider
import org.apache.spark.sql.util.ProtoSerializer.CreateHiveTableAsSelectCommand
import org.apache.spark.sql.util.ProtoSerializer.InsertIntoHiveDirCommand
import org.apache.spark.sql.util.ProtoSerializer.InsertIntoHiveTable
import org.apache.spark.sql.util.ProtoSerializer.OptimizedCreateHiveTableAsSelectCommand
import org.apache.spark.sql.util.ProtoSerializer.deserializeStringMap
import org.apache.spark.sql.util.ProtoSerializer.fromOption
import org.apache.spark.sql.util.ProtoSerializer.toOption

class ProtoSerializer extends UsageLogging with Logging {

  def deserializePlan0(plan: proto.LogicalPlan): org.apache.spark.sql.catalyst.plans.logical.LogicalPlan = {
    plan.plan match {
      case p if p.isNonSerializablePlan =>
        val r = p.nonSerializablePlan.get
        deserializeNonSerializable(r).asInstanceOf[LogicalPlan]
      case p if p.isExplain =>
        val r = p.explain.get
        withResolveOperators(false) {
          ExplainCommand(
            deserializePlan(fromOption(r.query)),
            ExplainMode.fromString(fromOption(r.mode)))
        }
      case p if p.isDescribeQuery =>
        val r = p.describeQuery.get
        DescribeQueryCommand(r.getText, deserializePlan(r.getQuery))
      case p if p.isOverwriteByExpression =>
        val r = p.overwriteByExpression.get
        OverwriteByExpression(
          deserializePlan(fromOption(r.table)).asInstanceOf[NamedRelation],
          deserializeExpr(fromOption(r.deleteExpr)),
          deserializePlan(fromOption(r.query)),
          deserializeStringMap(r.writeOptions),
          fromOption(r.isByName))
      case p if p.isInsertIntoDataSourceDir =>
        val r = p.insertIntoDataSourceDir.get
        InsertIntoDataSourceDirCommand(
          deserializeStorage(fromOption(r.storage)),
          fromOption(r.provider),
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite)
        )
      case p if p.isInsertIntoDir =>
        val r = p.insertIntoDir.get
        InsertIntoDir(
          fromOption(r.isLocal),
          deserializeStorage(fromOption(r.storage)),
          r.provider,
          deserializePlan(fromOption(r.child)),
          fromOption(r.overwrite)
        )
      case p if p.isInsertIntoDataSource =>
        val r = p.insertIntoDataSource.get
        InsertIntoDataSourceCommand(
          deserializePlan(fromOption(r.relation)).asInstanceOf[LogicalRelation],
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite)
        )
      case p if p.isClearCache =>
        ClearCacheCommand
      case p if p.isVacuumTable =>
        val r = p.vacuumTable.get
        VacuumTableCommand(
          r.path,
          r.table.map(anonfunDeserializePlan02),
          r.horizonHours,
          fromOption(r.dryRun),
          Map.empty
        )
      case p if p.isOptimizeTable =>
        val r = p.optimizeTable.get
        OptimizeTableCommandEdge(
          r.path,
          r.tableIdentifier.map(anonfunDeserializePlan03),
          r.predicates.map(anonfunDeserializePlan04),
          r.zOrderBy.map(anonfunDeserializePlan05)
        )
      case p if p.isAnalyzePartition =>
        val r = p.analyzePartition.get
        AnalyzePartitionCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          deserializeStringOptMap(r.partitionSpec),
          fromOption(r.noscan)
        )
      case p if p.isAnalyzeColumn =>
        val r = p.analyzeColumn.get
        AnalyzeColumnCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          if (r.columnNames.isEmpty) None
          else Some(r.columnNames),
          fromOption(r.allColumns)
        )
      case p if p.isRepairTable =>
        val r = p.repairTable.get
        RepairTableCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          r.enableAddPartitions.getOrElse(true),
          r.enableDropPartitions.getOrElse(false),
          fromOption(r.cmd)
        )
      case p if p.isRange =>
        val r = p.range.get
        Range(
          fromOption(r.start),
          fromOption(r.end),
          fromOption(r.step),
          r.numSlices,
          r.outputAttrs.map(anonfunDeserializePlan08),
          isStreaming = false)
      case p if p.isProject =>
        val r = p.project.get
        Project(
          r.projectList.map(anonfunDeserializePlan09),
          deserializePlan(fromOption(r.child)))
      case p if p.isJoin =>
        val r = p.join.get
        Join(
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          deserializeJoinType(fromOption(r.joinType)),
          r.condition.map(anonfunDeserializePlan010),
          deserializeObject(fromOption(r.hint)).asInstanceOf[JoinHint])
      case p if p.isLateralJoin =>
        val r = p.lateralJoin.get
        LateralJoin(
          deserializePlan(fromOption(r.left)),
          deserializeLateralSubquery(fromOption(r.right)),
          deserializeJoinType(fromOption(r.joinType)),
          r.condition.map(anonfunDeserializePlan011))
      case p if p.isDomainJoin =>
        val r = p.domainJoin.get
        DomainJoin(
          r.domainAttrs.map(anonfunDeserializePlan012),
          deserializePlan(fromOption(r.child)),
          deserializeJoinType(fromOption(r.joinType)),
          r.condition.map(anonfunDeserializePlan013))
      case p if p.isAsOfJoin =>
        val r = p.asOfJoin.get
        AsOfJoin(
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          deserializeExpr(fromOption(r.asOfCondition)),
          r.condition.map(anonfunDeserializePlan014),
          deserializeJoinType(fromOption(r.joinType)),
          deserializeExpr(fromOption(r.orderExpression)),
          r.toleranceAssertion.map(anonfunDeserializePlan015))
      case p if p.isFilter =>
        val r = p.filter.get
        Filter(
          deserializeExpr(fromOption(r.condition)),
          deserializePlan(fromOption(r.child)))
      case p if p.isAggregate =>
        val r = p.aggregate.get
        Aggregate(
          r.groupingExpressions.map(anonfunDeserializePlan016),
          r.aggregateExpressions.map(anonfunDeserializePlan017),
          deserializePlan(fromOption(r.child)),
          r.limit)
      case p if p.isAggregatePart =>
        val r = p.aggregatePart.get
        AggregatePart(
          r.groupingExpressions.map(anonfunDeserializePlan018),
          r.aggregateExpressions.map(anonfunDeserializePlan019),
          fromOption(r.isFinalAggregate),
          r.limit,
          deserializePlan(fromOption(r.child)))
      case p if p.isUnresolvedTableValuedFunction =>
        val r = p.unresolvedTableValuedFunction.get
        org.apache.spark.sql.catalyst.analysis.UnresolvedTableValuedFunction(
          deserializeFunctionIdent(fromOption(r.name)),
          r.functionArgs.map(anonfunDeserializePlan020),
          r.outputNames
        )
      case p if p.isScriptTransformation =>
        val r = p.scriptTransformation.get
        ScriptTransformation(
          fromOption(r.script),
          r.outputAttrs.map(anonfunDeserializePlan021),
          deserializePlan(fromOption(r.child)),
          deserializeObject(fromOption(r.ioschema)).asInstanceOf[ScriptInputOutputSchema])
      case p if p.isTypedFilter =>
        val r = p.typedFilter.get
        val func = deserializeObject(fromOption(r.func))
        TypedFilter(
          func,
          deserializeClass(fromOption(r.argumentClass)),
          deserializeStructType(fromOption(r.argumentSchema)),
          deserializeExpr(fromOption(r.deserializer)),
          deserializePlan(fromOption(r.child)))
      case p if p.isAppendColumns =>
        val r = p.appendColumns.get
        val func = deserializeObject(fromOption(r.func)).asInstanceOf[AnyRef => AnyRef]
        AppendColumns(
          func,
          deserializeClass(fromOption(r.argumentClass)),
          deserializeStructType(fromOption(r.argumentSchema)),
          deserializeExpr(fromOption(r.deserializer)),
          r.serializer.map(anonfunDeserializePlan022),
          deserializePlan(fromOption(r.child)))
      case p if p.isLoadData =>
        val r = p.loadData.get
        LoadDataCommand(
          deserializeTableIdent(fromOption(r.table)),
          fromOption(r.path),
          fromOption(r.isLocal),
          fromOption(r.isOverwrite),
          r.partition.map(anonfunDeserializePlan023)
        )
      case p if p.isUnresolvedInlineTable =>
        val r = p.unresolvedInlineTable.get
        UnresolvedInlineTable(
          r.names,
          r.rows.map(anonfunDeserializePlan024))
      case p if p.isSubqueryAlias =>
        val r = p.subqueryAlias.get
        SubqueryAlias(
          deserializeAliasIdentifier(fromOption(r.alias)),
          deserializePlan(fromOption(r.child)))
      case p if p.isTemporaryViewRelation =>
        val r = p.temporaryViewRelation.get
        TemporaryViewRelation(
          deserializeCatalogTable(fromOption(r.tableMeta)),
          r.plan.map(anonfunDeserializePlan026))
      case p if p.isView =>
        val r = p.view.get
        View(
          deserializeCatalogTable(fromOption(r.desc)),
          fromOption(r.isTempView),
          deserializePlan(fromOption(r.child)))
      case p if p.isSqlFunctionNode =>
        val r = p.sqlFunctionNode.get
        SQLFunctionNode(
          deserializeSQLFunction(fromOption(r.function)),
          deserializePlan(fromOption(r.child)))
      case p if p.isSerializeFromObject =>
        val r = p.serializeFromObject.get
        SerializeFromObject(
          r.serializer.map(anonfunDeserializePlan027),
          deserializePlan(fromOption(r.child)))
      case p if p.isDeserializeToObject =>
        val r = p.deserializeToObject.get
        DeserializeToObject(
          deserializeExpr(fromOption(r.deserializer)),
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isSaveIntoDataSource =>
        val r = p.saveIntoDataSource.get
        SaveIntoDataSourceCommand(
          deserializePlan(fromOption(r.query)),
          deserializeClass(fromOption(r.provider))
            .newInstance().asInstanceOf[CreatableRelationProvider],
          deserializeStringMap(r.options),
          deserializeSaveMode(fromOption(r.mode))
        )
      case p if p.isAnalyzeTable =>
        val r = p.analyzeTable.get
        AnalyzeTableCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          fromOption(r.noscan)
        )
      case p if p.isMapGroups =>
        val r = p.mapGroups.get
        val func = deserializeObject(fromOption(r.func))
          .asInstanceOf[(Any, Iterator[Any]) => TraversableOnce[Any]]
        MapGroups(
          func,
          deserializeExpr(fromOption(r.keyDeserializer)),
          deserializeExpr(fromOption(r.valueDeserializer)),
          r.groupingAttributes.map(anonfunDeserializePlan028),
          r.dataAttributes.map(anonfunDeserializePlan029),
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isCoGroup =>
        val r = p.coGroup.get
        val func = deserializeObject(fromOption(r.func))
          .asInstanceOf[(Any, Iterator[Any], Iterator[Any]) => TraversableOnce[Any]]
        CoGroup(
          func,
          deserializeExpr(fromOption(r.keyDeserializer)),
          deserializeExpr(fromOption(r.leftDeserializer)),
          deserializeExpr(fromOption(r.rightDeserializer)),
          r.leftGroup.map(anonfunDeserializePlan030),
          r.rightGroup.map(anonfunDeserializePlan031),
          r.leftAttr.map(anonfunDeserializePlan032),
          r.rightAttr.map(anonfunDeserializePlan033),
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)))
      case p if p.isTruncateTable =>
        val r = p.truncateTable.get
        TruncateTableCommand(
          deserializeTableIdent(fromOption(r.tableName)),
          r.partitionSpec.map(anonfunDeserializePlan034)
        )
      case p if p.isFlatMapGroupsInR =>
        val r = p.flatMapGroupsInR.get
        FlatMapGroupsInR(
          r.getFunc.toByteArray,
          r.getPackageNames.toByteArray,
          r.broadcastVars.map(anonfunDeserializePlan035).toArray,
          deserializeStructType(r.getInputSchema),
          deserializeStructType(r.getOutputSchema),
          deserializeExpr(fromOption(r.keyDeserializer)),
          deserializeExpr(fromOption(r.valueDeserializer)),
          r.groupingAttributes.map(anonfunDeserializePlan036),
          r.dataAttributes.map(anonfunDeserializePlan037),
          deserializeAttr(r.getOutputObjAttr),
          deserializePlan(fromOption(r.child)))
      case p if p.isFlatMapCoGroupsInPandas =>
        val r = p.flatMapCoGroupsInPandas.get
        FlatMapCoGroupsInPandas(
          fromOption(r.leftGroupingLen),
          fromOption(r.rightGroupingLen),
          deserializeExpr(fromOption(r.functionExpr)),
          r.outputAttr.map(anonfunDeserializePlan038),
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right))
        )
      case p if p.isAttachDistributedSequence =>
        val r = p.attachDistributedSequence.get
        AttachDistributedSequence(
          deserializeAttr(fromOption(r.sequenceAttr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isExternalRdd =>
        val r = p.externalRdd.get
        ExternalRDD(
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializeRDD(fromOption(r.rdd)))(activeSession)
      case p if p.isLogicalRdd =>
        val r = p.logicalRdd.get
        val c = r.planConstraints.map(anonfunDeserializePlan039)
        val ret = LogicalRDD(
          r.outputAttrs.map(anonfunDeserializePlan040),
          deserializeRDD(fromOption(r.rdd)).asInstanceOf[RDD[InternalRow]],
          deserializePartitioningSpec(fromOption(r.outputPartitioning)),
          r.outputOrdering.map(anonfunDeserializePlan041),
          fromOption(r.isStreaming))(activeSession)
        r.planStatistics.foreach(stat => anonfunDeserializePlan042(ret, stat))
        if (!c.isEmpty) {
          ret.setTagValue(LogicalRDD.PLAN_CONSTRAINTS, ExpressionSet(c))
        }
        ret
      case p if p.isGenerate =>
        val r = p.generate.get
        Generate(
          deserializeExpr(fromOption(r.generator)).asInstanceOf[Generator],
          r.unrequiredChildIndex,
          fromOption(r.outer),
          r.qualifier,
          r.generatorOutput.map(anonfunDeserializePlan043),
          deserializePlan(fromOption(r.child)))
      case p if p.isLocalLimit =>
        val r = p.localLimit.get
        LocalLimit(
          deserializeExpr(fromOption(r.limitExpr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isTail =>
        val r = p.tail.get
        Tail(
          deserializeExpr(fromOption(r.limitExpr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isGlobalLimit =>
        val r = p.globalLimit.get
        GlobalLimit(
          deserializeExpr(fromOption(r.limitExpr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isLocalRelation =>
        val r = p.localRelation.get
        LocalRelation(
          r.outputAttrs.map(anonfunDeserializePlan044),
          deserializeInternalRows(fromOption(r.data)))
      case p if p.isOneRowRelation =>
        OneRowRelation()
      case p if p.isIntersect =>
        val r = p.intersect.get
        Intersect(deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          fromOption(r.isAll))
      case p if p.isExcept =>
        val r = p.except.get
        Except(
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          fromOption(r.isAll))
      case p if p.isUnion =>
        val r = p.union.get
        Union(r.children.map(anonfunDeserializePlan045),
          fromOption(r.byName),
          fromOption(r.allowMissingCol))
      case p if p.isSort =>
        val r = p.sort.get
        Sort(
          r.sortOrder.map(anonfunDeserializePlan046),
          fromOption(r.global),
          deserializePlan(fromOption(r.child)))
      case p if p.isWithCteRelations =>
        val r = p.withCteRelations.get
        UnresolvedWith(
          deserializePlan(fromOption(r.child)),
          r.cteRelations.map(anonfunDeserializePlan047)
        )
      case p if p.isWindow =>
        val r = p.window.get
        Window(
          r.projectList.map(anonfunDeserializePlan048),
          r.partitionSpec.map(anonfunDeserializePlan049),
          r.orderSpec.map(anonfunDeserializePlan050),
          deserializePlan(fromOption(r.child)))
      case p if p.isExpand =>
        val r = p.expand.get
        Expand(
          r.projections.map(anonfunDeserializePlan051),
          r.outputAttrs.map(anonfunDeserializePlan053),
          deserializePlan(fromOption(r.child)))
      case p if p.isRepartitionByExpression =>
        val r = p.repartitionByExpression.get
        RepartitionByExpression(
          r.partitionExpressions.map(anonfunDeserializePlan054),
          deserializePlan(fromOption(r.child)),
          r.numPartitions)
      case p if p.isRebalancePartitions =>
        val r = p.rebalancePartitions.get
        RebalancePartitions(
          r.partitionExpressions.map(anonfunDeserializePlan055),
          deserializePlan(fromOption(r.child)))
      case p if p.isDeduplicate =>
        val r = p.deduplicate.get
        Deduplicate(
          r.keys.map(anonfunDeserializePlan056),
          deserializePlan(fromOption(r.child)))
      case p if p.isCollectMetrics =>
        val r = p.collectMetrics.get
        CollectMetrics(
          fromOption(r.name),
          r.metrics.map(anonfunDeserializePlan057),
          deserializePlan(fromOption(r.child)))
      case p if p.isCteRelationRef =>
        val r = p.cteRelationRef.get
        CTERelationRef(
          fromOption(r.cteId),
          fromOption(r.resolved),
          r.outputAttrs.map(anonfunDeserializePlan058))
      case p if p.isWithCte =>
        val r = p.withCte.get
        WithCTE(
          deserializePlan(fromOption(r.plan)),
          r.cteDefs.map(anonfunDeserializePlan059))
      case p if p.isInsertIntoFs =>
        val r = p.insertIntoFs.get
        InsertIntoHadoopFsRelationCommand(
          new Path(fromOption(r.outputPath)),
          deserializeStringMap(r.staticPartitions),
          fromOption(r.ifPartitionNotExists),
          r.partitionColumns.map(anonfunDeserializePlan060),
          r.bucketSpec.map(anonfunDeserializePlan061),
          deserializeFileFormat(fromOption(r.fileFormat)),
          deserializeStringMap(r.options),
          deserializePlan(fromOption(r.query)),
          deserializeSaveMode(fromOption(r.mode)),
          r.catalogTable.map(anonfunDeserializePlan062),
          r.fileIndex.map(anonfunDeserializePlan063),
          r.outputColumnNames
        )
      case p if p.isCreateDsTable =>
        val r = p.createDsTable.get
        CreateDataSourceTableCommand(
          deserializeCatalogTable(fromOption(r.table)),
          fromOption(r.ignoreIfExists))
      case p if p.isCreateDsTableAsSelect =>
        val r = p.createDsTableAsSelect.get
        CreateDataSourceTableAsSelectCommand(
          deserializeCatalogTable(fromOption(r.table)),
          deserializeSaveMode(fromOption(r.mode)),
          deserializePlan(fromOption(r.query)),
          r.outputColumnNames
        )
      case p if p.isCreateDeltaTable =>
        val r = p.createDeltaTable.get
        val op = r.operation.getOrElse(
          proto.TableCreationModes.Create) match {
          case proto.TableCreationModes.Create => TableCreationModes.Create
          case proto.TableCreationModes.CreateOrReplace => TableCreationModes.CreateOrReplace
          case proto.TableCreationModes.Replace => TableCreationModes.Replace
          case _ =>
            throw new UnsupportedOperationException(
              "Unknown table creation mode. Please upgrade your cluster DBR version.")
        }
        CreateDeltaTableCommand(
          deserializeCatalogTable(fromOption(r.table)),
          r.existingTable.map(anonfunDeserializePlan065),
          deserializeSaveMode(fromOption(r.mode)),
          r.query.map(anonfunDeserializePlan066),
          op,
          r.tableByPath.getOrElse(false))
      case p if p.isDataFrameWrite =>
        val r = p.dataFrameWrite.get
        DataFrameWriteCommand(
          deserializePlan(r.getPlan),
          r.getSource,
          r.saveMode.map(anonfunDeserializePlan068),
          deserializeStringMap(r.extraOptions),
          r.partitioningColumns.map(anonfunDeserializePlan069),
          r.bucketColumnNames.map(anonfunDeserializePlan070),
          r.numBuckets,
          r.sortColumnNames.map(anonfunDeserializePlan071),
          r.tableIdent.map(anonfunDeserializePlan072))
      case p if p.isPlaceholderInsert =>
        val r = p.placeholderInsert.get
        PlaceholderInsert(
          deserializePlan(fromOption(r.table)),
          deserializeStringOptMap(r.partition),
          r.userSpecificColumns,
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite),
          fromOption(r.ifPartitionNotExists))
      case p if p.isPlaceholderCreate =>
        val r = p.placeholderCreate.get
        PlaceholderCreate(
          deserializeCatalogTable(r.getTableDesc),
          deserializeSaveMode(r.getSaveMode),
          r.query.map(anonfunDeserializePlan073))
      case p if p.isPlaceholderUpdate =>
        val r = p.placeholderUpdate.get
        PlaceholderUpdate(deserializePlan(r.getUpdate)
          .asInstanceOf[DeltaUpdateTable])
      case p if p.isPlaceholderDelete =>
        val r = p.placeholderDelete.get
        val plan = deserializePlan(r.getDelete)
        val deleteOrCmd = plan match {
          case d: DeltaDelete => Left(d)
          case t: DeleteFromTable => Right(t)
        }
        PlaceholderDelete(deleteOrCmd)
      case p if p.isPlaceholderV2Statement =>
        val r = p.placeholderV2Statement.get
        val stmt = deserializePlan(r.getStatement).asInstanceOf[ParsedStatement]
        com.nortevik.service.PlaceholderV2Statement(stmt, stmt)
      case p if p.isCreateDatabase =>
        val r = p.createDatabase.get
        CreateDatabaseCommand(
          r.getDatabaseName,
          r.getCatalogName,
          r.getIfNotExists,
          r.path,
          r.comment,
          deserializeStringMap(r.props)
        )
      case p if p.isInsertIntoStatement =>
        val r = p.insertIntoStatement.get
        InsertIntoStatement(
          deserializePlan(fromOption(r.table)),
          deserializeStringOptMap(r.partition),
          r.userSpecifiedCols,
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite),
          fromOption(r.ifPartitionNotExists))
      case p if p.isDescribeRelation =>
        val r = p.describeRelation.get
        DescribeRelation(
          deserializePlan(fromOption(r.relation)),
          deserializePartitionSpec(fromOption(r.partitionSpec)),
          fromOption(r.isExtended),
          r.outputAttrs.map(anonfunDeserializePlan074))
      case p if p.isUnresolvedRelation =>
        val r = p.unresolvedRelation.get
        UnresolvedRelation(
          r.multipartIdentifier,
          new CaseInsensitiveStringMap(
            deserializeStringMap(r.options).asJava),
          fromOption(r.isStreaming))
      case p if p.isUnresolvedCatalogRelation =>
        val r = p.unresolvedCatalogRelation.get
        UnresolvedCatalogRelation(
          deserializeCatalogTable(fromOption(r.tableMeta)),
          new CaseInsensitiveStringMap(
            deserializeStringMap(r.options).asJava),
          fromOption(r.isStreaming))
      // The Hive command classes are instantiated reflectively.
      case p if p.isCreateHiveTableAsSelect =>
        val r = p.createHiveTableAsSelect.get
        CreateHiveTableAsSelectCommand
          .getConstructor(
            classOf[CatalogTable],
            classOf[LogicalPlan],
            classOf[Seq[Attribute]],
            classOf[SaveMode]).newInstance(
          deserializeCatalogTable(fromOption(r.table)),
          deserializePlan(fromOption(r.query)),
          r.outputColumnNames,
          deserializeSaveMode(fromOption(r.saveMode))).asInstanceOf[LogicalPlan]
      case p if p.isOptimizedCreateHiveTableAsSelect =>
        val r = p.optimizedCreateHiveTableAsSelect.get
        OptimizedCreateHiveTableAsSelectCommand
          .getConstructor(
            classOf[CatalogTable],
            classOf[LogicalPlan],
            classOf[Seq[Attribute]],
            classOf[SaveMode]).newInstance(
          deserializeCatalogTable(fromOption(r.table)),
          deserializePlan(fromOption(r.query)),
          r.outputColumnNames,
          deserializeSaveMode(fromOption(r.saveMode))).asInstanceOf[LogicalPlan]
      case p if p.isInsertIntoHiveDir =>
        val r = p.insertIntoHiveDir.get
        InsertIntoHiveDirCommand
          .getConstructor(
            classOf[Boolean],
            classOf[CatalogStorageFormat],
            classOf[LogicalPlan],
            classOf[Boolean],
            classOf[Seq[Attribute]]).newInstance(
          r.getIsLocal.asInstanceOf[AnyRef],
          deserializeStorage(fromOption(r.storage)),
          deserializePlan(fromOption(r.query)),
          r.getOverwrite.asInstanceOf[AnyRef],
          r.outputColumnNames).asInstanceOf[LogicalPlan]
      case p if p.isInsertIntoHiveTable =>
        val r = p.insertIntoHiveTable.get
        InsertIntoHiveTable
          .getConstructor(
            classOf[CatalogTable],
            classOf[Map[String, Option[String]]],
            classOf[LogicalPlan],
            classOf[Boolean],
            classOf[Boolean],
            classOf[Seq[Attribute]]).newInstance(
          deserializeCatalogTable(fromOption(r.table)),
          deserializeStringOptMap(r.partition),
          deserializePlan(fromOption(r.query)),
          r.getOverwrite.asInstanceOf[AnyRef],
          r.getIfPartitionNotExists.asInstanceOf[AnyRef],
          r.outputColumnNames).asInstanceOf[LogicalPlan]
      case p if p.isCreateTable =>
        val r = p.createTable.get
        org.apache.spark.sql.execution.datasources.CreateTable(
          deserializeCatalogTable(fromOption(r.tableDesc)),
          deserializeSaveMode(fromOption(r.saveMode)),
          r.query.map(anonfunDeserializePlan075)
        )
      case p if p.isCreateLiveTableCommand =>
        val r = p.createLiveTableCommand.get
        CreateLiveTableCommand(
          r.tableName,
          r.query.map(anonfunDeserializePlan076),
          r.tableSchema.map(anonfunDeserializePlan077),
          false,
          r.isTemporary.get,
          r.isIncremental.get,
          r.partitioning.map(anonfunDeserializePlan078),
          deserializeStringMap(r.properties),
          r.location,
          r.comment,
          Nil
        )
      case p if p.isCreateLiveViewCommand =>
        val r = p.createLiveViewCommand.get
        CreateLiveViewCommand(
          r.viewName,
          deserializePlan(fromOption(r.query)),
          true,
          r.isIncremental.get,
          Nil
        )
      case p if p.isApplyChangesIntoCommand =>
        val r = p.applyChangesIntoCommand.get
        ApplyChangesIntoCommand(
          deserializeTableIdent(fromOption(r.targetTable)),
          deserializePlan(fromOption(r.sourceTable)),
          r.keys.map(anonfunDeserializePlan079),
          toOption(deserializeExpr(fromOption(r.mergeCondition))),
          fromOption(r.ignoreNulls),
          toOption(deserializeExpr(fromOption(r.deleteCondition))),
          toOption(deserializeExpr(fromOption(r.truncateCondition))),
          UnresolvedAttribute(fromOption(r.sequenceBy).nameParts),
          deserializeExpr(fromOption(r.sequenceByExpr)),
          None,
          r.columns.map(anonfunDeserializePlan080),
          r.exceptCols.map(anonfunDeserializePlan081),
          fromOption(r.storedAsSCDType2)
        )
      case p if p.isCreateExternalLocationCommand =>
        val r = p.createExternalLocationCommand.get
        com.nortevik.sql.managedcatalog.command.CreateExternalLocationCommand(
          fromOption(r.locationName),
          fromOption(r.url.map(anonfunDeserializePlan082)),
          fromOption(r.credentialName),
          r.comment,
          fromOption(r.ifNotExists))
      case p if p.isDropExternalLocationCommand =>
        val r = p.dropExternalLocationCommand.get
        com.nortevik.sql.managedcatalog.command.DropExternalLocationCommand(
          fromOption(r.locationName),
          fromOption(r.ifExists),
          fromOption(r.force))
      case p if p.isAlterExternalLocationUrlCommand =>
        val r = p.alterExternalLocationUrlCommand.get
        com.nortevik.sql.managedcatalog.command.AlterExternalLocationUrlCommand(
          fromOption(r.locationName),
          fromOption(r.newUrl.map(anonfunDeserializePlan083)),
          fromOption(r.force))
      case p if p.isListObjectsInExternalLocationCommand =>
        val r = p.listObjectsInExternalLocationCommand.get
        com.nortevik.sql.managedcatalog.command.ListObjectsInExternalLocationCommand(
          fromOption(r.url.map(anonfunDeserializePlan084)),
          r.credentialName,
          r.maxResults)
      case p if p.isDescribeTable =>
        val r = p.describeTable.get
        DescribeTableCommand(
          deserializeTableIdent(r.getTable),
          deserializePartitionSpec(r.getPartitionSpec),
          r.getIsExtended,
          r.outputAttrs.map(anonfunDeserializePlan085))
      case p if p.isUpdateTable =>
        val r = p.updateTable.get
        DeltaUpdateTable(
          deserializePlan(fromOption(r.child)),
          r.updateColumns.map(anonfunDeserializePlan086),
          r.updateExpressions.map(anonfunDeserializePlan087),
          r.condition.map(anonfunDeserializePlan088))
      case p if p.isMergeIntoTable =>
        val r = p.mergeIntoTable.get
        MergeIntoTable(
          deserializePlan(fromOption(r.targetTable)),
          deserializePlan(fromOption(r.sourceTable)),
          deserializeExpr(fromOption(r.mergeCondition)),
          r.matchedActions.map(anonfunDeserializePlan089),
          r.notMatchedActions.map(anonfunDeserializePlan090))
      case p if p.isShowColumns =>
        val r = p.showColumns.get
        ShowColumnsCommand(
          r.databaseName,
          deserializeTableIdent(fromOption(r.tableName)),
          r.outputAttrs.map(anonfunDeserializePlan091))
      case p if p.isCreateTableCmd =>
        val r = p.createTableCmd.get
        CreateTableCommand(
          deserializeCatalogTable(fromOption(r.table)),
          fromOption(r.ignoreIfExists))
      case p if p.isShowTablesCommand =>
        val r = p.showTablesCommand.get
        ShowTablesCommand(
          r.databaseName,
          r.tableIdentifierPattern,
          r.outputAttrs.map(anonfunDeserializePlan092),
          fromOption(r.isExtended),
          r.partitionSpec.map(anonfunDeserializePlan093))
      case p if p.isShowViewsCommand =>
        val r = p.showViewsCommand.get
        ShowViewsCommand(
          fromOption(r.databaseName),
          r.tableIdentifierPattern,
          r.outputAttrs.map(anonfunDeserializePlan094))
      case p if p.isAlterTableAddPartition =>
        val r = p.alterTableAddPartition.get
        AlterTableAddPartitionCommand(
          deserializeTableIdent(fromOption(r.tableName)),
          r.partitionSpecsAndLocs.map(anonfunDeserializePlan095),
          fromOption(r.ifNotExists))
      case p if p.isAlterViewAs =>
        val r = p.alterViewAs.get
        AlterViewAs(
          deserializePlan(fromOption(r.child)),
          fromOption(r.originalText),
          deserializePlan(fromOption(r.query)))
      case p if p.isShowCurrentNamespaceCommand =>
        ShowCurrentNamespaceCommand()
      case p if p.isSetCatalogCommand =>
        val r = p.setCatalogCommand.get
        SetCatalogCommand(
          fromOption(r.catalogName))
      case p if p.isSetNamespaceCommand =>
        val r = p.setNamespaceCommand.get
        SetNamespaceCommand(
          r.namespace)
      case p if p.isAlterTableDropPartition =>
        val r = p.alterTableDropPartition.get
        AlterTableDropPartitionCommand(
          deserializeTableIdent(fromOption(r.tableName)),
          r.specs.map(anonfunDeserializePlan096),
          fromOption(r.ifExists),
          fromOption(r.purge),
          fromOption(r.retainData))
      case p if p.isCreateTempViewUsing =>
        val r = p.createTempViewUsing.get
        CreateTempViewUsing(
          deserializeTableIdent(fromOption(r.tableIdent)),
          r.userSpecifiedSchema.map(anonfunDeserializePlan097),
          fromOption(r.replace),
          fromOption(r.global),
          fromOption(r.provider),
          deserializeStringMap(r.options))
      case p if p.isAlterTableSetProperties =>
        val r = p.alterTableSetProperties.get
        AlterTableSetPropertiesCommand(
          deserializeTableIdent(r.getTableName),
          deserializeStringMap(r.properties),
          r.getIsView)
      case p if p.isAlterTableUnsetProperties =>
        val r = p.alterTableUnsetProperties.get
        AlterTableUnsetPropertiesCommand(
          deserializeTableIdent(r.getTableName),
          r.propKeys,
          r.getIfExists,
          r.getIsView)
      case p if p.isAlterTableAddColumns =>
        val r = p.alterTableAddColumns.get
        AlterTableAddColumnsCommand(
          deserializeTableIdent(r.getTableName),
          r.columns.map(anonfunDeserializePlan098))
      case p if p.isAlterTableChangeColumn =>
        val r = p.alterTableChangeColumn.get
        AlterTableChangeColumnCommand(
          deserializeTableIdent(r.getTableName),
          r.columnPath,
          r.getColumnName,
          deserializeStructField(r.getNewColumn),
          r.position.map(anonfunDeserializePlan099))
      case p if p.isAlterTableReplaceColumns =>
        val r = p.alterTableReplaceColumns.get
        AlterTableReplaceColumnsCommand(
          deserializeTableIdent(r.getTableName),
          r.columns.map(anonfunDeserializePlan0100))
      case p if p.isShowTablePropertiesCommand =>
        val r = p.showTablePropertiesCommand.get
        ShowTablePropertiesCommand(
          deserializeTableIdent(r.getTableName),
          r.propertyKey,
          r.outputAttrs.map(anonfunDeserializePlan0101))
      case p if p.isShowPartitions =>
        val r = p.showPartitions.get
        ShowPartitionsCommand(
          deserializeTableIdent(r.getTableName),
          r.outputAttrs.map(anonfunDeserializePlan0102),
          r.spec.map(anonfunDeserializePlan0103)
        )
      case p if p.isDatabricksIoCache =>
        val r = p.databricksIoCache.get
        DatabricksIOCacheCommand(
          deserializePlan(r.getPlan),
          toOption(r.getReplicas)
        )
      case p if p.isDelete =>
        val r = p.delete.get
        DeltaDelete(
          deserializePlan(r.getPlan),
          r.condition.map(anonfunDeserializePlan0104)
        )
      case p if p.isDeleteFromTable =>
        val r = p.deleteFromTable.get
        DeleteFromTable(
          deserializePlan(r.getPlan),
          r.condition.map(anonfunDeserializePlan0105)
        )
      case p if p.isDescribeDeltaHistory =>
        val r = p.describeDeltaHistory.get
        DescribeDeltaHistory(
          r.path,
          r.tableIdentifier.map(anonfunDeserializePlan0106),
          r.limit,
          Map.empty,
          r.outputAttrs.map(anonfunDeserializePlan0107)
        )
      case p if p.isDescribeDeltaDetail =>
        val r = p.describeDeltaDetail.get
        DescribeDeltaDetailCommand(
          r.path,
          r.tableIdentifier.map(anonfunDeserializePlan0108)
        )
      case p if p.isTimeTravel =>
        val r = p.timeTravel.get
        com.nortevik.sql.catalyst.TimeTravel(
          deserializePlan(r.child.get),
          r.timestamp.map(anonfunDeserializePlan0109),
          r.version,
          r.creationSource.orElse(Some("proto")))
      case p if p.isFlatMapGroupsInPandas =>
        val r = p.flatMapGroupsInPandas.get
        FlatMapGroupsInPandas(
          r.groupingAttributes.map(anonfunDeserializePlan0111),
          deserializeExpr(r.getFunctionExpr),
          r.outputAttrs.map(anonfunDeserializePlan0112),
          deserializePlan(r.getChild))
      case p if p.isFsckRepairTable =>
        val r = p.fsckRepairTable.get
        FsckRepairTableCommand(
          deserializeTableIdent(r.getTable),
          r.path,
          r.getDryRun)
      case p if p.isCreateBloomFilterIndex =>
        val r = p.createBloomFilterIndex.get
        com.nortevik.sql.io.skipping.CreateBloomFilterIndex(
          deserializeDeltaTableIdent(r.getTableId),
          r.columnOptions.map(anonfunDeserializePlan0113),
          deserializeStringMap(r.tableOptions))
      case p if p.isDropBloomFilterIndex =>
        val r = p.dropBloomFilterIndex.get
        com.nortevik.sql.io.skipping.DropBloomFilterIndex(
          deserializeDeltaTableIdent(r.getTableId),
          r.columns.map(anonfunDeserializePlan0114)
        )
      case p if p.isCollectTableSample =>
        val r = p.collectTableSample.get
        com.nortevik.sql.transaction.tahoe.commands.CollectTableSample(
          deserializeDeltaTableIdent(r.getTableId)
        )
      case p if p.isConvertToDelta =>
        val r = p.convertToDelta.get
        ConvertToDeltaCommandEdge(
          deserializeTableIdent(r.getTableId),
          r.partitionSchema.map(anonfunDeserializePlan0115),
          r.getCollectStats,
          r.deltaPath
        )
      case p if p.isDeltaGenerate =>
        val r = p.deltaGenerate.get
        com.nortevik.sql.transaction.tahoe.commands.DeltaGenerateCommand(
          r.getModeName,
          deserializeTableIdent(r.getTableId),
          Map.empty
        )
      case p if p.isDropTableSample =>
        val r = p.dropTableSample.get
        com.nortevik.sql.transaction.tahoe.commands.DropTableSample(
          deserializeDeltaTableIdent(r.getTableId)
        )
      case p if p.isMergeInto =>
        val r = p.mergeInto.get
        DeltaMergeInto(
          deserializePlan(fromOption(r.target)),
          deserializePlan(fromOption(r.source)),
          deserializeExpr(fromOption(r.condition)),
          r.matchedClauses.map(anonfunDeserializePlan0116),
          r.notMatchedClauses.map(anonfunDeserializePlan0117),
          fromOption(r.migrateSchema),
          r.finalSchema.map(anonfunDeserializePlan0118)
        )
      case p if p.isStreamingRelation =>
        val r = p.streamingRelation.get
        StreamingRelation(
          deserializeDataSource(fromOption(r.dataSource)),
          fromOption(r.sourceName),
          r.outputAttr.map(anonfunDeserializePlan0119))
      case p if p.isHiveTableRelation =>
        val r = p.hiveTableRelation.get
        deserializeHiveTable(r)
      case p if p.isLogicalRelation =>
        val r = p.logicalRelation.get
        val relation: BaseRelation =
          if (fromOption(r.relation).spec.isNonSerializable) {
            deserializeNonSerializable(fromOption(r.relation).spec.nonSerializable.get)
              .asInstanceOf[BaseRelation]
          } else {
            val placeholder = new PlaceholderRelation(
              fromOption(r.relation),
              activeSession.sqlContext,
              deserializeStructType(fromOption(r.schema)),
              r.timeTravelInfo.map(anonfunDeserializePlan0120),
              new CaseInsensitiveStringMap(
                deserializeStringMap(fromOption(r.relation).options).asJava)
            )
            placeholder.uuid = fromOption(r.uuid)
            placeholder
          }
        LogicalRelation(
          relation,
          r.outputAttrs.map(anonfunDeserializePlan0121),
          r.catalogTable.map(anonfunDeserializePlan0122),
          isStreaming = false
        )
      case p if p.isAppendData =>
        val r = p.appendData.get
        AppendData(
          deserializePlan(fromOption(r.table)).asInstanceOf[NamedRelation],
          deserializePlan(fromOption(r.query)),
          deserializeStringMap(r.writeOptions),
          fromOption(r.isByName))

      case p if p.isDataSourceV2Relation =>
        val r = p.dataSourceV2Relation.get
        val catalogManager = activeSession.sessionState.catalogManager
        val catalog = r.catalog
          .map(name => anonfunDeserializePlan0123(catalogManager, name))
          .orElse(toOption(catalogManager.v2SessionCatalog))
        val ident = deserializeIdentifier(fromOption(r.identifier))
        val table = CatalogV2Util.loadTable(fromOption(catalog), ident)
          .getOrElse(throw new NoSuchTableException(ident))
        DataSourceV2Relation(
          table,
          r.outputAttributes.map(anonfunDeserializePlan0126),
          Some(fromOption(catalog)),
          Some(ident),
          new CaseInsensitiveStringMap(
            deserializeStringMap(r.options).asJava)
        )

      case p if p.isResolvedNamespace =>
        val r = p.resolvedNamespace.get
        ResolvedNamespace(
          activeSession.sessionState.catalogManager.catalog(fromOption(r.catalog)),
          r.namespace)
      case p if p.isResolvedTable =>
        val r = p.resolvedTable.get
        val catalog: CatalogPlugin =
          activeSession.sessionState.catalogManager.catalog(fromOption(r.catalog))
        val identifier: Identifier = deserializeIdentifier(fromOption(r.identifier))
        ResolvedTable(
          catalog.asInstanceOf[TableCatalog],
          identifier,
          fromOption(CatalogV2Util.loadTable(catalog, identifier)),
          r.outputAttributes.map(anonfunDeserializePlan0127)
        )
      case p if p.isUnresolvedTableOrView =>
        val r = p.unresolvedTableOrView.get
        UnresolvedTableOrView(
          r.multipartIdentifier,
          r.commandName,
          fromOption(r.allowTempView))
      case p if p.isUnresolvedNamespace =>
        val r = p.unresolvedNamespace.get
        UnresolvedNamespace(r.multipartIdentifier)
      case p if p.isUnresolvedTable =>
        val r = p.unresolvedTable.get
        UnresolvedTable(
          r.multipartIdentifier,
          r.commandName,
          r.relationTypeMismatchHint
        )
      case p if p.isUnresolvedView =>
        val r = p.unresolvedView.get
        UnresolvedView(
          r.multipartIdentifier,
          r.commandName,
          r.allowTemp,
          r.relationTypeMismatchHint
        )
      case p if p.isUnresolvedTableName =>
        val r = p.unresolvedTableName.get
        UnresolvedTableName(
          r.nameParts
        )
      case p if p.isResolvedTableName =>
        val r = p.resolvedTableName.get
        val catalog = activeSession.sessionState.catalogManager.catalog(
          fromOption(r.catalog))
        ResolvedTableName(
          catalog.asTableCatalog,
          deserializeIdentifier(fromOption(r.identifier))
        )
      case p if p.isUnresolvedDBObjectName =>
        val r = p.unresolvedDBObjectName.get
        UnresolvedDBObjectName(r.nameParts, fromOption(r.isNamespace))
      case p if p.isResolvedDBObjectName =>
        val r = p.resolvedDBObjectName.get
        val catalog = activeSession.sessionState.catalogManager.catalog(
          fromOption(r.catalog))
        ResolvedDBObjectName(
          catalog,
          r.nameParts)
      case p if p.isShowTables =>
        val r = p.showTables.get
        ShowTables(
          deserializePlan(fromOption(r.namespace)),
          r.pattern,
          r.outputAttrs.map(anonfunDeserializePlan0128))
      case p if p.isDropNamespace =>
        val r = p.dropNamespace.get
        DropNamespace(
          deserializePlan(fromOption(r.namespace)),
          fromOption(r.ifExists),
          fromOption(r.cascade))
      case p if p.isDescribeNamespace =>
        val r = p.describeNamespace.get
        DescribeNamespace(
          deserializePlan(fromOption(r.namespace)),
          fromOption(r.extended),
          r.outputAttrs.map(anonfunDeserializePlan0129))
      case p if p.isPivot =>
        val r = p.pivot.get
        Pivot(
          r.groupByExprsOpt.map(anonfunDeserializePlan0130),
          deserializeExpr(fromOption(r.pivotColumn)),
          r.pivotValues.map(anonfunDeserializePlan0132),
          r.aggregates.map(anonfunDeserializePlan0133),
          deserializePlan(fromOption(r.child))
        )
      case p if p.isWithWindowDefinition =>
        val r = p.withWindowDefinition
        WithWindowDefinition(
          fromOption(r).windowDefinitions.map(anonfunDeserializePlan0134).toMap,
          deserializePlan(fromOption(fromOption(r).child))
        )
      case p if p.isShowViews =>
        val r = p.showViews
        ShowViews(
          deserializePlan(fromOption(fromOption(r).namespace)),
          fromOption(r).pattern,
          fromOption(r).outputAttrs.map(anonfunDeserializePlan0135))
      case p if p.isShowTableProperties =>
        val r = p.showTableProperties
        ShowTableProperties(
          deserializePlan(fromOption(fromOption(r).table)),
          fromOption(r).propertyKey,
          fromOption(r).outputAttrs.map(anonfunDeserializePlan0136)
        )
      case p if p.isRefreshFunctionCommand =>
        val r = p.refreshFunctionCommand
        RefreshFunctionCommand(
          fromOption(r).databaseName,
          fromOption(r).functionName.get
        )
      case p if p.isUnresolvedFunc =>
        val r = p.unresolvedFunc
        UnresolvedFunc(
          fromOption(r).multipartIdentifier,
          fromOption(r).commandName.get,
          fromOption(r).requirePersistent.get,
          fromOption(r).funcTypeMismatchHint,
          if (fromOption(r).possibleQualifiedName.isEmpty) None
          else Some(fromOption(r).possibleQualifiedName)
        )
      case p if p.isOverwritePartitionsDynamic =>
        val r = p.overwritePartitionsDynamic.get
        OverwritePartitionsDynamic(
          deserializePlan(fromOption(r.table)).asInstanceOf[NamedRelation],
          deserializePlan(fromOption(r.query)),
          deserializeStringMap(r.writeOptions),
          fromOption(r.isByName))
      case p if p.isShowNamespaces =>
        val r = p.showNamespaces.get
        val resolvedNs = deserializePlan(fromOption(r.namespace))
        val cmd = ShowNamespaces(resolvedNs,
          r.pattern,
          r.outputAttrs.map(anonfunDeserializePlan0137))
        cmd
      case p if p.isAlterDatabaseSetLocationCommand =>
        val r = p.alterDatabaseSetLocationCommand.get
        AlterDatabaseSetLocationCommand(
          fromOption(r.databaseName),
          fromOption(r.location))

      case p if p.isAlterNamespaceSetProperties =>
        val r = p.alterNamespaceSetProperties.get
        SetNamespaceProperties(
          deserializePlan(fromOption(r.namespace)),
          deserializeStringMap(r.properties))

      case p if p.isAlterNamespaceSetLocation =>
        val r = p.alterNamespaceSetLocation.get
        SetNamespaceLocation(
          deserializePlan(fromOption(r.namespace)),
          fromOption(r.location)
        )
      case p if p.isUnresolvedHaving =>
        val r = p.unresolvedHaving.get
        UnresolvedHaving(
          deserializeExpr(fromOption(r.havingCondition)),
          deserializePlan(fromOption(r.child))
        )
      case p if p.isMapInPandas =>
        val mip = p.mapInPandas
        MapInPandas(
          deserializeExpr(fromOption(fromOption(mip).functionExpr)),
          fromOption(mip).outputAttr.map(anonfunDeserializePlan0138),
          deserializePlan(fromOption(fromOption(mip).child))
        )
      case p if p.isDescribeColumn =>
        val cmd = p.describeColumn
        DescribeColumn(
          deserializePlan(fromOption(fromOption(cmd).relation)),
          deserializeExpr(fromOption(fromOption(cmd).column)),
          fromOption(fromOption(cmd).isExtended))
      case p if p.isAnalyzeTablesCommand =>
        val cmd = p.analyzeTablesCommand
        AnalyzeTablesCommand(fromOption(cmd).databaseName, fromOption(fromOption(cmd).noscan))
      case p if p.isShowCatalogsCommand =>
        val pattern = fromOption(p.showCatalogsCommand).pattern
        ShowCatalogsCommand(pattern)

      case p if p.isUnaryNode =>
        val r = p.unaryNode.get
        deserializeUnaryNode(r)
      case p if p.isBinaryNode =>
        val r = p.binaryNode.get
        deserializeBinaryNode(r)
    }
  }
}
