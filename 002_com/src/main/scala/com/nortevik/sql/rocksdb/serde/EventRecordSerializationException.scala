package com.nortevik.sql.rocksdb.serde

/**
 * An exception indicating that something went wrong when we serialize a FileEvent.
 */
class EventRecordSerializationException(
    message: String,
    cause: Throwable = new RuntimeException) extends Exception(message, cause)
