/*
 * Keeps a local log store that writes commit and checkpoint files through its parent store and
 * holds in-memory caches of commit and checkpoint attributes for each table, keyed by the table's
 * URI path. writeCommit fills both caches after a successful write, and writeLastCheckpoint
 * updates the checkpoint cache. The plain write methods drop a table's entries so that later reads
 * don't see stale attributes. getCachedTableInfo turns the cached attributes into JSON properties.
 * Every write runs under the instance lock, so a file write and its cache update are never
 * interleaved with another write on the same store.
 */
package com.nortevik.sql.transaction.tahoe.storage

import com.nortevik.sql.transaction.tahoe.{Checkpoints, SerializableFileStatus}
import com.nortevik.sql.transaction.tahoe.SnapshotHint._
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark.SparkConf

import java.util.concurrent.ConcurrentHashMap
import scala.collection.JavaConverters._

class LocalLogStoreEdge(sparkConf: SparkConf, hadoopConf: Configuration)
    extends LocalLogStore(sparkConf, hadoopConf) with LogStoreEdge {

  import LocalLogStoreEdge._

  /**
   * A cache that records the commit info of the delta tables, keyed by table path.
   */
  val commitInfoCache =
    new ConcurrentHashMap[String, DeltaCommitAttributes]().asScala

  /**
   * A cache that records the checkpoint info of the delta tables, keyed by table path.
   */
  val checkpointInfoCache =
    new ConcurrentHashMap[String, DeltaCheckpointAttributes]().asScala

  override def listFromUnsafe(path: Path, hadoopConf: Configuration): Iterator[FileStatus] = {
    listFrom(path, hadoopConf)
  }

  override def listKeysWithPrefix(
      path: Path,
      marker: Path,
      hadoopConf: Configuration): Iterator[FileStatus] = {
    // Prefix listing is not offered by this store; every call throws.
    throw new UnsupportedOperationException("listKeysWithPrefix is not supported")
  }

  override def writeCommit(
      commitFilePath: Path,
      hadoopConf: Configuration,
      actions: Iterator[String],
      commitAttributesOpt: Option[DeltaCommitAttributes],
      checkpointAttributesOpt: Option[DeltaCheckpointAttributes]): Option[FileStatus] = {
    this.synchronized {
      // With overwrite disabled, an existing commit file makes this throw before any cache is
      // touched.
      super.write(commitFilePath, actions, overwrite = false, hadoopConf)
      val fs = commitFilePath.getFileSystem(hadoopConf)
      val fileStatus = fs.getFileStatus(commitFilePath)
      // Cache a serializable file status that holds only the commit file name.
      val commitFileStatus = SerializableFileStatus
        .fromStatus(fileStatus)
        .copy(path = fileStatus.getPath.getName)
      val commitAttributesToCacheOpt = commitAttributesOpt
        .map(_.copy(commitFileStatus = Some(commitFileStatus)))
      // The commit file lies two levels below the table root, so /t/log/5.json gives the key for
      // /t.
      val tablePath = commitFilePath.getParent.getParent
      updateTableCache(tablePath, commitAttributesToCacheOpt, checkpointAttributesOpt)
      Some(fileStatus)
    }
  }

  override def writeLastCheckpoint(
      lastCheckpointPath: Path,
      checkpointInfo: DeltaCheckpointAttributes,
      hadoopConf: Configuration): Unit = {
    this.synchronized {
      val key = pathToCacheKey(lastCheckpointPath.getParent.getParent)
      try {
        super.write(lastCheckpointPath, Iterator(checkpointInfo.checkpointMetadataJson),
          overwrite = true, hadoopConf)
        // The entry is stored only after the file write succeeds; on failure the catch below drops
        // the stale entry instead.
        checkpointInfoCache(key) = checkpointInfo
      } catch {
        case e: Throwable =>
          // Remove the cached value if we see any error.
          checkpointInfoCache.remove(key)
          throw e
      }
    }
  }

  def getCachedTableInfo(path: Path): Option[Map[String, String]] = {
    val key = pathToCacheKey(path)
    // A table with checkpoint attributes but no commit attributes yields None, because lookup
    // starts from the commit cache.
    commitInfoCache.get(key).map { commitInfo =>
      val properties = Map(COMMIT_ATTRIBUTES_KEY -> JsonUtils.toJson(commitInfo))
      // Folding over the Option adds the checkpoint key only when that cache has an entry.
      checkpointInfoCache.get(key).foldLeft(properties) { (result, checkpointInfo) =>
        result ++ Map(CHECKPOINT_ATTRIBUTES_KEY -> JsonUtils.toJson(checkpointInfo))
      }
    }
  }

  private def updateTableCache(
      tablePath: Path,
      commitAttributesOpt: Option[DeltaCommitAttributes],
      checkpointAttributesOpt: Option[DeltaCheckpointAttributes]): Unit = {
    val key = pathToCacheKey(tablePath)
    commitAttributesOpt match {
      case Some(commitAttributesToCache) =>
        commitInfoCache(key) = commitAttributesToCache
        checkpointAttributesOpt.foreach { checkpointAttributesToCache =>
          // NOTE: Multiple threads may call this method at the same time, so we need to ensure
          // `checkpointInfoCache` won't be updated by an old version.
          val shouldReplace = checkpointInfoCache.get(key).forall { lastCheckpointAttributes =>
            lastCheckpointAttributes.version < checkpointAttributesToCache.version
          }
          if (shouldReplace) {
            checkpointInfoCache(key) = checkpointAttributesToCache
          }
        }
      case None =>
        // Checkpoint info without commit info is rejected; otherwise the cached entries for
        // this table are dropped.
        if (checkpointAttributesOpt.isDefined) {
          throw new IllegalArgumentException(s"Checkpoint info with no commit info")
        }
        // Passing no commit info invalidates both caches for the table.
        commitInfoCache.remove(key)
        checkpointInfoCache.remove(key)
    }
  }

  /**
   * This overload always invalidates the table's cached attributes after writing.
   */
  override def write(path: Path, actions: Iterator[String], overwrite: Boolean = false): Unit = {
    this.synchronized {
      super.write(path, actions, overwrite)
      updateTableCache(path.getParent.getParent, None, None)
    }
  }

  override def write(
      path: Path,
      actions: Iterator[String],
      overwrite: Boolean,
      hadoopConf: Configuration): Unit = {
    this.synchronized {
      super.write(path, actions, overwrite, hadoopConf)
      // A write of the last-checkpoint file keeps the cache, since it leaves the commit history
      // unchanged.
      if (path.getName != Checkpoints.LAST_CHECKPOINT_FILE_NAME) {
        updateTableCache(path.getParent.getParent, None, None)
      }
    }
  }
}

private[tahoe] object LocalLogStoreEdge {
  /**
   * Only the URI path is kept, so paths that differ only in scheme or authority share one cache
   * entry.
   */
  private[tahoe] def pathToCacheKey(tablePath: Path): String = tablePath.toUri.getPath
}
