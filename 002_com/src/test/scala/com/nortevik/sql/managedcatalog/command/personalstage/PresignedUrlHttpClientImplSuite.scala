/*
 * Tests HEAD requests of the presigned URL client against a local HTTP server that answers from a
 * fixed list of statuses. A retried status shows up as more than one recorded request, and a
 * status that fails at once shows exactly one.
 */
package com.nortevik.sql.managedcatalog.command.personalstage

import java.net.{InetAddress, InetSocketAddress, URL}
import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import com.nortevik.utils.UnexpectedHttpStatus
import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * HEAD requests on a presigned URL: a missing file is answered, not thrown; busy and failing
 * servers are asked again; other client errors fail at once.
 */
class PresignedUrlHttpClientImplSuite {

  /** Serves the statuses in turn, the last one for every later request; records each request. */
  private def withServer(statuses: Int*)(f: (URL, ConcurrentLinkedQueue[String]) => Unit): Unit = {
    // Each request is recorded as its method and its x-h header value; a missing header shows as
    // null.
    val seen = new ConcurrentLinkedQueue[String]()
    // Port 0 lets the system pick a free port, which is read back below to build the URL.
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    server.createContext("/", exchange => {
      seen.add(s"${exchange.getRequestMethod} ${exchange.getRequestHeaders.getFirst("x-h")}")
      // The nth request gets the nth status and later ones get the last: with (503, 404) the first
      // request gets 503 (size 1 gives index 0), and the second and every later one get 404.
      val status = statuses(math.min(seen.size - 1, statuses.size - 1))
      // A length of -1 means the response has no body.
      exchange.sendResponseHeaders(status, -1)
      exchange.close()
    })
    server.start()
    try {
      f(new URL(s"http://127.0.0.1:${server.getAddress.getPort}/f"), seen)
    } finally {
      // The server is stopped even if the test fails, without waiting for open exchanges.
      server.stop(0)
    }
  }

  @Test
  def unavailableIsRetriedUntilTheFileIsFoundMissing(): Unit = withServer(503, 404) { (url, seen) =>
    // The header map goes with every attempt, as both recorded requests carry v.
    val response = new PresignedUrlHttpClientImpl().httpHead(url, Map("x-h" -> "v"))
    // 404 comes back as a response, not as an exception.
    assertEquals(404, response.getStatusLine.getStatusCode)
    assertEquals(Seq("HEAD v", "HEAD v"), seen.asScala.toSeq)
  }

  @Test
  def forbiddenFailsWithoutRetry(): Unit = withServer(403) { (url, seen) =>
    val e = assertThrows(classOf[UnexpectedHttpStatus],
      () => new PresignedUrlHttpClientImpl().httpHead(url, Map.empty))
    assertEquals(403, e.statusCode)
    assertEquals(1, seen.size)
  }

  @Test
  def retriesStopAtTheLimit(): Unit = withServer(500) { (url, seen) =>
    val client = new PresignedUrlHttpClientImpl()
    // One retry is allowed, so the first try plus one more gives the two requests seen, and then
    // the 500 is thrown.
    client.setMaxRetryNum(1)
    assertEquals(500, assertThrows(classOf[UnexpectedHttpStatus],
      () => client.httpHead(url, Map.empty)).statusCode)
    assertEquals(2, seen.size)
  }
}
