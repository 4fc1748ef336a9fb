package com.nortevik.service

import com.nortevik.spark.util.SparkClientContext
import org.apache.spark.SparkExceptionEdge.SparkRuntimeException
import org.apache.spark.util.{UtilsEdge => Utils}

object DBUtils extends DBUtilsV1 {

  /**
   * Resolved once on first use, so later changes to client mode are not seen.
   */
  private lazy val dbutils = getDBUtils

  /**
   * Loaded by name so this object links without the proxy class. If the class is absent, the first
   * access throws SparkRuntimeException.
   */
  private[service] lazy val replDBUtils: DBUtilsV1 = try {
    Utils.classForName("com.nortevik.service.ReplDBUtilsV1Proxy")
      .newInstance()
      .asInstanceOf[DBUtilsV1]
  } catch {
    case _: ClassNotFoundException =>
      throw new SparkRuntimeException(
        "_LEGACY_ERROR_TEMP_DBR_0129", messageParameters = Map.empty)
  }

  private[service] def getDBUtils: DBUtilsV1 = {
    // Client mode wins. Otherwise the reflectively loaded proxy is used, which may throw.
    if (SparkClientContext.clientEnabled) {
      SparkClientDBUtils
    } else {
      replDBUtils
    }
  }

  // -----------------------------------------------------------------------
  // All method implementations delegate to the dbutils implementation.
  // Important: all methods must not hardcode any dbutils implementation.
  // Added methods to the interface must follow that same rule.
  // -----------------------------------------------------------------------

  override def widgets: WidgetsUtils = dbutils.widgets

  override def meta: MetaUtils = dbutils.meta

  override def notebook: NotebookUtils = dbutils.notebook

  override def preview: Preview = dbutils.preview

  override def library: LibraryUtils = dbutils.library

  override def secrets: SecretUtils = dbutils.secrets

  override def fs: DbfsUtils = dbutils.fs

  override def credentials: DatabricksCredentialUtils = dbutils.credentials

  override def jobs: JobsUtils = dbutils.jobs

  def getSecretValue(scope: String, key: String): String = {
    dbutils.secrets.get(scope = scope, key = key)
  }

  // Scope entries are read reflectively, so plain names and scope objects both work.
  def listScopes(): Seq[String] = {
    dbutils.secrets.listScopes().map(
      _ match {
        case x:String => x
        // getDeclaredMethod does not find inherited methods. An entry whose own class does not
        // declare getName fails with a reflection exception.
        case x => x.getClass.getDeclaredMethod("getName").invoke(x).asInstanceOf[String]
      }
    )
  }

  // Secret entries are read reflectively, so plain keys and metadata objects both work.
  def list(scope: String): Seq[String] = {
    dbutils.secrets.list(scope = scope).map(
      _ match {
        case x:String => x
        // As with scopes, key must be declared on the entry's own class, not inherited.
        case x => x.getClass.getDeclaredMethod("key").invoke(x).asInstanceOf[String]
      }
    )
  }
}
