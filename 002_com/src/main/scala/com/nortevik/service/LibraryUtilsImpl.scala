/*
 * Implements library utilities by wrapping each call in a LibraryRequest. The request is sent
 * through the current session's client as a dbutils operation, and the matching field of the
 * library response is unwrapped. Restarting Python is not supported and throws.
 */
package com.nortevik.service

import scala.collection.JavaConverters._

import org.apache.spark.SparkExceptionEdge.SparkUnsupportedOperationException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.plans.logical.dbutils.{DbUtilsOperation, LibraryRequest}
import org.apache.spark.sql.catalyst.plans.logical.dbutils.LibraryRequest.{Install, InstallPyPI, List}

object LibraryUtilsImpl extends LibraryUtils with Logging {

  import scala.language.implicitConversions
  /**
   * Wraps any value in Some wherever an Option is expected, so plain arguments can be passed to
   * the request builders.
   */
  implicit def toOption[T](t: T): Option[T] = Some(t)
  override def install(path: String): Boolean = {
    val req = LibraryRequest().withInstall(Install(path))
    // Each Option along the response is unwrapped with get, so a missing field throws
    // NoSuchElementException instead of returning false.
    execute(req).response.installResp.get.res.get
  }

  override def installPyPI(
        pypiPackage: String,
        version: String,
        repo: String,
        extras: String): Boolean = {
    val req = LibraryRequest().withInstallPypi(InstallPyPI(pypiPackage, version, repo, extras))
    execute(req).response.installPypiResp.get.res.get
  }

  override def list(): java.util.List[String] = {
    val req = LibraryRequest().withList(List())
    execute(req).response.listResp.get.res.asJava
  }

  override def restartPython(): Unit = {
    throwUnsupportedException("restartPython")
  }

  private def execute(request: LibraryRequest) = {
    val resp = SparkClientManager.getForCurrentSession().dbutilsOperation(
      DbUtilsOperation().withLibraryRequest(request))
    resp.response.libraryResponse.get
  }

  private def throwUnsupportedException(methodName: String) = {
    throw new SparkUnsupportedOperationException(
      errorClass = "_LEGACY_ERROR_TEMP_DBR_0187",
      messageParameters = Map("methodName" -> s"$methodName"))
  }
}
