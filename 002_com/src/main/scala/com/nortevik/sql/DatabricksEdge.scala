/*
 * Builds the runtime's session state by layering Databricks parts onto Spark's session-state
 * builder. The `DatabricksEdge` trait supplies the parser, analyzer resolution and check rules,
 * optimizer batches, session catalog and planning strategies. `withAcls`, `withUnityCatalog` and
 * `withFileSystemSafety` decide, from shared state or config, which of these rules are included.
 * Rules and strategies from `extensions` are appended after the Databricks ones in each list. The
 * companion object adds the edge table functions to Spark's built-in table-function registry.
 * `DatabricksSessionStateBuilder` mixes the trait into Spark's builder and adds the catalog
 * manager, tag-keeping query execution and a columnar rule that reuses static subplans across
 * streaming batches.
 */
package com.nortevik.sql

import com.nortevik.aether.experimental.AetherOperators
import com.nortevik.service.{CheckProtoSerializable, ConvertRemoteExec, NoOpRule, RemoteServiceExecStrategy, ResolveRemoteExecutePlaceholders}
import com.nortevik.spark.{
  DatabricksEdgeConfigs,
  DatabricksSparkConf
}
import com.nortevik.sql.acl._
import com.nortevik.sql.analyzer.{
  ResolveRangeJoinHints,
  ResolveSkewHints
}
import com.nortevik.sql.cloudfiles.{CloudFilesAnalysis, ReadFiles}
import com.nortevik.sql.debugger.QueryWatchdogPlanSize
import com.nortevik.sql.dlt.{EventLog, EventLogAnalysis}
import com.nortevik.sql.execution.{MaterializeStrategy, OptimizeLocalUnion, RandomSplitCheckStrategy}
import com.nortevik.sql.execution.datasources.JdbcDSv1LimitPushdown
import com.nortevik.sql.execution.safespark.EvalExternalUDFStrategy
import com.nortevik.sql.execution.window.{RankFilterEarlyStop, RunningWindowFunction}
import com.nortevik.sql.expressions.{ExtractSemiStructuredFields, ListSecrets, OptimizeMultiSemiStructuredExtract}
import com.nortevik.sql.expressions.aggregate.HyperLogLogPlusPlusDeclarativeRule
import com.nortevik.sql.io.parquet.ParquetSchemaPruning
import com.nortevik.sql.managedcatalog.acl.UnityCatalogCheckRule
import com.nortevik.sql.managedcatalog.{ResolveCreateTableLike, ResolveProxyV1Tables,
  ResolveWithCredential}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import com.nortevik.sql.optimizer.{
  AggregatePushdown,
  DynamicFilterPropagation,
  EliminateRedundantAggregatePart,
  ExtractPythonUDFFromWindow,
  FilePruning,
  OptimizeArrayNullCheck,
  OptimizeArraySize,
  OptimizeGroupByChain,
  OptimizeLimit,
  RangeBloomFilterFactory,
  RangeJoinRewrite,
  RangePartitionIdRewrite,
  SkewJoinRewrite,
  SpecializeScalaUDF,
  StaticRangeBloomFilterInjectionCriteria
}
import com.nortevik.sql.optimizer.statsEstimation.DatabricksLogicalPlanStatsVisitor
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.parser.DatabricksSqlParser
import com.nortevik.sql.streaming.perf.{
  AlreadyPlannedStrategy,
  CollapseOptimizedForEachBatchFastpath,
  InjectOptimizedForEachBatchFastpathNodeToInnerQuery,
  MoveOptimizedForEachBatchFastpathToRoot
}
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysis, DeltaUnsupportedOperationsCheck}
import com.nortevik.sql.transaction.tahoe.constraints.DeltaInvariantCheckerStrategy
import com.nortevik.sql.transaction.tahoe.deletionvectors.ApplyDeletionVectors
import com.nortevik.sql.transaction.tahoe.perf.{
  DeltaOptimizedWriterStrategy,
  DescribeHistoryLimitPushdown,
  ReuseStaticSubplanRDDs
}
import com.nortevik.sql.transaction.tahoe.stats.PrepareDeltaScan
import com.nortevik.sql.transaction.tahoe.{DeltaOnlyOperationsCheckEdge, PreprocessTableDeleteEdge, PreprocessTableMergeEdge, PreprocessTableUpdateEdge}
import com.nortevik.sqlgateway.SQLGatewayEdgeCheck
import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.TableFunctionRegistry
import org.apache.spark.sql.catalyst.analysis.TableFunctionRegistry.TableFunctionBuilder
import org.apache.spark.sql.catalyst.analysis.TableFunctionRegistryEdge.TableFunctionRegistryObjectEdgeOps
import org.apache.spark.sql.catalyst.catalog.{SessionCatalog, SessionCatalogImpl}
import org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogEdgeOps
import org.apache.spark.sql.catalyst.expressions.ExpressionInfo
import org.apache.spark.sql.catalyst.optimizer.{
  BlockBloomFilterFactory,
  CollapseProject,
  ColumnPruning,
  CombineFilters,
  InjectRuntimeFilterEdge => InjectRuntimeFilter,
  MergeScalarSubqueries,
  Optimizer,
  PushDownPredicates,
  RemoveNoopOperators,
  RemoveRedundantAggregatesEdge => RemoveRedundantAggregates,
  RemoveRedundantAliases,
  RewriteDistinctAggregates,
  StaticBloomFilterInjectionCriteria
}
import org.apache.spark.sql.catalyst.parser.ParserInterface
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{
  LogicalPlanStatsEdge => LogicalPlanStats
}
import org.apache.spark.sql.catalyst.plans.logical.{ConvertSecureViewUnaryNodeToLeafNode, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.execution.dynamicpruning.{PartitionPruning, RowLevelOperationRuntimeGroupFiltering}
import org.apache.spark.sql.execution.{ColumnarRule, CommandExecutionMode, QueryExecution,
  SparkOptimizer, SparkPlan, SparkSqlParser, TagKeepingQueryExecution}
import org.apache.spark.sql.internal.{BaseSessionStateBuilder, SessionStateBuilder, SQLConf, SparkUDFExpressionBuilder}
import org.apache.spark.sql.internal.BaseSessionStateBuilderEdge
import org.apache.spark.sql.internal.SessionStateEdge.SessionState
import org.apache.spark.sql.{SparkSession, Strategy}
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSessionExtensionsEdge.SparkSessionExtensionsEdgeOps
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Databricks-specific additions to a [[BaseSessionStateBuilder]].
 *
 * Registers the Databricks specific parser, rules, strategies, optimizer batches and catalog.
 */
trait DatabricksEdge extends BaseSessionStateBuilderEdge with Logging { self: BaseSessionStateBuilder =>
  /**
   * A `def`, so each call reads the ACL client from the session's shared state again. The parser,
   * `ResolvePermissionManagement` and `checkPermissionRule` all get it from here.
   */
  protected def aclClient: AclClient = session.sharedState.aclClient

  /**
   * Built once per builder, on first use. The same client is passed to `InlineUserInfoExpressions`
   * and to both reflectively built check rules.
   */
  lazy protected val scimClient = ScimClient.buildClient(session)

  /**
   * Parser that extracts expressions, plans, table identifiers etc. from SQL texts.
   */
  override lazy val sqlParser: ParserInterface =
    // The extension parsers are built over Spark's own parser, and the Databricks parser wraps the
    // result, so it sees the SQL text first.
    new DatabricksSqlParser(aclClient, extensions.buildParser(session, new SparkSqlParser()))

  /**
   * Registry of edge built-in table functions.
   */
  override lazy protected val edgeTableFunctionRegistry: Option[TableFunctionRegistry] =
    // Reading the companion's lazy registry is what adds the edge table functions to the built-in
    // registry, the first time any builder does so.
    Option(DatabricksEdge.edgeTableFunctionRegistry)

  /**
   * Custom resolution rules to add to the Analyzer. Prefer overriding this instead
   * of creating your own Analyzer.
   *
   * Note that this may NOT depend on the `analyzer` function.
   */
  abstract override protected def customResolutionRules: Seq[Rule[LogicalPlan]] = Seq(
    new CloudFilesAnalysis(session),
    new EventLogAnalysis(session),
    ExtractSemiStructuredFields,
    ResolveRangeJoinHints,
    ResolveSkewHints,
    ResolveRemoteExecutePlaceholders,
    new ResolvePermissionManagement(session, aclClient),
    new ResolveProxyV1Tables(session),
    new ResolveWithCredential(session)
  ) ++ withUnityCatalog(
    new ResolveCreateTableLike(session) :: new ResolveDropCommand(session) :: Nil
  ) ++ Seq(
    new DeltaAnalysis(session),
    new InlineUserInfoExpressions(session, scimClient)
  ) ++ withAcls(
    Seq(AddExplainNode, new ResolveDropCommand(session))
  ) ++ extensions.buildResolutionRules(session)

  /**
   * Custom post resolution rules to add to the Analyzer. Prefer overriding this instead
   * of creating your own Analyzer.
   *
   * Note that this may NOT depend on the `analyzer` function.
   */
  abstract override protected def customPostHocResolutionRules: Seq[Rule[LogicalPlan]] = Seq(
    PreprocessTableMergeEdge,
    PreprocessTableUpdateEdge,
    PreprocessTableDeleteEdge
  ) ++ extensions.buildPostHocResolutionRules(session)

  /**
   * Check rules to add to the Analyzer. Prefer overriding this instead
   * of creating your own Analyzer.
   *
   * Note that this may NOT depend on the `analyzer` function.
   */
  abstract override protected def customCheckRules: Seq[LogicalPlan => Unit] = SQLGatewayEdgeCheck.getChecks(
    session) ++ Seq(
      (plan: LogicalPlan) => QueryWatchdogPlanSize.check(plan),
      new DeltaUnsupportedOperationsCheck(session),
      new DeltaOnlyOperationsCheckEdge(session)
    ) ++ withUnityCatalog(
      getUnityCatalogCheckRule() :: Nil
    ) ++ withAcls(Seq(
      checkPermissionRule()
    )) ++ withFileSystemSafety(Seq(
      checkFileSystemSafety()
    )) ++ extensions.buildCheckRules(session)

  /**
   * Each call builds a new optimizer. In edge mode, it first installs the Databricks statistics
   * visitor through `LogicalPlanStats.setVisitor`, a side effect outside this builder.
   */
  override protected def optimizer: Optimizer = {
    if (DatabricksEdgeConfigs.edgeModeEnabled) {
      LogicalPlanStats.setVisitor(DatabricksLogicalPlanStatsVisitor)
    }

    // Receives this builder's `catalog`, which is the Databricks session catalog defined below,
    // not Spark's plain one.
    new SparkOptimizer(catalogManager, catalog, experimentalMethods) {
      // The custom early scan pushdown rules run after Spark's own rules in this phase.
      override def earlyScanPushDownRules: Seq[Rule[LogicalPlan]] =
        super.earlyScanPushDownRules ++ customEarlyScanPushDownRules

      override def preCBORules: Seq[Rule[LogicalPlan]] = super.preCBORules ++ customPreCBORules

      // Order matters here. The proto serializability check and the conversion to client exec run
      // once, before Spark's pre-optimization batches. The fast-path batch then moves, injects and
      // collapses, in that order, each rule once. ACL node cleanup comes last.
      override def preOptimizationBatches: Seq[Batch] =
        Seq(
          Batch("Check proto serializability", Once,
            CheckProtoSerializable),
          Batch("Convert to Spark client exec", Once,
            ConvertRemoteExec)
        ) ++ super.preOptimizationBatches :+
          Batch("pre-phase Optimized ForEachBatch fast path", Once,
            new MoveOptimizedForEachBatchFastpathToRoot(self.session),
            new InjectOptimizedForEachBatchFastpathNodeToInnerQuery(self.session),
            new CollapseOptimizedForEachBatchFastpath(self.session)) :+
          Batch("Cleanup ACL nodes", Once, CleanUpACLNodes)

      // These batches are appended after Spark's post-hoc batches and run in the order listed.
      // `PushDownPredicates` runs twice: once after pruning, bloom filter injection and subquery
      // merging, and once after `DynamicFilterPropagation`. This lets the filters those batches
      // add move toward the scans before the aggregate, schema-pruning and Delta scan batches run.
      // `Once` runs a batch a single time, `FixedPoint(1)` allows at most one iteration, and
      // `fixedPoint` repeats until the plan stops changing or the configured limit is reached.
      override def postHocOptimizationBatches: Seq[Batch] =
        super.postHocOptimizationBatches :+
          Batch("Optimize Limit", Once, new OptimizeLimit(self.catalog)) :+
          Batch("RangeJoin", Once, RangeJoinRewrite) :+
          Batch("SkewJoin", FixedPoint(1), new SkewJoinRewrite(self.session)) :+
          Batch("PartitionPruning", Once,
            PartitionPruning,
            new RowLevelOperationRuntimeGroupFiltering(OptimizeSubqueries)
          ) :+
          Batch("InjectRuntimeFilter", FixedPoint(1),
            InjectRuntimeFilter(
              StaticBloomFilterInjectionCriteria, BlockBloomFilterFactory)) :+
          Batch("FilePruning", Once, FilePruning) :+
          Batch("InjectRuntimeRangeBloomFilter", Once,
            InjectRuntimeFilter(
              StaticRangeBloomFilterInjectionCriteria, RangeBloomFilterFactory)) :+
          Batch("MergeScalarSubqueries", Once,
            MergeScalarSubqueries,
            RewriteDistinctAggregates) :+
          Batch("Pushdown Filters from PartitionPruning", fixedPoint,
            PushDownPredicates) :+
          Batch("DynamicFilterPropagation", Once,
            new DynamicFilterPropagation()) :+
          Batch("Pushdown propagated Filters", fixedPoint,
            PushDownPredicates) :+
          Batch("AggregatePushdown", Once, AggregatePushdown) :+
          Batch("GroupBy chain optimization", Once, OptimizeGroupByChain) :+
          Batch("Optimize flattened subqueries", fixedPoint, PushDownPredicates,
            ColumnPruning, CombineFilters, CollapseProject, RemoveRedundantAliases,
            RemoveNoopOperators) :+
          Batch("Eliminate Redundant AggregatePart", Once, EliminateRedundantAggregatePart) :+
          Batch("Prune Nested Parquet Schema", Once, ParquetSchemaPruning) :+
          Batch("Optimize Array Size and Null Check", fixedPoint, OptimizeArraySize,
            OptimizeArrayNullCheck) :+
          Batch("Remove Redundant AggregateParts", fixedPoint,
            new RemoveRedundantAggregates(false)) :+
          Batch("Specialize Expressions", Once, SpecializeScalaUDF, HyperLogLogPlusPlusDeclarativeRule) :+
          Batch("RangePartitionId", Once, new RangePartitionIdRewrite(self.session)) :+
          Batch("PrepareDeltaScan", Once,
            new PrepareDeltaScan(self.session), ApplyDeletionVectors,
            DescribeHistoryLimitPushdown) :+
          Batch("OptimizeSemiStructuredExtract", fixedPoint, OptimizeMultiSemiStructuredExtract) :+
          Batch("ExtractPythonUDFFromWindow", Once, ExtractPythonUDFFromWindow, NoOpRule) :+
          Batch("JdbcDSv1LimitPushdown", Once, JdbcDSv1LimitPushdown) :+
          Batch("ConvertSecureViewUnaryNodeToLeafNode", Once, ConvertSecureViewUnaryNodeToLeafNode, NoOpRule)
      // The custom operator optimization rules are added after Spark's extended ones, inside
      // Spark's operator optimization batch.
      override def extendedOperatorOptimizationRules: Seq[Rule[LogicalPlan]] =
        super.extendedOperatorOptimizationRules ++ customOperatorOptimizationRules
    }
  }

  /**
   * Catalog for functions, tables and databases.
   */
  override protected lazy val catalog: SessionCatalog = {
    // The same Hadoop configuration, derived from the context's configuration and this builder's
    // SQL conf, is given to both the inner catalog and the wrapper.
    val newHadoopConf: Configuration = SessionState.newHadoopConf(
      session.sparkContext.hadoopConfiguration,
      conf)
    // The legacy catalog is built with Spark's parser, as the inherited one is, not the Databricks
    // one.
    val catalog = new SessionCatalogImpl(
      () => session.sharedState.externalCatalog,
      () => session.sharedState.globalTempViewManager,
      functionRegistry,
      tableFunctionRegistry,
      newHadoopConf,
      extensions.buildParser(session, new SparkSqlParser()),
      resourceLoader,
      new SparkUDFExpressionBuilder)
    // The wrapper combines the legacy catalog with the managed catalog held in shared state.
    // Everything that reads `catalog` gets this wrapper.
    val managedCatalogSessionCatalog: DatabricksSessionCatalog = new DatabricksSessionCatalog(
      newHadoopConf, catalog, session.sharedState.managedCatalog)
    // When cloning, the parent session's catalog state is copied into the wrapper, not into the
    // inner legacy catalog.
    parentState.foreach(_.catalog.copyStateTo(managedCatalogSessionCatalog))
    managedCatalogSessionCatalog
  }

  /**
   * Customizable list of strategies for planning into collections of executed operators.
   *
   * Note that this may NOT depend on the `planner` function.
   */
  abstract override protected def customPlanningStrategies: Seq[Strategy] = {
    // Spark's planner tries these strategies, in this order, before its built-in ones. Strategies
    // from `extensions` come last among them.
    Seq(
      RemoteServiceExecStrategy,
      OptimizeLocalUnion,
      RankFilterEarlyStop,
      new RunningWindowFunction(conf),
      MaterializeStrategy,
      RandomSplitCheckStrategy,
      DeltaInvariantCheckerStrategy,
      DeltaOptimizedWriterStrategy,
      AlreadyPlannedStrategy,
      EvalExternalUDFStrategy,
      AetherOperators
    ) ++ extensions.buildPlannerStrategies(session)
  }

  /**
   * The class can be replaced through `ACL_CHECK_IMPL`. A configured name that is not a
   * `CheckPermissions` subclass fails in `asSubclass`. A class without the exact four-argument
   * constructor fails in `getDeclaredConstructor`. Both failures surface while the check rules are
   * being built.
   */
  private def checkPermissionRule(): CheckPermissions = {
    val clazz = conf.getConf(DatabricksStaticSQLConf.ACL_CHECK_IMPL)
      .map(Utils.classForName(_))
      .map(_.asSubclass(classOf[CheckPermissions]))
      .getOrElse(classOf[CheckPermissions])
    val ctor = clazz.getDeclaredConstructor(
      classOf[SessionCatalog],
      classOf[AclClient],
      classOf[SQLConf],
      classOf[ScimClient])
    // The catalog comes from `session.sessionState`, not from this builder's `catalog` field.
    ctor.newInstance(session.sessionState.catalog, aclClient, conf, scimClient)
  }

  /**
   * Follows the same reflective pattern as `checkPermissionRule`, this time with a five-argument
   * constructor that must match exactly.
   */
  private def checkFileSystemSafety(): CheckFileSystemSafety = {
    val clazz = conf.getConf(DatabricksStaticSQLConf.ACL_FILESYSTEM_CHECK_IMPL)
      .map(Utils.classForName(_))
      .map(_.asSubclass(classOf[CheckFileSystemSafety]))
      .getOrElse(classOf[CheckFileSystemSafety])
    val ctor = clazz.getDeclaredConstructor(
      classOf[SessionCatalog],
      classOf[SparkConf],
      classOf[SQLConf],
      classOf[() => Configuration],
      classOf[ScimClient])
    // The Hadoop configuration is passed as a function, so the rule gets a fresh one from the
    // session state each time it calls it.
    ctor.newInstance(
      session.sessionState.catalog,
      session.sparkContext.getConf,
      conf,
      () => session.sessionState.newHadoopConf(),
      scimClient)
  }

  /**
   * Reads the managed catalog from both the session state and the shared state, together with the
   * shared permission-enforcement setting.
   */
  private def getUnityCatalogCheckRule(): UnityCatalogCheckRule = {
    new UnityCatalogCheckRule(
      session.sessionState.managedCatalogSessionCatalog,
      session.sharedState.managedCatalog,
      session.sharedState.unityCatalogEnforcePermissions
    )
  }

  /**
   * `f` is by-name, so when ACLs are off it is never evaluated. For example, with `aclEnabled`
   * false, `withAcls(Seq(checkPermissionRule()))` returns `Nil` and no reflection happens.
   */
  protected def withAcls[T](f: => Seq[T]): Seq[T] =
    if (session.sharedState.aclEnabled) f else Nil

  /**
   * The gate is a Spark conf flag read from the context. It is not a SQL conf, so a session cannot
   * change it.
   */
  protected def withFileSystemSafety[T](f: => Seq[T]): Seq[T] = {
    if (session.sparkContext.getConf.get(DatabricksSparkConf.PythonSecurity
        .ONLY_ALLOW_TRUSTED_FILESYSTEMS)) f else Nil
  }

  /**
   * The gate reads a static SQL conf, so it is the same for every session built from the same
   * configuration.
   */
  protected def withUnityCatalog[T](f: => Seq[T]): Seq[T] =
    if (session.conf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED)) f else Nil

  /**
   * Customization point for config values. Edge modifications to custom configs should go here.
   */
  override protected def customizeConf(conf: SQLConf): SQLConf = {
    // Only when the SQL gateway is enabled are the gateway defaults written into the given conf.
    // The conf is changed in place.
    if (conf.getConf(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED)) {
      SqlGatewayConfig.setDefaultConfigurations(conf)
    }

    // Returns the same instance it received, whether or not it was changed.
    conf
  }
}

/**
 * Its state is per JVM, not per session. Every builder shares the one registry below.
 */
private[sql] object DatabricksEdge {

  /** Registry of edge built-in table functions. */
  private lazy val edgeTableFunctionRegistry: TableFunctionRegistry = {
    // Registration changes Spark's global built-in registry. Because the value is lazy, this
    // happens once, when the first builder reads it.
    edgeTableFunctions.foreach { case (name, (info, builder)) =>
      TableFunctionRegistry.builtin.internalRegisterFunction(
        FunctionIdentifier(name), info, builder)
    }
    // Returns the built-in registry itself, now holding the edge functions, rather than a separate
    // copy.
    TableFunctionRegistry.builtin
  }

  /** List of built-in table functions in edge. */
  private val edgeTableFunctions: Map[String, (ExpressionInfo, TableFunctionBuilder)] = Map(
    // The node's constructor takes its output, not the arguments: the function takes none.
    ("list_secrets", (new ExpressionInfo(classOf[ListSecrets].getCanonicalName, "list_secrets"), {
      // With no arguments, the builder returns a new `ListSecrets` node.
      case Nil => new ListSecrets()
      case arguments =>
        // Any argument is an error. For example, `list_secrets(1)` reports 0 arguments expected
        // and 1 found.
        throw QueryCompilationErrors.wrongNumArgsError("list_secrets", Seq(0), arguments.length)
    }: TableFunctionBuilder)),
    TableFunctionRegistry.logicalPlan[ReadFiles]("read_files"),
    TableFunctionRegistry.logicalPlan[EventLog]("event_log")
  )
}

/**
 * The session-state builder of the runtime's sessions, which
 * [[org.apache.spark.sql.DatabricksSparkSession]] loads by name: Spark's SessionStateBuilder with
 * [[DatabricksEdge]] mixed in, and the [[DatabricksCatalogManager]] over its session catalog.
 * Cloned sessions are built by it too.
 */
class DatabricksSessionStateBuilder(session: SparkSession, parentState: Option[SessionState])
  extends SessionStateBuilder(session, parentState) with DatabricksEdge {
  /**
   * Cloned sessions are built by this same class, so they keep the Databricks rules. The parent
   * state is passed through so `catalog` can copy it.
   */
  override protected def newBuilder: NewBuilder = new DatabricksSessionStateBuilder(_, _)

  /**
   * Built over Spark's V2 session catalog and the Databricks `catalog`, and told whether Unity
   * Catalog is enabled.
   */
  override protected lazy val catalogManager = new DatabricksCatalogManager(
    v2SessionCatalog, catalog, session.conf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED))

  /** Queries are planned keeping the tags of their optimized plans, as the fork's Spark did. */
  override protected def createQueryExecution
      : (LogicalPlan, CommandExecutionMode.Value) => QueryExecution =
    (plan, mode) => new TagKeepingQueryExecution(session, plan, mode)

  /**
   * The batches of a streaming query, which runs in a session of its own, reuse the shuffles over
   * static scans of tables of the format from the batches before them: one
   * [[ReuseStaticSubplanRDDs]] a session, built for the plan of its first batch.
   */
  override protected def columnarRules: Seq[ColumnarRule] = super.columnarRules :+ new ColumnarRule {
    // Held by this rule instance. It is created from the first streaming plan the rule sees and
    // then kept for every later plan.
    private var reuse: Option[ReuseStaticSubplanRDDs] = None

    // Each call returns a new rule object, but all of them share the enclosing instance's `reuse`.
    override def postColumnarTransitions: Rule[SparkPlan] = new Rule[SparkPlan] {
      override def apply(plan: SparkPlan): SparkPlan =
        // Only physical plans linked to a streaming logical plan are rewritten. A plan with no
        // logical link, or a non-streaming one, falls through to `None`.
        plan.logicalLink.filter(_.isStreaming) match {
          case Some(batch) =>
            // The logical plan is used only when the reuse object is created. Later batches go
            // through the object built for the first batch.
            if (reuse.isEmpty) reuse = Some(new ReuseStaticSubplanRDDs(batch, conf))
            reuse.get.apply(plan)
          // Batch queries pass through this rule unchanged.
          case None => plan
        }
    }
  }
}
