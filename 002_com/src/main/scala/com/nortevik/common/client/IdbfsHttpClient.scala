package com.nortevik.common.client

import java.net.URL

import org.apache.http.params.HttpParams
import org.apache.spark.internal.Logging
import org.apache.spark.util.{UtilsEdge => Utils}

import scala.util.{Failure, Success, Try}

/**
 * A simple http client interface to issue HTTP commands
 */
trait IdbfsHttpClient {

  /**
   * An IDBFS client used to issue requests with a target and data to a URL
   * along with headers and an auth_token
   *
   * @return String of the response body
   */
  @throws[java.io.IOException]
  @throws[org.apache.http.client.ClientProtocolException]
  def getWithHeaders[T: Manifest](
      target: String,
      data: Option[T],
      headers: Map[String, String],
      token: String,
      host: URL,
      paramsOpt: Option[HttpParams] = None): String
}

object IdbfsHttpClient extends Logging {
  private val clientClassPath = "com.nortevik.common.client.IdbfsHttpClientImpl"
  // The implementation is instantiated by reflection; a load failure is kept in the Try
  private lazy val loadedClient: Try[IdbfsHttpClient] = {
    // Being a lazy val, the load runs once: every caller shares one instance, and a failed load is
    // never retried.
    Try[IdbfsHttpClient] {
      Utils.classForName(clientClassPath)
        .getDeclaredConstructor()
        .newInstance()
        .asInstanceOf[IdbfsHttpClient]
    }
  }

  def getOrCreate(fallbackClientOp: Option[IdbfsHttpClient] = None): IdbfsHttpClient = {
    loadedClient match {
      case Success(client) =>
        client
      // When loading failed and no fallback is given, no case matches and the call throws a
      // MatchError, so callers must pass a fallback.
      case Failure(e: Exception) if fallbackClientOp.isDefined =>
        val fallbackClient = fallbackClientOp.get
        // This warning repeats on every call that falls back.
        logWarning(s"Unable to load $clientClassPath, using fallback client ${fallbackClient}", e)
        fallbackClient
    }
  }
}
