package com.nortevik.sql.acl.fs

import com.nortevik.io.idbfs.IdbfsFileSystem
import com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ENABLE_DF_ACLS_FILE_ACCESS

import java.net.URI
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.sql.SparkSession

/**
 * Host a prefix "scheme" that can be wrapped around paths to signal that
 * credentials should be passed through.
 */
trait CredentialManagingFileSystemUtils {
  /** The prefix we wrap to */
  val prefix: String

  /**
   * Given a path, wrap it to be handled by credential passthrough fs.
   *
   * We don't perform path resolution prior to wrapping.
   */
  def wrapPath(old: Path): Path = {
    // Wrapping prepends to the scheme, so a path without one would give a malformed prefixed
    // string.
    assert(old.toUri.getScheme != null, "file scheme must be provided")
    new Path(wrapPath(old.toString))
  }

  def wrapPath(old: String): String = {
    if (!old.startsWith(prefix)) {
      // Don't resolve the old path here (e.g. by making it fully qualified), so that relative
      // paths stay relative. Wrapping an already wrapped path is a no op.
      s"$prefix$old"
    } else {
      old
    }
  }

  def startsWithSpecialPrefix(path: String): Boolean = {
    path.startsWith(CredentialPassthroughFileSystem.prefix) ||
      path.startsWith(FixedCredentialsFileSystem.prefix) ||
      path.startsWith(IdbfsFileSystem.SCHEME) ||
      path.startsWith(StagingFileSystem.SCHEME)
  }

  def resolveAndWrapPath(
      path: String,
      spark: SparkSession): String = {
    // Returned unchanged when file ACLs are off, when the path already carries a handled prefix,
    // or for dbfs paths inside a trusted block.
    if (!spark.sparkContext.getConf.get(ENABLE_DF_ACLS_FILE_ACCESS) ||
      startsWithSpecialPrefix(path) || // We will intercept CPFS and other URIs.
      (CheckFilePermissions.isTrusted && path.startsWith("dbfs:/"))) {
      return path
    }
    val hadoopConf = spark.sparkContext.hadoopConfiguration
    // Relative paths are resolved against the default URI, e.g. "tmp/x" against "dbfs:/" gives
    // "dbfs:/tmp/x", then "cpfs-dbfs:/tmp/x".
    val uri = FileSystem.getDefaultUri(hadoopConf).resolve(path)
    wrapPath(uri.toString)
  }

  def resolve(path: Path): Path = new Path(new URI(removePrefix(path.toUri)))

  def resolve(uri: URI): URI = new URI(removePrefix(uri))

  def getWrappedFileStatus(file: FileStatus): FileStatus = {
    // Mutates the given status in place and returns that same object.
    file.setPath(wrapPath(file.getPath))
    file
  }

  private def removePrefix(uri: URI): String = {
    if (!Option(uri.getScheme).exists(_.startsWith(prefix))) {
      throw new IllegalStateException(s"Invalid path for cpfs: $uri")
    }
    uri.toString.substring(prefix.length)
  }

  def isInstance(uri: URI, conf: Configuration): Boolean = {
    val scheme = uri.getScheme
    // A URI without a scheme is never treated as handled by this file system.
    if (uri.getScheme != null) {
      FileSystem.getFileSystemClass(scheme, conf) ==
        classOf[CredentialPassthroughFileSystem]
    } else {
      false
    }
  }
}
