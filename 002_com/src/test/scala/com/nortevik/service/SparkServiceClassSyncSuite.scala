/*
 * Checks that shadeAndSync renames a client class by inserting a session infix into its name and
 * writes the renamed class file into the REPL output directory. The infix is "$client", then the
 * first ten characters of the UUID with its dashes removed, then "$$".
 */
package com.nortevik.service

import java.io.File
import java.nio.file.Files
import java.util.UUID

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.DatabricksSQLConf

/**
 * An anonymous class of the client is renamed with the session infix and its class file is
 * written to the REPL class directory.
 */
class SparkServiceClassSyncSuite {

  @Test
  def shadesAnAnonymousClassIntoTheReplDir(): Unit = {
    val replDir = Files.createTempDirectory("repl").toFile
    val spark = SparkSession.builder()
      .master("local[1]")
      .appName("SparkServiceClassSyncSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.databricks.service.server.enabled", "false")
      .config("spark.repl.class.outputDir", replDir.getAbsolutePath)
      .config(DatabricksSQLConf.SPARK_SERVICE_CLIENT_SYNC_ANONYMOUS_FUNCTIONS.key, "true")
      .getOrCreate()
    try {
      // An anonymous class of this suite, the kind that the anonymous-function sync setting
      // covers.
      val anon = new Serializable {}
      val uuid = UUID.randomUUID().toString
      val shaded = SparkServiceClassSync.shadeAndSync(anon.getClass, uuid)
      // For example, a UUID beginning 1a2b3c4d-5e6f gives the infix $client1a2b3c4d5e$$.
      val infix = "$client" + uuid.replace("-", "").take(10) + "$$"
      assertTrue(shaded.getName.contains(infix), shaded.getName)
      // The class file path mirrors the binary name, with each package dot becoming a directory.
      assertTrue(
        new File(replDir, shaded.getName.replace(".", "/") + ".class").isFile, shaded.getName)
    } finally {
      spark.stop()
    }
  }
}
