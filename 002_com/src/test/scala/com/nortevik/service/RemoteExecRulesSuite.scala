/*
 * Follows a plan that reads a table served by the client's catalog through each step that moves it
 * to the server. The analyzer wraps such a plan in RemoteExecutePlaceholder, and
 * ResolveRemoteExecutePlaceholders leaves an already marked plan as it is. ConvertRemoteExec then
 * turns the marker into SparkClientExec, and RemoteServiceExecStrategy plans a RemoteServiceExec
 * whose rows come from FakeSparkClient. clientSession builds a session whose catalog `rc` loads a
 * table placeholder from that client, and withClient turns the global client flag on only for its
 * body. On the server side, the placeholder is resolved back to the real table inside
 * inRemoteExecute, and CheckProtoSerializable round-trips plans only while the serialization-check
 * conf is true.
 */
package com.nortevik.service

import java.nio.file.Files
import java.util.UUID

import com.nortevik.spark.util.{SparkClientContext, SparkServerContext}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SparkSessionEdge._
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperationV2
import org.apache.spark.sql.connector.catalog.{Identifier, TableCapability}
import org.apache.spark.sql.execution.datasources.v2.DataSourceV2Relation
import org.apache.spark.sql.types.{IntegerType, StructType}
import org.apache.spark.sql.util.ProtoSerializer

/**
 * The rules and the strategy by which a Spark Service client runs on the server the plans that
 * read tables only the server can read, and the serializability check of the test mode.
 */
class RemoteExecRulesSuite {

  /**
   * A single int column `a`, the schema that every placeholder in this suite declares.
   */
  private val schema = new StructType().add("a", IntegerType)

  /** A session whose catalog `rc` is served by the client, which answers with `rows`. */
  private def clientSession(rows: Array[InternalRow]): (SparkSession, FakeSparkClient) = {
    // A new session, so that setting catalog `rc` below changes only this session's SQL conf and
    // not the shared test session.
    val spark = DatabricksTestSession.getOrCreate().newSession()
    spark.conf.set("spark.sql.catalog.rc", classOf[TableCatalogClient].getName)
    // The server sends the capabilities of its table, which reads in batches.
    val capabilities = new java.util.HashSet[TableCapability]()
    capabilities.add(TableCapability.BATCH_READ)
    // A placeholder for table db.t of catalog rc, with no partitioning and empty properties. It is
    // serialized into the load-table answer, so the client's catalog sees a table it can only
    // describe.
    val placeholder = new V2TablePlaceholder(Identifier.of(Array("db"), "t"), "rc.db.t", schema,
      Array.empty, new java.util.HashMap(), capabilities)
    // Every catalog call gets the same load-table answer, and every executed plan returns `rows`.
    // The serialization runs with this session active.
    val client = new FakeSparkClient(spark,
      catalogV2Answer = _ => spark.withActive {
        CatalogOperationV2.Response().withLoadTableResponse(CatalogOperationV2.LoadTable.Response(
          Some(ProtoSerializer.newInstance().serializeV2TablePlaceholder(
            placeholder.identifier, placeholder))))
      },
      executePlanAnswer = _ => rows).install()
    (spark, client)
  }

  /**
   * The finally clears the flag and resets the client manager even when the body fails, so neither
   * the flag nor the installed client reaches other tests.
   */
  private def withClient[T](f: => T): T = {
    SparkClientContext.clientEnabled = true
    try f finally {
      SparkClientContext.clientEnabled = false
      SparkClientManager.resetForTesting()
    }
  }

  @Test
  def aClientPlanReadingAServerTableRunsOnTheServer(): Unit = withClient {
    val (spark, client) = clientSession(Array(InternalRow(1), InternalRow(2)))
    // The session's analyzer has marked the plan already.
    val marked = spark.table("rc.db.t").queryExecution.analyzed
    // A plan that reads a server table comes out of analysis already wrapped, so its child is the
    // unmarked plan.
    val analyzed = marked match {
      case RemoteExecutePlaceholder(child) => child
      case other => fail(s"not marked to run on the server: $other")
    }
    // Applying the rule to the unmarked child must rebuild exactly the marked plan. Applying it to
    // the marked plan must not wrap it a second time.
    assertEquals(marked, ResolveRemoteExecutePlaceholders(analyzed))
    // Marked once only.
    assertEquals(marked, ResolveRemoteExecutePlaceholders(marked))

    val converted = ConvertRemoteExec(marked)
    // The converted node carries the unmarked plan together with its output attributes.
    assertEquals(SparkClientExec(analyzed, analyzed.output), converted)
    // The strategy's first physical plan is the remote node. Collecting it sends the plan to the
    // client, which answers with rows 1 and 2.
    val rows = spark.withActive {
      RemoteServiceExecStrategy(converted).head.asInstanceOf[RemoteServiceExec].executeCollect()
    }
    assertEquals(Seq(1, 2), rows.map(_.getInt(0)).toSeq)
    // The last request the client saw is the unmarked analyzed plan, so the marker itself is never
    // sent.
    assertEquals(analyzed, client.requests.last)
  }

  @Test
  def plansOutsideAClientOrReadingNoServerTableStayLocal(): Unit = {
    val (spark, _) = clientSession(Array.empty)
    try {
      // With the client flag still off, the rule returns the plan exactly as analysis produced it.
      val analyzed = spark.table("rc.db.t").queryExecution.analyzed
      assertEquals(analyzed, ResolveRemoteExecutePlaceholders(analyzed))
      withClient {
        // A range reads no server table, so even with the flag on the rule leaves it alone and the
        // strategy returns no plan.
        val local = spark.range(3).queryExecution.analyzed
        assertEquals(local, ResolveRemoteExecutePlaceholders(local))
        assertEquals(Nil, RemoteServiceExecStrategy(local))
      }
    } finally {
      SparkClientManager.resetForTesting()
    }
  }

  @Test
  def theServerReadsThePlaceholdersTableFromItsOwnCatalog(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // A random table name keeps repeated runs from colliding in the shared default database.
    val name = "remote_exec_" + UUID.randomUUID().toString.replace("-", "")
    spark.range(2).toDF("a").write
      .option("path", Files.createTempDirectory("remote-exec").resolve("t").toString)
      .saveAsTable(s"default.$name")
    val catalog = spark.sessionState.catalogManager.catalog("spark_catalog")
    val ident = Identifier.of(Array("default"), name)
    // The placeholder names the real table but declares no capabilities, so only what
    // spark_catalog loads can make it readable.
    val placeholder = new V2TablePlaceholder(ident, name, schema, Array.empty,
      new java.util.HashMap(), new java.util.HashSet[TableCapability]())
    val relation = DataSourceV2Relation.create(placeholder, Some(catalog), Some(ident))
    val resolved = spark.withActive {
      // Resolution runs the way the server runs it: inside the remote-execute flag, with the
      // session active.
      SparkServerContext.inRemoteExecute.withValue(true) {
        ResolveRemoteExecutePlaceholders(relation)
      }
    }
    val table = resolved.asInstanceOf[DataSourceV2Relation].table
    assertFalse(table.isInstanceOf[V2TablePlaceholder])
    assertTrue(table.name().contains(name), table.name())
    // The output attributes survive the swap, so nodes above the relation that refer to them still
    // resolve.
    assertEquals(relation.output, resolved.output)
  }

  @Test
  def theTestModeRoundTripsEachPlanAndRefusesWhatCannotBeSent(): Unit = {
    val spark = DatabricksTestSession.getOrCreate().newSession()
    // Turns on the test mode, in which each checked plan is serialized and read back.
    spark.conf.set(DatabricksSQLConf.SPARK_SERVICE_CHECK_SERIALIZATION.key, "true")
    spark.withActive {
      val plan = spark.range(5).filter("id > 1").queryExecution.analyzed
      // A plan that round-trips is returned as the very same instance.
      assertSame(plan, CheckProtoSerializable(plan))
      val sampled = spark.range(5).sample(0.5).queryExecution.analyzed
      // A sampled plan cannot be sent, and the check reports this as a SparkException.
      assertThrows(classOf[SparkException], () => CheckProtoSerializable(sampled))
      // Outside the test mode nothing is serialized.
      spark.conf.set(DatabricksSQLConf.SPARK_SERVICE_CHECK_SERIALIZATION.key, "false")
      // With the conf false, even the plan that failed above is returned unchanged.
      assertSame(sampled, CheckProtoSerializable(sampled))
    }
  }
}
