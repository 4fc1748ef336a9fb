package com.nortevik.unity

import org.apache.hadoop.fs.Path

/**
 * Path handling of the catalog that a deployment can replace, loaded by class name.
 */
trait UnityCatalogUtils {
  /**
   * The location in the form the catalog compares locations in, or the input unchanged when it
   * cannot be parsed.
   */
  def normalizePathStringSafely(tableLocation: String): String

  /**
   * The path in the same normalized form, with the scheme of the default file system when it
   * has none.
   */
  def normalizePath(path: Path): Path = new Path(normalizePathStringSafely(path.toString))
}
