/*
 * Checks that library calls made through the client-side dbutils reach the session's
 * FakeSparkClient as dbutils library operations, and that restarting Python fails with a Spark
 * error class.
 */
package com.nortevik.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkThrowable
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.dbutils.{DbUtilsOperation, LibraryRequest}

/**
 * Library calls of the client-mode dbutils go to the cluster as dbutils operations of the session's
 * client.
 */
class LibraryUtilsImplSuite {

  @Test
  def installsAndListsThroughTheClient(): Unit = {
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .getOrCreate()
    try {
      // The answer depends on the kind of library request. An install gets a true result and any
      // other request gets a list holding a.jar, so both calls below can be checked against fixed
      // values.
      val client = new FakeSparkClient(spark, dbutilsAnswer = op => {
        val lib = op.getLibraryRequest.request
        val resp = if (lib.isInstall) {
          LibraryRequest.Response().withInstallResp(LibraryRequest.Install.Response(Some(true)))
        } else {
          LibraryRequest.Response().withListResp(LibraryRequest.List.Response(Seq("a.jar")))
        }
        DbUtilsOperation.Response().withLibraryResponse(resp)
      }).install()
      assertTrue(SparkClientDBUtils.library.install("dbfs:/x.jar"))
      assertEquals(java.util.Arrays.asList("a.jar"), SparkClientDBUtils.library.list())
      // The install is the first request recorded, so its path must be the one passed to install
      // above.
      assertEquals(Some("dbfs:/x.jar"), client.requests.head.asInstanceOf[DbUtilsOperation]
        .getLibraryRequest.getInstall.path)
      val e = assertThrows(classOf[Exception], () => LibraryUtilsImpl.restartPython())
      assertEquals("_LEGACY_ERROR_TEMP_DBR_0187", e.asInstanceOf[SparkThrowable].getErrorClass)
    } finally {
      // Runs even when an assertion fails, so the client installed above is not left in place for
      // later tests.
      SparkClientManager.resetForTesting()
      spark.stop()
    }
  }
}
