/*
 * Checks that with the client flag on, DBUtils serves fs calls on a local temp directory and
 * secret calls through a test workspace API server, while widgets fail with a fixed error class.
 * The session gets the server's address and token before the flag is set, and the finally block
 * clears the flag and stops both the session and the server.
 */
package com.nortevik.service

import java.nio.file.Files

import com.nortevik.spark.util.SparkClientContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkThrowable
import org.apache.spark.sql.SparkSession

/**
 * In client mode dbutils serves fs, secrets and library (LibraryUtilsImplSuite) only.
 */
class DBUtilsSuite {

  @Test
  def clientModeServesFsAndSecretsOnly(): Unit = {
    // The server is started with token t, the same token the session config passes below, and
    // holds one secret, v, under scope s and key k.
    val api = new WorkspaceApiStandIn("t", Nil).start()
    api.putSecret("s", "k", "v".getBytes("UTF-8"))
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.databricks.service.address", api.address)
      .config("spark.databricks.service.token", "t")
      .getOrCreate()
    // clientEnabled is global, so it is set back in finally to keep later tests out of client
    // mode.
    SparkClientContext.clientEnabled = true
    try {
      val dir = Files.createTempDirectory("dbutils").toFile.getAbsolutePath
      DBUtils.fs.put(s"$dir/a.txt", "x")
      assertEquals(Seq("a.txt"), DBUtils.fs.ls(dir).map(_.name))
      assertEquals("v", DBUtils.getSecretValue("s", "k"))
      assertEquals(Seq("s"), DBUtils.listScopes())
      assertEquals(Seq("k"), DBUtils.list("s"))
      // Merely reading widgets throws; its error class is checked below.
      val e = assertThrows(classOf[Exception], () => DBUtils.widgets)
      assertEquals("_LEGACY_ERROR_TEMP_DBR_0249", e.asInstanceOf[SparkThrowable].getErrorClass)
    } finally {
      SparkClientContext.clientEnabled = false
      spark.stop()
      api.stop()
    }
  }
}
