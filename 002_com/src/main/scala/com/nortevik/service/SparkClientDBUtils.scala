/*
 * Client-mode DBUtilsV1 that binds fs, secrets and library to concrete objects. Every other
 * accessor throws an unsupported-operation error naming the utility that was accessed.
 */
package com.nortevik.service

import org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException

/**
 * Client-mode implementation. Only fs, secrets and library work, and every other utility throws on
 * access.
 */
object SparkClientDBUtils extends DBUtilsV1 {
  val fs: FSUtils.type = FSUtils
  val secrets: SecretUtilsImpl.type = SecretUtilsImpl
  val library: LibraryUtilsImpl.type = LibraryUtilsImpl

  override def widgets: WidgetsUtils = throwUnsupportedException("widgets")

  override def meta: MetaUtils = throwUnsupportedException("meta")

  override def notebook: NotebookUtils = throwUnsupportedException("notebook")

  override def preview: Preview = throwUnsupportedException("preview")

  override def credentials: DatabricksCredentialUtils =
    throwUnsupportedException("credentials")

  override def jobs: JobsUtils = throwUnsupportedException("jobs")

  /**
   * Uses its own error class, distinct from the one that FSUtils and LibraryUtilsImpl raise for
   * unsupported methods.
   */
  private def throwUnsupportedException(methodName: String) = {
    throw new SparkUnsupportedOperationException(
      errorClass = "_LEGACY_ERROR_TEMP_DBR_0249",
      messageParameters = Map("methodName" -> s"$methodName"))
  }
}
