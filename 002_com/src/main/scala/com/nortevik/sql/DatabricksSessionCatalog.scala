/*
 * A session catalog that, outside client mode, fills table lookups with the schema, partition
 * columns, creation time and properties of the current Delta log snapshot, and builds path-only
 * table descriptions for path identifiers. Single and batch lookups take one of three routes:
 * client mode forwards to the client manager, calls made from inside the DeltaCatalog stack get
 * the parent result unchanged, and all others are refreshed from the log. Partition lookups on
 * Delta tables are answered by filtering the snapshot's file list. Rename and drop capture the
 * table's location before the parent call and invalidate cached log and validation state for it
 * afterwards.
 */
package com.nortevik.sql

import scala.util.control.NonFatal

import com.nortevik.service.SparkClientManager
import com.nortevik.spark.util.{CommandContext, SparkClientContext, SparkServerContext}
import com.nortevik.sql.DatabricksSQLConf.CATALOG_TABLE_RESOLUTION_FAST_PATH_ENABLED
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaTableIdentifier, DeltaTableUtils, DeltaValidation}
import com.nortevik.sql.util.ResolutionExecutorService
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkContext
import org.apache.spark.SparkContextEdge.SparkContextObjectEdgeOps
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{NoSuchDatabaseException, NoSuchPartitionException}
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.SessionCatalogEdge.SessionCatalogObjectEdgeOps
import org.apache.spark.sql.catalyst.util.CharVarcharUtils
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

class DatabricksSessionCatalog(
    hadoopConf: Configuration,
    legacyBuilder: => SessionCatalog,
    managedCatalogBuilder: => com.nortevik.sql.managedcatalog.ManagedCatalog)
    extends ManagedCatalogSessionCatalog(hadoopConf, legacyBuilder, managedCatalogBuilder) {

  /**
   * Prefers the thread's active session and falls back to the default one; the trailing get throws
   * if neither is set.
   */
  private def session: SparkSession = SparkSession.getActiveSession
    .getOrElse(SparkSession.getDefaultSession.get)

  /**
   * Detects a call routed through DeltaCatalog by scanning every frame of the current thread's
   * stack, so each call costs time in proportion to stack depth; true makes the lookups below skip
   * snapshot refresh.
   */
  private def isUsingDeltaCatalog: Boolean = {
    val name = classOf[com.nortevik.sql.transaction.tahoe.catalog.DeltaCatalog].getName
    Thread.currentThread().getStackTrace.exists(_.getClassName == name)
  }

  override def getTableRawMetadata(name: TableIdentifier): CatalogTable = {
    val tableMetadata = if (SparkClientContext.clientEnabled) {
      SparkClientManager.getForSession(session).getTableMetadata(name)
    } else if (SparkServerContext.inRemoteExecute.value || !isUsingDeltaCatalog) {
      // For a path identifier, the database part is passed as the provider and the table part as
      // the path.
      if (DeltaTableIdentifier.isDeltaPath(session, name)) {
        getDeltaMetadata(name.database, name.table)
      } else {
        // record time so we can fetch any updates to the table from the catalog since then
        val requestStartTimeMs = System.currentTimeMillis()
        // The catalog entry comes first; getDeltaMetadata then returns it unchanged if it is not a
        // Delta table.
        val ct = super.getTableRawMetadata(name)
        getDeltaMetadata(ct, requestStartTimeMs)
      }
    } else {
      // Reached only for DeltaCatalog calls outside remote execution: raw catalog metadata, no log
      // read.
      super.getTableRawMetadata(name)
    }
    tableMetadata
  }
  override def getTableMetadata(name: TableIdentifier): CatalogTable = {
    val t = getTableRawMetadata(name)
    // Remove char/varchar from the table schema.
    val cleanedSchema = CharVarcharUtils.replaceCharVarcharWithStringInSchema(t.schema)
    t match {
      case p: PathBasedDeltaTable =>
        // Rebuild the table rather than copy it so the result stays a PathBasedDeltaTable.
        new PathBasedDeltaTable(
          p.identifier,
          p.tableType,
          p.storage,
          cleanedSchema,
          p.provider,
          p.partitionColumnNames,
          p.createTime,
          p.createVersion,
          p.properties,
          p.tracksPartitionsInCatalog)
      case _ =>
        t.copy(schema = cleanedSchema)
    }
  }

  @throws[NoSuchDatabaseException]
  override def getTablesByName(names: Seq[TableIdentifier]): Seq[CatalogTable] = {
    // Returning early skips the client call and any executor setup for an empty request.
    if (names.isEmpty) {
      return Seq.empty
    }

    if (SparkClientContext.clientEnabled) {
      // Client results are returned as given, with no log refresh.
      return SparkClientManager.getForSession(session).getTablesByName(names)
    } else if (isUsingDeltaCatalog) {
      super.getTablesByName(names)
    } else {
      val executionEnv = session.sparkContext
        .getLocalProperty(SparkContext.SPARK_EXECUTION_ENV_KEY)
      val inThriftContext =
        executionEnv == CommandContext.THRIFT_SERVER_CONTEXT
      // True only when the flag is set and the execution environment property equals the thrift
      // server context; then entries that already carry a schema skip the log read.
      val useCatalogSchema =
        conf.getConf(DeltaSQLConf.DELTA_USE_CATALOG_SCHEMA_IN_THRIFT) && inThriftContext
      // we record the request time so we can fetch any update that happened to the table schema
      // since then if we need to
      val requestStartTimeMs = System.currentTimeMillis()
      // The fast path sends every name to the parent without checking for path identifiers.
      if (conf.getConf(CATALOG_TABLE_RESOLUTION_FAST_PATH_ENABLED)) {
        if (conf.getConf(DatabricksSQLConf.CATALOG_PARALLEL_TABLE_RESOLUTION)) {
          // Uses a shared resolution executor; the infinite duration means the call waits for
          // every table with no timeout.
          val resolutionEs = scala.concurrent.ExecutionContext.fromExecutorService(
            ResolutionExecutorService.getOrCreateResolutionExecutorService(conf))
          ThreadUtils.parallelMap(
            super.getTablesByName(names),
            resolutionEs,
            scala.concurrent.duration.Duration.Inf) {
            ct =>
              // Keeps the catalog entry only when it has a non-empty schema and the catalog schema
              // is allowed; otherwise refreshes it, which leaves non-Delta tables unchanged.
              if (ct.schema.nonEmpty && useCatalogSchema) ct
              else getDeltaMetadata(ct, requestStartTimeMs)
          }.toSeq
        } else {
          super.getTablesByName(names).map {
            ct =>
              if (ct.schema.nonEmpty && useCatalogSchema) ct
              else getDeltaMetadata(ct, requestStartTimeMs)
          }
        }
      } else {
        // Output order is all path-based tables first, then catalog tables, so for names [t1,
        // pathX] the result is [pathX, t1].
        val (delta, nonDelta) = names.partition(DeltaTableIdentifier.isDeltaPath(session, _))
        delta.map(p => getDeltaMetadata(p.database, p.table)) ++
          super.getTablesByName(nonDelta).map {
            ct =>
              if (ct.schema.nonEmpty && useCatalogSchema) ct
              else getDeltaMetadata(ct, requestStartTimeMs)
          }
      }
    }
  }

  /**
   * Enriches a catalog entry from the Delta log; non-Delta tables pass through untouched.
   */
  private def getDeltaMetadata(
      tableDesc: CatalogTable,
      requestStartTimeMs: Long): CatalogTable = {
    if (!DeltaTableUtils.isDeltaTable(tableDesc)) {
      return tableDesc
    }

    val snapshotHint = com.nortevik.sql.transaction.tahoe.SnapshotHint
      .getSnapshotHint(session, tableDesc)
    val checkIfUpdatedSinceTs =
      // A snapshot hint's update time replaces the request start time as the point from which log
      // changes are checked.
      snapshotHint.map(_.updatedAt).getOrElse(requestStartTimeMs)
    val context = "DatabricksSessionCatalog.getDeltaMetadata"
    val snapshot = DeltaLog
      .withAdditionalSnapshotInitializationUsageLogData(
        session,
        Some(tableDesc),
        Some(context)) {
        // Use the snapshot hint, if any, both when loading and when updating the log.
        val deltaLog = DeltaLog.forTable(session, tableDesc, snapshotHint)
        deltaLog.update(
          checkIfUpdatedSinceTs = Some(checkIfUpdatedSinceTs),
          snapshotHint = snapshotHint)
      }
    // Runs the catalog update hook with the fresh snapshot before the enriched entry is returned.
    com.nortevik.sql.transaction.tahoe.hooks.UpdateCatalogFactory
      .getUpdateCatalogHook(
        tableDesc,
        session)
      .executeOnRead(session, snapshot)

    // The log wins for schema, partition columns and properties; creation time falls back to the
    // catalog value when the log has none.
    tableDesc.copy(
      schema = CharVarcharUtils.getRawSchema(snapshot.metadata.schema),
      partitionColumnNames = snapshot.metadata.partitionColumns,
      createTime = snapshot.metadata.createdTime.getOrElse(tableDesc.createTime),
      properties = snapshot.metadata.configuration)
  }

  /**
   * Builds an external table description for a bare path from the latest log snapshot.
   */
  private def getDeltaMetadata(
      provider: Option[String],
      path: String): CatalogTable = {
    val deltaLog = DeltaLog.forTable(session, path)
    val snapshot = deltaLog.update()
    // Creation time falls back to the current time, and partitions are tracked in the catalog only
    // when the table is partitioned and file-source partition management is on.
    new PathBasedDeltaTable(
      TableIdentifier(path, provider),
      CatalogTableType.EXTERNAL,
      CatalogStorageFormat.empty.copy(
        locationUri = Some(makeQualifiedPath(new Path(path).toUri))),
      CharVarcharUtils.getRawSchema(snapshot.metadata.schema),
      provider,
      snapshot.metadata.partitionColumns,
      snapshot.metadata.createdTime.getOrElse(System.currentTimeMillis()),
      org.apache.spark.SPARK_VERSION,
      snapshot.metadata.configuration,
      snapshot.metadata.partitionColumns.nonEmpty &&
        session.sessionState.conf.manageFilesourcePartitions)
  }

  /**
   * Create a table. Delta tables outside Unity Catalog are created without partition columns.
   */
  override def createTable(
      tableDefinition: CatalogTable,
      ignoreIfExists: Boolean,
      validateLocation: Boolean = true): Unit = {
    if (DeltaTableUtils.isDeltaTable(tableDefinition)
        && !isUnityCatalogTable(Some(tableDefinition))) {
      // Lookups that go through getDeltaMetadata take partition columns from the log rather than
      // from this stored definition.
      super.createTable(
        tableDefinition.copy(partitionColumnNames = Nil),
        ignoreIfExists,
        validateLocation)
    } else {
      super.createTable(tableDefinition, ignoreIfExists, validateLocation)
    }
  }

  override def getPartition(
      tableName: TableIdentifier,
      spec: CatalogTypes.TablePartitionSpec): CatalogTablePartition = {
    val tableDesc = getTableMetadata(tableName)
    if (DeltaTableUtils.isDeltaTable(tableDesc)) {
      // The client check comes after the metadata lookup, so that lookup still runs in client
      // mode.
      if (SparkClientContext.clientEnabled) {
        return SparkClientManager.getForSession(session).getPartition(tableName, spec)
      }
      // Both checks throw unless the spec names exactly the table's partition columns, each with a
      // non-empty value.
      SessionCatalog.requireExactMatchedPartitionSpec(spec :: Nil, tableDesc)
      SessionCatalog.requireNonEmptyValueInPartitionSpec(spec :: Nil)
      val deltaLog = DeltaLog.forTable(session, tableDesc)
      val snapshot = deltaLog.update()

      val partitionFilters = {
        import org.apache.spark.sql.catalyst.dsl.expressions._
        // Each spec entry becomes an equality filter, so Map("region" -> "eu") yields region =
        // 'eu'.
        spec.toSeq.map { case (key, value) => key.attr === value.expr }
      }

      val files = com.nortevik.sql.transaction.tahoe.DeltaLog.filterFileList(
        snapshot.metadata.partitionSchema,
        snapshot.allFiles.toDF(),
        partitionFilters)

      // Collects the distinct partition-value maps of all matching files to the driver.
      val partitionValues = files.select("partitionValues").collect()
        .map(_.getMap[String, String](0).toMap).distinct

      if (partitionValues.length == 0) {
        // The get on database throws if the table identifier has no database.
        throw new NoSuchPartitionException(
          tableDesc.identifier.database.get,
          tableDesc.identifier.identifier,
          spec)
      }
      // An exact spec over every partition column leaves at most one distinct value map.
      assert(partitionValues.length == 1)
      // The partition has no storage location of its own.
      CatalogTablePartition(partitionValues.head, CatalogStorageFormat.empty)
    } else {
      super.getPartition(tableName, spec)
    }
  }

  /**
   * Invalidates the cached Delta log and validation state for the table's location, if it has one.
   */
  private def invalidateDeltaLogCacheIfNecessary(table: CatalogTable): Unit = {
    // Tables without a location are left alone.
    table.storage.locationUri.foreach { location =>
      val path = new Path(location)
      DeltaLog.invalidateCache(session, path)
      DeltaValidation.invalidateCache(session, path.toString)
    }
  }

  /**
   * Try to get table metadata. Return None if the lookup fails with a non-fatal error.
   */
  private def tryGetTableMetadata(name: TableIdentifier): Option[CatalogTable] = {
    try {
      // Calls the parent's lookup, so no Delta log is read just to find the location.
      Some(super.getTableMetadata(name))
    } catch {
      case NonFatal(_) =>
        None
    }
  }

  override def renameTable(oldName: TableIdentifier, newName: TableIdentifier): Unit = {
    // Read before the rename, since afterwards the old name no longer resolves; if the lookup
    // fails, the rename still runs but nothing is invalidated.
    val oldTable = tryGetTableMetadata(oldName)
    super.renameTable(oldName, newName)
    oldTable.foreach(invalidateDeltaLogCacheIfNecessary)
  }

  override def dropTable(
      name: TableIdentifier, ignoreIfNotExists: Boolean, purge: Boolean): Unit = {
    val table = tryGetTableMetadata(name)
    // If the drop throws, the cache invalidation below is skipped.
    super.dropTable(name, ignoreIfNotExists, purge)
    table.foreach(invalidateDeltaLogCacheIfNecessary)
  }
}
