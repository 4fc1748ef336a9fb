package com.nortevik.sql.transaction.tahoe

import java.util.concurrent.atomic.AtomicReference

import com.nortevik.spark.DatabricksEdgeConfigs._
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.PathBasedDeltaTable
import com.nortevik.sql.managedcatalog.TableId
import com.nortevik.sql.transaction.tahoe.hooks.{AutoCompact, UpdateCatalogFactory, UpdateMACHook}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf._
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps

import org.apache.spark.util.{UtilsEdge => Utils}

trait DeltaLogEdge extends SnapshotManagementEdge with DeltaFileFormatEdge { self: DeltaLog =>
  /**
   * Tracks the most recent catalog table entry we see for this path within the Spark session.
   */
  private[tahoe] val catalogTable: AtomicReference[CatalogTable] = new AtomicReference[CatalogTable]

  def isUCTable: Boolean =
    spark.sessionState.managedCatalogSessionCatalog.isUnityCatalogTable(getCatalogTable)

  def isManagedTable: Boolean =
    getCatalogTable.exists(_.tableType == CatalogTableType.MANAGED)

  def isUCManagedTable: Boolean = isUCTable && isManagedTable

  def shouldTrackAutoMaintenance: Boolean =
    spark.sharedState.macClient.isEnabled && getCatalogTable.exists(_.isAutoMaintenanceEnabled)

  private[tahoe] def ucTableId: Option[TableId] = getCatalogTable.flatMap(_.tableId)

  private[tahoe] def tableType: Option[CatalogTableType] = getCatalogTable.map(_.tableType)

  implicit private lazy val _clock = clock

  lazy val dummyLogFileManager = new DummyFileManager(
    spark,
    logPath.getFileSystem(newDeltaHadoopConf),
    logPath
  )

  private[tahoe] def incrementalCommitEnabled: Boolean = {
    // Incremental commit is on only when every listed config is true.
    DeltaLog.incrementalCommitEnableConfigs.forall(spark.conf.get(_))
  }

  /**
   * Determines whether we should verify the incremental commit updates with a full snapshot update.
   */
  private[tahoe] def shouldVerifyIncrementalCommit: Boolean = {
    // Any one of the three conditions forces verification. Turning off the perf pack is enough on
    // its own.
    spark.conf.get(INCREMENTAL_COMMIT_VERIFY) ||
      !perfPackEnabled ||
      (Utils.isTesting && spark.conf.get(INCREMENTAL_COMMIT_FORCE_VERIFY_IN_TESTS))
  }

  /**
   * Returns the catalog table tracked by the DeltaLog. If no catalog table is tracked,
   * returns None.
   */
  def getCatalogTable: Option[CatalogTable] = Option(catalogTable.get())

  /**
   * Whether to pass a snapshot hint to the LogStore from the delta log.
   * There are two cases:
   * - The hint is explicitly forced and the snapshot hint Spark conf is enabled.
   * - The tracked catalog table has snapshot hints enabled.
   */
  def passSnapshotHintToLogStore: Boolean = {
    val explicitlyEnabled =
      // Forcing alone is not enough; the Spark conf must also be enabled.
      forcePassSnapshotHintToLogStore && spark.conf.get(SNAPSHOT_HINT_ENABLED)
    explicitlyEnabled || getCatalogTable.exists(SnapshotHint.snapshotHintEnabled(spark, _))
  }

  /**
   * A var that allows forcing the snapshot hint to be passed to the LogStore.
   */
  var forcePassSnapshotHintToLogStore: Boolean = false

  /**
   * Tracks which catalog table corresponds to this DeltaLog during this session. Should be
   * called when a catalog-based operation occurs, so that catalog-based operations can be done
   * moving forward.
   */
  def withTableDefinition(table: CatalogTable): DeltaLog = {
    // Path-based tables are never tracked, and any catalog table already stored stays in place.
    if (table.isInstanceOf[PathBasedDeltaTable]) return this
    // Replace the catalog table, and record an event if it previously pointed at a
    // different table.
    val oldTable = catalogTable.getAndSet(table)
    // oldTable is null on the first call. Re-registering the same identifier replaces the entry
    // silently; only a switch to a different identifier is recorded.
    if (oldTable != null && oldTable.identifier != table.identifier) {
      recordDeltaEvent(this, "delta.catalog.multipleTablesForSameLog", data = Map(
        "oldTableIdentifier" -> oldTable.identifier,
        "newTableIdentifier" -> table.identifier
      ))
    }
    this
  }

  /**
   * Starts a transaction against this table, adding post-commit hooks to compact small files,
   * update the catalog table and track auto-maintenance state.
   */
  protected[tahoe] def startTransactionForTable(
      catalogTableOpt: Option[CatalogTable],
      snapshotOpt: Option[Snapshot] = None): OptimisticTransaction = {
    TransactionExecutionObserver.threadObserver.get().startingTransaction {
      val txn = new OptimisticTransaction(this, snapshotOpt)(_clock)
      txn.registerPostCommitHook(AutoCompact)
      // With no catalog table, auto compaction is the only post-commit hook.
      catalogTableOpt.foreach { catalogTable =>
        txn.registerPostCommitHook(
          UpdateCatalogFactory.getUpdateCatalogHook(catalogTable, spark)
        )
        // This checks the table tracked on the log through getCatalogTable, not the catalogTable
        // passed in, so the two can differ.
        if (shouldTrackAutoMaintenance) {
          txn.registerPostCommitHook(new UpdateMACHook(catalogTable))
        }
      }
      txn
    }
  }

  /**
   * Execute a piece of code within the context of a new transaction, unless we're already
   * in the context of an active transaction.
   */
  def withExistingOrNewTransaction[T](thunk: OptimisticTransaction => T): T =
    // When a transaction is already active, the thunk runs inside it and startTransactionForTable
    // is not reached, so no catalog or auto-maintenance hooks are added for this call.
    OptimisticTransaction.getActive().map(thunk).getOrElse {
      withNewTransaction(thunk)
    }
}
