// Stands in for the personal staging storage behind the catalog service's presigned URLs: an HTTP
// server on 127.0.0.1 (started on first use, on a free port) that keeps the files put to it in
// memory and answers HEAD, GET, PUT and DELETE on them. InMemoryManagedCatalogClient hands out its
// URLs.
package com.nortevik.sql.managedcatalog

import java.io.ByteArrayOutputStream
import java.net.{InetAddress, InetSocketAddress, URLEncoder}
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap

import com.sun.net.httpserver.{HttpExchange, HttpServer}

object InMemoryStagingStore {

  private val files = new ConcurrentHashMap[String, Array[Byte]]()

  private lazy val server: HttpServer = {
    val s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, 0), 0)
    s.createContext("/", (exchange: HttpExchange) => handle(exchange))
    s.setExecutor(null)
    s.start()
    s
  }

  /** The URL of the staging path. */
  def urlOf(path: String): String = {
    val encoded = URLEncoder.encode(path, StandardCharsets.UTF_8.name())
    s"http://127.0.0.1:${server.getAddress.getPort}/staging/$encoded"
  }

  private def handle(exchange: HttpExchange): Unit = {
    val key = exchange.getRequestURI.getRawPath
    try {
      exchange.getRequestMethod match {
        case "HEAD" =>
          exchange.sendResponseHeaders(if (files.containsKey(key)) 200 else 404, -1)
        case "GET" =>
          Option(files.get(key)) match {
            case Some(body) =>
              exchange.sendResponseHeaders(200, body.length)
              exchange.getResponseBody.write(body)
            case None => exchange.sendResponseHeaders(404, -1)
          }
        case "PUT" =>
          val body = new ByteArrayOutputStream()
          val in = exchange.getRequestBody
          val buffer = new Array[Byte](8192)
          Iterator.continually(in.read(buffer)).takeWhile(_ >= 0).foreach(body.write(buffer, 0, _))
          files.put(key, body.toByteArray)
          exchange.sendResponseHeaders(200, -1)
        case "DELETE" =>
          exchange.sendResponseHeaders(if (files.remove(key) != null) 200 else 404, -1)
        case _ => exchange.sendResponseHeaders(405, -1)
      }
    } finally {
      exchange.close()
    }
  }
}
