// Stand-in for the private Spark fork, which made SharedState public (stock Spark 3.4 keeps it
// private[sql]) and added to it `logStore`, the table log store shared by the sessions of one
// SparkContext, and `sqlConfigMapper`, the SQL gateway's mapper of user-visible SQL configs (it
// has no mappings here); the cluster's query-admission state, `clusterLoadMonitor` and
// `tableToQueryLatencyTracker`, and the maintenance service client `macClient` are
// com.nortevik.sql.DatabricksSharedStateImpl's (callers import
// `com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps`). The alias lets callers outside
// Spark's packages name and extend the type. The members are kept here, one set for each
// SharedState; callers import `org.apache.spark.sql.internal.SharedStateEdge._`. Each SharedState
// builds its log store once, of the class that the provider's setting names (the
// LocalLogStoreEdge by default).
// `stockExternalCatalog` builds Spark's own external catalog as the stock SharedState does (the
// in-memory one by a builder the caller may give), for shared states that override it.
// `SharedStateConfEdgeOps.confEdge` forwards to the private[sql] `SharedState.conf`.
package org.apache.spark.sql.internal

import java.lang.reflect.InvocationTargetException
import java.util.{Collections, WeakHashMap}

import scala.util.control.NonFatal

import com.nortevik.sql.SqlConfigMapper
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
  }

  private val states = Collections.synchronizedMap(new WeakHashMap[SharedState, EdgeState]())

  private def stateOf(sharedState: SharedState): EdgeState =
    states.computeIfAbsent(sharedState, s => new EdgeState(s))

  implicit class SharedStateEdgeOps(sharedState: SharedState) {
    def logStore: LogStore = stateOf(sharedState).logStore
  }

  /**
   * Spark's own external catalog for a shared state, built as stock SharedState builds its
   * `externalCatalog` (which keeps the steps private): the catalog implementation that
   * `spark.sql.catalogImplementation` names (the in-memory one built by `inMemoryCatalog`), with
   * the default database in it, its events posted to the listener bus. For shared states that
   * override `externalCatalog` in some modes only.
   */
  def stockExternalCatalog(
      state: SharedState,
      inMemoryCatalog: (SparkConf, Configuration) => ExternalCatalog = new InMemoryCatalog(_, _))
      : ExternalCatalogWithListener = {
    val className = state.conf.get(StaticSQLConf.CATALOG_IMPLEMENTATION) match {
      case "hive" => "org.apache.spark.sql.hive.HiveExternalCatalog"
      case "in-memory" => classOf[InMemoryCatalog].getCanonicalName
    }
    val externalCatalog = try {
      if (className == classOf[InMemoryCatalog].getCanonicalName) {
        inMemoryCatalog(state.conf, state.hadoopConf)
      } else {
        Utils.classForName(className)
          .getDeclaredConstructor(classOf[SparkConf], classOf[Configuration])
          .newInstance(state.conf, state.hadoopConf)
          .asInstanceOf[ExternalCatalog]
      }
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
}
