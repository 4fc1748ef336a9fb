/*
 * Rebuilds the full path of a discovered file from an event's bucket and key. The setup-options
 * overload picks between two rules: join the key onto the configured directory, or infer the path
 * from the bucket, key and source settings. Inference applies the first matching prefix rewrite,
 * keeps the result if it is already absolute, and otherwise picks a URI scheme from the configured
 * queue or path type. Inferred non-local paths are registered with SAMRegistry for reads before
 * being returned.
 */
package com.nortevik.sql.rocksdb.serde

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.cloudfiles.options._
import com.nortevik.sql.cloudfiles.utils.PathUtils
import com.nortevik.unity.ClusterDefaultSAM
import com.nortevik.unity.Read
import com.nortevik.unity.SAMRegistry
import org.apache.hadoop.fs.Path

private[sql] trait PathProcessor extends Serializable {
  protected val prefixMap: Map[String, String]

  /**
   * Reconstructs the path of a discovered file from its bucket and key.
   */
  def getRewrittenPath(bucket: String, key: String): String

  /**
   * Reconstructs the path as a tuple for a discovered file.
   * Instead of returning the fullPath by combining the bucket and key, it provides the bucket
   * and object separately.
   */
  def getOriginalBucketAndKey(uriString: String): (String, String)
}

object PathProcessor extends PathUtils with Serializable {
  // Schemes that needs to be replaced:
  val S3A_SCHEME = "s3a"
  val ADLS_GEN2_SCHEME = "abfss"
  val GCS_SCHEME = "gs"
  val WASB_SCHEME = "wasbs"

  /** Get the original Path from an event. Must be either an [[AddFileEvent]] or [[CompleteEvent]]. */
  def getOriginalPath(
      event: FileEvent,
      options: CloudFilesSetupOptions): String = event match {
    case e: AddFileEvent =>
      getOriginalPath(e.bucket, e.key, options)
    case c: CompleteEvent =>
      getOriginalPath(c.bucket, c.key, options)
    case _ =>
      // Only add and complete events carry a bucket and key, so any other event type is rejected
      // here.
      throw new IllegalArgumentException("getOriginalPath only works with AddFileEvent or " +
        "CompleteEvent")
  }

  def getOriginalPath(
      bucket: String,
      key: String,
      options: CloudFilesSetupOptions): String = {
    val allowPrefixChange = options.sqlContext.sparkSession.sessionState.conf.getConf(
      DatabricksSQLConf.CLOUD_FILES_SOURCE_ALLOW_PREFIX_CHANGE)
    // With a path configured, the directory rule is used when the key lies under the key prefix,
    // e.g. key "in/x/f" with prefix "in/"; when prefix change is disallowed it is used even for
    // keys outside the prefix, which then throws in the three-argument overload.
    if (options.isPathProvided && (key.startsWith(options.keyPrefix) || !allowPrefixChange)) {
      getOriginalPath(key, options.keyPrefix, options.path)
    } else {
      getOriginalPath(
        key,
        bucket,
        options.loadAdlsEndpointSuffix _,
        options.loadBlobEndpointSuffix _,
        isPathProvided = false,
        keyPrefix = None,
        path = None,
        prefixMap = options.prefixMap,
        providedSqsUrl = options.providedSqsUrl,
        providedAqsName = options.providedAqsName,
        providedPubSubSubscription = options.providedPubSubSubscription,
        pathType = if (options.isPathProvided) {
          Some(options.pathType)
        } else {
          None
        }
      )
    }
  }

  def getOriginalPath(
      eventKey: String,
      eventBucket: String,
      loadAdlsEndpointSuffix: () => String,
      loadBlobEndpointSuffix: () => String,
      isPathProvided: Boolean,
      keyPrefix: Option[String],
      path: Option[String],
      prefixMap: Map[String, String],
      providedSqsUrl: Option[String],
      providedAqsName: Option[String],
      providedPubSubSubscription: Option[String],
      pathType: Option[CloudObjectStorePath]
  ): String = {
    if (isPathProvided) {
      // Both keyPrefix and path must be Some when isPathProvided is true, or get throws.
      getOriginalPath(eventKey, keyPrefix.get, path.get)
    } else {
      val bucketAndKey = s"$eventBucket/$eventKey"
      val rewritten = prefixMap.find {
        case (prefix, _) => bucketAndKey.startsWith(prefix)
      }.map { case (prefix, replacement) =>
        replacement + bucketAndKey.substring(prefix.length)
      }.getOrElse(bucketAndKey)
      val rewrittenPath = new Path(rewritten)
      // A rewrite that produced an absolute path is used as-is; only relative results need a
      // scheme and host.
      val finalPath = if (rewrittenPath.isAbsolute) {
        rewrittenPath
      } else if (providedSqsUrl.isEmpty && !pathType.contains(S3Path)) {
        if (providedAqsName.isEmpty && !pathType.contains(ABFSPath)) {
          if (providedPubSubSubscription.isEmpty && !pathType.contains(GCSPath)) {
            if (pathType.contains(WASBPath)) {
              new Path(s"$WASB_SCHEME://$eventBucket.${loadBlobEndpointSuffix()}/", eventKey)
            } else if (pathType.contains(LocalPath)) {
              new Path(s"/$eventKey")
            } else {
              throw new IllegalStateException("Cannot reconstruct path when none of `path`, " +
                "`cloudFiles.queueUrl` or `cloudFiles.queueName` can be found in the options.")
            }
          } else {
            new Path(s"$GCS_SCHEME://$eventBucket/", eventKey)
          }
        } else {
          new Path(s"$ADLS_GEN2_SCHEME://$eventBucket.${loadAdlsEndpointSuffix()}/", eventKey)
        }
      } else {
        new Path(s"$S3A_SCHEME://$eventBucket/", eventKey)
      }

      // isPathProvided is always false in this branch, so every non-local inferred path is
      // registered.
      if (!isPathProvided && !pathType.contains(LocalPath)) {
        SAMRegistry.registerSAM(Read, finalPath, ClusterDefaultSAM)
      }
      finalPath.toString
    }
  }

  def getOriginalPath(key: String, prefix: String, originalDir: String): String = {
    if (!key.startsWith(prefix)) {
      throw new IllegalArgumentException(s"Failed to obtain the original path, because the key " +
        s"$key doesn't have the prefix: $prefix.")
    }
    val dir = if (originalDir.endsWith("/")) originalDir else originalDir + "/"
    dir + key.stripPrefix(prefix)
  }
}
