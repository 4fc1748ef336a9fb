package org.apache.spark.sql

import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._
import scala.collection.mutable

import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.apache.spark.sql.catalyst.FunctionIdentifier
import org.apache.spark.sql.catalyst.analysis.UnresolvedTableValuedFunction
import org.apache.spark.sql.catalyst.expressions.{Expression, ExpressionInfo}
import org.apache.spark.sql.catalyst.plans.logical.{ConvertSecureViewLeafNodeToUnaryNode,
  ConvertSecureViewUnaryNodeToLeafNode, LogicalPlan}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.errors.QueryCompilationErrors
import org.apache.spark.sql.execution.{ColumnarRule, ColumnarToRowExec,
  ConvertSecureViewUnaryExecNodeToLeafExecNode, SecureViewStrategy, SparkPlan, SparkSqlParserEdge,
  SparkStrategy, SQLExecution}
import org.apache.spark.sql.execution.adaptive.AdaptiveExecutionContext
import org.apache.spark.sql.execution.aggregate.AggregatePartStrategy
import org.apache.spark.sql.execution.command.ExecutedCommandExec
import org.apache.spark.sql.execution.datasources.NullOutEmptyPartitionColumns
import org.apache.spark.sql.execution.datasources.WriteRowsToFilesStrategy
import org.apache.spark.sql.execution.exchange.ValidateExchanges
import org.apache.spark.sql.execution.qrc.CollectThroughResultCache
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerEvent}
import org.apache.spark.sql.execution.streaming.state.StateStoreCoordinatorEdge
import org.apache.spark.sql.execution.ui.{EdgeSQLTab, SparkListenerSQLExecutionEnd,
  SQLUsageLoggingListener}
import org.apache.spark.sql.internal.{BaseSessionStateBuilder, SessionState}
import org.apache.spark.sql.internal.SharedState
import org.apache.spark.ui.SparkUIEdge
import org.apache.spark.util.Utils

import com.nortevik.aether.experimental.{ChooseAetherOrSparkPlan, InsertMetadataSubplans}
import com.nortevik.photon.{AQEPhotonPreparationRules, AQEPhotonTestRule, ConvertIfInAggToFilter,
  ExtendPhotonWriteStage, PhotonCleanupListener, PhotonJoinFallback, PhotonShuffleExchangeExec,
  PhotonStageCompiler, PhotonStageCompilerContext, PhotonStageTestDelay,
  PhotonWindowRankFilterOptimization, PhotonWriteStageExec, ValidatePhotonPlan}
import com.nortevik.spark.DatabricksSparkConf.UnityCatalog
import com.nortevik.spark.sql.execution.SparkEBJCleanupListener
import com.nortevik.sql.{ClusterLoadMonitorListener, DatabricksFunctions}
import com.nortevik.sql.acl.fs.CredentialScopeFileSystem
import com.nortevik.sql.advice.{AdviceGenerator, AdvisorListener}
import com.nortevik.sql.catalyst.plans.logical.CreateLiveTableCommand
import com.nortevik.sql.cloudfiles.CloudFilesAnalysis
import com.nortevik.sql.execution.{AddOrderedFileScan, CollapsePartialAndFinalAggregates,
  ListSecretsExec, OptimizeBypassDeltaCache, OptimizeUnions, ReuseExchangeAndSubquery}
import com.nortevik.sql.execution.adaptive.{AdaptiveJoinFallbackHeuristics,
  AQEOptimizeRuntimeFilters, AutoOptimizedShuffle, CancelQueryStageForBloomFilter,
  CanonicalizeDynamicPruningFilters}
import com.nortevik.sql.execution.command.StreamingTableSyncUpdateCommand
import com.nortevik.sql.execution.safespark.{ExtractExternalUDFs, IsolatePysparkUDFs}
import com.nortevik.sql.execution.ui.{AdvicePage, IOCacheListener, IOCachePage}
import com.nortevik.sql.io.caching.{ParquetLocalityManager, RepeatedReadsEstimator}
import com.nortevik.sql.logging.{QueryProfileListener, TaskSchedulingLanesMetricsListener}
import com.nortevik.sql.execution.window.EliminateRedundantRankFilter
import com.nortevik.sql.expressions.ListSecrets
import com.nortevik.sql.optimizer.{CollectDynamicPruningBroadcastKeys, PlanDynamicPruningFilters,
  SortByHash}
import com.nortevik.sql.transaction.tahoe.commands.{DescribeDeltaHistoryStrategy,
  TableConstraintDeltaStrategy}
import com.nortevik.sql.transaction.tahoe.perf.{OptimizeSkewInDeltaOptimizedWriteRepartition,
  PlanDeltaOptimizedWriteRepartition}
import com.nortevik.sql.transaction.tahoe.util.InitLazyValDuringSparkStartupHelper

/**
 * A session of the runtime. Its shared state is a [[SharedState]] with
 * `com.nortevik.sql.DatabricksSharedState` mixed in, and its session state comes from a
 * session-state builder with `com.nortevik.sql.DatabricksEdge` mixed in. Both are loaded by class
 * name, as Spark loads its own session-state builders. Sessions made from it by `newSession` and
 * `cloneSession` are built the same way and share its shared state.
 */
class DatabricksSparkSession private(
    sc: SparkContext,
    existingSharedState: Option[SharedState],
    parentSessionState: Option[SessionState],
    options: Map[String, String])
  extends SparkSession(sc, new java.util.HashMap[String, String](options.asJava)) {

  DatabricksSparkSession.injectEdgeExtensions(extensions)

  @transient
  override lazy val sharedState: SharedState = existingSharedState.getOrElse {
    DatabricksSparkSession.sharedStateClass
      .getConstructor(classOf[SparkContext], classOf[scala.collection.Map[_, _]])
      .newInstance(sparkContext, initialSessionOptions)
  }

  /**
   * The session's user-provided optimizations, the optimizer's last batch (after the dynamic
   * pruning filters are in place), hold the rules that work on those filters, and turn secure
   * views back into the unary form they are planned in; clones copy them.
   */
  @transient
  override lazy val sessionState: SessionState = parentSessionState.map(_.clone(this)).getOrElse {
    val state = DatabricksSparkSession.sessionStateBuilderClass
      .getConstructor(classOf[SparkSession], classOf[Option[_]])
      .newInstance(this, None)
      .build()
    state.experimentalMethods.extraOptimizations =
      Seq(CollectDynamicPruningBroadcastKeys, ConvertSecureViewLeafNodeToUnaryNode)
    state
  }

  override def newSession(): SparkSession =
    new DatabricksSparkSession(sparkContext, Some(sharedState), None, initialSessionOptions)

  override def cloneSession(): SparkSession = {
    val result = new DatabricksSparkSession(
      sparkContext, Some(sharedState), Some(sessionState), initialSessionOptions)
    result.sessionState // force copy of SessionState
    result
  }
}

object DatabricksSparkSession extends Logging {
  /** The shared state: stock SharedState with DatabricksSharedState mixed in. */
  val SHARED_STATE_CLASS_NAME = "com.nortevik.sql.DatabricksSharedStateImpl"

  /** The session-state builder: stock SessionStateBuilder with DatabricksEdge mixed in. */
  val SESSION_STATE_BUILDER_CLASS_NAME = "com.nortevik.sql.DatabricksSessionStateBuilder"

  /**
   * Settings the runtime starts with unless the given conf sets them. The cloud stores' schemes
   * prefixed with `cpfs-` and `fcfs-` are served by the credential passthrough and fixed
   * credentials file systems, which wrap paths in them.
   */
  val DEFAULT_CONFS: Map[String, String] = Map(
    "spark.hadoop.datanucleus.connectionPoolingType" -> "Hikari",
    "spark.hadoop.fs.idbfs.impl" -> "com.nortevik.io.idbfs.IdbfsFileSystem",
    "spark.hadoop.fs.dbfs.impl" -> "com.nortevik.service.DbfsFileSystem",
    "spark.hadoop.fs.abfs.impl" ->
      "shaded.databricks.azurebfs.org.apache.hadoop.fs.azurebfs.AzureBlobFileSystem",
    "spark.hadoop.fs.abfss.impl" ->
      "shaded.databricks.azurebfs.org.apache.hadoop.fs.azurebfs.SecureAzureBlobFileSystem",
    "spark.plugins" -> "com.nortevik.sql.NephosWarmupPlugin",
    "spark.sql.adaptive.customCostEvaluatorClass" ->
      "com.nortevik.sql.execution.adaptive.SessionAdaptiveCostEvaluator",
    "spark.sql.queryExecutionListeners" -> ("com.nortevik.sql.DataLineageListener," +
      "com.nortevik.sql.transaction.tahoe.metering.DeltaMeteringListener"),
    "spark.hadoop.fs.uc-volumes.impl" -> "com.nortevik.sql.acl.fs.volumes.UCVolumesFileSystem") ++
    Seq("s3", "s3a", "s3n", "wasb", "wasbs", "abfs", "abfss").flatMap { scheme => Seq(
      s"spark.hadoop.fs.cpfs-$scheme.impl" ->
        "com.nortevik.sql.acl.fs.CredentialPassthroughFileSystem",
      s"spark.hadoop.fs.fcfs-$scheme.impl" -> "com.nortevik.sql.acl.fs.FixedCredentialsFileSystem")
    }

  /**
   * The default session of the SparkContext made from `conf`, made first if there is none (or it
   * was not built here), and made the active session of the calling thread. With the catalog's
   * credential scope on, the schemes its storage may use are served by the credential scope file
   * system, which takes each path's credentials from the SAM registry.
   */
  def getOrCreate(conf: SparkConf): SparkSession = synchronized {
    val session = SparkSession.getDefaultSession
      .filter(s => s.isInstanceOf[DatabricksSparkSession] && !s.sparkContext.isStopped)
      .getOrElse {
        DEFAULT_CONFS.foreach { case (k, v) => conf.setIfMissing(k, v) }
        if (conf.get(UnityCatalog.UNITY_CREDENTIAL_SCOPE_ENABLED)) {
          conf.get(UnityCatalog.CREDENTIAL_SCOPE_FILE_SCHEMES).foreach { scheme =>
            conf.setIfMissing(
              s"spark.hadoop.fs.$scheme.impl", classOf[CredentialScopeFileSystem].getName)
          }
        }
        if (!conf.contains("spark.app.name")) {
          conf.setAppName(java.util.UUID.randomUUID().toString)
        }
        val created = new DatabricksSparkSession(
          SparkContext.getActive.getOrElse(startContext(conf)), None, None, conf.getAll.toMap)
        SparkSession.setDefaultSession(created)
        attachEdgeSQLTab(created)
        created
      }
    SparkSession.setActiveSession(session)
    session
  }

  /** Looked up once for all the sessions of the JVM. */
  private lazy val sharedStateClass = Utils.classForName[SharedState](SHARED_STATE_CLASS_NAME)

  private lazy val sessionStateBuilderClass =
    Utils.classForName[BaseSessionStateBuilder](SESSION_STATE_BUILDER_CLASS_NAME)

  /**
   * Starts the SparkContext with the runtime's listeners, which nothing else adds, and its state
   * store coordinator, set up before the first streaming query asks for one. The SQL usage logging
   * of each execution runs in the status queue, after the status stores took in its end; query
   * profiles are built in a queue of their own.
   */
  private def startContext(conf: SparkConf): SparkContext = {
    val sc = SparkContext.getOrCreate(conf)
    Seq(new AdvisorListener(sc), new AdviceGeneratorListener(sc), new SparkEBJCleanupListener,
      RepeatedReadsEstimator,
      new TaskSchedulingLanesMetricsListener, new ClusterLoadMonitorListener,
      new PhotonCleanupListener
    ).foreach(sc.addSparkListener)
    sc.listenerBus.addToStatusQueue(new SQLUsageLoggingListener(sc))
    sc.listenerBus.addToQueue(new QueryProfileListener, QueryProfileListener.QUEUE_NAME)
    ParquetLocalityManager.LocalityManagerListener.register(sc)
    StateStoreCoordinatorEdge.register(SparkEnv.get)
    attachEdgePages(sc)
    InitLazyValDuringSparkStartupHelper.invokeKnownInitializers()
    sc
  }

  /**
   * Serves the runtime's pages on the Spark UI, when it is on: the advice of a query at
   * `/advice?id=<execution id>` and the disk cache statistics at `/iocache`, from the IO cache
   * listener of the UI.
   */
  private def attachEdgePages(sc: SparkContext): Unit = if (sc.ui.isDefined) {
    val ioCacheListener = IOCacheListener.getOrCreateSparkUIInstance(sc)
    sc.addSparkListener(ioCacheListener)
    SparkUIEdge.attachPage(sc, new AdvicePage(sc))
    SparkUIEdge.attachPage(sc, new IOCachePage(ioCacheListener))
  }

  /**
   * Serves the runtime's SQL tab on the Spark UI, when it is on, in place of the SQL tab that the
   * session's shared state attached.
   */
  private def attachEdgeSQLTab(session: SparkSession): Unit = session.sparkContext.ui.foreach {
    ui =>
      val sqlStore = session.sharedState.statusStore
      ui.getTabs.filter(_.prefix == "SQL").foreach(ui.detachTab)
      new EdgeSQLTab(sqlStore, ui)
  }

  /**
   * Joins the runtime's rules that its sessions run and nothing else registers, through the
   * stock hooks of the session's extensions. The optimizer rules run with the operator
   * optimizations; the physical rules go before the columnar transitions, after the exchanges and
   * sorts are in place, with or without adaptive execution. The adaptive rules run when adaptive
   * execution re-optimizes a plan.
   *
   * Secure views are kept in their leaf form from the end of analysis through the optimizer, so
   * that it does not reach into them, and planned in their unary form (the session's extra
   * optimizations turn them back); their physical nodes take the leaf form once the view's plan
   * is prepared.
   */
  private def injectEdgeExtensions(extensions: SparkSessionExtensions): Unit = {
    extensions.injectPostHocResolutionRule(_ => ConvertSecureViewUnaryNodeToLeafNode)
    extensions.injectOptimizerRule(_ => IsolatePysparkUDFs)
    extensions.injectOptimizerRule(_ => ExtractExternalUDFs)
    extensions.injectPostHocResolutionRule(_ => NullOutEmptyPartitionColumns)
    extensions.injectPlannerStrategy(_ => WriteRowsToFilesStrategy)
    extensions.injectPlannerStrategy(_ => DescribeDeltaHistoryStrategy)
    extensions.injectPlannerStrategy(TableConstraintDeltaStrategy)
    extensions.injectPlannerStrategy(_ => ListSecretsStrategy)
    extensions.injectPlannerStrategy(_ => StreamingTableStrategy)
    extensions.injectPlannerStrategy(_ => SecureViewStrategy)
    extensions.injectPlannerStrategy(_ => AggregatePartStrategy)
    injectFunction(extensions, "unwrap_udt", 1) { case Seq(column) =>
      DatabricksFunctions.unwrap_udt(column)
    }
    injectFunction(extensions, "approx_top_k", 2, 3) {
      case Seq(e, k) => DatabricksFunctions.approx_top_k(e, k)
      case Seq(e, k, maxItemsTracked) => DatabricksFunctions.approx_top_k(e, k, maxItemsTracked)
    }
    // The fork's analyzer left these table functions to CloudFilesAnalysis, which replaces them
    // by name; stock Spark refuses unknown names first, so each gives back the node the rule takes.
    Seq(CloudFilesAnalysis.CLOUD_FILES, CloudFilesAnalysis.CLOUD_FILES_SNAPSHOT,
      CloudFilesAnalysis.CLOUD_FILES_STATE).foreach { name =>
      extensions.injectTableFunction((FunctionIdentifier(name),
        new ExpressionInfo(classOf[CloudFilesAnalysis].getCanonicalName, name),
        (arguments: Seq[Expression]) => UnresolvedTableValuedFunction(name, arguments)))
    }
    extensions.injectColumnar(session => new ColumnarRule {
      override def preColumnarTransitions: Rule[SparkPlan] = new Rule[SparkPlan] {
        override def apply(plan: SparkPlan): SparkPlan = Seq(
          // Without AQE the optimized writes' shuffles get their number of partitions here, as
          // planned writes: the plan runs as it is prepared.
          PlanDeltaOptimizedWriteRepartition(Map.empty, isPlannedWrite = true),
          planDynamicPruningFilters(session),
          ValidateExchanges, SortByHash, EliminateRedundantRankFilter, ReuseExchangeAndSubquery,
          CollapsePartialAndFinalAggregates, CollectThroughResultCache,
          // The unions' children take the nodes above them and the ifs of aggregates become their
          // filters, before Photon compiles the plan (the adaptive preparation for Photon plans its
          // stages through the same rules, in this order).
          OptimizeUnions, ConvertIfInAggToFilter,
          // Photon nodes are columnar: they are made before the transitions are inserted.
          PhotonStageCompiler(new PhotonStageCompilerContext(mutable.HashMap(), mutable.HashSet())),
          PhotonWindowRankFilterOptimization,
          // Shuffled hash joins that Photon did not take become sort merge joins, sorted in Photon.
          PhotonJoinFallback,
          // The scan flags of OPTIMIZE and ordered writes, on the Photon scans and Spark's alike.
          AddOrderedFileScan, OptimizeBypassDeltaCache,
          // In tests, or forced, a delay below the exchange of each adaptive shuffle stage.
          PhotonStageTestDelay(isFinalStage = false)
        ).foldLeft(plan)((p, rule) => rule(p))
      }

      // Once the transitions are in: each Photon write stage (below Spark's write) takes in the
      // plan it writes, Aether's plan choice without AQE, then the secure views. The Photon shuffle
      // of an AQE query stage gives no rows: the stages above read its output, so Spark's
      // transition to rows goes.
      override def postColumnarTransitions: Rule[SparkPlan] = new Rule[SparkPlan] {
        override def apply(plan: SparkPlan): SparkPlan = plan match {
          case ColumnarToRowExec(shuffle: PhotonShuffleExchangeExec) => shuffle
          case _ =>
            ConvertSecureViewUnaryExecNodeToLeafExecNode(ChooseAetherOrSparkPlan(
              plan.transformDown { case w: PhotonWriteStageExec => ExtendPhotonWriteStage(w) }))
        }
      }
    })
    // Plans the dynamic pruning filters of each AQE (re)plan, which holds their joins.
    extensions.injectQueryStagePrepRule(planDynamicPruningFilters)
    // Gives the optimized writes' shuffles of each AQE (re)plan their number of partitions once
    // the stages below them have run, with the session's settings; once such a shuffle has run,
    // the replan splits its oversized partitions and drops its empty ones.
    extensions.injectQueryStagePrepRule(_ => PlanDeltaOptimizedWriteRepartition(Map.empty))
    extensions.injectQueryStagePrepRule(_ =>
      OptimizeSkewInDeltaOptimizedWriteRepartition(Map.empty))
    // Picks the partition numbers of the shuffles of each AQE (re)plan from the estimated sizes
    // of their plan segments, when the auto-optimized shuffle is on; before Photon takes them.
    extensions.injectQueryStagePrepRule(session => new Rule[SparkPlan] {
      override def apply(plan: SparkPlan): SparkPlan = AutoOptimizedShuffle(session, plan)(plan)
    })
    // Prepares each AQE (re)plan for Photon: gives its nodes their ids and keeps the Photon stage
    // compiler's state, one for the session's adaptive queries. The rule reads the session's conf
    // when it is made, so it is made on first use, once the session state is built.
    extensions.injectQueryStagePrepRule(session => new Rule[SparkPlan] {
      private lazy val prepareForPhoton =
        AQEPhotonPreparationRules(AdaptiveExecutionContext(session, null))

      override def apply(plan: SparkPlan): SparkPlan = prepareForPhoton(plan)
    })
    // In tests of adaptive Photon plans, with its settings on, mixes Spark nodes into each AQE
    // (re)plan: below its final aggregates, and as the build sides of its broadcast joins.
    extensions.injectQueryStagePrepRule(_ => AQEPhotonTestRule())
    // Checks each AQE (re)plan, whose query stages hold the Photon nodes; a replan that fails the
    // checks is dropped by AQE.
    extensions.injectQueryStagePrepRule(_ => new Rule[SparkPlan] {
      override def apply(plan: SparkPlan): SparkPlan = { ValidatePhotonPlan.validate(plan); plan }
    })
    extensions.injectRuntimeOptimizerRule(_ => AdaptiveJoinFallbackHeuristics)
    extensions.injectRuntimeOptimizerRule(_ => AQEOptimizeRuntimeFilters)
    extensions.injectRuntimeOptimizerRule(_ => CancelQueryStageForBloomFilter)
    // The table format's OPTIMIZE and REORG statements, which the fork's Spark parser read.
    extensions.injectParser((session, delegate) => new SparkSqlParserEdge(session, delegate))
    // Aether: with Aether on, a query over file scans gets its Aether plan beside its Spark plan,
    // through a new rule for each plan so that the table snapshots it pins belong to one query.
    // One of the two plans is chosen before the query runs: before AQE makes its stages, or,
    // without AQE, once the columnar transitions are in (the columnar rule above).
    extensions.injectPreCBORule(_ => new Rule[LogicalPlan] {
      override def apply(plan: LogicalPlan): LogicalPlan = new InsertMetadataSubplans()(plan)
    })
    extensions.injectQueryStagePrepRule(_ => ChooseAetherOrSparkPlan)
  }

  /**
   * Gives the advice of each SQL execution of the context, from its executed plan and its
   * duration, once it has ended.
   */
  private class AdviceGeneratorListener(sc: SparkContext) extends SparkListener {
    private val adviceGenerator = new AdviceGenerator(sc.getConf)

    override def onOtherEvent(event: SparkListenerEvent): Unit = event match {
      // Executions replayed from an event log have no query execution.
      case end: SparkListenerSQLExecutionEnd if end.qe != null =>
        // The advice is kept for the execution that the calling thread runs in.
        sc.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, end.executionId.toString)
        try {
          adviceGenerator.analyzeAndGenerateAdvice(
            end.qe, TimeUnit.NANOSECONDS.toMillis(end.duration))
        } finally {
          sc.setLocalProperty(SQLExecution.EXECUTION_ID_KEY, null)
        }
      case _ =>
    }
  }

  /**
   * Plans the runtime's dynamic pruning filters of a plan: their build sides come from the joins
   * that carry their ids, and each becomes a filter by the keys of the build side or is dropped.
   */
  private def planDynamicPruningFilters(session: SparkSession): Rule[SparkPlan] =
    new Rule[SparkPlan] {
      override def apply(plan: SparkPlan): SparkPlan =
        PlanDynamicPruningFilters(session)(CanonicalizeDynamicPruningFilters(plan)(plan))
    }

  /** Plans the `list_secrets()` table function. */
  private object ListSecretsStrategy extends SparkStrategy {
    override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
      case l: ListSecrets => ListSecretsExec(l) :: Nil
      case _ => Nil
    }
  }

  /**
   * Plans CREATE STREAMING TABLE, which a session runs as a synchronous update of the pipelines
   * runtime.
   */
  private object StreamingTableStrategy extends SparkStrategy {
    override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
      case c: CreateLiveTableCommand if c.isIncremental =>
        ExecutedCommandExec(StreamingTableSyncUpdateCommand(c)) :: Nil
      case _ => Nil
    }
  }

  /**
   * Registers the DataFrame function `name` of [[DatabricksFunctions]] as a SQL function of the
   * same name, called with the columns of its arguments; other numbers of arguments than
   * `argumentCounts` are refused.
   */
  private def injectFunction(
      extensions: SparkSessionExtensions, name: String, argumentCounts: Int*)(
      function: PartialFunction[Seq[Column], Column]): Unit = {
    extensions.injectFunction((FunctionIdentifier(name),
      new ExpressionInfo(DatabricksFunctions.getClass.getCanonicalName, name),
      (children: Seq[Expression]) => function.applyOrElse(children.map(new Column(_)),
        (_: Seq[Column]) => throw QueryCompilationErrors.wrongNumArgsError(
          name, argumentCounts, children.length)).expr))
  }
}
