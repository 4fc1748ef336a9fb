package com.nortevik.sql.streaming.state

/**
 * Thrown when a state store could not be loaded yet and loading it again may succeed; the cause
 * tells why.
 */
class StateStoreRetryableException(message: String, cause: Throwable)
  extends RuntimeException(message, cause)
