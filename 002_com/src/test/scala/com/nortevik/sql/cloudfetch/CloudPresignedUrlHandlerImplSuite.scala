/*
 * Runs CloudPresignedUrlHandlerImpl against an in-process HTTP server on a free loopback port. The
 * server stores PUT bodies under their path, answers the first PUT of the whole test with 503, and
 * serves GETs from what it stored or with a 404 error body. LocalStoreRequester gives out numbered
 * upload URLs, each with its own header, and maps secret paths to download URLs on the same
 * server. The test checks that a write is retried once, that the header arrives, that the secret
 * path and attempt count come back, and that reads return the content or throw
 * FileNotFoundException.
 */
package com.nortevik.sql.cloudfetch

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.apache.commons.io.IOUtils
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * CloudPresignedUrlHandlerImpl uploads and downloads files through presigned URLs, here served by
 * a local object store on 127.0.0.1 that answers the first upload with 503.
 */
class CloudPresignedUrlHandlerImplSuite {

  @Test
  def uploadsWithARetryAndDownloadsBack(): Unit = {
    val files = new ConcurrentHashMap[String, Array[Byte]]()
    val uploads = new AtomicInteger()
    val headers = new ConcurrentHashMap[String, String]()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    // The handler records the x-store-key header of each PUT by request path, even for the failing
    // first attempt.
    server.createContext("/", (exchange: HttpExchange) => {
      val path = exchange.getRequestURI.getPath
      if (exchange.getRequestMethod == "PUT") {
        Option(exchange.getRequestHeaders.getFirst("x-store-key")).foreach(headers.put(path, _))
        val body = IOUtils.toByteArray(exchange.getRequestBody)
        // The counter is shared by all requests, so only the first upload fails; the second
        // succeeds, giving two attempts.
        if (uploads.incrementAndGet() == 1) {
          exchange.sendResponseHeaders(503, -1)
        } else {
          // Files are keyed by the part of the path below /files/, which is the secret path the
          // requester returns, so read("secret/result-0") finds the same entry.
          files.put(path.stripPrefix("/files/"), body)
          exchange.sendResponseHeaders(200, -1)
        }
      } else {
        val content = files.get(path.stripPrefix("/files/"))
        val (status, body) = if (content != null) {
          (200, content)
        } else {
          (404, "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8))
        }
        // The body's length is known, so it is sent as a fixed-length response.
        exchange.sendResponseHeaders(status, body.length)
        exchange.getResponseBody.write(body)
      }
      exchange.close()
    })
    server.start()
    val base = s"http://127.0.0.1:${server.getAddress.getPort}/files"
    try {
      val handler = new CloudPresignedUrlHandlerImpl(
        () => new LocalStoreRequester(base), 10000, 2, 10, false)

      val (secretPath, writeAttempts) = handler.write("hello".getBytes(StandardCharsets.UTF_8))
      // The test expects result-0 and key-0, so the retry reused the first URL the requester gave
      // out rather than asking for a new one.
      assertEquals("secret/result-0", secretPath)
      assertEquals(2, writeAttempts)
      assertEquals("key-0", headers.get("/files/secret/result-0"))

      val (content, readAttempts) = handler.read(secretPath)
      assertEquals("hello", new String(content, StandardCharsets.UTF_8))
      assertEquals(1, readAttempts)

      // An unknown path gets the 404 answer, which the handler has to turn into
      // FileNotFoundException.
      assertThrows(classOf[FileNotFoundException], () => handler.read("secret/missing"))
    } finally {
      server.stop(0)
    }
  }
}

/** Hands out URLs of the local store: uploads go to the next secret path. */
class LocalStoreRequester(base: String) extends CloudPresignedUrlRequester {
  /**
   * Each call to requestUploadUrl takes the next number from 0, so URLs, header values and secret
   * paths stay in step.
   */
  private val next = new AtomicInteger()

  override def requestUploadUrl(): PresignedUploadUrl = {
    val n = next.getAndIncrement()
    // Each upload URL carries the header pair that the test server records and the secret path the
    // handler returns.
    PresignedUploadUrl(s"$base/secret/result-$n", Seq("x-store-key" -> s"key-$n"),
      s"secret/result-$n")
  }

  override def requestDownloadUrls(secretFilePaths: Seq[String]): Seq[String] =
    secretFilePaths.map(p => s"$base/$p")

  /**
   * Download URLs with an expiry set 60 seconds after the call.
   */
  override def requestDownloadUrlsWithExpiry(
      secretFilePaths: Seq[String]): Seq[PresignedDownloadUrl] =
    secretFilePaths.map(p => PresignedDownloadUrl(s"$base/$p", Instant.now().plusSeconds(60)))
}
