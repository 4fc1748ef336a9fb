package com.nortevik.service

import java.net.URI

import com.nortevik.sql.util.JsonUtils
import org.apache.http.client.HttpResponseException
import org.apache.http.client.methods.{HttpEntityEnclosingRequestBase, HttpRequestBase}
import org.apache.http.entity.{ContentType, StringEntity}
import org.apache.http.impl.client.HttpClients
import org.apache.http.util.EntityUtils

import org.apache.spark.internal.Logging

/**
 * Client of the workspace REST API (clusters, secrets). Requests carry the API token as a bearer
 * token and the org id in a header; a response outside 2xx throws `HttpResponseException` with
 * the status and the response body.
 */
class DBAPIClient extends Logging {
  import DBAPIClient._

  /** GET `url` and return the response body. */
  def get(url: String, token: String, orgId: Long): String = {
    execute(new GetWithBody(url), token, orgId)
  }

  /** GET `url` and return the JSON object of the response. */
  def jsonGet(url: String, token: String, orgId: Long): Map[String, Any] = {
    JsonUtils.fromJson[Map[String, Any]](get(url, token, orgId))
  }

  /** GET `url` with the JSON `body` and return the JSON object of the response. */
  def jsonGetContent(url: String, token: String, orgId: Long, body: String): Map[String, Any] = {
    val request = new GetWithBody(url)
    request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON))
    JsonUtils.fromJson[Map[String, Any]](execute(request, token, orgId))
  }

  private def execute(request: HttpRequestBase, token: String, orgId: Long): String = {
    if (token.nonEmpty) {
      request.setHeader("Authorization", s"Bearer $token")
    }
    request.setHeader(ORG_ID_HEADER, orgId.toString)
    val client = HttpClients.createDefault()
    try {
      val response = client.execute(request)
      try {
        val status = response.getStatusLine.getStatusCode
        val text = Option(response.getEntity).map(EntityUtils.toString).getOrElse("")
        if (status / 100 != 2) {
          logWarning(s"Request to ${request.getURI} failed with HTTP $status")
          throw new HttpResponseException(status, s"HTTP $status: $text")
        }
        text
      } finally {
        response.close()
      }
    } finally {
      client.close()
    }
  }
}

object DBAPIClient {
  /** The header that names the org of the request. */
  val ORG_ID_HEADER = "X-Org-Id"

  /** A GET request that may carry a body, as the secrets endpoints take their arguments. */
  private class GetWithBody(url: String) extends HttpEntityEnclosingRequestBase {
    setURI(URI.create(url))

    override def getMethod: String = "GET"
  }
}
