package com.nortevik.service

import java.io.FileOutputStream
import java.net.{HttpURLConnection, URL}
import java.nio.file.Files
import java.sql.DriverManager
import java.util.jar.JarOutputStream

import com.google.common.io.ByteStreams
import com.ning.compress.lzf.{LZFDecoder, LZFEncoder}
import com.nortevik.spark.util.SparkClientContext
import com.nortevik.sql.acl.TokenConf
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.plans.logical.common
import org.apache.spark.sql.catalyst.plans.logical.dbutils.{DbUtilsOperation, LibraryRequest}
import org.apache.spark.sql.catalyst.plans.logical.requests._
import org.apache.spark.sql.execution.datasources.v2.jdbc.JDBCTableCatalog
import org.apache.spark.sql.functions.expr
import org.apache.spark.sql.util.ProtoSerializer
import org.apache.spark.util.ClockEdge.SystemClock

/**
 * The Spark Service server on 127.0.0.1: LZF-compressed RPCs posted with the user headers that
 * the driver proxy sets, answered by the handler, and a client that runs a plan through it.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SparkServiceRPCServerSuite {
  private var spark: SparkSession = _
  private var server: SparkServiceRPCServer = _
  private var port: Int = _
  /**
   * A named in-memory H2 database that stays open until the JVM exits (DB_CLOSE_DELAY=-1). Tables
   * created over one connection are therefore visible to the server's catalog over another.
   */
  private val serverCatalogUrl = "jdbc:h2:mem:rc;DB_CLOSE_DELAY=-1"

  @BeforeAll
  def startServer(): Unit = {
    // A session another suite left running was built without the header mapping.
    SparkSession.getDefaultSession.foreach(_.stop())
    // The header list maps X-Uid and X-User to the user id and user name properties of the caller.
    spark = SparkSession.builder()
      .master("local[1]")
      .appName("SparkServiceRPCServerSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.hadoop.spark.driverproxy.customHeadersToProperties",
        s"X-Uid:${TokenConf.USER_ID},X-User:${TokenConf.USER_NAME}")
      // The server's catalog rc, over a JDBC database
      .config("spark.sql.catalog.rc", classOf[JDBCTableCatalog].getName)
      .config("spark.sql.catalog.rc.url", serverCatalogUrl)
      .config("spark.sql.catalog.rc.driver", "org.h2.Driver")
      .getOrCreate()
    // Port 0 lets the connector pick a free port; the actual port is read back after start.
    server = new SparkServiceRPCServer(0)
    // Set before start, so the connector binds to loopback only.
    server.connector.setHost("127.0.0.1")
    server.start()
    port = server.connector.getLocalPort
  }

  @AfterAll
  def stopServer(): Unit = {
    // Stops the embedded HTTP server before the session it serves.
    server.server.stop()
    spark.stop()
  }

  /**
   * Posts one RPC the way the proxy does. It compresses the protobuf bytes with LZF, sets the
   * given headers, and decodes the LZF reply back into a SparkServiceResponse.
   */
  private def post(rpc: SparkServiceRPC, headers: Map[String, String]): SparkServiceResponse = {
    val conn = new URL(s"http://127.0.0.1:$port/").openConnection().asInstanceOf[HttpURLConnection]
    conn.setRequestMethod("POST")
    conn.setDoOutput(true)
    headers.foreach { case (k, v) => conn.setRequestProperty(k, v) }
    conn.getOutputStream.write(LZFEncoder.encode(rpc.toByteArray))
    // Closing the output stream ends the request body. Reading the input stream then sends the
    // request and waits for the reply.
    conn.getOutputStream.close()
    SparkServiceResponse.parseFrom(LZFDecoder.decode(ByteStreams.toByteArray(conn.getInputStream)))
  }

  /**
   * User 7 named u, the headers that every HTTP test sends.
   */
  private val user = Map("X-Uid" -> "7", "X-User" -> "u")

  /**
   * A poll from client session client-1 that names the given JVM id, or no id at all.
   */
  private def pollRpc(jvmId: Option[String]): SparkServiceRPC =
    SparkServiceRPC(sessionUuid = Some("client-1"), remoteJvmId = jvmId)
      .withPollStatuses(PollStatusesRequest())

  @Test
  def pollOverHttpReturnsTheServerJvmAndItsConfsOnce(): Unit = {
    // A first poll without a JVM id gets the server's id and its Hadoop confs, which include keys
    // starting with fs.
    val first = post(pollRpc(None), user).getPollStatusesResponse
    assertEquals(Some(SparkServiceImpl.thisJvmId), first.remoteJvmId)
    assertTrue(ProtoSerializer.deserializeStringMap(first.hadoopConfs).keys.exists(_.startsWith("fs.")))

    // Once the client names the current JVM, the confs are not sent again, so both maps come back
    // empty.
    val second = post(pollRpc(first.remoteJvmId), user).getPollStatusesResponse
    assertTrue(second.hadoopConfs.isEmpty)
    assertTrue(second.serverConfs.isEmpty)
  }

  @Test
  def aRequestForAnotherJvmGetsAnErrorResponse(): Unit = {
    // A JVM id other than the server's own makes even a cancel request fail. The error response
    // carries a serialized ServerJvmMismatchException.
    val rpc = SparkServiceRPC(sessionUuid = Some("client-2"), remoteJvmId = Some("other-jvm"))
      .withSessionOperation(SessionOperation().withCancelActiveJobs(SessionOperation.CancelActiveJobs()))
    val resp = post(rpc, user)
    assertTrue(resp.response.isErrorResponse)
    val e = ProtoSerializer.newInstance().deserializeException(resp.getErrorResponse.getException)
    assertTrue(e.isInstanceOf[ServerJvmMismatchException], e.toString)
  }

  @Test
  def accumulatorIdsMapPerUserAndResetRotatesTheJvm(): Unit = {
    // Uses the servlet's handler directly, without HTTP, for user 9 and session c3.
    val handler = server.servlet.handler
    val ctx = SparkServiceUserContext(9L, "v", None, None, Map.empty)
    val holder = handler.getOrCreateIsolatedSession(SparkServiceRPC(sessionUuid = Some("c3")), ctx)
    val sc = spark.sparkContext
    // The local property ties the id mapping below to this isolated session.
    sc.setLocalProperty(SparkClientContext.SESSION_UUID_PROP, holder.sessionId)
    try {
      // While deserializing, client id 5 maps to a server id. It maps to the same value both
      // times, and that value is not 5.
      val id = ProtoSerializer.isDeserializing.withValue(true)(handler.mapAccumulatorId(5))
      assertEquals(id, ProtoSerializer.isDeserializing.withValue(true)(handler.mapAccumulatorId(5)))
      assertNotEquals(5L, id)
      // Outside deserialization, the id passes through unchanged.
      assertEquals(5L, handler.mapAccumulatorId(5))
      assertEquals(Some(holder.classLoader), handler.getIsolatedClassLoader(holder.sessionId))
    } finally {
      // Setting null removes the property, so later jobs on this thread are no longer tied to
      // session c3.
      sc.setLocalProperty(SparkClientContext.SESSION_UUID_PROP, null)
    }

    val oldJvmId = SparkServiceImpl.thisJvmId
    // Reset gives the server a new JVM id and drops the isolated sessions. A request that still
    // names the old id is then rejected.
    handler.reset()
    assertNotEquals(oldJvmId, SparkServiceImpl.thisJvmId)
    assertEquals(None, handler.getIsolatedClassLoader(holder.sessionId))
    val rpc = SparkServiceRPC(sessionUuid = Some("c3"), remoteJvmId = Some(oldJvmId))
      .withSessionOperation(SessionOperation().withCancelActiveJobs(SessionOperation.CancelActiveJobs()))
    assertThrows(classOf[ServerJvmMismatchException], () => handler.executeRPC0(rpc, ctx))
  }

  /** A client that sends plans and RDDs to the server and returns their rows and partitions. */
  private class PlanClient extends SparkServiceRPCClient(
      spark, "http://127.0.0.1", "", port, "", 0L, new SystemClock(), new DBAPIClient()) {
    /**
     * Serializes the analyzed plan into an execute-plan request and deserializes the internal rows
     * of the reply. execute is given one function that builds the RPC and one that reads the
     * response.
     */
    def collect(df: Dataset[_]): Array[InternalRow] = {
      val serializer = ProtoSerializer.newInstance()
      execute(
        () => buildRpc().withExecutePlan(
          ExecutePlanRequest(Some(serializer.serializePlan(df.queryExecution.analyzed)))),
        resp => serializer.deserializeInternalRows(resp.getExecutePlanResponse.getInternalRows))
    }

    /**
     * Returns each computed partition as a pair of its index and the object that the partition
     * function produced for it.
     */
    def run(request: ExecuteRDDRequest): Seq[(Int, Any)] = {
      val serializer = ProtoSerializer.newInstance()
      execute(() => buildRpc().withExecuteRdd(request),
        _.getExecuteRddResponse.partitions.map(p =>
          (p.getIndex, serializer.deserializeObject[Any](p.getData))))
    }
  }

  @Test
  def aClientRunsAPlanOnTheServer(): Unit = {
    // Ids 0 to 9 filtered to those above 4 leave 5 to 9.
    val rows = new PlanClient().collect(spark.range(10).filter("id > 4"))
    assertEquals(Seq(5L, 6L, 7L, 8L, 9L), rows.map(_.getLong(0)).toSeq)
  }

  @Test
  def aggregatesOfAnUnresolvedPlanRunWithTheirDistinctAndFilter(): Unit = {
    // The aggregate functions of the plan that the client builds stay unresolved: the plain one
    // goes as SQL text, the others by name and arguments.
    val df = spark.range(1, 4).groupBy(expr("id % 2").as("p"))
      .agg(expr("sum(id)"), expr("count(DISTINCT id)"), expr("max(id) FILTER (WHERE id > 1)"))
    // The logical plan is sent without analysis. Ids 1, 2 and 3 split by id % 2: group 0 holds
    // only 2, giving sum 2, distinct count 1 and filtered max 2. Group 1 holds 1 and 3, giving sum
    // 4, count 2 and filtered max 3.
    val rows = new PlanClient().executePlan(df.queryExecution.logical)
    assertEquals(Seq(Seq(0L, 2L, 1L, 2L), Seq(1L, 4L, 2L, 3L)),
      rows.map(r => (0 to 3).map(r.getLong)).toSeq.sortBy(_.head))
  }

  @Test
  def anRddLineageRunsOnTheServer(): Unit = {
    // Six numbers in three slices are keyed by parity and summed into two partitions: the even key
    // gives 2+4+6 = 12 and the odd key 1+3+5 = 9. Hash partitioning puts key 0 in partition 0 and
    // key 1 in partition 1.
    val rdd = spark.sparkContext.parallelize(1 to 6, 3).map(x => (x % 2, x)).reduceByKey(_ + _, 2)
    val serializer = ProtoSerializer.newInstance()
    // The partition function turns each partition's iterator into a list and travels serialized
    // with the request.
    val toList: (TaskContext, Iterator[_]) => Any = (_, it) => it.toList
    // Asks for both partitions, with a fixed call site.
    val request = ExecuteRDDRequest(Some(serializer.serializeRDD(rdd)),
      Some(serializer.serializeObject(toList)), Seq(0, 1),
      Some(common.CallSite(Some("s"), Some("l"))))
    val partitions = new PlanClient().run(request)
    assertEquals(Seq(0 -> List((0, 12)), 1 -> List((1, 9))), partitions)
  }

  @Test
  def aGroupByKeyAndATextFileRunOnTheServer(): Unit = {
    val serializer = ProtoSerializer.newInstance()
    val toList: (TaskContext, Iterator[_]) => Any = (_, it) => it.toList
    def run(rdd: RDD[_], partitions: Seq[Int]): Any = new PlanClient().run(ExecuteRDDRequest(
      Some(serializer.serializeRDD(rdd)), Some(serializer.serializeObject(toList)), partitions,
      Some(common.CallSite(Some("s"), Some("l")))))
    // Its functions reach the RDD it groups, whose anonymous state lock is a class of Spark.
    val grouped = spark.sparkContext.parallelize(Seq((1, "a"), (2, "b"), (1, "c")), 2)
      .groupByKey(2).mapValues(_.toList.sorted)
    assertEquals(Seq(0 -> List((2, List("b"))), 1 -> List((1, List("a", "c")))),
      run(grouped, Seq(0, 1)))
    // A two-line file read as one partition returns both lines in order.
    val file = Files.write(Files.createTempFile("lines", ".txt"), "l1\nl2\n".getBytes)
    assertEquals(Seq(0 -> List("l1", "l2")),
      run(spark.sparkContext.textFile(file.toString, 1), Seq(0)))
  }

  @Test
  def theServerKeepsItsOwnCatalogOfTheNameAClientCatalogHas(): Unit = {
    val db = DriverManager.getConnection(serverCatalogUrl)
    // Creates schema s with table t1 in the H2 database behind the server's rc catalog.
    db.createStatement().execute("CREATE SCHEMA \"s\"; CREATE TABLE \"s\".\"t1\" (a INT)")
    // The session's rc now names the client catalog class. The listing below still finds t1, so
    // the server answers from its own JDBC catalog of that name.
    spark.conf.set("spark.sql.catalog.rc", classOf[TableCatalogClient].getName)
    try {
      val resp = new PlanClient().catalogOperationV2(
        CatalogOperationV2(Some("rc")).withListTables(CatalogOperationV2.ListTables(Seq("s"))))
      assertEquals(Seq(Some("t1")), resp.getListTablesResponse.identifier.map(_.name))
    } finally {
      // Removes the override set above even when the listing fails.
      spark.conf.unset("spark.sql.catalog.rc")
      db.close()
    }
  }

  @Test
  def aClientReadsATableOfTheServersCatalogThroughItsCatalogClient(): Unit = {
    val db = DriverManager.getConnection(serverCatalogUrl)
    // Table q.t, holding rows 1 and 2, in the server's H2 database.
    db.createStatement().execute(
      "CREATE SCHEMA \"q\"; CREATE TABLE \"q\".\"t\" (a INT); INSERT INTO \"q\".\"t\" VALUES (1),(2)")
    // A separate session whose rc is the client catalog. FakeSparkClient answers its catalog calls
    // by forwarding them to the server over HTTP.
    val session = spark.newSession()
    session.conf.set("spark.sql.catalog.rc", classOf[TableCatalogClient].getName)
    val client = new PlanClient()
    new FakeSparkClient(session, catalogV2Answer = client.catalogOperationV2).install()
    try {
      // The client analyzes the read of rc.q.t through the forwarded catalog calls, and the server
      // runs it. The rows are sorted before comparing.
      val rows = client.collect(session.table("rc.q.t"))
      assertEquals(Seq(1, 2), rows.map(_.getInt(0)).toSeq.sorted)
    } finally {
      SparkClientManager.resetForTesting()
      db.close()
    }
  }

  @Test
  def aClientInstallsALibraryInItsServerSession(): Unit = {
    val jar = Files.createTempFile("lib", ".jar").toFile
    // An empty but valid jar file for the server to install.
    new JarOutputStream(new FileOutputStream(jar)).close()
    val client = new PlanClient()
    // Wraps a library request in a dbutils operation, posts it, and unwraps the library response.
    def library(req: LibraryRequest): LibraryRequest.Response =
      client.dbutilsOperation(DbUtilsOperation().withLibraryRequest(req)).getLibraryResponse
    val installed = library(LibraryRequest().withInstall(LibraryRequest.Install(Some(jar.getPath))))
    assertEquals(Some(true), installed.getInstallResp.res)
    val listed = library(LibraryRequest().withList(LibraryRequest.List())).getListResp.res
    // The listing returns the path exactly as it was given to install.
    assertEquals(Seq(jar.getPath), listed)
    // The install also added the jar to the shared SparkContext, whose jar list has an entry
    // ending with the file name.
    assertTrue(spark.sparkContext.listJars().exists(_.endsWith(jar.getName)))
  }
}
