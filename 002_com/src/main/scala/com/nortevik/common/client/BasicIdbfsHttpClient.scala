package com.nortevik.common.client

import java.net.URL
import java.nio.charset.StandardCharsets.UTF_8

import com.nortevik.sql.util.JsonUtils
import com.nortevik.utils.UnexpectedHttpStatus
import org.apache.commons.io.IOUtils
import org.apache.http.HttpStatus
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.CloseableHttpClient
import org.apache.http.params.HttpParams

class BasicIdbfsHttpClient(
  httpClient: CloseableHttpClient) extends IdbfsHttpClient {

  /**
   * A GET request that can carry a body, which the plain GET request class cannot hold.
   */
  class HttpGetWithEntity extends HttpEntityEnclosingRequestBase {
    override def getMethod(): String = "GET"
  }

  /**
   * Sends a GET request with a JSON body (none when data is empty) to the /api/2.0/ API of the
   * host (or to the absolute path that target names) and returns the response body. A status
   * other than 200 is thrown as an UnexpectedHttpStatus.
   */
  override def getWithHeaders[T: Manifest](
      target: String,
      data: Option[T],
      headers: Map[String, String],
      token: String,
      host: URL,
      paramsOpt: Option[HttpParams]): String = {

    val request = new HttpGetWithEntity()
    // A relative target such as "clusters/get" becomes "/api/2.0/clusters/get"; an absolute one,
    // such as the idbfs endpoint "/api/2.0/idbfs/...", is taken as it is. This absolute path
    // replaces any path in host.
    val controlPlaneApiVersionedTarget =
      if (target.startsWith("/")) target else "/api/2.0/" + target
    request.setURI(host.toURI.resolve(controlPlaneApiVersionedTarget))
    request.setHeader("Authorization", s"Bearer $token")
    // These are set after Authorization, so a caller's Authorization header replaces the bearer
    // token.
    for ((key, value) <- headers) {
      request.setHeader(key, value)
    }
    // Encode the body, if any, as JSON.
    data.foreach(d => request.setEntity(new StringEntity(JsonUtils.toJson(d), UTF_8.toString)))

    val response = httpClient.execute(request)
    val status = response.getStatusLine
    val input = response.getEntity.getContent
    val body = try {
      IOUtils.toString(input, UTF_8)
    } finally {
      input.close()
    }
    // A status other than 200 is an error; its code lets the caller decide whether to retry.
    if (status.getStatusCode != HttpStatus.SC_OK) {
      throw new UnexpectedHttpStatus(
        s"HTTP request failed with status: $status $body", status.getStatusCode)
    }
    body
  }
}
