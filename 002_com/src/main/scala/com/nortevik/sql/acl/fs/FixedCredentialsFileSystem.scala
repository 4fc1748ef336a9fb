package com.nortevik.sql.acl.fs

import java.net.URI

import com.nortevik.unity.UnityConf
import org.apache.hadoop.fs._
import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkContext
import org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException
import org.apache.spark.deploy.{SparkHadoopUtilEdge => SparkHadoopUtil}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.SparkContextEdge._

/**
 * A [[FileSystem]] which accepts a set of credentials and options, and passes it on to an actual
 * FS, to do the work. The credentials and options are passed on to the delegate FS using a
 * scheme (fcfs-) and Hadoop conf manipulation.
 */
class FixedCredentialsFileSystem extends CredentialPassthroughFileSystem {
  protected override def checkAllowedFileSystem(fs: FileSystem, uri: URI): Unit = {
    val scheme = uri.getScheme()

    // After the parent check, the file system also needs to be supported by FCFS
    super.checkAllowedFileSystem(fs, uri)

    // Called with the resolved URI from initialize, so only bare schemes are accepted here; a
    // scheme still carrying the fcfs- prefix fails.
    if (!FixedCredentialsFileSystem.isSupportedUriScheme(scheme, false)) {
      throw new SparkUnsupportedOperationException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0199",
        messageParameters = Map("scheme" -> String.valueOf(scheme)))
    }
  }

  override def initialize(_uri: URI, _conf: Configuration): Unit = {
    // A non-null delegate means initialize already ran; a second call would replace the delegate
    // built with this query's credentials.
    if (delegate != null) {
      throw new IllegalStateException("File system should not be initialized multiple times")
    }
    // This instance keeps the wrapped fcfs- URI, while the delegate below is built from the
    // resolved one.
    this.uri = _uri
    val originalUri = FixedCredentialsFileSystem.resolve(_uri)
    val enhancedConf = new Configuration(_conf)
    // Disable the cache so that a new FileSystem instance is always created and initialized.
    Option(originalUri.getScheme).foreach { scheme =>
      // FileSystem.get caches instances by scheme and authority, so without these keys it could
      // return a delegate built with other credentials.
      enhancedConf.set(s"fs.${scheme}.impl.disable.cache", "true")
      enhancedConf.set(s"fs.${scheme}.impl.disable.cache.original", "true")
      enhancedConf.set(s"fs.${scheme}.impl.disable.cache.old", "true")
      enhancedConf.set("databricks.s3.amazonS3Client.cache.enabled", "false")
    }

    // Must run before FileSystem.get so the copied per-query keys reach the delegate's
    // configuration.
    FixedCredentialsFileSystem.setConfigurations(enhancedConf, SQLConf.get)
    // Undo the propagation of Unity Credentials Scope related Hadoop confs.
    if (UnityConf.isScopeEnabled) {
      SparkHadoopUtil.undoUnityCredentialsScopeConfigurations(enhancedConf, Option(
        originalUri.getScheme))
    }

    delegate = FileSystem.get(originalUri, enhancedConf)
    checkAllowedFileSystem(delegate, originalUri)
  }

  // Override to configure the resolution logic between backing FS and the outer FS
  override def resolve(file: Path): Path = FixedCredentialsFileSystem.resolve(file)

  override protected def getWrappedFileStatus(fs: FileStatus): FileStatus =
    FixedCredentialsFileSystem.getWrappedFileStatus(fs)

  override protected def wrapPath(old: Path): Path = {
    FixedCredentialsFileSystem.wrapPath(old)
  }
}

object FixedCredentialsFileSystem extends CredentialManagingFileSystemUtils {
  override val prefix = "fcfs-"

  val CONF_PREFIX = "spark.hadoop.fcfs."

  val QUERY_ID = "queryId"

  val QUERY_ID_KEY = CONF_PREFIX + QUERY_ID

  private def setConfigurations(conf: Configuration, sqlConf: SQLConf): Unit = {
    import scala.collection.JavaConverters._
    // Precedence: the Hadoop conf, then the active SparkContext's local property, then the SQL
    // conf.
    val queryId = Option(conf.get(QUERY_ID_KEY))
      .orElse(SparkContext.getActive.flatMap(sc => Option(sc.getLocalProperty(QUERY_ID_KEY))))
      .getOrElse(sqlConf.getConfString(QUERY_ID_KEY, null))

    // After getting the actual queryId, we copy all configurations with that query id prefix
    // to be the actual configuration. e.g., if the queryId is 123, we copy the value of
    // "spark.hadoop.fcfs.123.fs.s3a.access.key" to "fs.s3a.access.key"
    conf.getValByRegex(s"$CONF_PREFIX$queryId.*").asScala.foreach { case (k, v) =>
      // Copied keys overwrite any value already set under the unprefixed name.
      conf.set(k.stripPrefix(s"$CONF_PREFIX$queryId."), v)
    }
  }

  /**
   * Wraps and qualifies the input path so it can be accessed through the
   * FixedCredentialsFileSystem.
   */
  override def resolveAndWrapPath(path: String, spark: SparkSession): String = {
    import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf._
    // Paths that already carry a special prefix are returned unchanged, so wrapping is never
    // applied twice.
    if (
      spark.sessionState.conf.getConf(DELTA_COPY_INTO_REWRITE_SOURCE_PATH) &&
        !startsWithSpecialPrefix(path)
    ) {
      val hadoopConf = spark.sparkContext.hadoopConfiguration
      val uri = FileSystem.getDefaultUri(hadoopConf).resolve(path)
      FixedCredentialsFileSystem.wrapPath(uri.toString)
    } else {
      path
    }
  }

  private val s3Schemes = Set("s3", "s3a", "s3n")
  /**
   * Holds each bare scheme and its prefixed form, e.g. "s3a" and "fcfs-s3a".
   */
  private val s3SchemesFCFS = s3Schemes.flatMap(s => Seq(s, prefix + s))
  private val azureBlobSchemes = Set("wasb", "wasbs")
  private val azureBlobSchemesFCFS = azureBlobSchemes.flatMap(s => Seq(s, prefix + s))
  private val azureAdlsGen2Schemes = Set("abfs", "abfss")
  private val azureAdlsGen2SchemesFCFS = azureAdlsGen2Schemes.flatMap(s => Seq(s, prefix + s))

  def isS3Scheme(scheme: String, withPrefix: Boolean = true): Boolean = {
    s3Schemes.contains(scheme) || (withPrefix && s3SchemesFCFS.contains(scheme))
  }

  def isAzureBlobScheme(scheme: String, withPrefix: Boolean = true): Boolean = {
    azureBlobSchemes.contains(scheme) || (withPrefix && azureBlobSchemesFCFS.contains(scheme))
  }

 def isAdlsGen2Scheme(scheme: String, withPrefix: Boolean = true): Boolean = {
    azureAdlsGen2Schemes.contains(scheme) || (
      withPrefix && azureAdlsGen2SchemesFCFS.contains(scheme)
    )
  }

  def isAzureScheme(scheme: String, withPrefix: Boolean = true): Boolean = {
    isAzureBlobScheme(scheme, withPrefix) || isAdlsGen2Scheme(scheme, withPrefix)
  }

  def isSupportedUriScheme(scheme: String, withPrefix: Boolean): Boolean = {
    isS3Scheme(scheme, withPrefix) || isAzureScheme(scheme, withPrefix)
  }
}
