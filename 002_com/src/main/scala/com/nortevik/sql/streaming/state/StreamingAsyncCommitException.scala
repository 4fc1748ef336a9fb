package com.nortevik.sql.streaming.state

/**
 * Tells that the async state commit of a micro-batch failed; the causes are added as suppressed
 * exceptions.
 */
case class StreamingAsyncCommitException(message: String) extends Exception(message)
