/*
 * Asks a REST endpoint for temporary download URLs for a path and returns them as PresignedUrlPath
 * entries, retrying throttled or server-failing calls. The companion holds the endpoint suffix and
 * the retry rule. The class takes the API URL and token from CredentialHelper, builds the request
 * path, and parses the JSON reply.
 */
package com.nortevik.io.idbfs

import java.net.URL
import java.io.{FileNotFoundException, IOException, InterruptedIOException}
import java.net.URI

import com.nortevik.common.client.IdbfsHttpClient
import com.nortevik.credentials.CredentialHelper
import com.nortevik.io.idbfs.IdbfsFileSystem.PresignedUrlPath
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.util.JsonUtils
import com.nortevik.utils.{RetryUtils, UnexpectedHttpStatus}

import org.apache.spark.internal.Logging
import org.apache.spark.sql.internal.SQLConf

object IdbfsClient {
  val API_URL_PROPERTY = "spark.databricks.api.url"
  val GET_TEMPORARY_DOWNLOAD_URLS = "/get-temporary-download-urls"
  /**
   * Case order matters: InterruptedIOException and FileNotFoundException are IOExceptions, so they
   * must match before the general IOException case. For example, status 503 is retried but 404 is
   * not.
   */
  val retriableErrors: Throwable => Boolean = {
    // Retry read upon throttling and server error
    case uhs: UnexpectedHttpStatus =>
      // 429 -- too many request, 5xx -- server error
      uhs.statusCode == 429 || (uhs.statusCode >= 500 && uhs.statusCode < 600)
    case _: InterruptedException => false
    case _: InterruptedIOException => false
    case _: FileNotFoundException => false
    case _: IOException => true
    case _ => false
  }
}

class IdbfsClient(httpClient: IdbfsHttpClient) extends Logging {

  protected def getApiUrl: URL = {
    CredentialHelper.getApiUrl.map(new URL(_)).getOrElse {
      throw new IllegalStateException("No api url found in local properties")
    }
  }

  protected def getToken: String = {
    CredentialHelper.getApiToken.getOrElse {
      throw new IllegalStateException("No api token found in local properties")
    }
  }

  protected def getRequestURI: URI = {
    val uri = getApiUrl.toURI
    // The API URL's own path is prepended because resolving an absolute path would otherwise drop
    // it.
    uri.resolve(uri.getPath + SQLConf.get.getConf(DatabricksSQLConf.IDBFS_ENDPOINT) +
      IdbfsClient.GET_TEMPORARY_DOWNLOAD_URLS)
  }

  def getFiles(path: String, numRetries: Int): Seq[PresignedUrlPath] = {
    // The token is read once, so every retry reuses it, while the request URI and API URL are
    // recomputed on each attempt.
    val token = getToken
    val responseString = RetryUtils.runWithExponentialBackoffRetry(
        numRetries,
        30000L,
        IdbfsClient.retriableErrors) {
      httpClient.getWithHeaders(
        getRequestURI.getPath,
        Some(GetTemporaryDownloadUrls(path)),
        Map("Content-Type" -> "application/json"), token, getApiUrl)
    }
    val responseList = JsonUtils.fromJson[IdbfsListFilesResponse](responseString)
    // A null reply or a missing files field becomes FileNotFoundException carrying the raw
    // response body.
    if (responseList != null && responseList.files != null) {
      responseList.files
    } else {
      throw new FileNotFoundException(responseString)
    }
  }
}
