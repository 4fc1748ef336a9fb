package com.nortevik.sql.serialization.marshalling

/** Thrown when a value cannot be converted to or from its proto message. */
class MarshallingException(message: String, cause: Throwable = null)
  extends RuntimeException(message, cause)
