package com.nortevik.sql.rocksdb

import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.control.NonFatal

import com.nortevik.spark.util.{DatabricksLogging, MetricDefinitions, OpType, SparkDatabricksProgressReporter, TagDefinition, TagDefinitions}
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import com.nortevik.unity.SAMRegistry
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.FileFilterUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileAlreadyExistsException, Path}
import org.rocksdb._

import org.apache.spark.SparkExceptionEdge.SparkIllegalArgumentException
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.execution.streaming.state.{RocksDBFileManager, RocksDBFileManagerMetrics, RocksDBImmutableFile}
import org.apache.spark.sql.execution.streaming.state.RocksDBFileManagerEdge._
import org.apache.spark.util.NextIteratorEdge.NextIterator
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * Class representing a RocksDB instance that once opened, remains in sync with the cloud storage
 * that is provided as the `cloudDir`. Each call to `sync` checkpoints the local DB and persists
 * it to the cloud storage as a new version. Any checkpointed version can be loaded by loading
 * the corresponding set of checkpoint files from the cloud.
 *
 *
 * @param cloudDir The directory for the cloud storage where checkpoints are
 *                                    going to be persisted.
 * @param localPath The local directory where the local RocksDB instance manages
 *                                             its files.
 * @param hadoopConf Hadoop configuration for talking to the cloud storage
 * @param dbOptions [[Options]] object that will be used to configure
 *                                              the underlying RocksDB instance.
 */

class CloudRocksDB protected (
    cloudDir: String,
    localPath: File,
    hadoopConf: Configuration,
    dbOptions: Options,
    opTypePrefix: String,
    startVersion: Option[Long] = None) extends DatabricksLogging {
  import CloudRocksDB._

  SAMRegistry.registerDefaultSAM(new Path(localPath.toString))

  /**
   * Stays 0 until open or sync reads a nonzero sequence number from the DB; isEmpty depends on
   * this.
   */
  @volatile private var latestDurableSeqNum: Long = 0L

  @volatile private var latestSyncedVersion: Long = 0L

  /**
   * Counts write calls since the last sync, not distinct keys. Overwrites, deletes and each
   * deleteRange add one. At every sync, numDurableWrites absorbs this count, and the sum is saved
   * as numKeys.
   */
  protected val numLocalWrites: AtomicLong = new AtomicLong(0)

  @volatile private var numDurableWrites: Long = 0L

  private[rocksdb] val fileManager: RocksDBFileManager = new RocksDBFileManager(
    cloudDir,
    createTempDir("manager"), hadoopConf, "")

  @volatile private var compactionThread: Thread = null

  private[rocksdb] val compactionLock = new Semaphore(1)

  private val rocksDBLogger = new RocksDBLogger(dbOptions)

  /**
   * fileManager, compactionLock and rocksDBLogger must be declared above this line. open() and
   * createRocksDBInstance use them during construction, and a field declared later would still be
   * null here.
   */
  private[rocksdb] val db: RocksDB = open()
  if (compactionThread != null) compactionThread.start()

  // Ensures that only a single thread at a time runs the operations guarded by `withLock`
  private val lock = new ReentrantLock(true)

  /**
   * The lock is reentrant because of nested calls. sync calls flush and createLocalCheckpoint, and
   * cleanUpOldLogs calls sync, all while already holding it. Fairness hands the lock to waiting
   * threads in arrival order. get, getAll, compact and the log readers never take it.
   */
  private[sql] final def withLock[T](body: => T): T = {
    lock.lock()
    try {
      body
    } finally {
      lock.unlock()
    }
  }

  /**
   * Put the given value for the given key.
   */
  def put(key: Array[Byte], value: Array[Byte]): Unit = withLock {
    db.put(key, value)
    numLocalWrites.getAndIncrement()
  }

  /**
   * Merge the given value for the given key if the underlying rocksdb is
   * initialized with a merge operator.
   */
  private[sql] def merge(key: Array[Byte], value: Array[Byte]): Unit = withLock {
    db.merge(key, value)
    numLocalWrites.getAndIncrement()
  }

  /**
   * Put the entries in batches of 500.
   */
  def putAll(elements: Iterator[(Array[Byte], Array[Byte])]): Unit = withLock {
    val writeOptions = new WriteOptions()
      .setSync(false)
      .setDisableWAL(false)
    // Each batch of up to 500 entries is written atomically. Example: 1,200 elements make batches
    // of 500, 500 and 200, adding 1,200 to numLocalWrites. A null key or value throws before its
    // batch is written, and earlier batches stay applied.
    val batchSize = 500
    try {
      elements
        .grouped(batchSize)
        .foreach { batches =>
          val writeBatch = new WriteBatch()
          try {
            batches.foreach { case (key, value) =>
              require(key != null)
              require(value != null)
              writeBatch.put(key, value)
            }
            db.write(writeOptions, writeBatch)
            numLocalWrites.addAndGet(batches.length)
          } finally {
            writeBatch.close()
          }
        }
    } finally {
      writeOptions.close()
    }
  }

  /**
   * Get the value of the key if the DB contains the key, else return null. The returned
   * bytes must not be mutated in any way.
   */
  def get(key: Array[Byte]): Array[Byte] = db.get(key)

  /** Get an iterator of all committed and uncommitted key-value pairs. */
  def getAll: Iterator[(Array[Byte], Array[Byte])] = {
    // The iterator closes itself when exhausted. A caller that stops early must close it through
    // NextIterator to release the native iterator.
    val iter = db.newIterator()
    iter.seekToFirst()

    new NextIterator[(Array[Byte], Array[Byte])] {
      override protected def getNext(): (Array[Byte], Array[Byte]) = {
        if (iter.isValid) {
          val nextValue = (iter.key(), iter.value())
          iter.next()
          nextValue
        } else {
          finished = true
          iter.close()
          null
        }
      }

      override protected def close(): Unit = iter.close()
    }
  }

  def getLastEntry(): Option[(Array[Byte], Array[Byte])] = {
    val iter = db.newIterator()

    var last: Option[(Array[Byte], Array[Byte])] = None
    try {
      iter.seekToLast()
      if (iter.isValid) {
        last = Some((iter.key(), iter.value()))
      }
    } finally {
      iter.close()
    }
    last
  }

  /** Truncates the state. */
  def truncate(): Unit = withLock {
    val writeOptions = new WriteOptions()
      .setSync(false)
      .setDisableWAL(false)
    val batchSize = 500
    // The iterator's view is fixed when getAll creates it, so deletes from earlier batches do not
    // disturb the scan. Each deleted key adds one to numLocalWrites.
    getAll.grouped(batchSize).foreach { batches =>
      val writeBatch = new WriteBatch()
      batches.foreach { case (key, value) =>
        require(key != null)
        require(value != null)
        writeBatch.delete(key)
      }
      db.write(writeOptions, writeBatch)
      numLocalWrites.addAndGet(batches.length)
      writeBatch.close()
    }
    writeOptions.close()
  }

  /** Removes range of entries (inclusive, exclusive) */
  def deleteRange(beginKey: Array[Byte], endKey: Array[Byte]): Long = withLock {
    // Counts as a single write however many keys the range covers. The returned value is the local
    // write count from before this call.
    db.deleteRange(beginKey, endKey)
    numLocalWrites.getAndIncrement()
  }

  /** Synchronously compacts the files in the DB */
  def compact(): Unit = {
    db.compactRange()
  }

  // Compacts, level by level, the files smaller than `smallFileSizeBytes`, as long as a level
  // has more than one of them.
  private def compactSmallFiles(levels: Seq[LevelMetaData]): Unit = {
    val compactionOptions = new CompactionOptions()
    try {
      levels.foreach { level =>
        // smaller than 1 MB
        val smallFiles = level.files.asScala.filter(_.size < smallFileSizeBytes).map(_.fileName())
        // A level with a single small file has nothing to merge it with.
        if (smallFiles.length > 1) {
          logInfo(s"Compacting ${smallFiles.length} files at level ${level.level}")
          // The output level is the input level, so small files are merged in place rather than
          // pushed down.
          db.compactFiles(compactionOptions, smallFiles.asJava, level.level, -1, null)
        }
      }
    } catch {
      case r: RocksDBException =>
        // It's ok to just log the error and not fail the update here.
        logError("RocksDB compaction failed with the following message:", r)
    } finally {
      compactionOptions.close()
    }
  }

  private[rocksdb] def flush(): Unit = withLock {
    // Waiting for the flush ensures every memtable entry is in an SST file before the checkpoint
    // links them.
    val flushOptions = new FlushOptions().setWaitForFlush(true)
    db.flush(flushOptions)
    flushOptions.close()
  }

  /** Creates a checkpoint of the local DB in the given directory, replacing its contents. */
  def createLocalCheckpoint(checkpointDir: File): Unit = withLock {
    // A RocksDB checkpoint must be created in a directory that does not exist yet, so the target
    // is removed first.
    Utils.deleteRecursively(checkpointDir)
    val cp = Checkpoint.create(db)
    cp.createCheckpoint(checkpointDir.toString)
    cp.close()

    val archivedLogDir = new File(localPath,
      RocksDBImmutableFile.LOG_FILES_LOCAL_SUBDIR)
    if (archivedLogDir.exists()) {
      // Include archived log files as well if present
      val logSuffixFilter = FileFilterUtils.suffixFileFilter(".log")
      FileUtils.copyDirectory(archivedLogDir,
        new File(checkpointDir, RocksDBImmutableFile.LOG_FILES_LOCAL_SUBDIR), logSuffixFilter)
    }
  }

  /**
   * Commit all the updates made as a version to the underlying persistent storage
   * @return the newly synced version.
   */
  def sync(): Long = withLock {
    recordRocksDBOperation("sync") {
      // While the background compaction thread rewrites files it holds compactionLock, and sync
      // waits for it so the checkpoint cannot overlap compactFiles. tryAcquire is the fast path
      // when no compaction is running. On the slow path the lock is taken first and the thread
      // joined after.
      if (!compactionLock.tryAcquire()) {
        logInfo(s"The DB is still undergoing a compaction, blocking the sync")
        val compactionWaitMs = timeTakenMs {
          acquireCompactionLock()
          compactionThread.join()
        }
        logInfo(s"Waited $compactionWaitMs for compaction to finish")
      }
      // flush the memtables to SST files so that all entries are in local SST files
      val checkpointDir = try {
        flush()
        createTempDir("checkpoint")
      } catch {
        case e: Throwable =>
          compactionLock.release()
          throw e
      }
      try {
        logInfo("Pausing the RocksDB background work\n")
        val pauseBgTimeMs = timeTakenMs {
          // Pausing keeps background flushes and compactions from changing the file set while the
          // checkpoint is taken. The finally block resumes them even when the upload fails.
          db.pauseBackgroundWork()
        }
        logInfo(s"Creating a RocksDB checkpoint in $checkpointDir")
        val localCheckpointTimeMs = timeTakenMs {
          createLocalCheckpoint(checkpointDir)
        }

        logInfo(s"Syncing the checkpoint in $checkpointDir to the cloud.")
        // Example: after version 4 this uploads version 5, with numKeys = 30 local + 100 durable =
        // 130.
        val newVersion = latestSyncedVersion + 1L
        val numKeys = numLocalWrites.get + numDurableWrites
        val syncTimeMs = timeTakenMs {
          fileManager.saveCheckpointToDfs(checkpointDir, newVersion, numKeys)
        }

        // The version and counters move only after the upload returns. If the upload throws, the
        // next sync reuses the same version number and still counts the unsynced writes.
        latestSyncedVersion = newVersion
        // This is read while withLock still keeps put, merge and the other writers out, so the
        // number matches the checkpoint just uploaded.
        latestDurableSeqNum = db.getLatestSequenceNumber
        val numNewWrites = numLocalWrites.get()
        numDurableWrites = numLocalWrites.get() + numDurableWrites
        numLocalWrites.set(0)
        val rocksDBSyncMetrics = RocksDBCloudOpMetrics(
          latestSyncedVersion,
          numDurableWrites,
          writtenKeys = Some(numNewWrites),
          latestDurableSeqNum,
          Map("syncTimeMs" -> syncTimeMs,
              "pauseBackgroundTimeMs" -> pauseBgTimeMs,
              "localCheckpointTimeMs" -> localCheckpointTimeMs),
          fileManager.latestSaveCheckpointMetrics,
          latestSyncedVersion
        )
        val prettyMetrics = JsonUtils.toPrettyJson(rocksDBSyncMetrics)
        logInfo(s"Sync completed, RocksDBCloudOpMetrics: \n${prettyMetrics}")
        recordRocksDBEvent("sync.stats", data = rocksDBSyncMetrics)
        // Return the version of this checkpoint
        latestSyncedVersion
      } finally {
        db.continueBackgroundWork()
        compactionLock.release()
        deleteQuietly(checkpointDir, "Deleting local RocksDB checkpoint")
      }
    }
  }

  def latestDurableSequenceNumber: Long = latestDurableSeqNum

  /**
   * This reflects the last durable sequence number, not the current contents. Writes made since
   * the last sync leave it true.
   */
  def isEmpty = latestDurableSequenceNumber == 0L

  /**
   * Create a resource and pass it through a function, closing the resource after the function
   * completes.
   */
  private def usingRocksDBIterator[T]
      (resource: RocksDBIterator)(f: RocksDBIterator => T) = {
    try {
      f(resource)
    } finally {
      resource.close()
    }
  }

  /**
   * Get durable updates to rocksdb since the given sequence number. An exception will be thrown
   * if the given sequence number is not available in the RocksDB logs.
   *
   * @param endSeqNum the returned entries do not go beyond this sequence number (inclusive).
   *
   * @param filterOnlyPuts whether to keep only the put entries.
   */
  def getDurableUpdates(
      startSeqNum: Long,
      endSeqNum: Long,
      filterOnlyPuts: Boolean = true): List[RocksDBLogEntry] = {
    require(startSeqNum >= 0, "RocksDB sequence number must be non-negative")

    val latestSeqNum = latestDurableSequenceNumber
    // Updates beyond the latest durable sequence number cannot be requested.
    if (endSeqNum > latestSeqNum) {
      throw new SparkIllegalArgumentException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0130",
        messageParameters = Map(
          "endSeqNum" -> endSeqNum.toString,
          "latestSeqNum" -> latestSeqNum.toString))
    }

    if (endSeqNum < startSeqNum) {
      throw new SparkIllegalArgumentException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0265",
        messageParameters = Map(
          "endSeqNum" -> endSeqNum.toString,
          "startSeqNum" -> startSeqNum.toString))
    }

    // After the checks above, this is reached only when both startSeqNum and endSeqNum are 0.
    // Nothing is durable yet, so no log iterator is opened.
    if (endSeqNum == 0) {
      return Nil
    }
    var earliestSeqNum = Long.MaxValue
    var latestSeenSeqNum = 0L
    usingRocksDBIterator(new RocksDBIterator(startSeqNum)) { it =>
      // Track the earliest and latest sequence numbers seen while draining the iterator.
      val entriesBase = it
        .takeWhile { entry =>
          // The predicate runs before the put filter, so the trackers count every entry kind. It
          // also sees the first entry past endSeqNum, which is the one that stops the scan.
          // Example: start 5, end 9 and a log holding 5..12 give earliest 5 and latestSeen 10.
          val seqNum = entry.sequenceNumber
          if (seqNum <= earliestSeqNum) earliestSeqNum = seqNum
          if (seqNum >= latestSeenSeqNum) latestSeenSeqNum = seqNum
          entry.sequenceNumber <= endSeqNum
        }

      val entries =
        if (filterOnlyPuts) {
          entriesBase.collect { case e: PutLogEntry => e }
        } else {
          entriesBase
        }
      // Forces the lazy takeWhile. The sequence-number trackers are only filled once this runs, so
      // both range checks below must come after it.
      val entriesList = entries.toList
      // Check the log entries we read against the range we requested
      // to make sure we see all the entries.
      if (latestSeenSeqNum < endSeqNum) {
        throw new IllegalArgumentException(s"Expected to read log entries up to sequence number " +
            s"$endSeqNum,  but iterator stopped at sequence number $latestSeenSeqNum!")
      }
      // A start of 0 means "from the beginning", so the first entry must be FIRST_SEQUENCE_NUMBER.
      // If the first entry comes later, the requested start is no longer in the logs.
      val earliestExpected = if (startSeqNum > 0) startSeqNum else FIRST_SEQUENCE_NUMBER
      if (earliestSeqNum > earliestExpected) {
        throw new SparkIllegalArgumentException(
          errorClass = "_LEGACY_ERROR_TEMP_DBR_0239",
          messageParameters = Map(
            "startSeqNum" -> startSeqNum.toString,
            "sequenceNumber" -> entriesList.head.sequenceNumber.toString))
      }

      entriesList
    }
  }

  /**
   * Passes an iterator over the durable updates since the given sequence number to `f`.
   */
  def getDurableUpdatesSince[T]
      (startSeqNum: Long)
      (f: Iterator[RocksDBLogEntry] => T): T = {
    require(startSeqNum >= 0, "RocksDB sequence number must be non-negative")

    val latestSeqNum = latestDurableSequenceNumber
    // A start beyond the durable point yields an empty iterator without opening the log.
    if (startSeqNum > latestSeqNum) {
      // Nothing new to read
      f(Iterator.empty)
    } else {
      // The iterator is closed as soon as f returns, so f must not keep it.
      usingRocksDBIterator(new RocksDBIterator(startSeqNum)) { it =>
        f(it)
      }
    }
  }

  /**
   * Clean up old logs that are no longer needed
   * @param seqNumToDelete the sequence number upto which logs will be deleted (inclusive)
   * @param syncAfter whether to sync the db to cloud after deleting old logs
   */
  def cleanUpOldLogs(seqNumToDelete: Long, syncAfter: Boolean = false): Unit = withLock {
    var filesDeleted = 0

    val cleanupTime = timeTakenMs {
      val sortedLogFiles = db.getSortedWalFiles.asScala
      // The last file that starts at or before seqNumToDelete is kept, because it can hold entries
      // after that number. Example: files start at 1, 50 and 120, and seqNumToDelete is 100. Only
      // the file starting at 1 is deleted, since the one at 50 may run to 119.
      sortedLogFiles
        .takeWhile(_.startSequence() <= seqNumToDelete)
        .dropRight(1) // ensure that we leave one log file around
        .foreach { logFile =>
          db.deleteFile(logFile.pathName)
          filesDeleted += 1
        }
    }
    logInfo(
      s"Cleaned up old logs less than sequence number: $seqNumToDelete, " +
          s"deleted $filesDeleted files, took $cleanupTime milliseconds.")
    if (syncAfter) {
      sync()
    }
  }

  /** Deletes old versions from the cloud, unless versionsToPreserve is -1. */
  def cleanUpOldFiles(versionsToPreserve: Int, maxVersionsToDelete: Int): Unit = {
    // A value of -1 turns cloud deletion off entirely.
    if (versionsToPreserve != -1) {
      fileManager.deleteOldVersions(versionsToPreserve)
    }
  }

  protected def createRocksDBInstance(): RocksDB = {
    // The logger must be attached before the DB opens, because RocksDB routes its own log lines
    // through it.
    assert(rocksDBLogger != null, "RocksDBLogger should be initialized before opening RocksDB")
    dbOptions.setLogger(rocksDBLogger)
    RocksDB.open(dbOptions, localPath.getCanonicalPath)
  }

  /*
  * Blocks until the compaction lock is acquired.
  *
  * @throws InterruptedException when the thread was interrupted while waiting on the lock.
  * */
  private[rocksdb] def acquireCompactionLock(): Boolean = {
    try {
      compactionLock.acquire()
    } catch {
      case e: InterruptedException =>
        logWarning(
          s"A thread was interrupted while acquiring the compaction lock (${Thread.currentThread.getName})")
        throw e
    }

    // we got the lock
    true
  }

  private def backgroundCompaction(levels: Seq[LevelMetaData]): Unit = {
    // The thread is a daemon so a pending compaction cannot keep the JVM alive. compactionThread
    // is assigned before start, so a sync blocked on compactionLock always has a thread to join.
    compactionThread = new Thread("rocksdb-compact") {
      setDaemon(true)
      override def run(): Unit = {
        logInfo("Starting a compaction")
        acquireCompactionLock()
        try {
          compactSmallFiles(levels)
        } finally {
          compactionLock.release()
          logInfo(s"Finished compaction")
        }
      }
    }
  }

  /**
   * Load the requested (or latest) version from the cloud and open the local RocksDB instance.
   * Note that the dbOptions are modified by this method.
   */
  private def open(): RocksDB = {
    SparkDatabricksProgressReporter.withStatusCode("Cloud RocksDB", "Initializing RocksDB...") {
      recordRocksDBOperation("open") {
        logInfo(s"Opening CloudRocksDB: cloudDir: $cloudDir, " +
          s"localPath: ${localPath.getCanonicalPath}")
        // Local contents are always discarded. The DB state comes only from the cloud checkpoint
        // loaded below, or starts empty.
        Utils.deleteRecursively(localPath)
        localPath.mkdirs()

        val latestVersion = fileManager.getLatestVersion()
        val loadVersion = startVersion.getOrElse(latestVersion)
        val loadTimeMs = timeTakenMs {
          // A negative version means there is nothing to load, so the DB starts empty and both
          // write counts stay 0.
          if (loadVersion >= 0) {
            val metadata = fileManager.loadCheckpointFromDfs(loadVersion, localPath)
            numDurableWrites = metadata.numKeys
            numLocalWrites.set(0)
          }
          // Save an initial empty checkpoint as version 0.
          if (loadVersion <= 0) {
            val checkpointDir = createTempDir("checkpoint")
            try {
              fileManager.saveCheckpointToDfs(checkpointDir, 0 /* version */, 0 /* numKeys */)
            } catch {
              // Version 0 may already exist.
              case _: FileAlreadyExistsException | _: java.nio.file.FileAlreadyExistsException =>
            }
          }
        }

        val sqlConf = SQLConf.get
        // if enabling RocksDB format fix, hardcode the block format
        if (sqlConf.getConf(ROCKS_DB_FILE_FORMAT_FIX_ENABLED)) {
          val TableFormatConfig = new BlockBasedTableConfig
          TableFormatConfig.setFormatVersion(sqlConf.getConf(ROCKS_DB_FILE_FORMAT_FIX_VERSION))
          dbOptions.setTableFormatConfig(TableFormatConfig)
        }

        // keep the WAL files in the DB directory
        dbOptions.setWalDir("")

        dbOptions.setMaxManifestFileSize(0)

        val rocksDB = createRocksDBInstance()
        latestDurableSeqNum = rocksDB.getLatestSequenceNumber
        // This uses the latest version, not loadVersion, so after loading an older startVersion
        // the next sync writes above the newest one. Example: latest 7 with start 3 loads 3, and
        // the next sync writes 8.
        latestSyncedVersion= latestVersion
        val rocksDBSyncMetrics = RocksDBCloudOpMetrics(
          latestSyncedVersion,
          numDurableWrites,
          durableLogSeqNum = latestDurableSeqNum,
          timeMetricsMs = Map("loadTimeMs" -> loadTimeMs),
          fileManagerMetrics = getLatestLoadCheckpointMetrics,
          syncedVersion = loadVersion
        )
        val prettyMetrics = JsonUtils.toPrettyJson(rocksDBSyncMetrics)
        logInfo(s"open completed. RocksDBCloudOpMetrics:\n${prettyMetrics}")
        recordRocksDBEvent("open.stats", data = rocksDBSyncMetrics)
        val smallFilesThreshold =
          sqlConf.getConf(ROCKS_DB_COMPACT_SMALL_FILES_THRESHOLD)
        // A threshold of 0 or less turns the small-file scan off. Compaction starts only once at
        // least that many files under 1 MB exist across all levels. It runs on its own thread so
        // open returns without waiting; sync waits for it instead.
        if (smallFilesThreshold > 0) {
          val levels = rocksDB.getColumnFamilyMetaData.levels.asScala
          val levelDistribution = levels.map { l =>
            l.level() -> l.files.size()
          }.map(p => s"${p._1} -> ${p._2}").mkString(", ")
          logInfo(s"Files per level: $levelDistribution")
          val smallFileCount = levels.flatMap(_.files.asScala).count(_.size() <
            smallFileSizeBytes)
          logInfo(s"Found $smallFileCount small files across levels")
          if (smallFileCount >= smallFilesThreshold) {
            backgroundCompaction(levels)
          }
        }
        rocksDB
      }
    }
  }

  def getLatestLoadCheckpointMetrics: RocksDBFileManagerMetrics = {
    fileManager.latestLoadCheckpointMetrics
  }

  def close(syncBeforeClose: Boolean = true): Unit = {
    logInfo(s"Closing rocksDB with sync flag: ${syncBeforeClose}")
    // By default close uploads a final version. The local directory is deleted afterwards, so
    // unsynced writes are lost when syncBeforeClose is false.
    if (syncBeforeClose) {
      sync()
    }
    db.close()
    rocksDBLogger.close()
    deleteQuietly(localPath, "closing DB")
  }

  private def createTempDir(prefix: String): File = {
    Utils.createTempDir(localPath.getAbsolutePath, prefix)
  }

  private def deleteQuietly(file: File, msg: String): Unit = {
    try {
      Utils.deleteRecursively(file)
    } catch {
      case e: Exception =>
        logWarning(s"Error recursively deleting local dir $file while $msg", e)
    }
  }

  protected def timeTakenMs(body: => Unit): Long = Utils.timeTakenMs(body)._2

  private def fullOpType(opType: String): String = {
    if (opTypePrefix.nonEmpty) {
      // Example: prefix "p" with op "sync" gives "p.rocksdb.sync"; an empty prefix gives
      // "rocksdb.sync".
      s"$opTypePrefix.rocksdb.$opType"
    } else {
      s"rocksdb.$opType"
    }
  }

  private def recordRocksDBOperation[A](
      opType: String,
      tags: Map[TagDefinition, String] = Map.empty)(thunk: => A): A = {
    recordOperation(
      OpType(fullOpType(opType), ""),
      extraTags = Map(TagDefinitions.TAG_ROCKSDB_PATH -> cloudDir) ++ tags)(thunk)
  }

  protected def recordRocksDBEvent(
      opType: String,
      tags: Map[TagDefinition, String] = Map.empty,
      data: AnyRef = null): Unit = {
    // A failure to serialize or record the event is reported as a logging-failure event instead of
    // reaching the caller.
    try {
      val json = if (data != null) JsonUtils.toJson(data) else ""
      recordEvent(
        metric = MetricDefinitions.EVENT_ROCKSDB,
        additionalTags = Map(
          TagDefinitions.TAG_OP_TYPE -> fullOpType(opType),
          TagDefinitions.TAG_ROCKSDB_PATH -> cloudDir) ++ tags,
        blob = json)
    } catch {
      case NonFatal(e) =>
        val data = JsonUtils.toJson(
          Map("exception" -> e.getMessage,
            "opType" -> fullOpType(opType),
            "method" -> "recordRocksDBEvent"
          )
        )
        recordEvent(
          metric = MetricDefinitions.EVENT_LOGGING_FAILURE,
          blob = data
        )
    }
  }

  def getNumRocksDBFilesOnCloud: Long = fileManager.getNumDbfsSSTFiles()

  /**
   * An iterator that provides updates since the given start sequence number.
   * This iterator is not thread-safe and should only be used by one thread.
   * If the RocksDB instance is closed, the behavior of this iterator is undefined.
   */
  private class RocksDBIterator(startSeqNum: Long)
      extends Iterator[RocksDBLogEntry] {

    val txnLogIter = db.getUpdatesSince(startSeqNum)

    /**
     * Captured once. Refilling stops once an entry at or past this number has been seen, so writes
     * made after construction are not waited for.
     */
    val latestSeqNum = latestDurableSeqNum

    /** The largest sequence number we have seen so far. */
    var largestSeenSeqNum = -1L

    /**
     * The iterator over the [[RocksDBLogEntry]]s of the current write batch, filled by a
     * [[RocksDBWriteBatchHandler]] with the batch-level sequence number.
     */
    var underlyingIterator: Iterator[RocksDBLogEntry] = Iterator.empty

    /**
     * Check whether we need to refill our iterator, and do so if needed.
     * Will only be non-empty if the sequence number is less than `latestSeqNum`.
     */
    private def refillIterator(): Boolean = {

      // A batch that yields no entries leaves the buffer empty, and the loop moves on to the next
      // batch instead of ending the iteration.
      while (largestSeenSeqNum < latestSeqNum
        && !underlyingIterator.hasNext
        && txnLogIter.isValid) {
        val buffer = ArrayBuffer[RocksDBLogEntry]()

        val batchResult = txnLogIter.getBatch()
        val writeBatch: WriteBatch = batchResult.writeBatch()
        val batchSeqNum = batchResult.sequenceNumber()
        val handler = new RocksDBWriteBatchHandler(batchSeqNum, startSeqNum, latestSeqNum, buffer)

        try {
          writeBatch.iterate(handler)
        } finally {
          handler.close()
          writeBatch.close()
        }

        if (buffer.nonEmpty) {
          largestSeenSeqNum = buffer.last.sequenceNumber
        }
        txnLogIter.next()
        underlyingIterator = buffer.toIterator
      }
      underlyingIterator.hasNext
    }

    override def hasNext: Boolean = underlyingIterator.hasNext || refillIterator()

    override def next(): RocksDBLogEntry = underlyingIterator.next()

    def close(): Unit = txnLogIter.close()
  }

  /**
   * Internal class used to create RocksDB loggers with unique prefixes.
   * The prefix is added to all lines logged by RocksDB.
   */
  private class RocksDBLogger(dbOptions: Options) extends Logger(dbOptions) with DatabricksLogging {

    // The last 12 characters of the local path
    private val uniquifier = localPath.getCanonicalPath.takeRight(12)

    // Apply the configured log level right away
    setInfoLogLevel(getConfiguredInfoLogLevel)

    private def getConfiguredInfoLogLevel: InfoLogLevel = {
      val strToInfoLogLevelMap = Map(
        "DEBUG" -> InfoLogLevel.DEBUG_LEVEL,
        "INFO" -> InfoLogLevel.INFO_LEVEL,
        "WARN" -> InfoLogLevel.WARN_LEVEL,
        "ERROR" -> InfoLogLevel.ERROR_LEVEL,
        "FATAL" -> InfoLogLevel.FATAL_LEVEL,
        "HEADER" -> InfoLogLevel.HEADER_LEVEL
      )
      val sqlConf = SQLConf.get
      val configuredStrVal = sqlConf.getConf(CLOUD_FILES_ROCKS_DB_LOG_LEVEL)
      // Unknown or unset level names fall back to ERROR.
      strToInfoLogLevelMap.getOrElse(configuredStrVal, InfoLogLevel.ERROR_LEVEL)
    }

    private def logWithDatabricksLogging(infoLogLevel: InfoLogLevel, logMsg: String): Unit = {
      if (infoLogLevel == InfoLogLevel.FATAL_LEVEL || infoLogLevel == InfoLogLevel.ERROR_LEVEL) {
        logError(logMsg)
      } else if (infoLogLevel == InfoLogLevel.WARN_LEVEL) {
        logWarning(logMsg)
      } else if (infoLogLevel == InfoLogLevel.INFO_LEVEL) {
        logInfo(logMsg)
      } else if (infoLogLevel == InfoLogLevel.DEBUG_LEVEL) {
        logDebug(logMsg)
      } else {
        // HEADER_LEVEL and any other unmatched level go to trace.
        logTrace(logMsg)
      }
    }

    override def log(infoLogLevel: InfoLogLevel, logMsg: String): Unit = {
      logWithDatabricksLogging(infoLogLevel,
        s"[LocalPathTail: $uniquifier] [Native:${InfoLogLevel.getInfoLogLevel(
          infoLogLevel.getValue)}] $logMsg")
    }
  }
}

object CloudRocksDB {
  /**
   * Sequence number 0 is read as "nothing written", so the first real write is 1.
   */
  val FIRST_SEQUENCE_NUMBER = 1L

  private val smallFileSizeBytes = 1024L * 1024L

  def open(
      cloudDir: String,
      localPath: File = Utils.createTempDir(),
      hadoopConf: Configuration = new Configuration(),
      dbOptions: Options = new Options(),
      opTypePrefix: String = "",
      loadVersion: Option[Long] = None,
      useTransactional: Boolean = false): CloudRocksDB = {

    // Both classes get the same arguments. The default localPath is a fresh temp dir, which open()
    // then clears and recreates.
    if (useTransactional) {
      new TransactionalCloudRocksDB(
        cloudDir, localPath, hadoopConf, dbOptions, opTypePrefix, loadVersion)
    } else {
      new CloudRocksDB(cloudDir, localPath, hadoopConf, dbOptions, opTypePrefix, loadVersion)
    }
  }
}
