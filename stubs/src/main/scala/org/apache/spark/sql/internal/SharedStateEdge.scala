// Stand-in for the private Spark fork, which made SharedState public (stock Spark 3.4 keeps it
// private[sql]) and added to it `logStore`, the table log store shared by the sessions of one
// SparkContext, and the cluster's query-admission state, `clusterLoadMonitor` and
// `tableToQueryLatencyTracker`, and `sqlConfigMapper`, the SQL gateway's mapper of user-visible
// SQL configs (it has no mappings here). The alias lets callers outside Spark's packages name and extend the
// type. The members are kept here, one set for each SharedState; callers import
// `org.apache.spark.sql.internal.SharedStateEdge._`. Each SharedState builds its log store once,
// of the class that the provider's setting names (the LocalLogStoreEdge by default).
// `macClient` is the fork's maintenance service client of the shared state.
// `stockExternalCatalog` builds Spark's own external catalog as the stock SharedState does, for
// shared states that override it. `SharedStateConfEdgeOps.confEdge` forwards to the private[sql]
// `SharedState.conf`.
package org.apache.spark.sql.internal

import java.lang.reflect.InvocationTargetException
import java.util.{Collections, WeakHashMap}

import scala.util.control.NonFatal

import com.nortevik.sql.{ClusterLoadMonitor, DatabricksStaticSQLConf, SqlConfigMapper}
import com.nortevik.sql.history.TableToQueryLatencyTracker
import com.nortevik.sql.transaction.tahoe.{DisabledMACClient, MACClient}
import com.nortevik.sql.transaction.tahoe.storage.{LogStore, LogStoreProvider, LogStoreProviderEdge}
import org.apache.hadoop.conf.Configuration

import org.apache.spark.SparkConf
import org.apache.spark.sql.catalyst.catalog.{CatalogDatabase, CatalogUtils, ExternalCatalog,
  ExternalCatalogEvent, ExternalCatalogWithListener, InMemoryCatalog, SessionCatalog}
import org.apache.spark.sql.errors.QueryExecutionErrors
import org.apache.spark.util.Utils

object SharedStateEdge {
  type SharedState = org.apache.spark.sql.internal.SharedState

  private class EdgeState(sharedState: SharedState) {
    lazy val logStore: LogStore = {
      val provider = new LogStoreProviderEdge {}
      val sparkConf = sharedState.sparkContext.getConf
      LogStoreProvider.createLogStoreWithClassName(
        sparkConf.get(provider.logStoreClassConfKey, provider.defaultLogStoreClass),
        sparkConf,
        sharedState.sparkContext.hadoopConfiguration)
    }
    lazy val clusterLoadMonitor = new ClusterLoadMonitor(sharedState.sparkContext)
    lazy val tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] =
      if (SQLConf.get.getConf(
          DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_ENABLED)) {
        Some(new TableToQueryLatencyTracker)
      } else {
        None
      }
  }

  private val states = Collections.synchronizedMap(new WeakHashMap[SharedState, EdgeState]())

  private def stateOf(sharedState: SharedState): EdgeState =
    states.computeIfAbsent(sharedState, s => new EdgeState(s))

  implicit class SharedStateEdgeOps(sharedState: SharedState) {
    def logStore: LogStore = stateOf(sharedState).logStore

    /** The monitor of the cluster's query load, used to admit or reject queries. */
    def clusterLoadMonitor: ClusterLoadMonitor = stateOf(sharedState).clusterLoadMonitor

    /** Per-table query latency history, when the latency cache is enabled. */
    def tableToQueryLatencyTracker: Option[TableToQueryLatencyTracker] =
      stateOf(sharedState).tableToQueryLatencyTracker
  }

  /**
   * Spark's own external catalog for a shared state, built as stock SharedState builds its
   * `externalCatalog` (which keeps the steps private): the catalog implementation that
   * `spark.sql.catalogImplementation` names, with the default database in it, its events posted
   * to the listener bus. For shared states that override `externalCatalog` in some modes only.
   */
  def stockExternalCatalog(state: SharedState): ExternalCatalogWithListener = {
    val className = state.conf.get(StaticSQLConf.CATALOG_IMPLEMENTATION) match {
      case "hive" => "org.apache.spark.sql.hive.HiveExternalCatalog"
      case "in-memory" => classOf[InMemoryCatalog].getCanonicalName
    }
    val externalCatalog = try {
      Utils.classForName(className)
        .getDeclaredConstructor(classOf[SparkConf], classOf[Configuration])
        .newInstance(state.conf, state.hadoopConf)
        .asInstanceOf[ExternalCatalog]
    } catch {
      case e: InvocationTargetException =>
        throw new IllegalArgumentException(s"Error while instantiating '$className':", e.getCause)
      case NonFatal(e) =>
        throw new IllegalArgumentException(s"Error while instantiating '$className':", e)
    }
    if (!externalCatalog.databaseExists(SQLConf.get.defaultDatabase)) {
      if (SessionCatalog.DEFAULT_DATABASE.equalsIgnoreCase(SQLConf.get.defaultDatabase)) {
        val defaultDbDefinition = CatalogDatabase(
          SessionCatalog.DEFAULT_DATABASE,
          "default database",
          CatalogUtils.stringToURI(state.conf.get(StaticSQLConf.WAREHOUSE_PATH)),
          Map())
        externalCatalog.createDatabase(defaultDbDefinition, ignoreIfExists = true)
      } else {
        throw QueryExecutionErrors.defaultDatabaseNotExistsError(SQLConf.get.defaultDatabase)
      }
    }
    withListenerBus(state, externalCatalog)
  }

  /** The catalog wrapped so that its events are posted to the listener bus, as stock does. */
  def withListenerBus(
      state: SharedState, externalCatalog: ExternalCatalog): ExternalCatalogWithListener = {
    val wrapped = new ExternalCatalogWithListener(externalCatalog)
    wrapped.addListener((event: ExternalCatalogEvent) =>
      state.sparkContext.listenerBus.post(event))
    wrapped
  }

  private val sqlConfigMappers =
    Collections.synchronizedMap(new WeakHashMap[SharedState, SqlConfigMapper]())

  implicit class SharedStateSqlConfigEdgeOps(sharedState: SharedState) {
    /** The mapper of the SQL gateway's user-visible SQL configs to internal Spark configs. */
    def sqlConfigMapper: SqlConfigMapper =
      sqlConfigMappers.computeIfAbsent(sharedState, _ => new SqlConfigMapper(Seq.empty))
  }

  implicit class SharedStateConfEdgeOps(sharedState: SharedState) {
    /** The shared state's SparkConf (stock Spark keeps `SharedState.conf` private[sql]). */
    def confEdge: SparkConf = sharedState.conf
  }

  private val macClients = Collections.synchronizedMap(new WeakHashMap[SharedState, MACClient]())

  /**
   * The fork's `SharedState.macClient`: the client of the maintenance service (MAC) shared by the
   * sessions of one shared state, built on first use as DatabricksSharedState builds it: of the
   * class that MAC_CLIENT_CLASS_NAME names when MAC and Unity Catalog are on, else (or when that
   * class is missing) the DisabledMACClient; its background thread is started once. The settings
   * are static, read from the shared state's configuration as Spark reads static settings.
   */
  implicit class SharedStateMacClientEdgeOps(sharedState: SharedState) {
    def macClient: MACClient = macClients.computeIfAbsent(sharedState, { s =>
      val conf = s.conf
      val client: MACClient = try {
        if (conf.get(DatabricksStaticSQLConf.MAC_ENABLED) &&
          conf.get(DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED)) {
          Utils.classForName(conf.get(DatabricksStaticSQLConf.MAC_CLIENT_CLASS_NAME))
            .getDeclaredConstructor()
            .newInstance()
            .asInstanceOf[MACClient]
        } else {
          new DisabledMACClient()
        }
      } catch {
        case _: ClassNotFoundException => new DisabledMACClient()
      }
      client.startBackgroundThread()
      client
    })
  }
}
