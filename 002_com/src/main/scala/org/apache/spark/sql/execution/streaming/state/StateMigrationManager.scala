package org.apache.spark.sql.execution.streaming.state

import java.io.OutputStream
import java.util.{Locale, Properties, UUID}

import scala.collection.immutable.Map

import com.nortevik.service.FSUtils
import com.nortevik.spark.util.{DatabricksLogging, MetricDefinitions, TagDefinitions}
import com.nortevik.sql.util.JsonUtils
import org.apache.hadoop.fs.Path

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.streaming._
import org.apache.spark.sql.execution.streaming.CheckpointFileManagerEdge._
import org.apache.spark.sql.execution.streaming.state.StateStoreEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

/**
 * Tool to migrate state across different state store providers, checkpoint formats, and checkpoint
 * locations.
 *
 * Usage: Users should run their existing query until at least one batch has been processed, then
 * stop the query and use this class to perform the state store migration and write the new
 * checkpoint to a separate location. The user can then resume their query with the previous and new
 * provider specified in the SQL confs and using the new checkpoint location.
 *
 * Process: This class asserts that the query has not yet been run with the new state store
 * provider/checkpoint location, then loads the state for each stateful operator partition from the
 * most recent batch of the existing checkpoint location. The state is then written to the new
 * checkpoint directory in the new format. The offset log and commit log are also copied over and
 * the new configuration is recorded.
 *
 * If this operation is interrupted, rerunning it with the same arguments is safe as long as the new
 * checkpoint directory was not used in the previous attempt. If it was, then restart the process
 * from a new output checkpoint location.
 *
 * @param sourceCheckpointLocation Checkpoint location to read state/offset/commit logs from.
 * @param destCheckpointLocation New checkpoint location to migrate state to.
 * @param newProvider New state store provider class to migrate to.
 */
class StateMigrationManager(
    sourceCheckpointLocation: String,
    destCheckpointLocation: String,
    newProvider: String,
    newStateStoreConf: Map[String, String] = Map.empty[String, String]
  ) extends Logging with DatabricksLogging {
  // Check for the special case where source and destination checkpoints are the same and fail early
  if (new Path(sourceCheckpointLocation) == new Path(destCheckpointLocation)) {
    throw new UnsupportedOperationException("The destination checkpoint location should be " +
      s"different from the existing checkpoint location when migrating state stores: received " +
      s"$sourceCheckpointLocation for both.")
  }

  private val sparkSession = SparkSession.active
  private val hadoopConf = sparkSession.sessionState.newHadoopConf
  private val sourceFC = CheckpointFileManager.create(
    new Path(sourceCheckpointLocation), hadoopConf)
  private val destFC = CheckpointFileManager.create(
    new Path(destCheckpointLocation), hadoopConf)

  private val sourceCheckpoint = StateMigrationManager.CheckpointDirectory(sourceCheckpointLocation)
  private val destCheckpoint = StateMigrationManager.CheckpointDirectory(destCheckpointLocation)

  private val newProviderClass = StateMigrationManager.getProviderClass(newProvider)

  // The new configuration after migration, including the new state store provider
  // and any options specified by the user.
  private val newConfsWithProvider = newStateStoreConf.filterKeys { k =>
    // Only state store keys from the user are kept. The provider entry is added after filtering,
    // so it is always present and overrides any user value for that key.
    k.startsWith("spark.sql.streaming.stateStore")
  } + (SQLConf.STATE_STORE_PROVIDER_CLASS.key -> newProviderClass)

  /**
   * Reading is deferred to first use. `migrate` first touches it after the directory checks, so a
   * missing metadata file is reported only when the state, offsets and commits directories exist.
   */
  lazy val queryId: UUID = getSourceQueryId()

  /**
   * The entrypoint to perform state store migration after initializing the class with the user's
   * parameters.
   */
  def migrate(): Unit = {
    val startTime = System.currentTimeMillis()

    validateCheckpointLocations()

    logInfo(s"Starting migration for query $queryId from $sourceCheckpointLocation to " +
      s"$destCheckpointLocation")

    val commitLog =
      new StateMigrationManager.MigrationCommitLog(sparkSession, sourceCheckpoint.commits)
    // Sorted so that `last` is the highest committed batch id.
    val commits = commitLog.doListBatches().sorted
    if (commits.isEmpty) {
      throw new UnsupportedOperationException(
        s"""
           |Found no commits under ${sourceCheckpoint.commits}. Consider checking to make sure that
           |the provided old checkpoint location $sourceCheckpointLocation belongs to the query that
           |you are trying to migrate, or run your query until some batches are processed.
           |""".stripMargin.replaceAll("\n", " "))
    }

    // Use the most recent commit
    // We currently do not support streams with no-data batches, so the most recent commit = final
    // batch to read from the old checkpoint. If a commit exists, it must also have an offset in
    // the corresponding offset file, as offset files are always written first.
    val mostRecentCommit = commits.last
    // State store version N holds the state after batch N - 1 has committed, so the state to copy
    // is one past the last commit. Example: commits 0..4 give mostRecentCommit = 4 and state
    // version 5.
    val version = mostRecentCommit + 1

    logInfo(s"Migrating offsets up to and including most recent commit=$mostRecentCommit and " +
      s"state version=$version")

    val (sourceSQLConf, destSQLConf) = migrateOffsets(mostRecentCommit)

    val opns = parseOperatorPartitionNames(sourceSQLConf)
    val bytesMigrated = migrateAllStateStores(opns, sourceSQLConf, destSQLConf, version)

    // The commit and metadata directories are copied whole and only after all state has been
    // written.
    copyStaticEntity(sourceCheckpoint.commits, destCheckpoint.commits)
    copyStaticEntity(sourceCheckpoint.metadata, destCheckpoint.metadata)

    // Delete the "we are currently migrating" flag file now that we are done
    destFC.delete(destCheckpoint.migrationFlagFile)

    val endTime = System.currentTimeMillis()
    // Recorded only after a full run. A failure at any earlier step throws before this point, so
    // no stats event is sent for it.
    recordEvent(
      MetricDefinitions.EVENT_STRUCTURED_STREAMING,
      Map(
        TagDefinitions.TAG_OP_TYPE -> StateMigrationManager.MIGRATION_STATS,
        TagDefinitions.TAG_STREAMING_QUERY_ID -> queryId.toString,
      ),
      JsonUtils.toJson(Map(
        StateMigrationManager.METRIC_DEST_STORE_SIZE -> bytesMigrated,
        StateMigrationManager.METRIC_DURATION_MS -> (endTime - startTime),
        StateMigrationManager.METRIC_SOURCE_LOCATION -> sourceCheckpointLocation,
        StateMigrationManager.METRIC_DEST_LOCATION -> destCheckpointLocation,
        StateMigrationManager.METRIC_DEST_PROVIDER -> newProviderClass,
      ))
    )

    logInfo(s"Migration to $destCheckpointLocation has completed")
  }

  /** Validate that the specified checkpoint locations are acceptable for migration. */
  private def validateCheckpointLocations(): Unit = {
    def doesSourceDirExists(dir: String): Boolean = {
      sourceFC.exists(new Path(sourceCheckpointLocation, dir))
    }

    // Check for positive cases
    if (!doesSourceDirExists("state")) {
      throw new UnsupportedOperationException(
        s"""
           |Checkpoint location $sourceCheckpointLocation has no state directory, and state store
           |migrations can be run only on stateful queries. A stateful query could be, for example,
           |a streaming aggregation, deduplication, or join.
           |""".stripMargin.replaceAll("\n", " "))
        // ^ The above checks for /state, not /state/0/0, so that we can give a better error
        // message for stateless queries
    }

    if (!doesSourceDirExists("offsets") || !doesSourceDirExists("commits")) {
      throw new UnsupportedOperationException(s"Checkpoint location $sourceCheckpointLocation" +
        s" is missing either the offsets or commits directory (or both). Run your query until at" +
        s" least one batch has been processed.")
    }

    // Ensure others have not already written to the destination location
    val destCheckpointPath = new Path(destCheckpointLocation)
    // Any existing entry in the destination fails the migration, so output from another query or
    // earlier attempt is never mixed in.
    if (destFC.exists(destCheckpointPath)) {
      val destFiles = destFC.list(destCheckpointPath)
      if (destFiles.length > 0) {
        // "migration" is the name of `migrationFlagFile`; its presence gets its own message, but
        // the destination is refused either way.
        val fileSpecificError = if (destFiles.map(_.getPath.getName).contains("migration")) {
          "A previous migration was not completed at the destination " +
            s"checkpoint location, $destCheckpointLocation"
        } else {
          s"The destination checkpoint location $destCheckpointPath is non-empty"
        }
        throw new UnsupportedOperationException(fileSpecificError +
          ". Delete this directory and retry the migration.")
      }
    } else {
      // Created up front so the later writes into offsets, state, commits and metadata have a root
      // to go under.
      destFC.mkdirs(destCheckpointPath)
    }
  }

  /**
   * Whether a migration is currently running. This is determined by whether the destination
   * migration flag file exists.
   */
  def isMigrationInProgress(): Boolean = destFC.exists(destCheckpoint.migrationFlagFile)

  /**
   * Migrates all the specified state store files for each operator and partition id to the
   * destination location.
   *
   * @param opns The operator names to migrate.
   * @param sourceSQLConf The source SQL confs associated with the existing checkpoint.
   * @param destSQLConf The destination SQL confs for the new checkpoint.
   * @param version The version (equivalently, batch ID) to migrate for each state store.
   * @return The total number of bytes copied.
   */
  private def migrateAllStateStores(
      opns: Seq[StateMigrationManager.OperatorPartitionName],
      sourceSQLConf: SQLConf,
      destSQLConf: SQLConf,
      version: Long
    ): Long = {
    val sourceStoreConf = new StateStoreConf(sourceSQLConf)
    val destStoreConf = new StateStoreConf(destSQLConf)
    var bytesMigrated = 0L
    for (opn <- opns) {
      val sourceStateStoreId = StateStoreId(
        sourceCheckpoint.state, opn.operator, opn.partitionId, storeName = opn.storeName)
      val destStateStoreId = StateStoreId(
        destCheckpoint.state, opn.operator, opn.partitionId, storeName = opn.storeName)

      val sourceStateProviderId = StateStoreProviderId(sourceStateStoreId, queryId)
      // The destination reuses the source query id; the copied metadata directory carries the same
      // id.
      val destStateProviderId = StateStoreProviderId(destStateStoreId, queryId)

      val keySchema = opn.keySchema
      val valSchema = opn.valSchema

      val sourceProvider = StateStoreProvider.createAndInit(
        sourceStateProviderId, keySchema, valSchema, 0, sourceStoreConf, hadoopConf)
      val destProvider = StateStoreProvider.createAndInit(
        destStateProviderId, keySchema, valSchema, 0, destStoreConf, hadoopConf)

      bytesMigrated +=
        migrateStateStoreVersion(sourceProvider, destProvider, version, keySchema, valSchema)
    }
    bytesMigrated
  }

  /**
   * Migrates the specified state store version from source to destination.
   * Returns the number of bytes copied.
   */
  private[sql] def migrateStateStoreVersion(
      sourceProvider: StateStoreProvider,
      destProvider: StateStoreProvider,
      version: Long,
      keySchema: StructType,
      valSchema: StructType
    ): Long = {
    sourceProvider.doMaintenanceWithThreadLocalsCaptured()
    logInfo(s"Migrating version $version from $sourceProvider to $destProvider")
    val sourceStore = sourceProvider.getStore(version)
    val sourceIterator = sourceStore.iterator

    // The destination is opened one version behind so that the commit below produces exactly
    // `version`, matching the source version read above. Example: version 5 opens at 4 and commits
    // 5.
    val destStore = destProvider.getStore(version - 1, true)
    // Make sure the destination store directory exists.
    FSUtils.mkdirs(destProvider.stateStoreId.storeCheckpointLocation.toString)

    // Copy every key/value pair from the source store into the destination store.
    while (sourceIterator.hasNext) {
      val kv = sourceIterator.next()
      destStore.put(kv.key, kv.value)
    }
    destStore.commit()

    // Write the schema for the destination store from the partition that holds it.
    if (sourceProvider.stateStoreId.partitionId == StateStore.PARTITION_ID_TO_CHECK_SCHEMA) {
      val checker = new StateSchemaCompatibilityChecker(
        StateStoreProviderId(destProvider.stateStoreId, queryId), hadoopConf
      )
      checker.check(keySchema, valSchema)
    }

    // The reported size is the destination store's memory-used metric after commit, not a count of
    // bytes read from the source.
    val memoryUsedBytes = destStore.metrics.memoryUsedBytes
    // Both providers are closed after each store so loaded providers do not pile up across all
    // operator/partition/store combinations; they were never registered with `StateStore`.
    sourceProvider.close()
    destProvider.close()
    memoryUsedBytes
  }

  /**
   * Creates and writes the offset log for the destination checkpoint based on the offset log from
   * the source checkpoint and updates the metadata with the specified state store configurations.
   * Returns the source and destination SQL configs, respectively.
   *
   * @param finalBatch The last batch to copy into the destination checkpoint.
   */
  private def migrateOffsets(finalBatch: Long): (SQLConf, SQLConf) = {
    var optSourceSQLConf: Option[SQLConf] = None
    var optDestSQLConf: Option[SQLConf] = None

    val sourceLog =
      new StateMigrationManager.MigrationOffsetSeqLog(sparkSession, sourceCheckpoint.offsets)
    val destLog =
      new StateMigrationManager.MigrationOffsetSeqLog(sparkSession, destCheckpoint.offsets)

    val batches = sourceLog.doListBatches()
    // The listed batches are taken by batch id, up to finalBatch; a query whose oldest entries
    // were purged lists batches from a later id than 0.
    for (currVersion <- batches if currVersion <= finalBatch) {
      val sourceOffset: OffsetSeq = sourceLog.get(currVersion).getOrElse(
        throw new RuntimeException(s"Couldn't get source offset sequence for batch $currVersion")
      )

      // Only the first copied batch's metadata decides the source and destination confs. Every
      // later batch reuses them.
      if (optSourceSQLConf.isEmpty && optDestSQLConf.isEmpty) {
        val metadata = sourceOffset.metadata.getOrElse(
          throw new RuntimeException(s"Failed to find metadata for source offset $sourceOffset"))
        // Merge the existing configurations with the SQLConf default configurations to get
        // the full initial configuration
        val sourceSQLConf = mergeMapIntoSQLConf(new SQLConf, metadata.conf)

        val existingProviderClass = sourceSQLConf.stateStoreProviderClass
        // Migrating to the provider already in use is refused before any offset file is written to
        // the destination.
        if (existingProviderClass.equals(newProviderClass)) {
          throw new UnsupportedOperationException(
            s"""
               |The provider class the query currently uses, $existingProviderClass, is equal to the
               |provider class to which to migrate. There is nothing to migrate, so the old
               | checkpoint location $sourceCheckpointLocation can still be used.
            """.stripMargin.replaceAll("\n", " "))
        }

        // The destination conf is the full source conf plus the filtered user options and the new
        // provider.
        val destSQLConf = mergeMapIntoSQLConf(sourceSQLConf, newConfsWithProvider)

        optSourceSQLConf = Some(sourceSQLConf)
        optDestSQLConf = Some(destSQLConf)
      }

      val sourceMd: OffsetSeqMetadata = sourceOffset.metadata.getOrElse(
        throw new RuntimeException(s"Couldn't get metadata for batch $currVersion")
      )
      val destMd = new OffsetSeqMetadata(
        sourceMd.batchWatermarkMs, sourceMd.batchTimestampMs, optDestSQLConf.get.getAllConfs)

      val outputStream =
        // Each offset file keeps its source batch id as its file name, so the destination log
        // lines up with the copied commit log.
        destFC.createAtomicIfAbsent(new Path(destCheckpoint.offsets, currVersion.toString))
      destLog.doSerialize(OffsetSeq(sourceOffset.offsets, Some(destMd)), outputStream)
      outputStream.close()
    }
    (optSourceSQLConf.get, optDestSQLConf.get)
  }

  /** Take the provided map and merges it into an existing SQL Conf, then return the result. */
  private def mergeMapIntoSQLConf(sqlConf: SQLConf, newConfs: Map[String, String]): SQLConf = {
    val newProperties = new Properties()
    newConfs.foreach { case (k, v) =>
      // The provider class always takes the new value. Any other user key is applied only when the
      // base conf does not already hold it, so existing source settings win over user options.
      if (k == SQLConf.STATE_STORE_PROVIDER_CLASS.key || !sqlConf.contains(k)) {
        newProperties.put(k, v)
      } else {
        logInfo(s"Ignoring user-specified configuration $k because it is present in the existing " +
          "SQL configuration")
      }
    }
    // Works on a clone, so `migrateOffsets` can merge into `sourceSQLConf` and still return it
    // unchanged.
    val newSQLConf = sqlConf.clone()
    newSQLConf.setConf(newProperties)
    newSQLConf
  }

  /**
   * Parses the source state directory to find all existing operators and partitions, then groups
   * the result by operator and collects the store schemas to group into OperatorPartitionName
   * objects
   *
   * @param sqlConf The SQLConf to find the number of shuffle partitions from.
   * @return A sequence of OperatorPartitionName objects ready to migrate.
   */
  private[sql] def parseOperatorPartitionNames(
      sqlConf: SQLConf): Seq[StateMigrationManager.OperatorPartitionName] = {
    var opns: Seq[StateMigrationManager.OperatorPartitionName] = Nil
    val operatorFiles = sourceFC.list(new Path(sourceCheckpoint.state))
    if (operatorFiles.isEmpty) {
      throw new IllegalStateException("Cannot migrate a checkpoint with no operators. Consider " +
        "verifying that the given source checkpoint location, " +
        s"$sourceCheckpointLocation, was in use by the query you are trying to migrate.")
    }

    // Only directories are treated as operators; plain files under the state directory are
    // skipped.
    for (operatorFile <- operatorFiles.filter(_.isDirectory)) {
      var nameToSchemaMap = Map[String, (StructType, StructType)]()
      val operatorIDString = operatorFile.getPath.getName
      // Operator directory names must be numeric; any other name throws NumberFormatException
      // here.
      val operatorID = operatorIDString.toLong
      // The partitions are taken from the source conf's shuffle partition count, not from the
      // directories listed.
      for (partitionID <- 0 until sqlConf.numShufflePartitions) {
        val (customStoreDirs, files) = sourceFC.list(
          new Path(sourceCheckpoint.state, s"$operatorID/$partitionID"))
          .partition(_.isDirectory)
        // Each non-reserved subdirectory of a partition directory is a named store, and plain
        // files directly in it mean the default store is also present. Example: files plus a
        // subdirectory "a" give stores "a" and the default.
        var storeNames = customStoreDirs.map(_.getPath.getName)
          .filter(name => !StateMigrationManager.RESERVED_STATE_DIRS.contains(name))
        if (files.length > 0) {
          storeNames = storeNames :+ StateStoreId.DEFAULT_STORE_NAME
        }

        for (storeName <- storeNames) {
          // Schemas are read once per operator and store name, from the schema partition, and
          // reused for every partition of that operator.
          if (!nameToSchemaMap.contains(storeName)) {
            val ssIdForSchema = StateStoreId(
              sourceCheckpoint.state,
              operatorID,
              StateStore.PARTITION_ID_TO_CHECK_SCHEMA,
              storeName)
            val sspForSchema = StateStoreProviderId(ssIdForSchema, queryId)

            val schemaChecker = new StateSchemaCompatibilityChecker(sspForSchema, hadoopConf)
            val (parsedKeySchema, parsedValSchema) = schemaChecker.readSchemaFile()
            nameToSchemaMap = nameToSchemaMap + (storeName -> (parsedKeySchema, parsedValSchema))
            logInfo(s"Parsed key schema as $parsedKeySchema and value schema as $parsedValSchema " +
              s"for store $storeName")
          }

          val (keySchema, valSchema) = nameToSchemaMap.get(storeName).getOrElse(
            throw new RuntimeException("Not able to find key/value schema for " +
              s"operatorID=$operatorID, partitionID=$partitionID, and storeName=$storeName"))

          opns = opns :+ StateMigrationManager.OperatorPartitionName(
            operatorID, partitionID, storeName, keySchema, valSchema)
        }
      }
    }
    opns
  }

  private def getSourceQueryId(): UUID = {
    val streamMetadataOpt = StreamMetadata.read(
      new Path(sourceCheckpoint.metadata), hadoopConf)
    val idStr = streamMetadataOpt.map(_.id).getOrElse {
      throw new RuntimeException(
        s"""
           |Could not find the metadata file under the old checkpoint location
           |$sourceCheckpointLocation. Consider verifying that it is the checkpoint location
           |currently used by the query that you are trying to migrate.
          """.stripMargin.replaceAll("\n", " "))
    }
    UUID.fromString(idStr)
  }

  /**
   * Copies files/directories representing a static entity - e.g. metadata - from the source
   * checkpoint to the destination checkpoint.
   */
  private def copyStaticEntity(oldPath: String, newPath: String): Unit = {
    FSUtils.cp(oldPath, newPath, recurse = true)
  }
}

object StateMigrationManager {
  /** Shorthands for known state store provider classes */
  private val ROCKSDB_SHORTHAND = "rocksdb"
  private val HDFS_SHORTHAND = "hdfs"
  /**
   * Both shorthands map to these names, and `newProviderClass` is compared against the source conf
   * using them.
   */
  private val ROCKSDB_CANONICAL_NAME = classOf[RocksDBStateStoreProvider].getCanonicalName
  private val HDFS_CANONICAL_NAME = classOf[HDFSBackedStateStoreProvider].getCanonicalName

  /**
   * The required metadata for recreating a state store for migration.
   */
  private[state] case class OperatorPartitionName(
    operator: Long,
    partitionId: Int,
    storeName: String,
    keySchema: StructType,
    valSchema: StructType
  )

  /**
   * These directory names can sit inside a partition directory but are not stores, so they are not
   * taken as store names.
   */
  private val RESERVED_STATE_DIRS = Set("_metadata", "SSTs")

  /**
   * Holds references to the various directories within a checkpoint directory,
   * including top-level directories and utility files.
   */
  private case class CheckpointDirectory(root: String) {
    val commits = new Path(root, "commits").toString
    val metadata = new Path(root, "metadata").toString
    val state = new Path(root, "state").toString
    val offsets = new Path(root, "offsets").toString
    /**
     * Kept as a Path rather than a String because it is passed straight to the destination file
     * manager.
     */
    val migrationFlagFile = new Path(root, "migration")
  }

  /**
   * Exposes the protected `serialize` and `listBatches` of the offset log to this class.
   */
  private class MigrationOffsetSeqLog(sparkSession: SparkSession, path: String)
    extends OffsetSeqLog(sparkSession, path) {
    def doSerialize(offsetSeq: OffsetSeq, out: OutputStream): Unit = serialize(offsetSeq, out)
    def doListBatches(): Array[Long] = listBatches
  }

  /**
   * Exposes the protected `listBatches` of the commit log to this class.
   */
  private class MigrationCommitLog(sparkSession: SparkSession, path: String)
    extends CommitLog(sparkSession, path) {
    def doListBatches(): Array[Long] = listBatches
  }

  // Event and metric names for recording/retrieving migration stats
  private[sql] val MIGRATION_STATS = "streaming.stateStoreMigration.migrationStats"
  private[sql] val METRIC_DEST_STORE_SIZE = "destStoreSize"
  private[sql] val METRIC_DURATION_MS = "durationMs"
  private[sql] val METRIC_SOURCE_LOCATION = "sourceCheckpointLocation"
  private[sql] val METRIC_DEST_LOCATION = "destCheckpointLocation"
  private[sql] val METRIC_DEST_PROVIDER = "destProviderClass"

  /**
   * Maps the specified state store provider shortname to the canonical class name. Users can
   * specify either the shortname or the canonical name, but internally we only handle the canonical
   * name.
   *
   * @throws UnsupportedOperationException if the provider is unknown
   */
  private[sql] def getProviderClass(providerClass: String): String = {
    // Shorthands are matched case-insensitively, canonical names exactly
    val lowerProviderClass = providerClass.toLowerCase(Locale.ROOT)
    if (lowerProviderClass == ROCKSDB_SHORTHAND || providerClass == ROCKSDB_CANONICAL_NAME) {
      ROCKSDB_CANONICAL_NAME
    } else if (lowerProviderClass == HDFS_SHORTHAND || providerClass == HDFS_CANONICAL_NAME) {
      HDFS_CANONICAL_NAME
    } else {
      throw new UnsupportedOperationException(s"Cannot migrate to state store provider " +
        s"$providerClass. State stores can only be migrated to the following: " +
        s"$ROCKSDB_SHORTHAND, $HDFS_SHORTHAND")
    }
  }
}
