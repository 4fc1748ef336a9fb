package com.nortevik.sql.cloudfiles.utils

import org.apache.hadoop.fs.{FileSystem, Path}

import com.nortevik.sql.transaction.tahoe.SerializableFileStatus

/**
 * Path helpers shared by the path processors of cloud files sources.
 */
trait PathUtils {

  /**
   * Whether the path rewrites, a map from a "bucket/key" prefix to the path that replaces it,
   * hold a string for every prefix and every replacement.
   */
  def validatePrefixMap(prefixMap: Map[String, String]): Boolean =
    prefixMap.forall { case (prefix, replacement) => prefix != null && replacement != null }

  /**
   * The bucket (or container) and the key of a listed file, as the source's path globs match them
   * in "bucket/key": the key is the file's path without the scheme, authority and leading "/".
   */
  def retrieveBucketAndKey(
      fs: FileSystem,
      qualifiedPath: Path,
      bucketOrContainer: String,
      keyPrefix: String,
      fileStatus: SerializableFileStatus): (String, String) = {
    (bucketOrContainer, new Path(fileStatus.path).toUri.getPath.stripPrefix("/"))
  }
}

/**
 * The path helpers that cloud files options use. The path processor of file events,
 * com.nortevik.sql.rocksdb.serde.PathProcessor, extends the same PathUtils.
 */
object PathProcessor extends PathUtils with Serializable
