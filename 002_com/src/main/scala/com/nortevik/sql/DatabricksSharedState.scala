/*
 * Builds the state that every SQL session on one cluster shares. It chooses an ACL client from the
 * configuration, logs scheduler utilization on a timer, loads catalog-related clients by
 * configured class name, and supplies the external catalog. In the implementing class, Spark's
 * SharedState constructor runs first, then this trait's body in declaration order: the watchdog
 * listener, the stats timer, then the load monitor and adaptive parallelism. The class body then
 * registers an application-end listener that calls close, and the companion's implicit lets
 * callers treat any SharedState as the implementation.
 */
package com.nortevik.sql

import java.util.concurrent.{ScheduledExecutorService, TimeUnit}

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.service.ExternalCatalogClient
import com.nortevik.spark.util.{MetricDefinitions, SparkClientContext, TagDefinitions, UsageLogging}
import com.nortevik.sql.acl.{AclClient, AclProvider, CreateSecurable, DefaultTableOwnerAclClient,
  DropSecurable, NoOpAclClient, SecuredInMemoryCatalog, Table}
import com.nortevik.sql.debugger.QueryWatchdogListener
import com.nortevik.sql.execution.adaptive.AdaptiveParallelism
import com.nortevik.sql.managedcatalog.{
  ExceptionManagedCatalog,
  ManagedCatalog,
  ManagedCatalogClient,
  NonPermissionEnforcingManagedCatalog,
  PermissionEnforcingManagedCatalog,
  UnityCatalogUtilsImpl
}
import com.nortevik.sql.managedcatalog.command.personalstage.PresignedUrlHttpClient
import com.nortevik.sql.transaction.tahoe.{DisabledMACClient, MACClient}
import com.nortevik.unity.UnityCatalogUtils
import com.nortevik.sql.util.JsonUtils
import com.nortevik.sql.history.TableToQueryLatencyTracker

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge.SparkContextObjectEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SchedulerStats, SparkListener, SparkListenerApplicationEnd}
import org.apache.spark.sql.catalyst.catalog.{CreateTableEvent, DropTableEvent, ExternalCatalog,
  ExternalCatalogEvent, ExternalCatalogWithListener, InMemoryCatalog}
import org.apache.spark.sql.internal.SharedStateEdge
import org.apache.spark.sql.internal.SharedStateEdge.SharedState
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils, UtilsEdge => Utils}

/**
 * State that is shared across multiple SQL sessions on a single cluster.
 */
trait DatabricksSharedState extends UsageLogging with Logging {
  def sparkContext: SparkContext

  def getSchedulerStats: SchedulerStats

  def externalCatalog: ExternalCatalog

  /**
   * Runs during construction, so sparkContext must already be set; in the implementing class it
   * comes from the SharedState superclass, whose constructor runs before this body.
   */
  val taskDebugListener = new QueryWatchdogListener(sparkContext)
  sparkContext.addSparkListener(taskDebugListener)

  /**
   * True if any one of the three flags is set. Because it is lazy, the conf is read only when
   * something first needs it.
   */
  lazy val aclEnabled = {
    sparkContext.getConf.get(DatabricksStaticSQLConf.SQL_ONLY_ACL_ENABLED) ||
    sparkContext.getConf.get(DatabricksStaticSQLConf.ACL_ENABLED) ||
    sparkContext.getConf.get(DatabricksSparkConf.PythonSecurity.ENABLE_DF_ACLS)
  }

  /**
   * Needs the flag and an explicitly set ACL provider key; contains ignores defaults, so the flag
   * alone gives false.
   */
  lazy val enforceTableOwnerAssignment: Boolean = {
    sparkContext.getConf.get(DatabricksStaticSQLConf.ENFORCE_TABLE_OWNER_ASSIGNMENT) &&
    sparkContext.getConf.contains(DatabricksStaticSQLConf.ACL_PROVIDER.key)
  }

  /**
   * Full ACLs take precedence. For example, with ACLs off and owner assignment enforced, the
   * provider's client is wrapped in DefaultTableOwnerAclClient; with both off, no ACL work is
   * done.
   */
  lazy val aclClient: AclClient = if (aclEnabled) {
    AclProvider.client(sparkContext.getConf)
  } else if (enforceTableOwnerAssignment) {
    new DefaultTableOwnerAclClient(AclProvider.client(sparkContext.getConf))
  } else {
    NoOpAclClient
  }

  /**
   * The single thread is a daemon, so it does not keep the JVM alive. When stats are enabled it is
   * forced by the initializer block below; otherwise close creates it only to shut it down.
   */
  lazy val statsScheduler: ScheduledExecutorService = {
    ThreadUtils.newDaemonSingleThreadScheduledExecutor("scheduler-stats-logger")
  }

  /**
   * Cleans up adaptive parallelism, then stops future stats runs, then stops the context only if
   * asked. The application-end listener passes false because the context is already ending.
   */
  def close(stopSparkContext: Boolean = true): Unit = {
    adaptiveParallelism.cleanUp()
    statsScheduler.shutdown()
    if (stopSparkContext) sparkContext.stop()
  }

  {
    val conf = sparkContext.getConf
    // Stats are on by default, with a default interval of 15000 ms.
    if (conf.getBoolean("spark.databricks.scheduler.stats.enabled", true)) {
      val intervalMillis = conf.getLong("spark.databricks.scheduler.stats.intervalMillis", 15000)
      // The job group is read once here, at construction, and every later run reuses it in its
      // tags.
      val jobGroupId = SparkContext.getJobGroupId(sparkContext)
      // With a fixed delay, the first run starts one interval after scheduling, and each later run
      // starts one interval after the previous run ends.
      statsScheduler.scheduleWithFixedDelay(() => {
        val stats = getSchedulerStats
        // Tags to append to records logged by this task.
        val sqlGatewayEndpointId = conf.get(DatabricksStaticSQLConf.SQL_SERVICE_ENDPOINT_ID)
        // An endpoint id of "e1" adds two tags: the endpoint type "sqlGateway" and the endpoint id
        // "e1". With no id, no endpoint tags are added.
        val endpointTags = sqlGatewayEndpointId match {
          case None => Map()
          case Some(endpointId) => Map(
            TagDefinitions.TAG_THRIFT_ENDPOINT_TYPE -> "sqlGateway",
            TagDefinitions.TAG_THRIFT_SQL_GATEWAY_ENDPOINT_ID -> endpointId
          )
        }
        // On a key clash the right-hand map wins. A missing job group becomes a null tag value
        // through orNull.
        val tags = endpointTags ++ Map(
          TagDefinitions.TAG_SPARK_JOB_GROUP_ID -> jobGroupId.orNull,
          TagDefinitions.TAG_SPARK_APPLICATION_ID -> sparkContext.applicationId,
          TagDefinitions.TAG_SAMPLING_INTERVAL_MILLIS -> intervalMillis.toString
        )
        recordUsage(MetricDefinitions.METRIC_SPARK_NUM_PENDING_TASKS, stats.pendingTasks,
          tags, logOnly = true)
        recordProductUsage(MetricDefinitions.METRIC_SPARK_NUM_TASK_SLOTS_TOTAL,
          stats.numTaskSlotsTotal, tags, logOnly = true)
        // For executors with 2, 0 and 3 active tasks this gives 5, the total count is 3, and 2
        // executors are active.
        val numActiveTasks = stats.executorStats.values.map(_.activeTasks).sum
        recordUsage(MetricDefinitions.METRIC_SPARK_NUM_ACTIVE_TASKS, numActiveTasks,
          tags, logOnly = true)
        recordUsage(MetricDefinitions.METRIC_SPARK_NUM_EXECUTORS_TOTAL, stats.executorStats.size,
          tags, logOnly = true)
        val numActiveExecutors = stats.executorStats.values.count(_.activeTasks > 0)
        recordUsage(MetricDefinitions.METRIC_SPARK_NUM_EXECUTORS_ACTIVE, numActiveExecutors,
          tags, logOnly = true)
        // An executor with no active tasks but one active shuffle counts here, but not in the
        // active-executors figure above.
        val numActiveOrHoldingShufflesExecutors =
          stats.executorStats.values.count(e => e.activeTasks > 0 || e.numActiveShuffles > 0)
        recordUsage(MetricDefinitions.METRIC_SPARK_NUM_EXECUTORS_ACTIVE_OR_HOLDING_SHUFFLES,
          numActiveOrHoldingShufflesExecutors, tags, logOnly = true)
        // The six values already recorded one by one are also sent as a single JSON object, keyed
        // by metric name.
        val compositeBlob = JsonUtils.toJson(Map(
          MetricDefinitions.METRIC_SPARK_NUM_PENDING_TASKS.name -> stats.pendingTasks,
          MetricDefinitions.METRIC_SPARK_NUM_TASK_SLOTS_TOTAL.name -> stats.numTaskSlotsTotal,
          MetricDefinitions.METRIC_SPARK_NUM_ACTIVE_TASKS.name -> numActiveTasks,
          MetricDefinitions.METRIC_SPARK_NUM_EXECUTORS_TOTAL.name -> stats.executorStats.size,
          MetricDefinitions.METRIC_SPARK_NUM_EXECUTORS_ACTIVE.name -> numActiveExecutors,
          MetricDefinitions.METRIC_SPARK_NUM_EXECUTORS_ACTIVE_OR_HOLDING_SHUFFLES.name ->
            numActiveOrHoldingShufflesExecutors
        ))
        // Recorded with blockingStore set to false.
        recordEvent(MetricDefinitions.EVENT_SPARK_UTILIZATION_METRICS, tags, compositeBlob,
          blockingStore = false)
      }, intervalMillis, intervalMillis, TimeUnit.MILLISECONDS)
      logInfo("Scheduler stats enabled.")
    } else {
      logInfo("Scheduler stats disabled.")
    }
  }

  /**
   * These vals are set only after the stats task has been scheduled. The monitor must exist before
   * adaptive parallelism, which takes it as an argument.
   */
  val clusterLoadMonitor = new ClusterLoadMonitor(sparkContext)
  val adaptiveParallelism = new AdaptiveParallelism(sparkContext, clusterLoadMonitor)

  val unityCatalogEnabled: Boolean = {
    sparkContext.getConf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED)
  }

  /**
   * False whenever the managed catalog is disabled, whatever the enforcement flag says.
   */
  val unityCatalogEnforcePermissions: Boolean = {
    unityCatalogEnabled &&
      sparkContext.getConf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENFORCE_PERMISSIONS)
  }

  /*
   * Client for communicating with Unity Catalog, instantiated from the configured class name.
   */
  lazy val managedCatalogClient: ManagedCatalogClient = {
    // Reflection needs a no-argument constructor; a missing class or a failing constructor throws
    // on first access to this lazy val.
    Utils.classForName(sparkContext.getConf.get(DatabricksSparkConf.UnityCatalog.CLIENT_CLASS_NAME))
      .getDeclaredConstructor()
      .newInstance()
      .asInstanceOf[ManagedCatalogClient]
  }

  /*
   * Presigned URL Http Client, instantiated from the configured class name.
   */
  lazy val presignedUrlHttpClient: PresignedUrlHttpClient = {
    Utils.classForName(
        sparkContext.getConf.get(DatabricksSparkConf.UnityCatalog.PRESIGNED_URL_CLIENT_CLASS_NAME))
      .getDeclaredConstructor()
      .newInstance()
      .asInstanceOf[PresignedUrlHttpClient]
  }

  /*
   * Managed Catalog implementation, chosen by whether Unity Catalog is enabled and
   * whether it enforces permissions.
   */
  lazy val managedCatalog: ManagedCatalog = {
    // Enabled with enforcement gives the permission-enforcing catalog, enabled without enforcement
    // gives the non-enforcing one, and disabled gives ExceptionManagedCatalog.
    if (unityCatalogEnabled) {
      if (sparkContext.getConf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENFORCE_PERMISSIONS)) {
        new PermissionEnforcingManagedCatalog(managedCatalogClient)
      } else {
        new NonPermissionEnforcingManagedCatalog(managedCatalogClient)
      }
    } else {
      new ExceptionManagedCatalog(managedCatalogClient)
    }
  }

  /*
 * UnityCatalogUtils provides a mechanism to override current behaviour for UC
 */
  lazy val unityCatalogUtils: UnityCatalogUtils = {
    // Only a missing class falls back to UnityCatalogUtilsImpl; any other reflection failure
    // propagates.
    try {
      Utils
        .classForName(sparkContext.getConf.get(DatabricksSparkConf.UnityCatalog.UTILS_CLASS_NAME))
        .getDeclaredConstructor()
        .newInstance()
        .asInstanceOf[UnityCatalogUtils]
    } catch {
      case c: ClassNotFoundException =>
        new UnityCatalogUtilsImpl()
    }
  }

  lazy val macClient: MACClient = {
    val client: MACClient = try {
      // The reflective client is loaded only when both MAC and the managed catalog are enabled.
      if (sparkContext.getConf.get(DatabricksStaticSQLConf.MAC_ENABLED) && unityCatalogEnabled) {
        val macClient =
          Utils.classForName(sparkContext.getConf.get(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME))
            .getDeclaredConstructor()
            .newInstance()
            .asInstanceOf[MACClient]
        logInfo("Maintenance auto compute client is enabled.")
        macClient
      } else {
        logInfo("Maintenance auto compute client is disabled.")
        new DisabledMACClient()
      }
    } catch {
      // A missing configured class yields the disabled client instead of failing.
      case c: ClassNotFoundException =>
        logInfo(s"Maintenance auto compute client is disabled due to: ${c.toString}")
        new DisabledMACClient()
    }
    // The background thread is started for whichever client was chosen, including the disabled
    // one, and only once, because the val is lazy.
    client.startBackgroundThread()
    client
  }
}

object DatabricksSharedState {
  /**
   * The members the fork's SharedState held: the shared state of every session built by
   * [[org.apache.spark.sql.DatabricksSparkSession]] is a [[DatabricksSharedStateImpl]].
   */
  implicit def SharedStateEdgeOps(state: SharedState): DatabricksSharedStateImpl =
    // A SharedState of any other class makes this cast throw ClassCastException.
    state.asInstanceOf[DatabricksSharedStateImpl]
}

/**
 * The shared state of the runtime's sessions, which [[org.apache.spark.sql.DatabricksSparkSession]]
 * loads by name: Spark's SharedState with [[DatabricksSharedState]] mixed in, and the members the
 * fork's SharedState held beside it.
 */
class DatabricksSharedStateImpl(
    sc: SparkContext, initialConfigs: scala.collection.Map[String, String])
  extends SharedState(sc, initialConfigs) with DatabricksSharedState {

  /**
   * Supplies the trait's abstract stats source, which the timer calls on each run.
   */
  override def getSchedulerStats: SchedulerStats = SchedulerStats(sparkContext)

  // The state's own work, such as the scheduler stats logger, ends with its context.
  sc.addSparkListener(new SparkListener {
    // Runs on the listener bus when the application ends, and stops the timer and adaptive
    // parallelism without stopping the context again.
    override def onApplicationEnd(end: SparkListenerApplicationEnd): Unit =
      close(stopSparkContext = false)
  })

  /**
   * In client mode the catalog is the cluster's: every call is sent there through
   * [[ExternalCatalogClient]] and no local catalog is built. Otherwise Spark's own external
   * catalog, whose in-memory form lists only what the user may see when table ACLs are on; the
   * ACL client hears of each table created or dropped in it.
   */
  override lazy val externalCatalog: ExternalCatalogWithListener = {
    // When the client context is enabled, the remote catalog is still wrapped with the listener
    // bus, so catalog events are still posted.
    if (SparkClientContext.clientEnabled) {
      SharedStateEdge.withListenerBus(this, new ExternalCatalogClient())
    } else {
      // The factory picks SecuredInMemoryCatalog only when ACLs are enabled, passing it the same
      // aclClient used by the listener below.
      val catalog = SharedStateEdge.stockExternalCatalog(this, (conf, hadoopConf) =>
        if (aclEnabled) new SecuredInMemoryCatalog(conf, hadoopConf, aclClient)
        else new InMemoryCatalog(conf, hadoopConf))
      // Create and drop events register or remove the table as a securable, even when the ACL
      // client is the no-op one; all other events are ignored.
      catalog.addListener((event: ExternalCatalogEvent) => event match {
        case CreateTableEvent(db, name) => aclClient.modify(Seq(CreateSecurable(Table(db, name))))
        case DropTableEvent(db, name) => aclClient.modify(Seq(DropSecurable(Table(db, name))))
        case _ =>
      })
      catalog
    }
  }

  /** Per-table query latencies, kept when the latency cache is enabled. */
  lazy val tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] = {
    // Returns None when the cache flag is off, so callers must handle the absent tracker.
    if (sparkContext.getConf.get(
        DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED)) {
      Some(new TableToQueryLatencyTracker)
    } else {
      None
    }
  }
}
