package com.nortevik.service

/**
 * A failure to reach the Spark service, with the help text that tells how to mend the
 * connection settings. `httpStatus` is the status of the failed HTTP request, if there was one;
 * `shouldRetryIndefinitely` marks a cluster that is still starting, for which the client keeps
 * waiting without counting retries.
 */
class SparkServiceConnectionException(
    message: String,
    cause: Throwable = null,
    val httpStatus: Option[Int] = None,
    val shouldRetryIndefinitely: Boolean = false)
  extends Exception(message, cause) {

  /** A busy or timed out gateway: the request is sent again after a delay. */
  def shouldRetry: Boolean = httpStatus.exists(s => s == 429 || s == 503 || s == 504)
}
