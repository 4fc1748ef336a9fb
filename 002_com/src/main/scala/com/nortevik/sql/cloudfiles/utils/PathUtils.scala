package com.nortevik.sql.cloudfiles.utils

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
}

/**
 * The path helpers that cloud files options use. The path processor of file events,
 * com.nortevik.sql.rocksdb.serde.PathProcessor, extends the same PathUtils.
 */
object PathProcessor extends PathUtils with Serializable
