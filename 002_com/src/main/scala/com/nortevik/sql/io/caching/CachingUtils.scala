package com.nortevik.sql.io.caching

import java.io.{File, IOException, PrintWriter}
import java.lang.management.ManagementFactory
import java.nio.{ByteBuffer, ByteOrder}
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

import com.google.common.hash.Hashing
import java.util.zip.CRC32

import scala.collection.JavaConverters._
import scala.sys.process._
import scala.util.Try
import scala.util.control.NonFatal
import com.nortevik.sql.{DatabricksSQLConf, DatabricksStaticSQLConf}
import com.nortevik.sql.acl.fs.FixedCredentialsFileSystem
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, FileSystem, Path}

import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{ShutdownHookManagerEdge => ShutdownHookManager,
  ThreadUtilsEdge => ThreadUtils, UtilsEdge => Utils}
import org.apache.spark.SparkContextEdge._

/**
 * Utility functions for Delta Cache.
 */
object CachingUtils extends Logging {

  private val cachedBlacklistRegexMap =
    new ConcurrentHashMap[String, scala.util.matching.Regex]().asScala

  /** Top-level caching directory name. Not to be used literally */
  val ROOT_PREFIX = "dbio_cache_root"

  /** Subdirectory name where we save locality assignment hints */
  val LOCALITY_ASSIGNMENTS_PREFIX = "locality_assignments"

  /** Subdirectory name where we store metadata cache on disk */
  val METADATA_CACHE_PREFIX = "metadata_cache"

  /** Subdirectory name where we store bulk cache on disk */
  val DATA_CACHE_PREFIX = "data_cache"

  /**
   * String prefix in the configuration used for driver to propagate
   * last-modification-timestamp for each file in given Parquet/Delta query.
   * The name of the rest of the conf is the filesystem-compatible basename of the file,
   * and the value is the modification timestamp given by the FileSystem.
   */
  val PROACTIVE_INVALIDATION_PREFIX = "spark.databricks.io.cache.proactiveInvalidation.timestamps"

  def isParquetCachingOn(conf: Configuration): Boolean = {
    // Both the general cache flag and the Parquet flag must be on. Unset keys fall back to the
    // entries' defaults.
    val cachingOn = conf.getBoolean(
      DatabricksSQLConf.IO_CACHE_ENABLED.key,
      DatabricksSQLConf.IO_CACHE_ENABLED.defaultValueString.toBoolean
    )
    val parquetOn = conf.getBoolean(
      DatabricksSQLConf.IO_CACHE_PARQUET_ENABLED.key,
      DatabricksSQLConf.IO_CACHE_PARQUET_ENABLED.defaultValueString.toBoolean
    )
    cachingOn && parquetOn
  }

  def isParquetCachingOn(conf: SQLConf): Boolean = {
    val cachingOn = conf.getConf(DatabricksSQLConf.IO_CACHE_ENABLED)
    val parquetOn = conf.getConf(DatabricksSQLConf.IO_CACHE_PARQUET_ENABLED)
    cachingOn && parquetOn
  }

  def isUnifiedCacheOn(conf: Configuration): Boolean = {
    conf.getBoolean(
      DatabricksStaticSQLConf.IO_UNIFIED_CACHE_ENABLED.key,
      DatabricksStaticSQLConf.IO_UNIFIED_CACHE_ENABLED.defaultValueString.toBoolean)
  }

  def isParquetStaleDataEvictionOn(conf: Configuration): Boolean = {
    conf.getBoolean(
      DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_ENABLED.key,
      DatabricksSQLConf.IO_CACHE_PARQUET_STALE_DATA_EVICTION_ENABLED.defaultValueString.toBoolean)
  }

  def minFooterReadSize(conf: Configuration): Long = {
    val entry = DatabricksSQLConf.PREFETCHING_PARQUET_READER_MIN_FOOTER_READ_SIZE
    conf.getLong(entry.key, entry.defaultValue.get)
  }

  def smallFileLimit(conf: Configuration): Long = {
    val entry = DatabricksSQLConf.PREFETCHING_PARQUET_READER_SMALL_FILE_LIMIT
    // This uses 0 rather than the entry's default when unset.
    conf.getLong(entry.key, 0L)
  }

  private def shouldCachePath(path: Path, hadoopConf: Configuration): Boolean = {
    val defaultFileSystemName = FileSystem.getDefaultUri(hadoopConf).getScheme
    shouldCachePath(
      path,
      hadoopConf.get(
        DatabricksSQLConf.IO_CACHE_PREFIX.key,
        DatabricksSQLConf.IO_CACHE_PREFIX.defaultValueString
      ),
      defaultFileSystemName,
      hadoopConf.get(DatabricksSQLConf.IO_CACHE_BLACKLIST_REGEX.key)
    )
  }

  def shouldCachePath(
      path: Path,
      prefixes: String,
      defaultFileSystemName: String,
      blacklistPattern: String): Boolean = {

    if (blacklistPattern != null && !blacklistPattern.isEmpty) {
      // Compiled regexes are cached per distinct pattern string, so each pattern is compiled once.
      val blacklistRegex = cachedBlacklistRegexMap.getOrElseUpdate(
        blacklistPattern,
        blacklistPattern.r
      )

      // The pattern may match anywhere in the full URI string, not only as a whole.
      if (blacklistRegex.findFirstIn(path.toUri.toString).isDefined) {
        return false
      }
    }

    val pathSchema = path.toUri.getScheme
    // Scheme-less paths are judged by the default file system's scheme.
    val pathFs = if (null != pathSchema) {
      pathSchema
    } else {
      defaultFileSystemName
    }

    if (pathFs.startsWith(FixedCredentialsFileSystem.prefix)) {
      // Disable caching if we are accessing data through a FixedCredentialsFileSystem.
      return false
    }

    // This is a plain prefix match on the scheme, e.g. prefix "s3" also matches "s3a".
    prefixes.split(",").exists(pathFs.startsWith(_))
  }

  def shouldBypassDeltaCacheOnMiss(conf: Configuration): Boolean = {
    conf.getBoolean("optimizeBypassDeltaCache", false)
  }

  def isParquetCachingOnForPath(path: Path, conf: Configuration): Boolean = {
    isParquetCachingOn(conf) && shouldCachePath(path, conf)
  }

  private def proactiveInvalidationKey(path: Path): String =
    s"${PROACTIVE_INVALIDATION_PREFIX}.${path.getName}"

  /**
   * Should be invoked on the driver to propagate modification timestamps
   * to the executors for proactive invalidation.
   *
   * On executors, should be checked with [[cachedFileNeedsInvalidation]].
   */
  def generateProactiveInvalidationConfs(
      files: Array[FileStatus]
  ): Map[String, String] = files.map { file =>
    // Keys use only the file's base name, so files with the same name in different directories
    // share one key. The last one in files wins in toMap.
    proactiveInvalidationKey(file.getPath) -> file.getModificationTime.toString
  }.toMap

  /**
   * Returns whether a file should be invalidated because it was changed.
   *
   * Should be called on executors.
   */
  def cachedFileNeedsInvalidation(
      conf: Configuration,
      path: Path,
      seenModificationTime: Long): Boolean =
    // A missing key means the driver sent no timestamp for this name, so the file is never
    // invalidated. A non-numeric value makes toLong throw.
    Option(conf.get(proactiveInvalidationKey(path))).exists { modTsString =>
      val knownTimestamp = modTsString.toLong
      if (knownTimestamp < seenModificationTime) {
        throw new IllegalStateException(
          s"""Delta was expecting to read $path with a last modification timestamp of
             |$knownTimestamp, but the latest timestamp seems to be $seenModificationTime. This
             |can happen if you have accessed a Delta table on the current cluster, but another
             |cluster deleted the underlying directory and created a new Delta table, or simply
             |overwrote $path. Please restart your cluster to invalidate the cached data on the
             |Spark driver.
           """.stripMargin)
      }
      // Equal timestamps keep the cached data. Only a newer driver timestamp than the one seen
      // invalidates it.
      knownTimestamp > seenModificationTime
    }

  private def getSparkConf(): SparkConf = {
    // Prefers the active session's conf, then SparkEnv's, and otherwise an empty conf without
    // system properties.
    SparkSession.getActiveSession.map(_.sparkContext.getConf)
      .orElse(Try(SparkEnv.get.conf).toOption)
      .getOrElse(new SparkConf(loadDefaults = false))
  }

  private[caching] def deleteObsoleteCacheLocalDirs(path: File): Unit = {
    // listFiles returns null when path is not a readable directory, so this is treated as nothing
    // to clean.
    val dbioCacheDirs = Option(path.listFiles).getOrElse(Array.empty[File])
      .filter(dir => dir.isDirectory
        && dir.getName.startsWith(ROOT_PREFIX)
        && shouldDeleteDir(extractPID(dir.getName))
      )
    if (!dbioCacheDirs.isEmpty) {
      logInfo(s"Found ${dbioCacheDirs.size} obsolete cache directories, removing them")
      // The deletion is deferred to a daemon thread.
      val exc = ThreadUtils.newDaemonSingleThreadScheduledExecutor("dbio-cache-dir-mgmt")

      // Deletion runs on a daemon thread so startup does not wait for it, and pending work does
      // not keep the JVM alive.
      exc.submit(new Runnable {
        override def run(): Unit = {
          // Failed deletions are logged and dropped, so statuses counts only successes.
          val statuses: Array[Boolean] = dbioCacheDirs.flatMap { dir =>
            try {
              Utils.deleteRecursively(dir)
              Some(true)
            } catch {
              case NonFatal(e) =>
                logError(s"Failed to delete directory $dir", e)
                None
            }
          }
          logInfo(s"Deleted ${statuses.size}/${dbioCacheDirs.size} obsolete cache directories")
        }
      })
      exc.shutdown()
    }
  }

  private[caching] def isProcessAlive(pid: Long): Boolean = {
    val currentPID = pid
    val processIDfromTheCommand = try {
      // "pid=" suppresses the ps header. lineStream_! does not throw on a non-zero exit, so an
      // unknown PID gives empty output and -1, which means not alive.
      val resultPsCommand = s"ps -p $currentPID -o pid=".lineStream_!.mkString("\n").trim
      if (Try(resultPsCommand.toInt).isSuccess) {
        resultPsCommand.toInt
      } else -1
    }
    catch {
      case NonFatal(e) =>
        // If the command fails, throw exception.
        throw new RuntimeException(s"ps command failed with an exception: $e")
    }
    currentPID == processIDfromTheCommand
  }

  /**
   * Evaluates if the current directory should be deleted or not, based on
   * the status of the process the directory belongs to.
   * If the current PID and the PID of the directory are same, then it could be
   * a clean restart of the process. So, delete the directory.
   * If Not, then check if the process is dead or not. If the process is alive, then
   * don't delete the directory, else delete it. Return false in case of exception
   */
  private[caching] def shouldDeleteDir(pid: Long): Boolean = {
    try {
      // A matching PID means this process owns the name, so a leftover directory from an earlier
      // run with the same PID is removed.
      if (pid == getCurrentProcessId()) {
        true
      }
      else if (!isProcessAlive(pid)) {
        true
      }
      else {
        false
      }
    } catch {
      case NonFatal(e1) =>
        log.warn(
          "Error occurred while checking if dbio cache" +
            "directory should be deleted with an exception:" + e1)
        // On any error the directory is kept, so a live process's cache is never removed on
        // uncertain information.
        false
    }
  }

  /** Extract PID from the directory name */
  private[caching] def extractPID(dirName: String): Int = {
    // Expects names like "dbio_cache_root_1234-abc", which yields 1234. If the name does not
    // match, group(1) throws IllegalStateException.
    val pattern = Pattern.compile(s"$ROOT_PREFIX" + """_(\d+)-[\w-]+""")
    val matcher = pattern.matcher(dirName)
    // match the pattern in order to use group method
    matcher.matches()
    val pidStr = matcher.group(1)
    log.debug(s"Extracting pid from a directory: $dirName as pidStr = $pidStr")
    pidStr.toInt
  }

  private[caching] def getCurrentProcessId(): Int = {
    val jvmName = ManagementFactory.getRuntimeMXBean.getName
    val index = jvmName.indexOf('@')

    // The JVM name is expected as "pid@host", e.g. "4321@host" gives 4321. Index -1 (no '@') or 0
    // (empty pid) is rejected.
    if (index < 1) {
      throw new RuntimeException(s"Couldn't get PID, jvmName: $jvmName")
    }

    try {
      jvmName.substring(0, index).toInt
    } catch {
      case NonFatal(_) =>
        throw new RuntimeException(s"Couldn't get PID, jvmName: $jvmName")
    }
  }

  private[caching] def getCacheRootPath(): String = {
    s"${ROOT_PREFIX}_${getCurrentProcessId()}"
  }

  // Cache directories for this JVM process. Intentionally declared as mutable because tests
  // may want to reset it. Should be accessed from the public function getOrCreateLocalDirectories
  // only.
  @volatile private var cacheLocalDirs: Array[File] = null

  /**
   * Returns the local directories that are used for storing Delta cache data, creating them
   * on first use.
   */
  private[caching] def getOrCreateLocalDirectories(conf: SparkConf = getSparkConf()): Array[File] =
      // Synchronized on this object so the directories are created once even with concurrent
      // callers. Later calls ignore the conf argument.
      synchronized {
    if (cacheLocalDirs == null) {
      cacheLocalDirs =
          Utils.getConfiguredLocalDirs(conf).flatMap { path =>
          try {
            val executorIdOption = conf.getOption("spark.executor.id")
            val optionNonEmpty = executorIdOption match {
              // Only the driver cleans obsolete directories. Without spark.executor.id, nothing is
              // cleaned and no EXECUTOR_ID file is written.
              case Some(id) if id == SparkContext.DRIVER_IDENTIFIER => true // We are on the driver
              case _ => false // We are on the executor or some other library
            }
            if (optionNonEmpty) {
              // Clean up obsolete Delta cache directories on the driver.
              deleteObsoleteCacheLocalDirs(new File(path))
            }
            val tempDir = Utils.createTempDir(path, getCacheRootPath())
            executorIdOption.foreach { executorId =>
              // Record the executor id in the cache directory
              val writer = new PrintWriter(new File(tempDir, "EXECUTOR_ID"))
              try {
                writer.write(executorId)
              } finally {
                writer.close()
              }
            }
            Iterable(tempDir)
          } catch {
            // Only IOException skips a directory. If every directory fails, the result is empty,
            // and the create methods below turn that into an IOException.
            case e: IOException =>
              logError(s"Failed to create local dir in $path. Ignoring this directory.", e)
              Iterable.empty
          }
        }
    }
    cacheLocalDirs
  }

  /**
   * Creates and returns a subdirectory with prefix `prefix` under each of the local directories
   * used for caching.
   */
  def createLocalSubdirs(prefix: String): Array[File] =
    getOrCreateLocalDirectories().map(file => Utils.createDirectory(file.getAbsolutePath, prefix))

  /** Wipes out the singleton state. For testing only. */
  private[caching] def resetLocalDirectories(): Unit = synchronized {
    cacheLocalDirs = null
  }

  /**
   * Removes the local directories that are used for Delta caching.
   */
  def removeLocalDirectories(): Unit = synchronized {
    cacheLocalDirs.foreach(removeLocalDirectory)
  }

  /**
   * Removes the given local directory that is used for caching.
   */
  def removeLocalDirectory(path: File): Unit = synchronized {
    if (path.isDirectory && path.exists) {
      try {
        Utils.deleteRecursively(path)
        // The directory is already gone, so it is dropped from Spark's shutdown-delete list.
        if (ShutdownHookManager.hasShutdownDeleteDir(path)) {
          ShutdownHookManager.removeShutdownDeleteDir(path)
        }
      } catch {
        case e: Exception =>
          logError(s"Exception while deleting local spark dir: $path", e)
      }
    }
  }

  /**
   * Create a new local directory that stores locality assignments. There should be a single active
   * owner of the cache directories at any point in time.
   */
  def createLocalityAssignmentsDirectory(): File = {
    // Only the first cache local directory is used.
    createLocalSubdirs(LOCALITY_ASSIGNMENTS_PREFIX).headOption.getOrElse {
      // createLocalSubdirs should have thrown exceptions if it weren't able to create one
      throw new IOException("Failed to get a cache local directory with " +
          s"$LOCALITY_ASSIGNMENTS_PREFIX prefix from the empty list.")
    }
  }

  /**
   * Create a new local directory that stores the metadata cache. There should be a single active
   * owner of the cache directories at any point in time.
   */
  def createMetadataCacheDirectory(): File = {
    createLocalSubdirs(METADATA_CACHE_PREFIX).headOption.getOrElse {
      // createLocalSubdirs should have thrown exceptions if it weren't able to create one
      throw new IOException("Failed to get a cache local directory with " +
        s"$METADATA_CACHE_PREFIX prefix from the empty list.")
    }
  }

  /**
   * Returns a hash for the basePath to use as `basePathKey` for [[getFileSplitKey]].
   *
   * Multiple tables with the same basePath will result in the same value here.
   */
  def getBasePathKey(basePath: String): Int = {
    // Murmur3 over the UTF-16 chars, so equal basePath strings always give equal keys.
    Hashing.murmur3_32.newHasher.putUnencodedChars(basePath).hash().asInt()
  }

  /**
   * Returns a 64-bit hash for the file split given the file's full path, start, and end offset.
   * The returned hash is deterministically formed by using the high-32 bits of `basePathKey`
   * and the low-32 bits formed from hashing the other parameters.
   *
   * The idea is that, for files in the same table (same `basePath`), we want files under the same
   * relative path to hash to adjacent values so they may get sequential node assignments. And if
   * the same file under the same table gets revisited, it should hash to the same value to get the
   * same node assignment.
   *
   * When `basePath` is a proper prefix of `filePath`, the relative path and split params are hashed
   * with CRC32; otherwise the full path and split params are hashed with Guava's Murmur3.
   *
   * @param filePath Full file path of a split.
   * @param start Start offset of a split.
   * @param length Length of split.
   * @param basePath BasePath of the table containing file; should be provided for consistency.
   * @param basePathKey Alternatively, if basePath isn't provided, the basePathKey may be directly
   *                    computed via [[getBasePathKey]].
   */
  def getFileSplitKey(
      filePath: String,
      start: Long,
      length: Long,
      basePath: Option[String],
      basePathKey: Option[Int]): Long = {
    val fileHash0 = basePath match {
      // Only the lengths are compared, and the length check is always true. Any basePath strictly
      // shorter than filePath takes this branch, and the characters after basePath.length are
      // hashed. An equal or longer basePath falls through to Murmur3 on the full path.
      case Some(basePath) if basePath.length >= 0 && basePath.length < filePath.length =>
        val pathToHash = filePath.substring(basePath.length)
        val crc32 = new CRC32
        crc32.update(pathToHash.getBytes)
        // start and then length are fed to the CRC as 16 little-endian bytes. Changing the order
        // or byte order changes every key.
        crc32.update(
          ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(start).putLong(length)
            .array())
        // At this point, CRC32.getValue() contains a 32-bit value in its low bits.
        crc32.getValue.asInstanceOf[Int]
      case _ =>
        Hashing.murmur3_32.newHasher.putUnencodedChars(filePath).putLong(start).putLong(length)
          .hash().asInt()
    }
    // Combine with basePathKey if it's set.
    (basePathKey.getOrElse(0).asInstanceOf[Long] << 32) | (0xffffffffL & fileHash0.asInstanceOf[Long])
  }

}
