/*
 * Drives the handler of the service server object directly; the server is disabled, so nothing
 * listens. Each request carries a client session uuid and this JVM's id. The handler keeps one
 * isolated session per uuid, each with its own class directory, class loader and temp views. The
 * tests cover resolving a JSON read to a schema, syncing jars and temp views into an isolated
 * session, and refusing a file name that leaves the session directory. A further test runs a plan
 * whose UDF adds to a client accumulator, then polls the total the server collected.
 */
package com.nortevik.service

import java.io.File
import java.nio.file.Files

import com.google.protobuf.ByteString
import com.nortevik.spark.util.SparkServerContext
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.LocalRelation
import org.apache.spark.sql.catalyst.plans.logical.proto.{DataFrameReadSpec, RelationSpec}
import org.apache.spark.sql.catalyst.plans.logical.requests._
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.util.ProtoSerializer
import org.apache.spark.util.DatabricksUtils

/**
 * The handler of the server object (not listening: the server is disabled) keeps a session per
 * client session and runs its requests there.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SparkServiceRPCHandlerSuite {
  private var spark: SparkSession = _
  private var handler: SparkServiceRPCHandler = _
  /**
   * One user context, user id 7 named u, used for every request.
   */
  private val ctx = SparkServiceUserContext(7L, "u", None, None, Map.empty)

  @BeforeAll
  def start(): Unit = {
    spark = SparkSession.builder()
      .master("local[1]")
      .appName("SparkServiceRPCHandlerSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.databricks.service.server.enabled", "false")
      .getOrCreate()
    // Building the session registered the server object as the server shim, so this handler is the
    // one that requests go through.
    handler = SparkServiceRPCServer.handler
    assertSame(SparkServiceRPCServer, SparkServerContext.serverShim.get)
  }

  @AfterAll
  def stop(): Unit = spark.stop()

  /**
   * Naming this JVM's id keeps the handler from rejecting the request as meant for another server
   * JVM.
   */
  private def rpc(session: String): SparkServiceRPC =
    SparkServiceRPC(sessionUuid = Some(session), remoteJvmId = Some(SparkServiceImpl.thisJvmId))

  @Test
  def resolvesADataFrameReadToItsSchema(): Unit = {
    val dir = Files.createTempDirectory("resolve").toFile
    // One JSON record with field a, so the resolved schema has exactly that one field.
    Files.write(new File(dir, "x.json").toPath, """{"a": 1}""".getBytes("UTF-8"))
    val spec = DataFrameReadSpec(
      userSpecifiedSource = Some("json"), paths = Seq(new File(dir, "x.json").getPath))
    val resp = handler.executeRPC(
      rpc("r1").withResolveRelation(ResolveRelationRequest(Some(
        RelationSpec().withDataFrameReadSpec(spec)))),
      ctx)
    // A failure comes back as an error response rather than a thrown exception, so it is checked
    // first and printed if present.
    assertFalse(resp.response.isErrorResponse, resp.toString)
    val relation = resp.getResolveRelationResponse
    // The resolved relation gets a uuid along with its schema.
    assertTrue(relation.uuid.isDefined)
    assertEquals(Seq("a"),
      ProtoSerializer.newInstance().deserializeStructType(relation.getSchema).fieldNames.toSeq)
  }

  @Test
  def syncsJarsIntoTheSessionDirectory(): Unit = {
    // Creates the isolated session for uuid s1, which syncState then writes into.
    val holder = handler.getOrCreateIsolatedSession(rpc("s1"), ctx)
    val jar = SyncStateRequest.FileContents(Some("lib.jar"), Some(ByteString.copyFromUtf8("jar")))
    handler.syncState(SyncStateRequest(jarFileContents = Seq(jar)), holder)
    // The jar is stored under the name that encodeIsolatedLibraryName builds from the file name
    // and the session id.
    val synced = new File(holder.isolatedClassDir,
      DatabricksUtils.encodeIsolatedLibraryName("lib.jar", holder.sessionId))
    assertTrue(synced.exists())
    assertTrue(holder.isolatedClassDir.getName.startsWith("session-classdir-"))
    // The jar is also added to the session's class loader, not only written to disk.
    assertTrue(holder.classLoader.getURLs.contains(synced.toURI.toURL))

    // A file name with a parent-directory step would land outside the session directory. It is
    // refused with an IllegalArgumentException whose message names it.
    val escaping = SyncStateRequest.FileContents(Some("../x"), Some(ByteString.copyFromUtf8("x")))
    val e = assertThrows(classOf[IllegalArgumentException],
      () => handler.syncState(SyncStateRequest(sparkFileContents = Seq(escaping)), holder))
    assertTrue(e.getMessage.contains("x"))
  }

  @Test
  def addsAndDropsTempViewsOfTheClient(): Unit = {
    val holder = handler.getOrCreateIsolatedSession(rpc("s2"), ctx)
    // The client sends a view as a serialized analyzed plan, here a range of three rows.
    val plan = ProtoSerializer.newInstance().serializePlan(
      spark.range(3).queryExecution.analyzed)
    val add = SyncStateRequest.TempViewRequest().withAddTempView(
      SyncStateRequest.TempViewRequest.AddTempView(Some(plan), Some("v")))
    handler.syncState(SyncStateRequest(tempViewRequests = Seq(add)), holder)
    // The view exists only in the isolated session, not in the shared session the server was built
    // from.
    assertTrue(holder.session.catalog.tableExists("v"))
    assertFalse(spark.catalog.tableExists("v"))

    val drop = SyncStateRequest.TempViewRequest().withDropTempView(
      SyncStateRequest.TempViewRequest.DropTempView(Some("v")))
    handler.syncState(SyncStateRequest(tempViewRequests = Seq(drop)), holder)
    assertFalse(holder.session.catalog.tableExists("v"))
  }

  @Test
  def syncStateRequestWritesTheJarAndAddsTheView(): Unit = {
    val jar = SyncStateRequest.FileContents(Some("a.jar"), Some(ByteString.copyFromUtf8("jar")))
    val plan = ProtoSerializer.newInstance().serializePlan(
      LocalRelation(AttributeReference("i", IntegerType)()))
    val add = SyncStateRequest.TempViewRequest().withAddTempView(
      SyncStateRequest.TempViewRequest.AddTempView(Some(plan), Some("lv")))
    // This time the request goes through executeRPC, so the jar and the view are handled in one
    // call, answered with a sync-state response.
    val resp = handler.executeRPC(rpc("s3").withSyncState(
      SyncStateRequest(jarFileContents = Seq(jar), tempViewRequests = Seq(add))), ctx)
    assertTrue(resp.response.isSyncStateResponse, resp.toString)
    // Asking again for s3 returns the session the request used, so its directory and catalog can
    // be inspected.
    val holder = handler.getOrCreateIsolatedSession(rpc("s3"), ctx)
    assertTrue(holder.isolatedClassDir.getName.startsWith("session-classdir-"))
    assertTrue(new File(holder.isolatedClassDir,
      DatabricksUtils.encodeIsolatedLibraryName("a.jar", holder.sessionId)).exists())
    assertTrue(holder.session.catalog.listTables().collect().map(_.name).contains("lv"))

    val escaping = SyncStateRequest.FileContents(Some("../x"), Some(ByteString.copyFromUtf8("x")))
    // Through executeRPC, the refusal becomes an error response that carries the serialized
    // exception instead of throwing it.
    val refused = handler.executeRPC(
      rpc("s3").withSyncState(SyncStateRequest(sparkFileContents = Seq(escaping))), ctx)
    assertTrue(refused.response.isErrorResponse, refused.toString)
    assertTrue(ProtoSerializer.newInstance().deserializeException(
      refused.getErrorResponse.getException).isInstanceOf[IllegalArgumentException])
  }

  @Test
  def anAccumulatorOfTheClientTakesTheUpdatesOfTheServer(): Unit = {
    // The accumulator is registered with the client's context. The UDF closes over it, so the
    // serialized plan carries it along.
    val acc = spark.sparkContext.longAccumulator("client-acc")
    val add = udf((x: Long) => { acc.add(x); x })
    val plan = ProtoSerializer.newInstance().serializePlan(
      spark.range(5).select(add(col("id"))).queryExecution.analyzed)
    // Running the plan adds 0+1+2+3+4 = 10 on the server side.
    val rows = handler.executeRPC(rpc("a1").withExecutePlan(ExecutePlanRequest(Some(plan))), ctx)
    assertTrue(rows.response.isExecutePlanResponse, rows.toString)
    val poll = handler.executeRPC(
      rpc("a1").withPollStatuses(PollStatusesRequest(accumulatorIds = Seq(acc.id))), ctx)
    // Polling by the client's accumulator id returns the server-side total of 10.
    assertEquals(Seq(acc.id -> Some(10L)),
      poll.getPollStatusesResponse.accumulatorValues.map(v => v.getId -> v.value.longValue))
    // The client's own accumulator stays at 0, because the server's update is returned by the poll
    // rather than applied to it.
    assertEquals(0L, acc.value)
  }
}
