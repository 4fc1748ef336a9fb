package com.nortevik.utils

/**
 * An HTTP request got a status code that its caller does not accept. It is not an IOException:
 * callers decide from the status code alone whether the request is retried.
 */
class UnexpectedHttpStatus(message: String, val statusCode: Int) extends Exception(message)
