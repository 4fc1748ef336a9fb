package com.nortevik.sql.managedcatalog

import java.net.URI
import java.util.Locale

import scala.util.control.NonFatal

import com.nortevik.unity.UnityCatalogUtils
import org.apache.hadoop.fs.Path

/**
 * Performs the following to normalize the path string:
 *  - Normalizes the path string to path string scheme. Eg;
 *    - Schemes s3,s3a,s3n -> s3
 *    - Schemes abfs,abfss -> abfss
 *  - Lower-cases the host.
 *  - Normalizes the path safely. If normalization fails, it returns the original path string.
 */
case class UnityCatalogUtilsImpl() extends UnityCatalogUtils with UCFileSystemHelper {

  override def normalizePathStringSafely(tableLocation: String): String = {
    try {
      val uri = new Path(tableLocation).toUri
      // If the path has no scheme, fall back to the scheme of the default FS.
      val uriScheme = Option(uri.getScheme).getOrElse(this.defaultFsName)
      val lowerCasedScheme = uriScheme.toLowerCase(Locale.ROOT)
      val scheme = UnityCatalogUtilsImpl.schemeMapping.getOrElse(lowerCasedScheme,
        lowerCasedScheme)
      val path = uri.getPath
      val query = uri.getQuery
      val fragment = uri.getFragment
      // Without a parsable host the authority is copied as is, not lower-cased.
      val normalizedPath = if (uri.getHost == null) {
        val authority = uri.getAuthority
        new Path(new URI(scheme, authority, path, query, fragment))
      } else {
        val userInfo = uri.getUserInfo
        val host = Option(uri.getHost).map(_.toLowerCase(Locale.ROOT)).orNull
        // Port is -1 when absent, which the URI constructor omits.
        val port = uri.getPort
        new Path(new URI(scheme, userInfo, host, port, path, query, fragment))
      }
      normalizedPath.toString
    } catch {
      // Any non-fatal parse or build failure returns the input unchanged.
      case NonFatal(_) => tableLocation
      // Intentionally pass-through invalid path without throwing exception
    }
  }
}

object UnityCatalogUtilsImpl {

  /**
   * Keys must be lower-case, since lookups use the lower-cased scheme.
   */
  val schemeMapping = Map[String, String](
    "s3" -> "s3",
    "s3a" -> "s3",
    "s3n" -> "s3",
    "abfss" -> "abfss",
    "abfs" -> "abfss",
    "gs" -> "gs",
    "uc-deltasharing" -> "uc-deltasharing",
    "stage" -> "stage")
}
