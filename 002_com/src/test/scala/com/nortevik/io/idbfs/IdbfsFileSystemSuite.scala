/*
 * Checks the idbfs file system end to end against a loopback HttpServer that acts as both the
 * control-plane API and the file host, and checks the range-reading stream on its own. The listing
 * test sets the API URL and token as SparkContext local properties, then gets the file system from
 * the session's Hadoop conf. It then checks the request the API saw, through AtomicReferences that
 * the handler fills. Each listed path carries the file's URL and size, and decode turns it back
 * into a PresignedUrlPath.
 */
package com.nortevik.io.idbfs

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.atomic.AtomicReference

import com.nortevik.sql.DatabricksTestSession
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.IOUtils
import org.apache.hadoop.fs.Path
import org.apache.http.impl.client.HttpClients
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The idbfs file system, which the program's sessions register through `fs.idbfs.impl`, lists a
 * directory through the control-plane API named by the session's local properties, and its stream
 * reads a presigned URL with HTTP Range requests. A server on 127.0.0.1 stands in for both.
 */
class IdbfsFileSystemSuite {

  @Test
  def listsThroughTheApiAndReadsRanges(): Unit = {
    val content = "0123456789".getBytes(UTF_8)
    // AtomicReference passes the values from the server's handler thread to the test thread.
    val requestBody = new AtomicReference[String]()
    val authorization = new AtomicReference[String]()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath
      // There are three routes: the download-URL endpoint, the file path /f that serves byte
      // ranges, and a 404 for anything else.
      val (status, body) = if (path == "/api/2.0/idbfs/get-temporary-download-urls") {
        requestBody.set(IOUtils.toString(exchange.getRequestBody, UTF_8))
        authorization.set(exchange.getRequestHeaders.getFirst("Authorization"))
        (200, """{"files":[{"url":"https://127.0.0.1:8443/f","size":10}]}""".getBytes(UTF_8))
      } else if (path != "/f") {
        (404, """{"error_code":"ENDPOINT_NOT_FOUND"}""".getBytes(UTF_8))
      } else {
        // A range "bytes=<start>-<end>", both inclusive.
        val range = exchange.getRequestHeaders.getFirst("Range").stripPrefix("bytes=").split("-")
        (206, content.slice(range(0).toInt, range(1).toInt + 1))
      }
      // body.length is the exact byte count; a range of 4-9 gives 6 bytes.
      exchange.sendResponseHeaders(status, body.length)
      exchange.getResponseBody.write(body)
      exchange.close()
    })
    server.start()
    val base = s"http://127.0.0.1:${server.getAddress.getPort}"
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "IdbfsFileSystemSuite")
    try {
      // Local properties belong to the calling thread, so they are set on the same thread that
      // calls listStatus below.
      spark.sparkContext.setLocalProperty("spark.databricks.api.url", base)
      spark.sparkContext.setLocalProperty("spark.databricks.token", "token-1")
      val dir = new Path("idbfs:///volume/dir")
      val fs = dir.getFileSystem(spark.sessionState.newHadoopConf())
      assertTrue(fs.isInstanceOf[IdbfsFileSystem])

      val listed = fs.listStatus(dir)
      // The listed URL points at port 8443, which nothing here serves, and the read below uses the
      // server's own /f instead. The size is kept in the path as _file_size_=10.
      assertEquals(Seq(new Path("idbfs:///127.0.0.1:8443/f/_file_size_=10")), listed.map(_.getPath).toSeq)
      assertEquals(10L, listed.head.getLen)
      assertEquals("""{"directory":"volume/dir"}""", requestBody.get)
      assertEquals("Bearer token-1", authorization.get)
      assertEquals(IdbfsFileSystem.PresignedUrlPath("https://127.0.0.1:8443/f", 10),
        IdbfsFileSystem.decode(listed.head.getPath))

      val client = HttpClients.createDefault()
      val in = new RandomAccessHttpInputStream(client, s"$base/f", content.length, null, 0)
      try {
        // With a length of 10, reading 6 bytes from position 4 covers bytes 4 through 9. Asked for
        // that range, the handler returns "456789", and the position ends at 10.
        in.seek(4)
        val buf = new Array[Byte](6)
        assertEquals(6, IOUtils.read(in, buf))
        assertEquals("456789", new String(buf, UTF_8))
        assertEquals(10L, in.getPos)
      } finally {
        in.close()
        client.close()
      }
    } finally {
      // Spark stops before the server, inside a finally, so both shut down even when an assertion
      // fails.
      spark.stop()
      server.stop(0)
    }
  }

  @Test
  def aZeroLengthFileReadsAsEndOfStream(): Unit = {
    val client = HttpClients.createDefault()
    // This test passes only if neither read needs a response from this address: with a length of
    // 0, both read forms must return -1.
    val in = new RandomAccessHttpInputStream(client, "http://127.0.0.1:9/empty", 0, null, 0)
    try {
      assertEquals(-1, in.read())
      assertEquals(-1, in.read(new Array[Byte](4), 0, 4))
    } finally {
      in.close()
      client.close()
    }
  }

  @Test
  def availableOnANewStreamIsZero(): Unit = {
    // The host is never reached as long as building the stream and calling available() send no
    // request, and a new stream must report 0.
    val in = new RandomAccessHttpInputStream(HttpClients.createDefault(), "http://x/f", 10, null, 0)
    assertEquals(0, in.available())
    in.close()
  }
}
