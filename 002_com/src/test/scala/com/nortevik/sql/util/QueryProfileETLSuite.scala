/*
 * Runs real queries in one shared warehouse session to get logged query profiles and encodes each
 * as a base64 protobuf blob. The blobs go through two ETL paths: QueryProfileETL over usage
 * records, and QueryProfileETLV2 over rows shaped like the usage log table. The tests check the
 * query, operator, stage and proto rows, and that undecodable blobs yield nothing. They also check
 * that failures and redaction carry through, and that the schema helpers ignore field order and
 * only let a Delta table widen.
 */
package com.nortevik.sql.util

import java.sql.Date
import java.util.UUID

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksSQLConf.QUERY_PROFILE_USAGE_LOG_QPL_ENABLED
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.logging.{QueryProfile, SQLUsageLogging}
import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.apache.spark.SparkException
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.types.{ArrayType, IntegerType, LongType, MapType, StringType,
  StructType}

/**
 * The ETL of the query profiles that the program's sessions log: the usage records holding the
 * profiles' blobs become query, operator and other analytic rows.
 */
@TestInstance(Lifecycle.PER_CLASS)
class QueryProfileETLSuite {

  /**
   * Set once before all tests and shared by them, which the per-class lifecycle allows because the
   * hooks are instance methods.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Spark 3.4's pruning of the serializer's nested fields miswrites the query metrics struct
    // of the rows that QueryProfileETLV2.fromUsageLogs flattens, so it is off here.
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "QueryProfileETLSuite",
      QUERY_PROFILE_USAGE_LOG_QPL_ENABLED.key -> "true",
      "spark.sql.optimizer.serializer.nestedSchemaPruning.enabled" -> "false")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** The profile the session logs for `query`, with the blob it logs it as. */
  private def profile(query: => Unit): (QueryProfile, String) = {
    // The profiles of the queries run before are logged first.
    SQLUsageLogging.collectQueryProfiles(spark.sparkContext)(())
    // The second collection holds only this query's profile; the pattern match fails if it logged
    // none or more than one.
    val (Seq(qp), _) = SQLUsageLogging.collectQueryProfiles(spark.sparkContext)(query)
    (qp, QueryProfile.toProtoBase64(qp, spark.sessionState.conf)._2)
  }

  /**
   * Lazy, so the filter query runs once on first use and its profile and blob are shared by every
   * test that reads it.
   */
  private lazy val filterProfile = profile(spark.range(10).filter("id > 3").collect())

  /** Usage log rows as the usage log table holds them, one a blob. */
  private def usageLogs(blobs: String*): DataFrame = {
    // A stable val is needed to import the session's implicits, since spark is a var.
    val session = spark
    import session.implicits._
    // Every row carries the same fixed metadata and only the blob varies, so the workspace and
    // cluster values the V2 test expects come from these columns.
    blobs.map { blob =>
      (Date.valueOf("2026-12-15"), 1797325903353L, Option.empty[String], "o1",
        Map("clusterId" -> "c1", "clusterNodeType" -> "n1", "buildHash" -> "b1",
          "databricksCommit" -> "d1"), "3.4.4", blob, "label", "o1")
    }.toDF("date", "timestamp", "workspaceId", "containerOrgId", "tags", "sparkVersion", "blob",
      "sparkImageLabel", "organization")
  }

  @Test
  def theV1EtlTurnsALoggedProfileIntoAQueryAndItsOperators(): Unit = {
    val session = spark
    import session.implicits._
    val (qp, blob) = filterProfile
    val usage = Seq(
      QueryProfileETLSchemas.UsageRecord(Map("clusterId" -> "c1"), "2026-12-15", 0L, "shard",
        "o1", blob),
      // A blob that does not decode gives no rows.
      QueryProfileETLSchemas.UsageRecord(Map.empty, "2026-12-15", 0L, "shard", "o1", "junk")
    ).toDS().toDF()
    // The record that does not decode is dropped, leaving one query row whose origin comes from
    // the record's tags.
    val etl = QueryProfileETL(spark, usage)
    val queries = etl.queries.collect()
    assertEquals(1, queries.length)
    assertEquals(qp.id.toString, queries.head.getAs[String]("id"))
    assertEquals("c1", queries.head.getAs[org.apache.spark.sql.Row]("origin")
      .getAs[String]("clusterId"))
    val names = etl.operators.select("name").as[String].collect().toSeq
    // Every node of the executed plan should appear as one operator row; both sides are sorted
    // because row order is not fixed.
    assertEquals(qp.executedPlan.collect { case p => p.nodeName }.sorted, names.sorted)
    assertTrue(names.contains("Filter"))
  }

  @Test
  def theV2EtlTurnsLoggedProfilesIntoAnalyticRows(): Unit = {
    val (qp, blob) = filterProfile
    val parsed = QueryProfileETLV2.fromUsageLogs(
      QueryProfileETLV2.projectUsageLogs(usageLogs(blob, "junk")))
    val queries = QueryProfileETLV2.toQueries(parsed).collect()
    assertEquals(1, queries.length)
    assertEquals(qp.id.toString, queries.head.getAs[String]("id"))
    assertTrue(queries.head.getAs[Boolean]("isSuccess"))
    assertEquals("o1", queries.head.getAs[String]("workspaceId"))
    assertEquals("c1", queries.head.getAs[String]("clusterId"))
    assertTrue(QueryProfileETLV2.toOperators(parsed).count() > 0)
    // One stage row per stage the profile recorded, and one proto row for the single decodable
    // blob.
    assertEquals(qp.stageData.size.toLong, QueryProfileETLV2.toStages(parsed).count())
    assertEquals(1L, QueryProfileETLV2.toProtos(parsed).count())
  }

  @Test
  def aFailedQueryIsNotASuccess(): Unit = {
    val (qp, blob) = profile {
      // The assertion fails for ids 1 and 2, so the query throws and its profile is logged as a
      // failure.
      assertThrows(classOf[SparkException], () => spark.range(3)
        .selectExpr("assert_true(id < 1)").collect())
    }
    val row = QueryProfileETLV2.queryRowFromQueryProfileBlob(blob)
    assertFalse(row.isSuccess)
    assertTrue(row.failureReason.isDefined)
    assertEquals(qp.id.toString, row.id)
  }

  @Test
  def theSanitizedBlobRedactsTheCheckpointLocation(): Unit = {
    val (qp, _) = filterProfile
    val context = QueryProfile.StreamingContext("/secret/checkpoint", UUID.randomUUID(),
      UUID.randomUUID(), 3L)
    // Making the profile a streaming one gives it a checkpoint location for the sanitizer to
    // redact.
    val streaming = qp.copy(isStreaming = true, streamingContext = Some(context))
    val json = QueryProfileETLV2.toSanitizedBlob(
      QueryProfile.toProtoBase64(streaming, spark.sessionState.conf)._2)
    assertTrue(json.contains("[REDACTED]"), json)
    assertFalse(json.contains("/secret/checkpoint"), json)
  }

  @Test
  def schemasAreComparedIgnoringTheOrderOfFields(): Unit = {
    val ab = new StructType().add("a", IntegerType).add("b", StringType)
    val ba = new StructType().add("b", StringType).add("a", IntegerType)
    // The same fields in another order compare equal, shown by None; a difference comes back as
    // its description.
    assertEquals(None, QueryProfileETL.equalsIgnoreOrder(ba, ab))
    assertEquals(Some("number of fields mismatch"),
      QueryProfileETL.equalsIgnoreOrder(ab, ab.add("c", IntegerType)))
    assertEquals(Some("IntegerType does not equal LongType"),
      QueryProfileETL.equalsIgnoreOrder(ArrayType(IntegerType), ArrayType(LongType)))
    assertTrue(QueryProfileETL.equalsIgnoreOrder(MapType(StringType, IntegerType),
      MapType(IntegerType, IntegerType)).get.contains("StringType"))
  }

  @Test
  def aTableSchemaOnlyGainsColumns(): Unit = {
    spark.range(1).selectExpr("CAST(id AS INT) AS a").write.format("delta")
      .saveAsTable("qpl_queries")
    val table = TableIdentifier("qpl_queries")
    val wider = new StructType().add("a", IntegerType).add("b", StringType)
    QueryProfileETL.updateSchema(spark, table, wider)
    val (_, snapshot) = DeltaLog.forTableWithSnapshot(spark, table)
    assertEquals(Seq("a", "b"), snapshot.schema.fieldNames.toSeq)
    // A schema with fewer fields than the table is refused rather than dropping a column.
    val e = assertThrows(classOf[UnsupportedOperationException],
      () => QueryProfileETL.updateSchema(spark, table, new StructType().add("b", StringType)))
    assertTrue(e.getMessage.contains("number of fields mismatch"), e.getMessage)
  }
}
