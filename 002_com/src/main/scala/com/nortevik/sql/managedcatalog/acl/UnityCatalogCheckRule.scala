/*
 * Walks a Spark logical plan, turns its nodes and expressions into SQL actions, and, when
 * enforcement is on, checks those actions against catalog permissions. apply calls
 * collectSQLActions, which matches each node type and recurses into children and expressions. It
 * then drops duplicate actions, throws for the first UnsupportedOperation, and folds each action's
 * check against a PermissionCheckContext into one result, throwing SecurityException when that
 * result is Unauthorized. Many write commands yield no action and are guarded only by
 * checkNotReadOnlyAndReturnNil, while some commands are rejected outright during collection. The
 * companion object supplies the identifier conversion, catalog extractor and Delta target
 * extractor that the match cases use.
 */
package com.nortevik.sql.managedcatalog.acl

import org.apache.spark.internal.Logging
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.{FunctionIdentifier, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis.{LocalTempView, PersistedView, ResolvedIdentifier, ResolvedNamespace, ResolvedTable}
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, HiveTableRelation, TemporaryViewRelation}
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps
import org.apache.spark.sql.catalyst.expressions.{CallMethodViaReflection, Expression, InputFileName, PythonUDF, ScalaUDF, SubqueryExpression, UserDefinedExpression, UserDefinedGenerator}
import org.apache.spark.sql.catalyst.plans.logical.{Aggregate, AggregatePart, AlterTableCommand, AppendColumns, AppendColumnsWithObject, AppendData, AttachDistributedSequence, CTERelationDef, CTERelationRef, CacheTable, CacheTableAsSelect, CoGroup, CollectMetrics, CommandResult, CommentOnNamespace, CreateNamespace, CreateTable, CreateTableAsSelect, Deduplicate, DeleteFromTable, DescribeFunction, DescribeNamespace, DescribeRelation, DeserializeToObject, Distinct, DropFunction, DropNamespace, EventTimeWatermark, Except, Expand, Filter, FlatMapCoGroupsInPandas, FlatMapGroupsInPandas, FlatMapGroupsInPandasWithState, FlatMapGroupsInR, Generate, GlobalLimit, Intersect, Join, LateralJoin, LocalLimit, LocalRelation, LogicalPlan, MapElements, MapGroups, MapInPandas, MapPartitions, MapPartitionsInR, NoopCommand, Offset, OneRowRelation, OverwriteByExpression, OverwritePartitionsDynamic, Project, PythonMapInArrow, Range, RebalancePartitions, RefreshFunction, RefreshTable, Repartition, RepartitionByExpression, ReplaceTable, ReplaceTableAsSelect, ResolvedHint, Sample, ScriptTransformation, SecureViewLeafNode, SecureViewUnaryNode, SerializeFromObject, SetCatalogAndNamespace, SetNamespaceLocation, SetNamespaceProperties, SetTableLocation, ShowCreateTable, ShowFunctions, ShowNamespaces, ShowTableProperties, ShowTables, Sort, Subquery, SubqueryAlias, TableSpec, Tail, TypedFilter, UncacheTable, Union, View, Window, WithCTE}
import org.apache.spark.sql.catalyst.streaming.{StreamingRelationV2, WriteToStream}
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.{EXTERNAL_SCALAR_UDF, SQL_SCALAR_FUNCTION}
import org.apache.spark.sql.connector.catalog.{CatalogPlugin, CatalogV2ImplicitsEdge => CatalogV2Implicits, Identifier, PathIdentifier, Table}
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.execution.{ExternalRDD, LogicalRDD}
import org.apache.spark.sql.execution.aggregate.ScalaUDAF
import org.apache.spark.sql.execution.columnar.InMemoryRelation
import org.apache.spark.sql.execution.command.{AddArchivesCommand, AddFilesCommand, AddJarsCommand, AlterDatabasePropertiesCommand, AlterDatabaseSetLocationCommand, AlterTableAddColumnsCommand, AlterTableAddPartitionCommand, AlterTableChangeColumnCommand, AlterTableDropPartitionCommand, AlterTableRenameCommand, AlterTableRenamePartitionCommand, AlterTableReplaceColumnsCommand, AlterTableRowColumnAccessCommand, AlterTableSerDePropertiesCommand, AlterTableSetLocationCommand, AlterTableSetPropertiesCommand, AlterTableUnsetPropertiesCommand, AlterViewAsCommand, AnalyzeColumnCommand, AnalyzePartitionCommand, AnalyzeTableCommand, AnalyzeTablesCommand, ClearCacheCommand, CreateDataSourceTableAsSelectCommand, CreateDataSourceTableCommand, CreateDatabaseCommand, CreateFunctionCommand, CreateTableCommand, CreateTableLikeCommand, CreateViewCommand, CreateViewCommandWithResult, DescribeColumnCommand, DescribeDatabaseCommand, DescribeFunctionCommand, DescribeQueryCommand, DescribeTableCommand, DropDatabaseCommand, DropFunctionCommand, DropTableCommand, DropTempViewCommand, ExplainCommand, InsertIntoDataSourceDirCommand, ListArchivesCommand, ListFilesCommand, ListJarsCommand, RefreshFunctionCommand, RefreshMaterializedView, RefreshTableCommand, RepairTableCommand, ResetCommand, SetCatalogCommand, SetCommand, SetNamespaceCommand, ShowAllConfigsCommand, ShowCatalogsCommand, ShowColumnsCommand, ShowCreateTableCommand, ShowCurrentNamespaceCommand, ShowFunctionsCommand, ShowPartitionsCommand, ShowTablePropertiesCommand, ShowTablesCommand, ShowViewsCommand, StreamingExplainCommand, TruncateTableCommand}
import org.apache.spark.sql.execution.command.CreateDatabaseCommandEdge.CreateDatabaseCommandEdgeOps
import org.apache.spark.sql.execution.datasources
import org.apache.spark.sql.execution.datasources.{CreateTempViewUsing, InsertIntoDataSourceCommand, InsertIntoHadoopFsRelationCommand, LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.execution.datasources.v2.{DataSourceV2Relation, StreamingDataSourceV2Relation}
import org.apache.spark.sql.execution.datasources.v2.unitycatalog.UnityCatalogTableV2
import org.apache.spark.sql.execution.streaming.StreamingRelation
import org.apache.spark.sql.execution.streaming.continuous.WriteToContinuousDataSource
import org.apache.spark.sql.execution.streaming.sources.{MemoryPlan, WriteToMicroBatchDataSource, WriteToMicroBatchDataSourceV1}
import org.apache.spark.sql.internal.SQLConf
import com.nortevik.spark.util.SparkClientContext
import com.nortevik.sql.{AppendStreamingTable, DatabricksSQLConf, DatabricksStaticSQLConf, StreamingTable}
import com.nortevik.sql.acl.{AclCommand, CheckPermissions, CustomPlanRuleHelper, ExplainNode, NoOpRunnableCommand, ScimCommand, TrustedPlan, TrustedScalaUDFRegistry}
import com.nortevik.sql.analyzer.{ExternalUDFExpression, SQLScalarFunction}
import com.nortevik.sql.catalyst.catalog.SQLFunction
import com.nortevik.sql.catalyst.plans.logical.{CreateLiveTableCommand, CreateLiveViewCommand, SQLFunctionNode, SkipSecureViewPlanningWhenAnalyzingDMLTargetTableForDelta}
import com.nortevik.sql.deltasharing
import com.nortevik.sql.execution.{DatabricksIOCacheCommand, Materialize}
import com.nortevik.sql.execution.command.{CreateExternalUserDefinedFunctionCommand, CreateSQLFunctionCommand}
import com.nortevik.sql.expressions.ListSecrets
import com.nortevik.sql.io.skipping.{CreateBloomFilterIndex, DropBloomFilterIndex}
import com.nortevik.sql.managedcatalog
import com.nortevik.sql.managedcatalog.{CatalogSecurable, FunctionSecurable, ManagedCatalog, ManagedCatalogSessionCatalog, SchemaSecurable, TableSecurable, UnityCatalogV2Proxy}
import com.nortevik.sql.managedcatalog.command.{AclCommandV2, AlterCatalogPredictiveOptimizationCommand, AlterSchemaPredictiveOptimizationCommand, AlterTablePredictiveOptimizationCommand, CommentOnCatalogCommand, CreateCatalogCommand, DescribeCatalogCommand, DescribeExternalLocationCommand, DescribeMetastoreCommand, DescribeStorageCredentialCommand, DescribeVolumeCommand, DropCatalogCommand, ExternalLocationCommand, ListObjectsInExternalLocationCommand, MetastoreCommand, RepairMetadataCommand, ShowDroppedTablesCommand, ShowExternalLocationsCommand, ShowPermissionsCommandV2, ShowStorageCredentialsCommand, ShowVolumesCommand, StorageCredentialCommand, SyncSchemaToUnityCatalogCommand, SyncTableToUnityCatalogCommand, TaggingCommand, UndropTableCommand, UpgradeTableCommand, VolumeCommand}
import com.nortevik.sql.managedcatalog.command.personalstage.{PersonalStagingAccessCommand, PersonalStagingGetCommand}
import com.nortevik.sql.managedcatalog.dependency.{CollectDependencies, Dependency, FunctionDependency, TableDependency}
import com.nortevik.sql.rocksdb.RocksDBUnsafeTable
import com.nortevik.sql.streaming.perf.{AlreadyPlanned, OptimizedForeachBatchFastpath}
import com.nortevik.sql.transaction.directory.VacuumTableCommand
import com.nortevik.sql.transaction.tahoe.RestoreTableCommandEdge
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.{AlterTableAddColumnsDeltaCommand, AlterTableAddConstraintDeltaCommand, AlterTableChangeColumnDeltaCommand, AlterTableDropColumnsDeltaCommand, AlterTableDropConstraintDeltaCommand, AlterTableReplaceColumnsDeltaCommand, AlterTableSetLocationDeltaCommand, AlterTableSetPropertiesDeltaCommand, AlterTableUnsetPropertiesDeltaCommand, CloneTableCommand, CollectTableSample, ConvertToDeltaCommandEdge, CreateDeltaTableCommand, DeleteCommandEdge, DeltaGenerateCommand, DescribeDeltaDetailCommand, DescribeDeltaHistory, DropTableSample, FsckRepairTableCommand, MergeIntoCommandEdge, OptimizeTableCommandEdge, ReorgTableCommand, ShowPartitionsDeltaCommand, TruncateDeltaTableCommand, UpdateCommandEdge}
import com.nortevik.sql.transaction.tahoe.commands.copy.CopyIntoCommandEdge
import com.nortevik.sql.transaction.tahoe.constraints.DeltaInvariantChecker
import com.nortevik.sql.transaction.tahoe.perf.DeltaOptimizedWriter
import com.nortevik.sql.transaction.tahoe.sources.DeltaSourceUtils

/**
 * A rule that collects the SQL actions of a plan and checks them against Unity Catalog permissions.
 */
class UnityCatalogCheckRule(
    mcsc: ManagedCatalogSessionCatalog,
    mc: ManagedCatalog,
    enforcePermissions: Boolean
    ) extends (LogicalPlan => Unit)
  with Logging
  with CustomPlanRuleHelper {

  import UnityCatalogCheckRule._

  /**
   * All flags below are read through this session conf with getConf, so each check sees the values
   * in effect when the rule runs, not when it was built.
   */
  val conf: SQLConf = mcsc.conf

  /**
   * Entry point, run once per plan. Its result is Unit: it either returns normally or throws.
   * Collection runs even when enforcePermissions is false, so cases that throw during collection
   * (unsupported CREATE SCHEMA WITH LOCATION, shallow clone, partition commands and so on) still
   * fail the query without enforcement.
   */
  def apply(plan: LogicalPlan): Unit = {
    // Trusted contexts and enabled client contexts skip both collection and checking entirely.
    if (!CheckPermissions.isTrusted && !SparkClientContext.clientEnabled) {
      val actions =
        // distinct removes equal actions, so a table that is written twice in one plan is checked
        // once.
        timeit("Collecting SQL actions")(collectSQLActions(plan)).toList.distinct
      if (enforcePermissions) {
        // Unsupported operations are raised before any permission lookup, so a plan with both an
        // unsupported node and an unauthorized table fails with the unsupported-operation error.
        checkUnsupportedOperations(actions)
        if (actions.nonEmpty) {
          // The context carries the read-only flag together with both catalogs, which every
          // action's check receives.
          val ctx = PermissionCheckContext(
            conf.getConf(DatabricksSQLConf.SQL_MODE_READ_ONLY),
            mc,
            mcsc)

          timeit("Checking SQL actions") {
            // Each action is checked in list order and the results are combined with the result
            // type's && starting from Authorized; actions is non-empty here, so at least one check
            // runs.
            val result = actions
              .map(_.check(ctx))
              .fold(Authorized)(_ && _)

            result match {
              case Authorized =>
              case Unauthorized(message) =>
                throw new SecurityException(message)
            }
          }
        }
      }
    }
  }

  /** Run the given operation `f` and log a message with the time the operation took. */
  private def timeit[T](op: String)(f: => T): T = {
    // nanoTime is monotonic, so the duration is unaffected by wall-clock changes; for example
    // 2,500,000 ns logs as 2.5 ms.
    val startTime = System.nanoTime()
    // The finally block logs the time even when f throws, and the exception still propagates to
    // the caller.
    try f finally {
      val endTime = System.nanoTime()
      val durationMs = (endTime - startTime).toDouble / 1000000
      logInfo(s"$op took $durationMs ms.")
    }
  }

  /**
   * Thin wrappers over SecurableUtils bound to this rule's session catalog; each returns None when
   * the name does not resolve to a managed-catalog securable.
   */
  private def toCatalogSecurable(catalog: String): Option[CatalogSecurable] = {
    SecurableUtils.toCatalogSecurable(mcsc,
      catalog)
  }

  /**
   * A missing catalog falls back to the session's current catalog, so ("sales", no catalog) is
   * looked up as (current catalog, "sales").
   */
  private def toSchemaSecurable(catalog: Option[String], schema: String): Option[SchemaSecurable] = {
    toSchemaSecurable(
      catalog.getOrElse(mcsc.getCurrentCatalog()), schema)
  }

  private def toSchemaSecurable(catalog: String, schema: String): Option[SchemaSecurable] = {
    SecurableUtils.toSchemaSecurable(mcsc,
      catalog, schema)
  }

  /**
   * Single-argument form resolves a bare database name through SecurableUtils without an explicit
   * catalog.
   */
  private def toSchemaSecurable(database: String): Option[SchemaSecurable] = {
    SecurableUtils.toSchemaSecurable(mcsc,
      database)
  }

  /**
   * Builds the actions for REPLACE TABLE and its AS SELECT form. An existing table yields one
   * ModifyTable, a missing table with orCreate yields none, and a missing table without orCreate
   * throws.
   */
  private def toReplaceTableAction(
      cmd: LogicalPlan,
      catalogName: String,
      ident: Identifier,
      spec: TableSpec,
      orCreate: Boolean): Seq[SQLAction] = {
    // With no USING clause the provider is the session default data source, so the Delta check
    // below applies to that default.
    val provider = spec.provider.getOrElse(conf.getConf(SQLConf.DEFAULT_DATA_SOURCE_NAME))
    val isDeltaDataSource = DeltaSourceUtils.isDeltaDataSourceName(provider)
    // The provider is checked before the identifier is resolved, so a non-Delta replace fails even
    // if the table does not exist.
    if (!isDeltaDataSource) {
      throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("REPLACE Non-Delta TABLE")
    }

    // Path identifiers and names that do not map to a managed-catalog table give an empty
    // sequence, so no action is produced for them.
    ident.asTableIdentifier(catalogName).flatMap(toTableSecurable).toSeq.flatMap { table =>
      if (mcsc.tableExists(table.identifier)) {
        Seq(ModifyTable(table))
      } else {
        // CREATE OR REPLACE on a missing table creates rather than modifies, so no modify
        // permission is requested here.
        if (orCreate) {
          Nil
        } else {
          throw QueryCompilationErrors.cannotReplaceMissingTableError(
            CatalogV2Implicits.TableIdentifierHelper(table.identifier).asIdentifier)
        }
      }
    }
  }

  /**
   * Overloads turn a name, a CatalogTable or a V2 Table into a securable; all of them return None
   * for objects outside the managed catalog.
   */
  private def toTableSecurable(identifier: TableIdentifier): Option[TableSecurable] = {
    SecurableUtils.toTableSecurable(mcsc, identifier)
  }

  /**
   * Variant whose name allows the identifier to refer to a temporary view; the resolution is left
   * to SecurableUtils.
   */
  private def toTableSecurableTempViewPossible(identifier: TableIdentifier): Option[TableSecurable] = {
    SecurableUtils.toTableSecurableTempViewPossible(mcsc, identifier)
  }

  private def toTableSecurable(catalogTable: CatalogTable): Option[TableSecurable] = {
    SecurableUtils.toTableSecurable(mcsc, catalogTable)
  }

  /**
   * Delta V2 tables are resolved through their CatalogTable when they have one; other table types
   * go through the catalog-qualified identifier.
   */
  private def toTableSecurable(catalog: String, ident: Identifier, table: Table): Option[TableSecurable] = {
    table match {
      case v1: DeltaTableV2 if v1.catalogTable.isDefined =>
        toTableSecurable(v1.catalogTable.get)
      // A Delta table with no CatalogTable (path-based access) yields no securable and therefore
      // no action.
      case _: DeltaTableV2 =>
        None
      case _ =>
        ident.asTableIdentifier(catalog).flatMap(toTableSecurable)
    }
  }

  /**
   * Returns None for temporary functions and functions in a builtin catalog; otherwise a securable
   * of catalog, database and name. The .get calls rely on qualifyIdentifier having filled in both
   * catalog and database.
   */
  private def toFunctionSecurable(identifier: FunctionIdentifier, isTemp: Boolean): Option[FunctionSecurable] = {
    val qualifiedIdent = mcsc.qualifyIdentifier(identifier)
    // The catalog is qualified first, because isBuiltinCatalog needs a catalog name even when the
    // caller wrote an unqualified function.
    if (isTemp || mcsc.isBuiltinCatalog(qualifiedIdent.catalog.get)) return None
    // Only reached for managed-catalog functions, so when the function flag is off referencing
    // such a function throws instead of returning None.
    if (!conf.getConf(DatabricksSQLConf.UNITY_CATALOG_FUNCTION_ENABLED)) {
      throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("User-defined function")
    }
    Some(FunctionSecurable(
      qualifiedIdent.catalog.get,
      qualifiedIdent.database.get,
      qualifiedIdent.funcName))
  }

  /**
   * A SQL function whose name has no database is treated as temporary, so f(x) gives None while
   * db.f(x) is qualified and checked.
   */
  private def toFunctionSecurable(function: SQLFunction): Option[FunctionSecurable] = {
    toFunctionSecurable(function.name, function.name.database.isEmpty)
  }

  /**
   * The Python UDF flag is checked before the temporary test, so when that flag is off even a
   * temporary external UDF throws.
   */
  private def toFunctionSecurable(function: ExternalUDFExpression): Option[FunctionSecurable] = {
    if (!conf.getConf(DatabricksSQLConf.PYTHON_UDF_SQL_ENABLED)) {
      throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("Python UDF")
    }
    toFunctionSecurable(function.function.name, function.function.name.database.isEmpty)
  }

  /**
   * Block creating an object that references both Unity Catalog and Hive Metastore objects.
   *
   * @param isUnityCatalogObject Whether `hint` is a Unity Catalog object.
   * @param query The SQL query to search for Unity Catalog/Hive objects
   * @param hint Text to use in the error message.
   */
  private def blockCrossMetastoreObject(
      isUnityCatalogObject: Boolean,
      query: LogicalPlan,
      hint: String): Unit = {
    // Collects one Boolean per referenced object across the plan and its subqueries: true when it
    // maps to a managed-catalog securable, false otherwise. The created object's own flag is
    // prepended before distinct.
    val referencedMetastores = (isUnityCatalogObject +: query.collectWithSubqueries {
      // Temporary views are skipped because they belong to neither metastore.
      case view: View if !view.isTempView =>
        Seq(toTableSecurable(view.desc).isDefined)

      case rel: LogicalRelation if rel.catalogTable.isDefined =>
        Seq(toTableSecurable(rel.catalogTable.get).isDefined)

      case sqlFunctionNode: SQLFunctionNode if sqlFunctionNode.function.name.database.isDefined =>
        Seq(toFunctionSecurable(sqlFunctionNode.function).isDefined)

      // Nodes carrying SQL scalar functions or external UDFs are inspected through their
      // expressions; distinct keeps at most one true and one false per node.
      case p if p.containsPattern(SQL_SCALAR_FUNCTION) =>
        p.expressions.flatMap(_.collect {
          case sqlScalarFunction: SQLScalarFunction if sqlScalarFunction.function.name.database.isDefined =>
            toFunctionSecurable(sqlScalarFunction.function).isDefined
        }).distinct

      case p if p.containsPattern(EXTERNAL_SCALAR_UDF) =>
        p.expressions.flatMap(_.collect {
          case externalUDFExpression: ExternalUDFExpression
              if externalUDFExpression.function.name.database.isDefined =>
            toFunctionSecurable(externalUDFExpression).isDefined
        }).distinct
    }.flatten).distinct
    // After distinct only true and false can remain, so the set has at most two members.
    assert(referencedMetastores.size <= 2) // true and false
    // Two values mean both metastores occur; for example a managed-catalog view (true) whose query
    // reads a Hive table (false) gives {true, false} and throws.
    if (referencedMetastores.size == 2) {
      throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException(
        s"Creating a $hint that references both Unity Catalog and Hive Metastore objects")
    }
  }

  /**
   * f is by-name, so its securable lookups and exceptions happen only for non-builtin catalogs; a
   * builtin catalog yields Nil without evaluating f.
   */
  private def checkUC(cat: String)(f: => Iterable[SQLAction]): Iterable[SQLAction] = {
    if (!mcsc.isBuiltinCatalog(cat)) {
      f
    } else {
      Nil
    }
  }

  /**
   * The query's actions are collected whatever the catalog, so the AS SELECT part of a statement
   * is always checked even when the target catalog is builtin.
   */
  private def checkUC(cat: String, query: LogicalPlan)(f: => Iterable[SQLAction]):
      Iterable[SQLAction] = {
    checkUC(cat)(f) ++ collectSQLActions(query)
  }

  /**
   * Maps one plan node to the actions it needs, recursing where the node passes through data.
   * Cases are tried top to bottom, so guarded cases must stay above their general forms; any node
   * type not listed falls to the last case and is reported as unsupported.
   */
  def collectSQLActions(plan: LogicalPlan): Iterable[SQLAction] = {
    plan match {
      // A TrustedPlan contributes nothing, and its subtree is not visited.
      case _: TrustedPlan => Nil

      //////////////////////////////////////////////////////
      // Catalog and schema commands                      //
      //////////////////////////////////////////////////////
      case _: CreateCatalogCommand =>
        // DDL on catalogs and schemas produces no action here; it is only blocked in read-only
        // mode.
        checkNotReadOnlyAndReturnNil(plan)

      case _: DropCatalogCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: CommentOnCatalogCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: AlterCatalogPredictiveOptimizationCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: DescribeCatalogCommand =>
        Nil

      // Must stay above the plain CreateDatabaseCommand case. A LOCATION on a schema that maps to
      // the managed catalog throws; for Hive schemas the lookup gives None and the result is
      // empty, with no read-only check.
      case command: CreateDatabaseCommand if command.path.isDefined =>
        toSchemaSecurable(command.catalogName, command.databaseName) map { _ =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("CREATE SCHEMA WITH LOCATION")
        }

      case _: CreateDatabaseCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: CreateNamespace =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: AlterDatabasePropertiesCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: DropDatabaseCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: DropNamespace =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: CommentOnNamespace =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: SetNamespaceProperties =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: AlterSchemaPredictiveOptimizationCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      //////////////////////////////////////////////////////////////
      // Views and Tables - Tables and views share common commands //
      //////////////////////////////////////////////////////////////

      case v @ View(_, _, _)
        // Matches persisted, non-streaming, non-materialized views only when enforcement and
        // dependency validation are both on; other views fall to the no-action case further down.
        if !v.isTempView
          && !v.desc.isStreamingTable
          && !v.desc.isMaterializedView
          && enforcePermissions
          && conf.getConf(DatabricksSQLConf.UNITY_CATALOG_VALIDATE_DEPENDENCIES) =>
        // Dependencies on the system catalog are not compared.
        def notSystemDependency(dep: Dependency): Boolean = dep match {
          case _: FunctionDependency => true
          case t: TableDependency => t.table.catalog != ManagedCatalogSessionCatalog.SYSTEM_CATALOG
        }
        // The dependencies parsed from the view's current child are compared with the set stored
        // on the view, after both drop system-catalog tables; any difference throws with the
        // stored view text. Hive views give no securable and are not compared.
        toTableSecurable(v.desc).foreach { sec =>
          val parsedDeps = CollectDependencies
            .collectDependencies(mcsc, v.child)
            .filter(notSystemDependency)
          val storedDeps = v.desc.viewDependencies.getOrElse(Set.empty).filter(notSystemDependency)

          if (parsedDeps != storedDeps) {
            throw managedcatalog.ManagedCatalogErrors.dependencyMismatchError(
              sec, parsedDeps, storedDeps, v.desc.viewText.getOrElse(""))
          }
        }
        // The children are walked so that errors raised while collecting them surface here; the
        // actions they produce are discarded and this case returns Nil.
        v.children.foreach(collectSQLActions)
        Nil

      case _: CreateTempViewUsing =>
        Nil

      case _: CreateTable | _: CreateDataSourceTableCommand | _: CreateTableCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case c: CreateTableAsSelect =>
        checkNotReadOnlyAndReturnNil(plan)

      case c: CreateDataSourceTableAsSelectCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: UpgradeTableCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: CreateTableLikeCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      // Only persisted views run the cross-metastore check; temporary and global temporary views
      // fall to the next case and need nothing.
      case cv: CreateViewCommand if cv.viewType == PersistedView =>
        if (!conf.getConf(DatabricksSQLConf.UNITY_CATALOG_ALLOW_CROSS_METASTORE_VIEWS)) {
          blockCrossMetastoreObject(toTableSecurable(cv.name).isDefined, cv.plan, "persistent view")
        }
        checkNotReadOnlyAndReturnNil(cv)

      case _: CreateViewCommand =>
        Nil

      case _: DropTempViewCommand =>
        Nil

      // The require throws IllegalArgumentException for any view type other than a local temporary
      // view.
      case cv: CreateViewCommandWithResult =>
        require(cv.viewType == LocalTempView)
        Nil

      // Partition commands are rejected only for managed-catalog tables; Hive tables map to None
      // and pass with no action.
      case a: AlterTableAddPartitionCommand =>
        toTableSecurable(a.tableName).map { table =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("ALTER TABLE (add partition)")
        }

      case a: AlterTableDropPartitionCommand =>
        toTableSecurable(a.tableName).map { table =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("ALTER TABLE (drop partition)")
        }

      case a: AlterTableRenamePartitionCommand =>
        toTableSecurable(a.tableName).map { table =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("ALTER TABLE (rename partition)")
        }

      // Renaming a view takes only the read-only check, while renaming a table needs ModifyTable
      // on the old name.
      case a: AlterTableRenameCommand if a.isView =>
        checkNotReadOnlyAndReturnNil(a)

      case a: AlterTableRenameCommand =>
        toTableSecurable(a.oldName) map ModifyTable

      case a: AlterTableSerDePropertiesCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case a: AlterTableSetPropertiesCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case a: AlterTableUnsetPropertiesCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case a: AlterTableChangeColumnCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case a: AlterTableReplaceColumnsCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case a: AlterTableAddColumnsCommand =>
        toTableSecurable(a.table) map ModifyTable

      case a: AlterTableRowColumnAccessCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case a : AlterTablePredictiveOptimizationCommand =>
        toTableSecurable(a.tableName) map ModifyTable

      case _: SetTableLocation =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: AlterTableSetLocationCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case _: AlterTableSetLocationDeltaCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      // Must stay below the specific ALTER commands above. A resolved table in a managed-catalog
      // proxy yields ModifyTable; anything else, such as a table in another V2 catalog, is
      // reported as unsupported.
      case a: AlterTableCommand =>
        a.table match {
          // checkUC skips the lookup when the proxy's name is a builtin catalog, so no action is
          // produced there.
          case ResolvedTable(UCProxy(cat), ident, table: Table, _) =>
            checkUC(cat) {
              toTableSecurable(cat, ident, table) map ModifyTable
            }
          case _ =>
            Seq(UnsupportedOperation(a.nodeName))
        }

      // Temporary views need no action, while persisted views get the same cross-metastore and
      // read-only checks as CREATE VIEW.
      case a: AlterViewAsCommand =>
        if (mcsc.isTempView(a.name)) {
          Nil
        } else {
          if (!conf.getConf(DatabricksSQLConf.UNITY_CATALOG_ALLOW_CROSS_METASTORE_VIEWS)) {
            blockCrossMetastoreObject(toTableSecurable(a.name).isDefined, a.query, "persistent view")
          }
          checkNotReadOnlyAndReturnNil(a)
        }

      // Only identifiers resolved in a managed-catalog proxy match; REPLACE TABLE in other
      // catalogs falls to the unsupported default.
      case r @ ReplaceTable(ResolvedIdentifier(UCProxy(cat), ident), _, _, _, _) =>
        checkUC(cat) {
          toReplaceTableAction(plan, cat, ident, r.tableSpec, r.orCreate)
        }

      // Unlike ReplaceTable, the source query is also collected, through the two-argument checkUC.
      case r @ ReplaceTableAsSelect(ResolvedIdentifier(UCProxy(cat), ident), _, _, _, _, _, _) =>
        checkUC(cat, r.query) {
          toReplaceTableAction(plan, cat, ident, r.tableSpec, r.orCreate)
        }

      case r: RepairTableCommand =>
        toTableSecurable(r.tableName).map { table =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("Repair Table")
        }

      case a: RepairMetadataCommand =>
        toTableSecurable(a.table) map ModifyTable

      case d: DropTableCommand =>
        checkNotReadOnlyAndReturnNil(d)

      case u: UndropTableCommand =>
        checkNotReadOnlyAndReturnNil(u)

      case u: TruncateTableCommand =>
        toTableSecurable(u.tableName) map ModifyTable

      case c: TruncateDeltaTableCommand =>
        c.deltaTable.table.flatMap(toTableSecurable) map ModifyTable

      // The optional source query contributes its own actions, and the create itself is subject to
      // the read-only check.
      case a: CreateDeltaTableCommand =>
        a.query.map(collectSQLActions).getOrElse(Nil) ++ checkNotReadOnlyAndReturnNil(a)

      case a: AlterTableSetPropertiesDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableUnsetPropertiesDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableAddColumnsDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableDropColumnsDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableChangeColumnDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableReplaceColumnsDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableAddConstraintDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlterTableDropConstraintDeltaCommand =>
        a.table.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case c: FsckRepairTableCommand =>
        toTableSecurable(c.table) map ModifyTable

      case v: VacuumTableCommand =>
        v.table.flatMap(toTableSecurable) map ModifyTable

      case d: DeltaGenerateCommand =>
        toTableSecurable(d.tableId) map ModifyTable

      case c: RestoreTableCommandEdge =>
        c.sourceTable.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case c: OptimizeTableCommandEdge =>
        c.tableIdentifier.flatMap(toTableSecurable) map ModifyTable

      case r: ReorgTableCommand =>
        r.target.catalogTable.flatMap(toTableSecurable) map ModifyTable

      // DeltaRelationExtractor finds the single catalog table under the merge target; a target
      // with two catalog tables throws.
      case m: MergeIntoCommandEdge =>
        val dstTable = DeltaRelationExtractor(m.target).extractTableIdentifier().flatMap(toTableSecurable)
        dstTable map ModifyTable

      case d: DeleteCommandEdge =>
        (d.target match {
          // When the target is a LogicalRelation of a streaming table its CatalogTable is used
          // directly; other targets go through the extractor.
          case r: LogicalRelation if r.catalogTable.exists(_.isStreamingTable) =>
            toTableSecurable(r.catalogTable.get)
          case _ =>
            DeltaRelationExtractor(d.target).extractTableIdentifier().flatMap(toTableSecurable)
        }) map ModifyTable

      case d: DeleteFromTable =>
        DeltaRelationExtractor(d.table).extractTableIdentifier().flatMap(toTableSecurable) map ModifyTable

      case u: UpdateCommandEdge =>
        (u.target match {
          case r: LogicalRelation if r.catalogTable.exists(_.isStreamingTable) =>
            toTableSecurable(r.catalogTable.get)
          case _ =>
            DeltaRelationExtractor(u.target).extractTableIdentifier().flatMap(toTableSecurable)
        }) map ModifyTable

      // Falls back to the default session when no session is active. Only catalog tables yield
      // ModifyTable; path conversions and the no-session case yield Nil.
      case c: ConvertToDeltaCommandEdge =>
        SparkSession.getActiveSession.orElse(SparkSession.getDefaultSession) match {
          case Some(session) if c.isCatalogTable(session.sessionState.analyzer, c.tableIdentifier) =>
            toTableSecurable(c.tableIdentifier) map ModifyTable
          case _ =>
            Nil
        }

      case c: CopyIntoCommandEdge =>
        DeltaRelationExtractor(c.targetDeltaRelation).extractTableIdentifier().flatMap(
          toTableSecurable) map ModifyTable

      case c: CreateBloomFilterIndex =>
        c.tableId.table.flatMap(toTableSecurable) map ModifyTable
      case d: DropBloomFilterIndex =>
        d.tableId.table.flatMap(toTableSecurable) map ModifyTable

      // A shallow clone is rejected when either the source or the target maps to the managed
      // catalog; deep clones and all-Hive shallow clones only take the read-only check.
      case c: CloneTableCommand =>
        val srcTable = c.sourceTable.catalogTable.flatMap(toTableSecurable)
        val dstTable = toTableSecurable(c.targetIdent)
        if(c.isShallow && (srcTable.isDefined || dstTable.isDefined)){
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("CREATE TABLE SHALLOW CLONE")
        } else {
          checkNotReadOnlyAndReturnNil(c)
        }

      case i: InsertIntoHadoopFsRelationCommand =>
        i.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case i: InsertIntoDataSourceCommand =>
        i.logicalRelation.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case i: InsertIntoDataSourceDirCommand =>
        checkNotReadOnlyAndReturnNil(i)

      case s: SaveIntoDataSourceCommand =>
        checkNotReadOnlyAndReturnNil(s)

      // Appending to a streaming table needs ModifyTable on the table in its definition.
      case AppendStreamingTable(_, st) =>
        toTableSecurable(st.definition) map ModifyTable

      // V2 writes match only when the target relation wraps a Delta table; writes to other V2
      // tables fall to the unsupported default.
      case AppendData(DataSourceV2Relation(d: DeltaTableV2, _, _, _, _), _, _, _, _, _) =>
        d.catalogTable.flatMap(toTableSecurable) map ModifyTable
      case OverwriteByExpression(DataSourceV2Relation(d: DeltaTableV2, _, _, _, _), _, _, _, _, _, _) =>
        d.catalogTable.flatMap(toTableSecurable) map ModifyTable
      case OverwritePartitionsDynamic(DataSourceV2Relation(d: DeltaTableV2, _, _, _, _), _, _, _, _) =>
        d.catalogTable.flatMap(toTableSecurable) map ModifyTable

      //////////////////////////////////////////
      // Commands that need to be whitelisted //
      //////////////////////////////////////////

      case _: SetCatalogCommand =>
        Nil

      // Only single-part namespaces are accepted; for example USE sales passes and a two-part name
      // such as main.sales throws.
      case s: SetNamespaceCommand =>
        if (s.namespace.length != 1) {
          throw managedcatalog.ManagedCatalogErrors.invalidNamespaceError
        }
        Nil

      case SetCatalogAndNamespace(ResolvedNamespace(_, ns)) =>
        if (ns.length != 1) {
          throw managedcatalog.ManagedCatalogErrors.invalidNamespaceError
        }
        Nil

      case _: DescribeDatabaseCommand =>
        Nil

      case d: DescribeTableCommand =>
        Nil

      case d: DescribeRelation =>
        Nil

      case d: DescribeColumnCommand =>
        Nil

      case d: DescribeDeltaHistory =>
        Nil

      case d: DescribeDeltaDetailCommand =>
        Nil

      case d: DescribeQueryCommand =>
        Nil

      case d: DescribeNamespace =>
        Nil

      case s: ShowTablePropertiesCommand =>
        Nil

      case s: ShowTableProperties =>
        Nil

      case s: ShowCatalogsCommand =>
        Nil

      case s: ShowNamespaces =>
        Nil

      case s: ShowCurrentNamespaceCommand =>
        Nil

      case s: ShowTablesCommand =>
        Nil

      case s: ShowTables =>
        Nil

      case s: ShowViewsCommand =>
        Nil

      case s: ShowColumnsCommand =>
        Nil

      case s: ShowCreateTable =>
        Nil

      case s: ShowCreateTableCommand =>
        Nil

      case s: ShowPartitionsCommand =>
        toTableSecurable(s.tableName).map { table =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("SHOW PARTITIONS")
        }

      case s: ShowPartitionsDeltaCommand =>
        Nil

      case s: ShowAllConfigsCommand =>
        Nil

      case s: ShowDroppedTablesCommand =>
        Nil

      case e: ExplainCommand =>
        Nil

      case e: ExplainNode =>
        Nil

      // Analyzing all tables of a schema has no per-table action and is blocked only in read-only
      // mode, whereas single-table and column analysis need ModifyTable.
      case a: AnalyzeTablesCommand =>
        checkNotReadOnlyAndReturnNil(a)

      case a: AnalyzeTableCommand =>
        toTableSecurable(a.tableIdent).map(ModifyTable)

      case a: AnalyzePartitionCommand =>
        toTableSecurable(a.tableIdent).map { table =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("ANALYZE TABLE for partitions")
        }

      case a: AnalyzeColumnCommand =>
        toTableSecurable(a.tableIdent).map(ModifyTable)

      case c: CollectTableSample =>
        c.tableId.table.flatMap(toTableSecurable) map ModifyTable
      case d: DropTableSample =>
        d.tableId.table.flatMap(toTableSecurable) map ModifyTable

      case _: CacheTable =>
        Nil

      case _: CacheTableAsSelect =>
        Nil

      case _: DatabricksIOCacheCommand =>
        Nil

      case ClearCacheCommand =>
        Nil

      case _: UncacheTable =>
        Nil

      case _: RefreshTableCommand =>
        Nil

      case _: RefreshTable =>
        Nil

      //////////////////////////////////////
      // Commands that don't have actions //
      //////////////////////////////////////

      case _: TemporaryViewRelation | _: View | _: LogicalRelation | _: ResolvedTable =>
        // Relations reached here are leaves with no action of their own. Persisted views that need
        // dependency validation were taken by the guarded View case above.
        Nil

      case d: DataSourceV2Relation if d.table.isInstanceOf[UnityCatalogTableV2] =>
        Nil

      // Resolved namespaces in a managed-catalog proxy must be single-part; the assert fails
      // otherwise, and builtin catalogs skip it through checkUC.
      case namespace @ ResolvedNamespace(UCProxy(cat), ns) =>
        checkUC(cat) {
          assert(ns.length == 1)
          Nil
        }

      // A Hive relation whose identifier resolves to a managed-catalog securable fails this
      // assertion.
      case relation: HiveTableRelation =>
        val table = relation.tableMeta
        assert(toTableSecurable(table.identifier).isEmpty, "Hive table should not be stored in Unity Catalog")
        Nil

      case d: DataSourceV2Relation if d.table.isInstanceOf[RocksDBUnsafeTable] =>
        Nil

      // Must stay below the managed-catalog and RocksDB cases; any other V2 relation is
      // unsupported.
      case d: DataSourceV2Relation =>
        Seq(UnsupportedOperation("Data source v2"))

      case _: MemoryPlan | _: LocalRelation | _: CommandResult | _: OneRowRelation | _: LogicalRDD |
           _: Range | _: ExternalRDD[_] | _: InMemoryRelation |
           _: CTERelationRef | _: ListSecrets | _: SecureViewLeafNode | _: SecureViewUnaryNode =>
        Nil

      case   _: DeserializeToObject
           | _: SerializeFromObject
           | _: Filter
           | _: CollectMetrics
           | _: Distinct
           | _: Deduplicate
           | _: ResolvedHint
           | _: Project
           | _: Window
           | _: GlobalLimit
           | _: LocalLimit
           | _: Offset
           | _: Aggregate
           | _: AggregatePart
           | _: RepartitionByExpression
           | _: RebalancePartitions
           | _: SubqueryAlias
           | _: Subquery
           | _: Expand
           | _: Tail
           | _: Sort
           | _: Repartition
           | _: Sample
           | _: Join
           | _: LateralJoin
           | _: Union
           | _: Intersect
           | _: Except
           | _: Generate
           | _: EventTimeWatermark
           | _: Materialize
           | _: WithCTE
           | _: CTERelationDef =>
        // Pass-through operators add the actions of their expressions, such as subqueries and
        // UDFs, to those of their children.
        plan.expressions.flatMap(collectSQLActions) ++ plan.children.flatMap(collectSQLActions)

      // A MapPartitions whose function is in the trusted registry is walked like the operators
      // above; all other typed or script operators in the next case are unsupported.
      case a: MapPartitions if TrustedScalaUDFRegistry.isTrusted(a.func) =>
        plan.expressions.flatMap(collectSQLActions) ++ plan.children.flatMap(collectSQLActions)

      case   _: AppendColumns | _: MapGroups | _: AppendColumnsWithObject
           | _: MapElements | _: MapPartitions | _: PythonMapInArrow
           | _: FlatMapGroupsInR | _: FlatMapGroupsInPandas
           | _: FlatMapCoGroupsInPandas | _: CoGroup
           | _: ScriptTransformation | _: TypedFilter
           | _: MapPartitionsInR
           | _: MapInPandas
           | _: FlatMapGroupsInPandasWithState =>
        // One action with a shared message covers every typed, Python, R and script operator
        // listed.
        Seq(UnsupportedOperation("Spark higher-order functions", usePluralInMessage = true))

      case _: DeltaInvariantChecker =>
        plan.expressions.flatMap(collectSQLActions) ++ plan.children.flatMap(collectSQLActions)

      case _: DeltaOptimizedWriter =>
        plan.expressions.flatMap(collectSQLActions) ++ plan.children.flatMap(collectSQLActions)

      case _: NoopCommand | NoOpRunnableCommand =>
        Nil

      case _: SetCommand | _: ResetCommand =>
        Nil

      case d: deltasharing.DeltaSharingCommand =>
        d match {
          case _: deltasharing.ShowRecipientsCommand => Nil
          case _: deltasharing.ShowSharesCommand => Nil
          case _: deltasharing.ShowGrantOnShareCommand => Nil
          case _: deltasharing.ShowGrantToRecipientCommand => Nil
          case _: deltasharing.DescribeShareCommand => Nil
          case _: deltasharing.ShowAllInShareCommand => Nil
          case _: deltasharing.DescribeRecipientCommand => Nil
          case _: deltasharing.DescribeProviderCommand => Nil
          case _: deltasharing.ShowProvidersCommand => Nil
          case _: deltasharing.ShowSharesInProviderCommand => Nil
          // Only the listed show and describe sharing commands pass freely; every other sharing
          // command takes the read-only check.
          case _ => checkNotReadOnlyAndReturnNil(d)
        }

      case s: ScimCommand =>
        Nil

      case a: AclCommand =>
        Nil

      case a: AclCommandV2 =>
        a match {
          case _: ShowPermissionsCommandV2 => Nil
          case _ => checkNotReadOnlyAndReturnNil(a)
        }

      // Incremental live tables take the read-only check; all other live table and live view
      // commands are unsupported.
      case d: CreateLiveTableCommand if d.isIncremental =>
        checkNotReadOnlyAndReturnNil(d)

      case _: CreateLiveTableCommand | _: CreateLiveViewCommand =>
        Seq(UnsupportedOperation("Delta Live Table operations", usePluralInMessage = true))

      case _: WriteToContinuousDataSource =>
        Seq(UnsupportedOperation("Streaming query in continuous mode"))

      case e: StreamingExplainCommand =>
        Nil

      case w: WriteToMicroBatchDataSource =>
        Nil

      case r: StreamingRelation =>
        Nil

      case r: StreamingRelationV2 =>
        Nil

      case r: StreamingDataSourceV2Relation =>
        Nil

      case w: WriteToMicroBatchDataSourceV1 =>
        w.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case w: WriteToStream =>
        w.catalogTable.flatMap(toTableSecurable) map ModifyTable

      case a: AlreadyPlanned =>
        checkNotReadOnlyAndReturnNil(a)

      case a: OptimizedForeachBatchFastpath =>
        checkNotReadOnlyAndReturnNil(a)

      case c : CreateSQLFunctionCommand =>
        if (!c.isTemp) checkNotReadOnlyAndReturnNil(c) else Nil

      case c : CreateExternalUserDefinedFunctionCommand =>
        if (!c.isTemp) checkNotReadOnlyAndReturnNil(c) else Nil

      // Only creation is checked, and SQLFunctionNode always returns Nil. A managed-catalog
      // function also runs the cross-metastore and read-only checks, while a Hive function with a
      // database only runs the cross-metastore check.
      case sqlFunctionNode: SQLFunctionNode =>
        if (sqlFunctionNode.isCreate) {
          toFunctionSecurable(sqlFunctionNode.function) match {
            case Some(_) =>
              blockCrossMetastoreObject(
                isUnityCatalogObject = true,
                sqlFunctionNode.child,
                "user-defined function")
              checkNotReadOnlyAndReturnNil(sqlFunctionNode)

            // Reached when the name has a database but maps to no managed-catalog securable, so
            // the new function is treated as a Hive object.
            case None if sqlFunctionNode.function.name.database.isDefined =>
              blockCrossMetastoreObject(
                isUnityCatalogObject = false,
                sqlFunctionNode.child,
                "user-defined function")

            // Temporary functions (no database) need neither check.
            case _ =>
          }
          Nil
        } else Nil

      case d: DropFunctionCommand =>
        checkNotReadOnlyAndReturnNil(d)

      case f: DescribeFunctionCommand =>
        Nil

      case _: ShowFunctionsCommand =>
        Nil

      // V2 function commands and Hive function commands are reported as unsupported rather than
      // checked.
      case g: DropFunction =>
        Seq(UnsupportedOperation("V2 functions", usePluralInMessage = true))

      case g: DescribeFunction =>
        Seq(UnsupportedOperation("V2 functions", usePluralInMessage = true))

      case g: ShowFunctions =>
        Seq(UnsupportedOperation("V2 functions", usePluralInMessage = true))

      case r: CreateFunctionCommand =>
        Seq(UnsupportedOperation("User-defined Hive functions", usePluralInMessage = true))

      case r: RefreshFunctionCommand =>
        Seq(UnsupportedOperation("User-defined Hive functions", usePluralInMessage = true))

      case r: RefreshFunction =>
        Seq(UnsupportedOperation("User-defined Hive functions", usePluralInMessage = true))

      case a @ AddJarsCommand(_) =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      case l @ ListJarsCommand(_) =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      case a @ AddArchivesCommand(_) =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      case l @ ListArchivesCommand(_) =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      case a @ AddFilesCommand(_) =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      case l @ ListFilesCommand(_) =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      case l: datasources.RefreshResource =>
        Seq(UnsupportedOperation("Jars/archives/files/resource operations", usePluralInMessage = true))

      //////////////////////////
      // Metastore Management //
      //////////////////////////

      case command: MetastoreCommand =>
        command match {
          case _: DescribeMetastoreCommand => Nil
          case _ => checkNotReadOnlyAndReturnNil(command)
        }

      case command: ExternalLocationCommand =>
        // NOTE: there's no owner check for external location commands.
        command match {
          case _: DescribeExternalLocationCommand => Nil
          case _: ShowExternalLocationsCommand => Nil
          case _: ListObjectsInExternalLocationCommand => Nil
          case _ => checkNotReadOnlyAndReturnNil(command)
        }

      case command: StorageCredentialCommand =>
        command match {
          // NOTE: there's no owner check for show and describe storage credential commands.
          case _: ShowStorageCredentialsCommand => Nil
          case _: DescribeStorageCredentialCommand => Nil
          case _ => checkNotReadOnlyAndReturnNil(command)
        }
      case t: TaggingCommand =>
        checkNotReadOnlyAndReturnNil(plan)

      case command: VolumeCommand =>
        command match {
          case _: DescribeVolumeCommand => Nil
          case _: ShowVolumesCommand => Nil
          case _ => checkNotReadOnlyAndReturnNil(command)
        }

      case d: AlterDatabaseSetLocationCommand =>
        toSchemaSecurable(d.databaseName) map { _ =>
          throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("ALTER SCHEMA SET LOCATION")
        }
      case SetNamespaceLocation(ResolvedNamespace(UCProxy(cat), ns), _) =>
        checkUC(cat) {
          assert(ns.length == 1)
          toSchemaSecurable(cat, ns.head) map { _ =>
            throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("ALTER SCHEMA SET LOCATION")
          }
        }

      // Refreshing a materialized view is allowed with no action when it maps to the managed
      // catalog and throws for Hive tables.
      case cmd: RefreshMaterializedView =>
        toTableSecurable(cmd.tableIdent) match {
          case Some(table) =>
            Nil
          case None =>
            throw managedcatalog.ManagedCatalogErrors.operationNotSupportedException("REFRESH MATERIALIZED VIEW on HIVE.")
        }

      // Dry runs skip the read-only check.
      case c: SyncTableToUnityCatalogCommand if c.dryRun => Nil
      case _: SyncTableToUnityCatalogCommand => checkNotReadOnlyAndReturnNil(plan)

      case c: SyncSchemaToUnityCatalogCommand if c.dryRun => Nil
      case _: SyncSchemaToUnityCatalogCommand => checkNotReadOnlyAndReturnNil(plan)

      case c: PersonalStagingAccessCommand =>
        c match {
          case _: PersonalStagingGetCommand => Nil
          case _ => checkNotReadOnlyAndReturnNil(c)
        }

      case _: AttachDistributedSequence => Nil

      case _: SkipSecureViewPlanningWhenAnalyzingDMLTargetTableForDelta => Nil

      // Fallback for every node type not matched above, reported as unsupported under its node
      // name.
      case _ =>
        Seq(UnsupportedOperation(plan.nodeName))
    }
  }

  /**
   * expr.flatMap visits every node of the expression tree and concatenates the results, so nested
   * UDFs and subqueries inside any operand are found.
   */
  def collectSQLActions(expr: Expression): Iterable[SQLAction] = {
    expr.flatMap {
      // Subqueries recurse into the plan overload, so tables read inside a subquery yield their
      // own actions.
      case subquery: SubqueryExpression =>
        collectSQLActions(subquery.plan)

      // Trusted Scala UDFs, SQL scalar functions and external UDFs must stay above the generic UDF
      // case, which would otherwise catch them.
      case e if e.isInstanceOf[ScalaUDF] && TrustedScalaUDFRegistry
        .isTrusted(e.asInstanceOf[ScalaUDF].function) => Nil

      case e if e.isInstanceOf[SQLScalarFunction] => Nil
      case e if e.isInstanceOf[ExternalUDFExpression] => Nil

      // Python UDFs are allowed only when isolated PySpark UDFs are enabled; otherwise they fall
      // to the next case and are unsupported.
      case e if e.isInstanceOf[PythonUDF] &&
        conf.getConf(DatabricksStaticSQLConf.ISOLATED_PYSPARK_UDF_ENABLED) => Nil

      case _: ScalaUDF | _: ScalaUDAF | _: UserDefinedGenerator | _: PythonUDF | _: UserDefinedExpression =>
        Seq(UnsupportedOperation("UDF/UDAF functions", usePluralInMessage = true))

      // Reflection calls and input_file_name are reported under their pretty name, or the class's
      // simple name when prettyName is null.
      case e @ (_: CallMethodViaReflection | _: InputFileName) =>
        Seq(UnsupportedOperation(Option(e.prettyName).getOrElse(e.getClass.getSimpleName)))

      case _ =>
        Nil

    }
  }

  /**
   * Reads the "provider" property and falls back to the session default data source when the key
   * is absent.
   */
  private def getProvider(properties: Map[String, String]): String = {
    properties.getOrElse("provider", conf.getConf(SQLConf.DEFAULT_DATA_SOURCE_NAME))
  }

  /**
   * Checks unsupported operations and throws for the first one found.
   */
  def checkUnsupportedOperations(actions: Iterable[SQLAction]): Unit = {
    // Iterates in collection order and throws the exception of the first UnsupportedOperation;
    // other actions are left for the permission checks.
    actions.foreach {
      case unsupportedOp: UnsupportedOperation => throw unsupportedOp.exception
      case otherOps => otherOps
    }
  }

  /**
   * Used by commands that carry no permission action. It throws a security exception only when
   * enforcement and read-only mode are both on, and otherwise returns Nil.
   */
  def checkNotReadOnlyAndReturnNil(plan: LogicalPlan): Iterable[SQLAction] = {
    if (enforcePermissions && conf.getConf(DatabricksSQLConf.SQL_MODE_READ_ONLY)) {
      managedcatalog.ManagedCatalogErrors.throwSecurityExceptionReadOnlyMode(plan)
    }
    Nil
  }
}

/**
 * Helpers used by the rule's pattern matches and imported into the class.
 */
object UnityCatalogCheckRule {
  implicit class TableIdentifierHelper(ident: Identifier) {
    /**
     * Path identifiers give None. Otherwise a two-part namespace must name this catalog, and a
     * one-part namespace takes catalogName; any other depth throws.
     */
    def asTableIdentifier(catalogName: String): Option[TableIdentifier] = ident match {
      case _: PathIdentifier => None
      case _ => ident.namespace() match {
        // For example namespace ("main", "sales") with catalogName "main" gives sales.t in catalog
        // main, while ("other", "sales") throws.
        case Array(catalog, database) =>
          if (catalog != catalogName) {
            throw managedcatalog.ManagedCatalogErrors.invalidNamespaceError
          }
          Some(TableIdentifier(ident.name(), Some(database), Some(catalog)))
        // For example namespace ("sales") with catalogName "main" gives sales.t in catalog main.
        case Array(database) =>
          Some(TableIdentifier(ident.name(), Some(database), Some(catalogName)))
        // Empty namespaces and those with three or more parts are rejected.
        case _ =>
          throw managedcatalog.ManagedCatalogErrors.invalidNamespaceError
      }
    }
  }

  /**
   * Extractor that yields the catalog name only for managed-catalog V2 proxies, so a case such as
   * ResolvedTable(UCProxy(cat), ...) matches nothing else.
   */
  object UCProxy {
    def unapply(catalog: CatalogPlugin): Option[String] = catalog match {
      case proxy: UnityCatalogV2Proxy => Some(proxy.name)
      case _ =>
        // Ignore: not UC catalog
        None
    }
  }

  /**
   * Implicit wrapper that finds the catalog table identifiers under a write target plan.
   */
  implicit class DeltaRelationExtractor(plan: LogicalPlan) {
    /**
     * Helper method to extract [[TableIdentifier]] from [[LogicalPlan]].
     */
    def extractTableIdentifier(): Option[TableIdentifier] = {
      // Zero identifiers give None and one gives it back; two or more, such as a target joining
      // two Delta tables, throw an AnalysisException.
      val idents = extractTableIdentifiers(plan)
      idents match {
        case Seq() => None
        case Seq(ident) => Some(ident)
        case _ => throw new AnalysisException("_LEGACY_ERROR_TEMP_DBR_0281", Map.empty[String, String])
      }
    }

    def extractTableIdentifiers(): Seq[TableIdentifier] = extractTableIdentifiers(plan)

    /**
     * Stops descending at a LogicalRelation or a Delta V2 relation and uses its catalog table if
     * present; any other node is searched through all of its children.
     */
    private def extractTableIdentifiers(p: LogicalPlan): Seq[TableIdentifier] = p match {
      case l: LogicalRelation => l.catalogTable.map(_.identifier).toSeq
      case DataSourceV2Relation(d: DeltaTableV2, _, _, _, _) => d.catalogTable.map(_.identifier).toSeq
      case _ => p.children.flatMap(child => extractTableIdentifiers(child))
    }
  }
}
