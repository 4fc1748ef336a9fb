/*
 * Uploads and downloads byte content through presigned cloud storage URLs over HTTP and retries
 * transient failures. The public write and read methods get URLs from a requester built lazily
 * from the supplied factory, then hand off to the tail-recursive internalWrite or internalRead.
 * Those build a PUT or GET, run it through sendRequest, and branch on the CloudResponse that
 * parseResponseCode produces. A retryable outcome sleeps for a Retry-After or exponential backoff
 * delay and recurses with retries + 1, fetching a fresh URL only when refreshUrl is set, while a
 * fatal outcome throws. The transient lazy fields are built again on first use after
 * deserialization.
 */
package com.nortevik.sql.cloudfetch

import org.apache.commons.io.IOUtils
import org.apache.http.HttpResponse
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.{HttpGet, HttpPut, HttpUriRequest}
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.apache.spark.internal.Logging

import java.io.IOException
import java.time.Instant
import scala.annotation.tailrec
import scala.util.Try

/**
 * Implementation of [[CloudPresignedUrlHandler]] that uses the `HttpClient` library
 * to deliver and retrieve data to and from cloud storage. Requesting presigned URLs
 * is handled by a separate requester class.
 * @param timeout Timeout in milliseconds used to configure the http client.
 */
class CloudPresignedUrlHandlerImpl(
  newPresignedUrlRequester: () => CloudPresignedUrlRequester,
  timeout: Long,
  numRetries: Int,
  retryInterval: Long,
  refreshUrl: Boolean) extends CloudPresignedUrlHandler with Serializable with Logging {
  import CloudPresignedUrlHandlerImpl._

  /**
   * Base of the exponential backoff, where the wait is 3^retries * retryInterval. With
   * retryInterval 100, retries 0, 1 and 2 wait 100, 300 and 900 ms.
   */
  private val RETRY_BASE: Int = 3

  /**
   * internalRead looks for these markers in a 404 body to tell a missing object, reported as
   * FileNotFoundException, apart from other 404 responses.
   */
  val aws404Err: String = "<Code>NoSuchKey</Code>"
  val azure404Err: String = "<Code>BlobNotFound</Code>"

  /**
   * Only the factory function is serialized. The requester is created on first use in whichever
   * JVM runs the handler.
   */
  @transient
  private lazy val presignedUrlRequester = newPresignedUrlRequester()

  /**
   * The client is taken from the companion's ThreadLocal by the thread that first touches this
   * field. The lazy val then keeps that one client for this instance.
   */
  @transient
  protected lazy val httpClient: HttpClient = _httpClient.get()

  /**
   * The connect, connection-request and socket timeouts all use the same millisecond value,
   * converted to Int as RequestConfig expects.
   */
  @transient
  protected lazy val requestConfig: RequestConfig = RequestConfig
    .custom
    .setConnectTimeout(timeout.toInt)
    .setConnectionRequestTimeout(timeout.toInt)
    .setSocketTimeout(timeout.toInt)
    .build

  /**
   * Passes a lambda rather than a URL so that internalWrite can ask for a new URL on retry. The
   * attempt counter starts at 0.
   */
  override def write(content: Array[Byte], retainUntil: Option[Instant] = None): (String, Int) = {

    retainUntil match {

      case Some(instant) => {
        internalWrite(() => requestUploadUrlWithRetention(instant), content, 0)
      }
      case None => {
        internalWrite(() => requestUploadUrlWithDefaultRetention(), content, 0)
      }
    }
  }

  override def write(filePath: String, content: Array[Byte]): (String, Int) = {

    internalWrite(() => requestUploadUrlForPath(filePath), content, 0)
  }

  private def requestUploadUrlWithDefaultRetention(): PresignedUploadUrl = {

    presignedUrlRequester.requestUploadUrl()
  }

  private def requestUploadUrlWithRetention(retainUntil: Instant): PresignedUploadUrl = {

    // The requester takes the retention deadline as epoch milliseconds.
    val instantMs = retainUntil.toEpochMilli
    presignedUrlRequester.requestUploadUrlWithRetention(instantMs)
  }

  private def requestUploadUrlForPath(filePath: String): PresignedUploadUrl = {

    presignedUrlRequester.requestUploadUrlForPath(filePath)
  }

  /**
   * Asks for a download URL for this single path and uses the head of the returned sequence.
   */
  override def read(secretFilePath: String): (Array[Byte], Int) = {
    internalRead(
      presignedUrlRequester
        .requestDownloadUrlsWithExpiry(
          Seq(secretFilePath)
        )
        .head
        .url,
      secretFilePath,
      0
    )
  }

  private def exponentialBackoff(retries: Int): Long = {
    (Math.pow(RETRY_BASE, retries) * retryInterval).toLong
  }

  /**
   * Maps 2xx to Success and 408, 429 and any 5xx to RetryableError. Every other status, including
   * 3xx and 4xx, becomes FatalError, which keeps the status and response body so callers can
   * inspect them.
   */
  def parseResponseCode(response: HttpResponse, retries: Int): CloudResponse = {
    val statusCode = response.getStatusLine.getStatusCode;
    val reasonPhrase = response.getStatusLine.getReasonPhrase
    if (statusCode >= 200 && statusCode <= 299) {
      // Success
      Success()
    } else if (statusCode == 408 || statusCode == 429 || statusCode >= 500) {
      // These are always retryable
      val retryAfterHeaders = response.getHeaders("Retry-After")
      // Uses the first Retry-After header whose value parses as a Long. Values that don't parse,
      // such as HTTP dates, are skipped.
      val retryAfter = retryAfterHeaders.flatMap(hd => Try { hd.getValue.toLong }.toOption).headOption
      val backoff = exponentialBackoff(retries)
      // Waits the Retry-After value, given in seconds, else the backoff, never below zero. With
      // retryInterval 100 and retries 2 the backoff is 900 ms; a header of "30" gives 30000 ms,
      // and a missing or non-numeric header gives 900 ms.
      val waitTime = retryAfter.map(_ * 1000L).getOrElse(backoff).max(0)
      RetryableError(
        new CloudStoreHandlerException(
          s"HTTP $statusCode $reasonPhrase\n${
            Option(response.getEntity).map(_.getContent).map(IOUtils.toString(_)).getOrElse("")
          }",
        ),
        waitTime,
      )
    } else {
      // Not retryable
      val errMsg = Option(response.getEntity).map(_.getContent).map(IOUtils.toString(_)).getOrElse("")
      FatalError(
        new CloudStoreHandlerException(  
          s"HTTP $statusCode $reasonPhrase\n${
            errMsg
          }",
        ),
        statusCode,
        errMsg
      )
    }
  }

  /**
   * Returns the body bytes only on success. An IOException from execute becomes a retryable error
   * with the plain backoff. The finally block consumes the entity so the connection is released,
   * and on success the body has already been copied into the array by then.
   */
  private def sendRequest(request: HttpUriRequest, retries: Int): (CloudResponse, Option[Array[Byte]]) = {
    var response: Option[HttpResponse] = None
    try {
      response = Some(httpClient.execute(request))
      parseResponseCode(response.get, retries: Int) match {
        case Success() => {
          (Success(), Some(EntityUtils.toByteArray(response.get.getEntity)))
        }
        case r => (r, None)
      }
    } catch {
      case e: IOException =>
        (RetryableError(e, exponentialBackoff(retries)), None)
    } finally {
      // response stays None when execute threw, so there is nothing to consume.
      response.map(_.getEntity()).foreach(EntityUtils.consumeQuietly)
    }
  }

  @tailrec
  private def internalWrite(
    requestUploadUrl: () => PresignedUploadUrl,
    content: Array[Byte],
    retries: Int): (String, Int) = {
    // On the first call, and on retries when refreshUrl is set, this calls the requester.
    // Otherwise it returns the URL from the first attempt.
    val presignedUploadUrl = requestUploadUrl()
    val PresignedUploadUrl(
      url, headers, secretFilePath
    ) = presignedUploadUrl
    val httpPut = new HttpPut(url)
    headers.foreach { case (key, value) => httpPut.addHeader(key, value) }
    httpPut.setConfig(requestConfig)
    val entity = new ByteArrayEntity(content)
    httpPut.setEntity(entity)

    logInfo(s"Uploading cloud file of size ${content.length} bytes.")

    val (response, _) = sendRequest(httpPut, retries)

    response match {
      case Success() =>
        (secretFilePath, retries + 1)
      case RetryableError(cause, waitTime) =>
        // With numRetries 2, attempts run with retries 0, 1 and 2, and the third retryable failure
        // throws. That makes three attempts at most.
        if (retries >= numRetries) {
          logError(s"Failed to upload cloud file after $numRetries retries. Aborting.")
          throw new CloudStoreHandlerException(
            s"Unable to upload file to cloud store (retries = $numRetries).",
            cause)
        } else {
          logWarning(
            s"Failed to upload cloud file, waiting $waitTime ms to retry. Cause: $cause."
          )
          Thread.sleep(waitTime)
          if (refreshUrl) {
            // Each recursive call is in tail position, as @tailrec requires, so retries don't grow
            // the stack.
            internalWrite(requestUploadUrl, content, retries + 1)
          } else {
            internalWrite(
            // This lambda does not request a new URL and always yields the
            // result from the first try.
              () => presignedUploadUrl,
              content, retries+1)
          }
        }
      case FatalError(cause: Throwable, _, _) =>
        logError(s"Failed to upload cloud file due to a fatal error.Aborting. Cause: $cause.")
        throw new CloudStoreHandlerException(
          s"Fatal error when uploading file to cloud store (retries = $retries).",
          cause)
    }
  }

  @tailrec
  private def internalRead(
    downloadUrl: String,
    secretFilePath: String,
    retries: Int): (Array[Byte], Int) = {
    val httpGet = new HttpGet(downloadUrl)
    httpGet.setConfig(requestConfig)

    logInfo("Downloading cloud file.")

    val (response, result) = sendRequest(httpGet, retries)

    response match {
      case Success() =>
        // sendRequest always pairs Success with Some, so this branch guards an invariant rather
        // than a network case.
        if (result.isEmpty) {
          throw new CloudStoreHandlerException("Logic error: GET succeeded but result not set")
        }
        (result.get, retries + 1)
      case RetryableError(cause, waitTime) =>
        if (retries >= numRetries) {
          logError(s"Failed to download cloud file after $numRetries retries. Aborting.")
          throw new CloudStoreHandlerException(
            s"Unable to download file to cloud store (retries = $numRetries).",
            cause
          )
        } else {
          logWarning(
            s"Failed to download cloud file, waiting $waitTime ms to retry. Cause: $cause."
          )
          Thread.sleep(waitTime)
          // The URL argument is worked out before recursing. When refreshUrl is set it is a new
          // presigned URL for the same path, otherwise the failing URL is reused.
          internalRead(
            if (refreshUrl) {
              presignedUrlRequester
                .requestDownloadUrlsWithExpiry(
                Seq(secretFilePath)
                )
                .head.url
            } else {
              downloadUrl
            },
            secretFilePath,
            retries + 1)
        }
      case FatalError(cause, httpStatus, errorMsg) =>
        // Only a 404 whose body carries one of the provider markers becomes FileNotFoundException.
        // Any other 404 falls through to the generic fatal exception.
        if (httpStatus == 404 && (errorMsg.contains(aws404Err) || errorMsg.contains(azure404Err))) {
          logWarning(s"Cloud file does not exist.")
          throw new FileNotFoundException("Cloud file does not exist", cause)
        }
        logError(s"Failed to download cloud file due to a fatal error.Aborting. Cause: $cause.")
        throw new CloudStoreHandlerException(
          s"Fatal error when downloading file from cloud store (retries = $retries).",
          cause)
    }
  }
}

/**
 * Holds the per-thread HTTP client and the response types shared by the handler's retry logic.
 */
object CloudPresignedUrlHandlerImpl extends Serializable {
  /**
   * We use a ThreadLocal to ensure CloudPresignedUrlHandlerImpl remains Serializable
   */
  private val _httpClient = new ThreadLocal[HttpClient] {
    // Builds a default client the first time each thread calls get.
    override def initialValue(): HttpClient = {
      HttpClientBuilder.create.build
    }
  }

  /**
   * Sealed, so the matches in internalWrite and internalRead cover exactly these three cases.
   */
  sealed trait CloudResponse
  case class Success() extends CloudResponse
  case class RetryableError(cause: Throwable, waitTime: Long) extends CloudResponse
  case class FatalError(cause: Throwable, httpStatus: Int, errorMsg: String) extends CloudResponse
}
