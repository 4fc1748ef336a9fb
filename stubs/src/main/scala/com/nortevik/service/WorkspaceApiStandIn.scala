// Stand-in for the workspace REST API of the control plane (login page, clusters, secrets), which
// the Spark Service client calls through `spark.databricks.service.address`. It serves the
// requests of DBAPIClient on 127.0.0.1 from memory.
package com.nortevik.service

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

import scala.collection.JavaConverters._

import com.nortevik.sql.util.JsonUtils
import com.sun.net.httpserver.{HttpExchange, HttpServer}

/**
 * A workspace API on 127.0.0.1 that accepts the bearer token `token` and knows the clusters
 * `clusterIds` and the secrets put with `putSecret`. Start it, then point the address setting at
 * `address`.
 */
class WorkspaceApiStandIn(token: String, clusterIds: Seq[String]) {
  private val secrets = new ConcurrentHashMap[(String, String), Array[Byte]]()

  private val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)

  server.createContext("/", (exchange: HttpExchange) => handle(exchange))

  def start(): this.type = {
    server.start()
    this
  }

  def stop(): Unit = server.stop(0)

  /** The address to set as `spark.databricks.service.address`. */
  def address: String = s"http://127.0.0.1:${server.getAddress.getPort}"

  def putSecret(scope: String, key: String, value: Array[Byte]): Unit = {
    secrets.put((scope, key), value)
  }

  private def handle(exchange: HttpExchange): Unit = {
    val path = exchange.getRequestURI.getPath
    val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    val args: Map[String, Any] =
      if (body.isEmpty) Map.empty else JsonUtils.fromJson[Map[String, Any]](body)
    val query = Option(exchange.getRequestURI.getQuery).toSeq.flatMap(_.split("&"))
      .map(_.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
    val authorized =
      Option(exchange.getRequestHeaders.getFirst("Authorization")).contains(s"Bearer $token")

    val (status, response) = path match {
      case "/login.html" => (200, "<html></html>")
      case _ if !authorized => (401, """{"error_code":"UNAUTHENTICATED"}""")
      case "/api/2.0/clusters/list" =>
        (200, JsonUtils.toJson(Map("clusters" -> clusterIds.map(id => Map("cluster_id" -> id)))))
      case "/api/2.0/clusters/get" =>
        val id = query.getOrElse("cluster_id", "")
        if (clusterIds.contains(id)) {
          (200, JsonUtils.toJson(Map("cluster_id" -> id, "state" -> "RUNNING")))
        } else {
          (400, s"RESOURCE_DOES_NOT_EXIST: No cluster found matching: $id")
        }
      case "/api/2.0/secrets/get" =>
        Option(secrets.get((args("scope").toString, args("key").toString))) match {
          case Some(value) =>
            (200, JsonUtils.toJson(Map("value" -> Base64.getEncoder.encodeToString(value))))
          case None => (404, """{"error_code":"RESOURCE_DOES_NOT_EXIST"}""")
        }
      case "/api/2.0/secrets/list" =>
        val keys = secrets.keySet().asScala.toSeq.filter(_._1 == args("scope").toString).map(_._2)
        (200, JsonUtils.toJson(Map("secrets" -> keys.sorted.map(k => Map("key" -> k)))))
      case "/api/2.0/secrets/scopes/list" =>
        val scopes = secrets.keySet().asScala.toSeq.map(_._1).distinct.sorted
        (200, JsonUtils.toJson(Map("scopes" -> scopes.map(s => Map("name" -> s)))))
      case _ => (404, """{"error_code":"ENDPOINT_NOT_FOUND"}""")
    }
    val bytes = response.getBytes(StandardCharsets.UTF_8)
    exchange.sendResponseHeaders(status, bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }
}
