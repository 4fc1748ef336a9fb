/*
 * Runs the personal staging PUT, GET and REMOVE commands in a runtime session that uses the
 * in-memory client class. Each command returns one row with the operation and the presigned URL.
 * The PUT and GET rows also carry headers and the local path. The test then talks to that URL
 * directly over plain HTTP, uploading between commands, because whether a PUT without overwrite
 * succeeds depends on whether the file is already there.
 */
package com.nortevik.sql.managedcatalog.command.personalstage

import java.net.{HttpURLConnection, URL}
import java.nio.charset.StandardCharsets
import java.util.UUID

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, Row, SparkSession}
import org.apache.spark.sql.catalyst.parser.ParseException

/**
 * PUT, GET and REMOVE of personal staging paths, run in a session of the runtime: the catalog
 * service hands out presigned URLs (here of its in-memory staging store on 127.0.0.1), and PUT
 * without OVERWRITE first asks the URL whether the file is there. A path outside the staging
 * area, or no local file, is refused as the statement is parsed.
 */
class PersonalStagingCommandsSuite {

  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("PersonalStagingCommandsSuite")
    .set("spark.ui.enabled", "false")
    .set("spark.databricks.unityCatalog.client.className",
      "com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient"))

  /**
   * Sends the body to the URL as an HTTP PUT and returns the status code; getResponseCode is the
   * call that waits for the reply.
   */
  private def upload(url: String, body: String): Int = {
    val connection = new URL(url).openConnection().asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("PUT")
    connection.setDoOutput(true)
    connection.getOutputStream.write(body.getBytes(StandardCharsets.UTF_8))
    connection.getOutputStream.close()
    connection.getResponseCode
  }

  @Test
  def putOfANewFileGivesAnUploadUrlAndRefusesToOverwriteIt(): Unit = {
    val spark = session()
    // A random UUID in the path keeps tests apart in the shared store.
    val path = s"stage://tmp/u/${UUID.randomUUID()}/f.csv"
    val rows = PersonalStagingPutCommand("/local/f.csv", path, overwrite = false).run(spark)
    assertEquals(1, rows.size)
    // The four columns are operation, URL, header map and local file; the map is matched with
    // wildcards because its type arguments are erased.
    val Row(operation: String, url: String, headers: Map[_, _], localFile: String) = rows.head
    assertEquals("PUT", operation)
    assertTrue(url.startsWith("http://127.0.0.1:"))
    assertTrue(headers.isEmpty)
    assertEquals("/local/f.csv", localFile)
    // The upload makes the file exist, so the next PUT without overwrite is refused.
    assertEquals(200, upload(url, "a,b"))

    val e = assertThrows(classOf[AnalysisException],
      () => PersonalStagingPutCommand("/local/f.csv", path, overwrite = false).run(spark))
    assertEquals("FILE_IN_STAGING_PATH_ALREADY_EXISTS", e.getErrorClass)
    // OVERWRITE skips the existence check.
    assertEquals(1,
      PersonalStagingPutCommand("/local/f.csv", path, overwrite = true).run(spark).size)
  }

  @Test
  def getAndRemoveGiveTheUrlOfThePath(): Unit = {
    val spark = session()
    val path = s"stage://tmp/u/${UUID.randomUUID()}/g.csv"
    val put = PersonalStagingPutCommand("/local/g.csv", path, overwrite = false).run(spark).head
    // Column 1 of the PUT row is the URL; the body x is what GET must read back.
    upload(put.getString(1), "x")

    val get = PersonalStagingGetCommand(path, "/local/copy.csv").run(spark).head
    // GET rows have four columns, with the local target path last.
    assertEquals(4, get.length)
    assertEquals("/local/copy.csv", get.getString(3))
    // Reading the GET URL returns the uploaded content; the source is closed even if the assertion
    // fails.
    val source = scala.io.Source.fromURL(get.getString(1))
    try assertEquals("x", source.mkString) finally source.close()

    val remove = PersonalStagingRemoveCommand(path).run(spark).head
    // REMOVE rows have three columns, with no local path, and the same URL that GET gave for the
    // path.
    assertEquals(3, remove.length)
    assertEquals(get.getString(1), remove.getString(1))
  }

  @Test
  def aBadStagingPathOrAnEmptyLocalFileIsRefused(): Unit = {
    val spark = session()
    val badPath = assertThrows(classOf[ParseException],
      () => spark.sql("PUT '/local/f.csv' INTO '/Users/me/f.csv'"))
    assertEquals("INVALID_STAGING_PATH", badPath.getErrorClass)
    assertTrue(badPath.getMessage.contains("/Users/me/f.csv"), badPath.getMessage)
    val noFile = assertThrows(classOf[ParseException],
      () => spark.sql("PUT '' INTO 'stage://tmp/u/f.csv'"))
    assertEquals("EMPTY_LOCAL_FILE_PATH", noFile.getErrorClass)
  }
}
