/*
 * Tests the basic client against a JDK HttpServer bound to a free loopback port, whose single root
 * handler always answers "ok". Each test points the client at that server and checks either the
 * returned text or the thrown status. The first test also copies the request's path, method,
 * Authorization header and body out of the handler into local vars, then compares them after the
 * call returns. withServer handles starting and stopping the server for the tests that only care
 * about the status.
 */
package com.nortevik.common.client

import java.net.{InetSocketAddress, URL}
import java.nio.charset.StandardCharsets.UTF_8

import com.nortevik.utils.UnexpectedHttpStatus
import com.sun.net.httpserver.HttpServer
import org.apache.commons.io.IOUtils
import org.apache.http.impl.client.HttpClients
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

/**
 * The client sends a GET with a JSON body to the versioned API path of the host, with the bearer
 * token, and returns the response body; an error status is thrown.
 */
class BasicIdbfsHttpClientSuite {

  @Test
  def sendsTheBodyAndTokenToTheVersionedPath(): Unit = {
    // The server's handler thread writes these, and the test reads them after getWithHeaders
    // returns; they stay null if no request reached the server.
    var path, auth, body, method: String = null
    // Port 0 lets the OS pick a free port, which getAddress.getPort reads back below; a backlog of
    // 0 takes the system default.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      path = exchange.getRequestURI.getPath
      method = exchange.getRequestMethod
      auth = exchange.getRequestHeaders.getFirst("Authorization")
      body = IOUtils.toString(exchange.getRequestBody, UTF_8)
      val out = "ok".getBytes(UTF_8)
      // The length is the exact byte count of out (2 here), so the response has a fixed-length
      // body; the headers must be sent before the body is written.
      exchange.sendResponseHeaders(200, out.length)
      exchange.getResponseBody.write(out)
      exchange.close()
    })
    server.start()
    try {
      val client = IdbfsHttpClient.getOrCreate(
        Some(new BasicIdbfsHttpClient(HttpClients.createDefault())))
      val host = new URL(s"http://127.0.0.1:${server.getAddress.getPort}")
      // The arguments are the endpoint, an optional body, extra headers (none), the token and the
      // host; the asserts below pin how each one shows up in the request.
      val resp = client.getWithHeaders("clusters/get", Some(Map("a" -> 1)), Map(), "t", host)
      assertEquals("ok", resp)
      assertEquals("GET", method)
      assertEquals("/api/2.0/clusters/get", path)
      assertEquals("Bearer t", auth)
      assertEquals("""{"a":1}""", body)
    } finally {
      // stop(0) does not wait for open exchanges, and the finally frees the port even when an
      // assertion fails.
      server.stop(0)
    }
  }

  /** Runs f with the URL of a server on 127.0.0.1 that replies "ok" with the given status. */
  private def withServer(status: Int)(f: URL => Unit): Unit = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => {
      val out = "ok".getBytes(UTF_8)
      exchange.sendResponseHeaders(status, out.length)
      exchange.getResponseBody.write(out)
      exchange.close()
    })
    server.start()
    // The try/finally stops the server even when f throws, including the assertion failures the
    // tests raise.
    try f(new URL(s"http://127.0.0.1:${server.getAddress.getPort}")) finally server.stop(0)
  }

  @Test
  def anErrorStatusIsThrownWithItsCode(): Unit = withServer(500) { host =>
    val client = new BasicIdbfsHttpClient(HttpClients.createDefault())
    val e = assertThrows(classOf[UnexpectedHttpStatus],
      () => client.getWithHeaders("clusters/get", Some(Map("a" -> 1)), Map(), "t", host))
    assertEquals(500, e.statusCode)
  }

  @Test
  def aGetWithoutABodyIsSent(): Unit = withServer(200) { host =>
    val client = new BasicIdbfsHttpClient(HttpClients.createDefault())
    // None sends no body, and the call still returns the server's text.
    assertEquals("ok", client.getWithHeaders("clusters/get", None, Map(), "t", host))
  }
}
