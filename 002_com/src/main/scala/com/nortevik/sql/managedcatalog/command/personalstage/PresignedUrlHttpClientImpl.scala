package com.nortevik.sql.managedcatalog.command.personalstage

import java.io.IOException
import java.net.URL

import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.impl.client.HttpClientBuilder

import org.apache.spark.sql.internal.SQLConf

import com.nortevik.sql.DatabricksStaticSQLConf
import com.nortevik.utils.{RetryUtils, UnexpectedHttpStatus}

/**
 * HTTP client that makes calls using a pre-signed URL.
 */
class PresignedUrlHttpClientImpl extends PresignedUrlHttpClient {

  /** To get databricks sql conf */
  private val sqlConf = SQLConf.get

  /** Connection manager configuration */
  private val maxConnections =
    sqlConf.getConf(DatabricksStaticSQLConf.STAGING_PRESIGNED_URL_CLIENT_MAX_CONNECTIONS)
  private val timeoutInSeconds =
    sqlConf.getConf(DatabricksStaticSQLConf.STAGING_PRESIGNED_URL_CLIENT_TIMEOUT_IN_SECONDS)
  /**
   * This is a var so setMaxRetryNum can replace it; the new value affects only later httpHead
   * calls.
   */
  private var maxRetry =
    sqlConf.getConf(DatabricksStaticSQLConf.STAGING_PRESIGNED_URL_CLIENT_MAX_RETRY_NUM)
  private val maxRetryIntervalInMillis =
    sqlConf.getConf(DatabricksStaticSQLConf.STAGING_PRESIGNED_URL_CLIENT_MAX_RETRY_INTERVAL_MILLIS)

  /**
   * The configured value is in seconds, but these setters take milliseconds, e.g. 30 becomes
   * 30000. The same limit applies to connecting, leasing a pooled connection and reading.
   */
  private val config = RequestConfig.custom()
    .setConnectTimeout(timeoutInSeconds * 1000)
    .setConnectionRequestTimeout(timeoutInSeconds * 1000)
    .setSocketTimeout(timeoutInSeconds * 1000).build()

  /**
   * The per-route cap equals the total, so every connection may go to a single pre-signed host.
   */
  private val httpClient: HttpClient = HttpClientBuilder.create
    .setMaxConnTotal(maxConnections)
    .setMaxConnPerRoute(maxConnections)
    .setDefaultRequestConfig(config)
    .disableAutomaticRetries() // managed retries at RetryUtils
    .build

  private val retriableErrors: Throwable => Boolean = {
    // Should retry on 408, 429 and 5xx
    case err: UnexpectedHttpStatus
        // Any other 4xx fails at once without a retry.
        if err.statusCode == 408 || err.statusCode == 429 || err.statusCode >= 500 =>
      true
    // Should retry on general IO exceptions, including SocketTimeoutException
    case _: IOException => true
    case _ => false
  }

  /** Use an alternative maxRetry */
  def setMaxRetryNum(maxRetryNum: Int): Unit = {
    maxRetry = maxRetryNum
  }

  /**
   * @param url to fetch file from, e.g.: a pre-signed URL
   * @param headers (OPTIONAL) headers to add to HTTP HEAD request to fetch a file
   * @return HTTP response
   */
  override def httpHead(url: URL, headers: Map[String, String]): HttpResponse = {
    val headRequest = new HttpEntityEnclosingRequestBase {
      override def getMethod: String = "HEAD"
    }
    headRequest.setURI(url.toURI)
    headers.foreach(header => headRequest.setHeader(header._1, header._2))
    RetryUtils.runWithExponentialBackoffRetry(
      maxRetry,
      maxRetryIntervalInMillis,
      retriableErrors) {
      // The same request object is executed again on each retry attempt.
      val response = httpClient.execute(headRequest)
      val statusCode = response.getStatusLine.getStatusCode
      // A 404 is returned, not thrown, so the caller can see a missing file. Other statuses are
      // thrown so retriableErrors can decide whether to retry.
      if (statusCode != 200 && statusCode != 404) {
        throw new UnexpectedHttpStatus(
          "HTTP head request to pre-signedUrl failed with status: " + response.getStatusLine,
          statusCode)
      }
      response
    }
  }
}
