/*
 * Runs a Jetty HTTP server on the Spark driver that accepts LZF-compressed SparkServiceRPC protos
 * by POST, executes each through a shared SparkServiceRPCHandler and writes back the
 * LZF-compressed response proto. The companion object builds and starts the server once, on first
 * reference, registers itself as the server shim and forwards class loader and accumulator calls
 * to the servlet's current handler. Configured request headers are copied into the user context as
 * properties. The runner's main prepares a REPL class directory and a session, then blocks on the
 * server.
 */
package com.nortevik.service

import com.nortevik.spark.util.{SparkServerContext, SparkServerShim}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.acl.PassthroughUtils
import com.google.common.io.ByteStreams
import com.google.protobuf.CodedInputStream
import com.ning.compress.lzf.{LZFDecoder, LZFEncoder}
import javax.servlet.http.{HttpServlet, HttpServletRequest, HttpServletResponse}
import org.eclipse.jetty.server.{HttpConfiguration, HttpConnectionFactory, Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletHandler, ServletHolder}
import org.eclipse.jetty.util.thread.QueuedThreadPool

import org.apache.spark.{SparkConf, SparkEnv}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.requests.SparkServiceRPC
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.util.{AccumulatorV2, UtilsEdge => Utils}

/**
 * Driver side service to execute RPCs sent over HTTP. The server holds a Jetty service.
 * The requests are LZF compressed protos serialized to arrays, and the responses are
 * compressed in the same way.
 */
class SparkServiceRPCServer(port: Int) extends Logging {
  logInfo("Initializing Spark Service RPC Server. Classloader stack: " +
    s"${Utils.getClassLoaderList(Thread.currentThread().getContextClassLoader)}")
  val threadPool = new QueuedThreadPool(
    /* maxThreads */ 50)
  // Threads are daemon unless the runner's main cleared the flag before this class was built, so a
  // standalone server keeps the JVM alive.
  threadPool.setDaemon(SparkServiceRPCServerRunner.daemonThreads)
  threadPool.setName("SparkServiceRPCServer")

  val server = new Server(threadPool)
  val httpConf = new HttpConfiguration()
  // Header and output buffer sizes are read from the active SQLConf once, at construction.
  httpConf.setRequestHeaderSize(
    SQLConf.get.getConf(DatabricksSQLConf.SPARK_SERVICE_REQUEST_HEADER_BUFFER_SIZE))
  httpConf.setOutputBufferSize(
    SQLConf.get.getConf(DatabricksSQLConf.SPARK_SERVICE_RESPONSE_BUFFER_SIZE))
  val httpConnectionFactory = new HttpConnectionFactory(httpConf)
  val connector = new ServerConnector(server, httpConnectionFactory)
  connector.setPort(port)
  connector.setHost("0.0.0.0")

  server.setConnectors(Array(connector))

  val servlet = new SparkServiceRPCServlet()
  val holder = new ServletHolder(servlet)
  val handler = new ServletHandler
  // The pattern routes every path to the one servlet; only POST is overridden, so other methods
  // get HttpServlet's default handling.
  handler.addServletWithMapping(holder, "/*")
  server.setHandler(handler)

  def start(): Unit = {
    logInfo("Starting Spark Service RPC Server. Classloader stack: " +
      s"${Utils.getClassLoaderList(Thread.currentThread().getContextClassLoader)}")
    server.start()
  }
}

object SparkServiceRPCServer extends Logging with SparkServerShim {
  // Runs in the object initializer, so the shim is registered on first reference to this object.
  SparkServerContext.serverShim.set(this)

  /**
   * Uses the configured port, or the config's default when unset; 54321 applies only when no
   * SparkEnv or conf exists.
   */
  val server = new SparkServiceRPCServer(
    if (SparkEnv.get != null && SparkEnv.get.conf != null) {
      SparkEnv.get.conf.getInt(DatabricksSQLConf.SPARK_SERVICE_PORT.key,
        DatabricksSQLConf.SPARK_SERVICE_PORT.defaultValue.get)
    } else {
      54321
    }
  )

  // Enabled by default; any exception here is logged and swallowed, so initialization completes
  // even when nothing is listening.
  try {
    if (SparkEnv.get.conf.getBoolean(DatabricksSQLConf.SPARK_SERVICE_SERVER_ENABLED.key, true)) {
      logInfo("Starting Spark Service RPC Server")
      server.start()
    } else {
      logInfo("Spark Service RPC Server is disabled.")
    }
  } catch {
    case e: Throwable =>
      logInfo(s"Failed to start RPC server", e)
  }

  /**
   * Each delegate reads the handler at call time, so it follows any replacement of the servlet's
   * volatile field.
   */
  override def getIsolatedClassLoader(sessionUUID: String): Option[ClassLoader] = {
    server.servlet.handler.getIsolatedClassLoader(sessionUUID)
  }

  override def mapAccumulatorId(clientId: Long): Long = {
    server.servlet.handler.mapAccumulatorId(clientId)
  }

  override def registerAccumulator(acc: AccumulatorV2[_, _]): Unit = {
    server.servlet.handler.registerAccumulator(acc)
  }

  override def reset(): Unit = {
    server.servlet.handler.reset()
  }

  def handler: SparkServiceRPCHandler = server.servlet.handler
}

class SparkServiceRPCServlet extends HttpServlet with Logging {
  /**
   * Volatile so request threads see a replaced handler.
   */
  @volatile var handler = new SparkServiceRPCHandler(getOrCreateSparkConf)

  /**
   * Captured on the constructing thread and reinstalled on each Jetty worker in doPost, since
   * worker threads may carry another loader.
   */
  private val sparkServiceClassLoader = Thread.currentThread().getContextClassLoader

  private def getOrCreateSparkConf: SparkConf = {
    if (SparkEnv.get != null && SparkEnv.get.conf != null) {
      SparkEnv.get.conf
    } else {
      new SparkConf()
    }
  }

  /**
   * Parsed on first use; with no config the map is empty and no properties are passed.
   */
  private lazy val headersToPropertiesMapping: Map[String, String] =
    getOrCreateSparkConf.getOption("spark.hadoop.spark.driverproxy.customHeadersToProperties")
      .map(PassthroughUtils.parseHeaderToPropertiesConf).getOrElse(Map.empty)

  /**
   * Headers absent from the request are skipped; a mapping X-A to p with header X-A: v gives Map(p
   * -> v).
   */
  private def getServletRequestProperties(req: HttpServletRequest): Map[String, String] = {
    headersToPropertiesMapping.flatMap { case (header, propertyName) =>
      val prop = req.getHeader(header)
      if (prop != null) {
        Map(propertyName -> prop)
      } else {
        Map.empty[String, String]
      }
    }
  }

  override def doPost(req: HttpServletRequest, resp: HttpServletResponse): Unit = {
    Thread.currentThread().setContextClassLoader(sparkServiceClassLoader)
    // Read LZF compressed bytes
    val bytes = ByteStreams.toByteArray(req.getInputStream)
    // Payloads over 100000 compressed bytes are only logged, then processed normally.
    if (bytes.length > 100000) {
      logWarning(s"Executing RPC with large payload: ${bytes.length}")
    }

    // Deserialize the request
    val rpc = SparkServiceRPC.parseFrom(CodedInputStream.newInstance(LZFDecoder.decode(bytes)))
    // Execute the RPC
    val userCtx = SparkServiceUserContext(
      customHandlerProperties = getServletRequestProperties(req))
    // Parse or execution exceptions propagate to Jetty without writing a response body.
    val response = handler.executeRPC(rpc, userCtx)
    // Write the response
    val stream = resp.getOutputStream
    try {
      // The stream is closed even if encoding or writing fails.
      stream.write(LZFEncoder.encode(response.toByteArray))
    } finally {
      stream.close()
    }
  }
}

object SparkServiceRPCServerRunner extends Logging {
  /**
   * Read by the server constructor when it sets its thread pool's daemon flag.
   */
  @volatile var daemonThreads = true // Always try to run server as daemon unless specified.

  /**
   * SparkConf key of the directory holding classes generated by the REPL.
   */
  val CLASS_OUTPUT_DIR = "spark.repl.class.outputDir"

  def main(args: Array[String]): Unit = {
    // Must be set before SparkServiceRPCServer is first referenced below, or the pool would
    // already be daemon.
    daemonThreads = false
    Utils.initDaemon(log)

    // Set the REPL class output directory within the SparkConf
    val sparkConf = new SparkConf(true)
    // An existing directory setting is kept; otherwise a temp directory is created.
    if (!sparkConf.contains(CLASS_OUTPUT_DIR)) {
      val replClassOutputDir = Utils.createTempDir(namePrefix = "spark-service")
      logInfo("DIR: " + replClassOutputDir.getAbsolutePath())
      sparkConf.set(CLASS_OUTPUT_DIR, replClassOutputDir.getAbsolutePath)
    }

    val sparkSession = org.apache.spark.sql.DatabricksSparkSession.getOrCreate(sparkConf)
    // Touches the lazy session state so it is built before the server starts taking requests.
    sparkSession.sessionState

    // Initializing the server object starts the server; serve until it stops.
    SparkServiceRPCServer.server.server.join()
  }
}
