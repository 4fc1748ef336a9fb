/*
 * Serves paths whose scheme carries the "cpfs-" prefix by stripping that prefix and forwarding
 * each call to a delegate file system for the underlying scheme. initialize must run once before
 * any other call: it builds a private copy of the Hadoop configuration with caching turned off and
 * passthrough credential settings added, obtains the delegate, and rejects it unless its class,
 * after any metrics wrappers are removed, is in the configured list. Paths going in are unwrapped
 * by resolve; statuses and the working directory coming back are re-wrapped so callers keep seeing
 * prefixed paths.
 */
package com.nortevik.sql.acl.fs

import java.net.URI

import com.nortevik.spark.DatabricksSparkConf
import com.nortevik.spark.metrics.FileSystemWithMetrics
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs._
import org.apache.hadoop.fs.permission.FsPermission
import org.apache.hadoop.util.Progressable

import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.{SparkConf, SparkEnv}
import org.apache.spark.api.python.PythonSecurityUtils
import org.apache.spark.deploy.{SparkHadoopUtilEdge => SparkHadoopUtil}

/**
 * A Hadoop file system that strips its prefix from paths and delegates to the underlying
 * file system, configured with the session's passthrough credentials.
 */
class CredentialPassthroughFileSystem extends FileSystem {
  import CredentialPassthroughFileSystem._

  /**
   * The prefixed URI given to initialize, returned as is by getUri.
   */
  protected var uri: URI = _

  /**
   * Read when the instance is constructed, so a SparkEnv must already exist at that point.
   */
  private val sparkConf: SparkConf = SparkEnv.get.conf

  /**
   * Stays null until initialize; that null also lets initialize detect a second call.
   */
  protected var delegate: FileSystem = _

  @scala.annotation.tailrec
  private def unwrapFileSystem(fs: FileSystem): FileSystem = {
    // Peels nested FileSystemWithMetrics layers one at a time, so a metrics wrapper around a
    // metrics wrapper around an S3 file system yields the S3 file system.
    fs match {
      case fswm: FileSystemWithMetrics =>
        unwrapFileSystem(fswm.getWrappedFs)
      case fs => fs
    }
  }

  /**
   * Compares the canonical class name of the innermost file system with the list from
   * PythonSecurityUtils, and throws that class's exception when the name is absent.
   */
  protected def checkAllowedFileSystem(fs: FileSystem, uri: URI): Unit = {
    val fsClass = unwrapFileSystem(fs).getClass.getCanonicalName
    val trustedFileSystems = PythonSecurityUtils.getTrustedFileSystems(sparkConf)

    if (!trustedFileSystems.contains(fsClass)) {
      throw PythonSecurityUtils.fileSystemSafetyException(
        uri.toString, fsClass, trustedFileSystems)
    }
  }

  def getDelegate: FileSystem = delegate

  ///////////////////////////////////
  // Initialization and Termination
  ///////////////////////////////////

  override def initialize(_uri: URI, _conf: Configuration): Unit = {
    if (delegate != null) {
      throw new IllegalStateException("File system should not be initialized multiple times")
    }

    this.uri = _uri
    val originalUri = CredentialPassthroughFileSystem.resolve(_uri)

    // Copying keeps the settings below off the caller's configuration.
    val enhancedConf = new Configuration(_conf)
    // Disable file system caching for the underlying scheme.
    Option(originalUri.getScheme).foreach { scheme =>
      // With caching off, FileSystem.get builds a new instance from enhancedConf rather than
      // returning a shared one that was built without these credentials.
      enhancedConf.set(s"fs.$scheme.impl.disable.cache", "true")
      enhancedConf.set(s"fs.$scheme.impl.disable.cache.original", "true")
      enhancedConf.set(s"fs.$scheme.impl.disable.cache.old", "true")
      // Disable caching of the S3 client as well.
      enhancedConf.set("databricks.s3.amazonS3Client.cache.enabled", "false")
    }

    // Must come before FileSystem.get so the delegate is created with the credential settings.
    setPassthroughConf(originalUri, enhancedConf, sparkConf)
    delegate = FileSystem.get(originalUri, enhancedConf)
    checkAllowedFileSystem(delegate, originalUri)
  }

  ///////////////////////////////////////////////////////////////////////////////
  // Methods that must be overridden because they aren't handled by the delegate
  ///////////////////////////////////////////////////////////////////////////////

  override def getUri(): URI = uri

  ///////////////////////////////////////////////////////////////////////////////
  // Methods that must be overridden to add path resolving/wrapping
  ///////////////////////////////////////////////////////////////////////////////

  override def open(f: Path, bufferSize: Int): FSDataInputStream = {
    // Every path-taking override unwraps through resolve, so a path without the prefix fails
    // before reaching the delegate.
    delegate.open(resolve(f), bufferSize)
  }

  override def create(
      f: Path,
      permission: FsPermission,
      overwrite: Boolean,
      bufferSize: Int,
      replication: Short,
      blockSize: Long,
      progress: Progressable): FSDataOutputStream = {
    delegate.create(
      resolve(f), permission, overwrite, bufferSize, replication, blockSize, progress)
  }

  override def append(f: Path, bufferSize: Int, progress: Progressable): FSDataOutputStream = {
    delegate.append(resolve(f), bufferSize, progress)
  }

  /**
   * Both source and destination must carry the prefix.
   */
  override def rename(src: Path, dst: Path): Boolean = {
    delegate.rename(resolve(src), resolve(dst))
  }

  override def delete(f: Path, recursive: Boolean): Boolean = {
    delegate.delete(resolve(f), recursive)
  }

  override def listStatus(f: Path): Array[FileStatus] = {
    delegate.listStatus(resolve(f)).map(s => getWrappedFileStatus(s))
  }

  override def setWorkingDirectory(newDir: Path): Unit = {
    delegate.setWorkingDirectory(resolve(newDir))
  }

  // Qualifying the working directory makes it absolute, so that it can be wrapped with the
  // prefix.
  override def getWorkingDirectory(): Path = wrapPath(delegate.makeQualified(
    delegate.getWorkingDirectory))

  override def mkdirs(f: Path, permission: FsPermission): Boolean = {
    delegate.mkdirs(resolve(f), permission)
  }

  override def getFileStatus(f: Path): FileStatus = {
    getWrappedFileStatus(delegate.getFileStatus(resolve(f)))
  }

  override def setTimes(f: Path, mtime: Long, atime: Long): Unit = {
    delegate.setTimes(resolve(f), mtime, atime)
  }

  override def truncate(f: Path, newLength: Long): Boolean = {
    delegate.truncate(resolve(f), newLength)
  }

  //////////////////////////////
  // Methods that must be pass through to delegate without exception.
  //////////////////////////////
  override def close(): Unit = {
    // Closes the delegate before the base class runs its own close.
    delegate.close()
    super.close()
  }

  override def copyFromLocalFile(
      delSrc: Boolean,
      overwrite: Boolean,
      src: Path,
      dst: Path): Unit = {
    // Only dst is unwrapped; src is a local path and goes through unchanged.
    delegate.copyFromLocalFile(delSrc, overwrite, src, resolve(dst))
  }

  override def copyToLocalFile(
      delSrc: Boolean,
      src: Path,
      dst: Path,
      useRawLocalFileSystem: Boolean): Unit = {
    // Here src is the prefixed path and dst is local.
    delegate.copyToLocalFile(delSrc, resolve(src), dst, useRawLocalFileSystem)
  }

  def resolve(file: Path): Path = CredentialPassthroughFileSystem.resolve(file)

  protected def getWrappedFileStatus(fs: FileStatus): FileStatus = {
    CredentialPassthroughFileSystem.getWrappedFileStatus(fs)
  }

  protected def wrapPath(old: Path): Path = CredentialPassthroughFileSystem.wrapPath(old)
}

/**
 * Supplies the "cpfs-" prefix to the shared wrapping helpers and builds the delegate's credential
 * configuration.
 */
object CredentialPassthroughFileSystem extends CredentialManagingFileSystemUtils {
  // Prepended to the scheme of wrapped paths.
  override val prefix = "cpfs-"

  /**
   * Sets the credential passthrough configuration for the given URI on the given conf, to be
   * used by the underlying file system.
   */
  private def setPassthroughConf(
      uri: URI,
      confToEnhance: Configuration,
      sparkConf: SparkConf): Unit = {
    // Applies the general passthrough settings first; the per-host keys below are added only when
    // the URI has a host.
    SparkHadoopUtil.setPassthroughConf(sparkConf, confToEnhance, true)

    Option(uri.getHost).foreach { host =>
      // The account is the host up to its first dot, e.g. acct.example.net gives acct; a host
      // without a dot is used whole.
      val account = if (host.contains(".")) {
        host.substring(0, host.indexOf("."))
      } else {
        host
      }

      // ADLS keys are per account, so only this account's token provider is changed.
      confToEnhance.set(s"fs.adl.account.$account.oauth2.access.token.provider.type",
        "CustomAccessTokenProvider")
      confToEnhance.set(s"fs.adl.account.$account.oauth2.access.token.custom.provider",
        sparkConf.get(DatabricksSparkConf.PythonSecurity.ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME))

      // Setup for abfs
      confToEnhance.set(
        s"fs.azure.account.auth.type.$account.dfs.core.windows.net", "CustomAccessToken")
      // The abfs keys also use the account name, while the s3a key below uses the full host as the
      // bucket name.
      confToEnhance.set(
        s"fs.azure.account.custom.token.provider.class.$account.dfs.core.windows.net",
        sparkConf.get(DatabricksSparkConf.PythonSecurity.ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME))

      // Setup for s3a. Each s3a bucket can use a different credential provider.
      confToEnhance.set(
        s"fs.s3a.bucket.$host.aws.credentials.provider",
        sparkConf.get(DatabricksSparkConf.PythonSecurity.S3A_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME))
    }
  }
}
