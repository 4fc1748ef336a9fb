/*
 * Checks what QueryMetadataExporter.collectQueryMetadata returns for a query execution under the
 * session's settings. With metadata logging on and a sample rate of 1, a SQL query over a parquet
 * table yields its analyzed output and the one table it reads. A DataFrame query, or any query at
 * a sample rate of 0, yields only an unsupported reason, and with logging off the result is None.
 * The helper sets the settings, creates the shared table, runs the body and then unsets the
 * settings.
 */
package com.nortevik.sql.logging

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import com.nortevik.sql.serialization.protobuf.QueryMetadata.UnsupportedReason

/**
 * Metadata of a sampled query of the program's sessions: its output and the tables it reads, once
 * the query has redacted SQL text; other queries say why they are not described.
 */
class QueryMetadataExporterSuite {

  /**
   * The sample rate is set as a string. A redacted-SQL max length of 1000 is set as well; the
   * DataFrame case below shows that a query without redacted text gets NO_REDACTED_SQL_TEXT
   * instead of a description.
   */
  private def withMetadataConfs[T](sampleRate: Int)(f: SparkSession => T): T = {
    val spark = DatabricksTestSession.getOrCreate()
    val confs = Seq(
      DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_ENABLED.key -> "true",
      DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_SAMPLE_RATE.key -> s"$sampleRate",
      DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_REDACTED_SQL_MAX_LENGTH.key -> "1000")
    confs.foreach { case (k, v) => spark.conf.set(k, v) }
    // The table is created after the settings are set. IF NOT EXISTS lets every call and both
    // tests reuse the same table, which this suite never drops.
    spark.sql("CREATE TABLE IF NOT EXISTS qme_t (a INT, b STRING) USING parquet")
    // The finally unsets exactly the keys set above, even when f throws, so a failed assertion
    // does not leave metadata logging on in the shared session.
    try f(spark) finally confs.foreach { case (k, _) => spark.conf.unset(k) }
  }

  @Test
  def aSampledQueryListsItsOutputAndTheTablesItReads(): Unit = withMetadataConfs(1) { spark =>
    val qe = spark.sql("SELECT a FROM qme_t WHERE b = 'x'").queryExecution
    // The .get fails the test if the exporter returns None, which the last assertion of the next
    // test shows happens when logging is off.
    val metadata = QueryMetadataExporter.collectQueryMetadata(qe).get
    assertFalse(metadata.hasUnsupportedReason, metadata.toString)
    assertEquals("a INT", metadata.getAnalyzedOutput.getValue)
    assertEquals(1, metadata.getReferencedObjectsCount, metadata.toString)
    val table = metadata.getReferencedObjects(0).getTable
    // The identifier is quoted and qualified with catalog and database, so only its end is
    // compared.
    assertTrue(table.getIdentifier.getValue.endsWith("`qme_t`"), table.toString)
    assertEquals("parquet", table.getProvider.getValue)
  }

  @Test
  def otherQueriesSayWhyTheyAreNotDescribed(): Unit = {
    withMetadataConfs(1) { spark =>
      // A DataFrame query has no SQL text to redact.
      val metadata = QueryMetadataExporter.collectQueryMetadata(spark.table("qme_t").queryExecution)
      assertEquals(UnsupportedReason.NO_REDACTED_SQL_TEXT, metadata.get.getUnsupportedReason)
    }
    withMetadataConfs(0) { spark =>
      val metadata =
        QueryMetadataExporter.collectQueryMetadata(spark.sql("SELECT 1").queryExecution)
      assertEquals(UnsupportedReason.NOT_SAMPLED, metadata.get.getUnsupportedReason)
      // Logging is turned off inside the block. The helper's finally still unsets this key because
      // it is in the helper's list.
      spark.conf.set(
        DatabricksSQLConf.QUERY_PROFILE_LOGGING_LOG_QUERY_METADATA_ENABLED.key, "false")
      assertEquals(None,
        QueryMetadataExporter.collectQueryMetadata(spark.sql("SELECT 1").queryExecution))
    }
  }
}
