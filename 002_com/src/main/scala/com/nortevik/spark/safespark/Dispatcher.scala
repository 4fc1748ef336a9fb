package com.nortevik.spark.safespark

import scala.concurrent.Future

import org.apache.arrow.memory.BufferAllocator

import org.apache.spark.TaskContext

/**
 * Opens sessions with the sandbox that runs isolated UDFs. A session runs one UDF payload; tasks
 * that pass the same reuse key may share one.
 */
trait Dispatcher {

  /**
   * Opens a session that runs `payload` for the task, with `tags` naming the task to the sandbox.
   * The session's results are loaded with `allocator`.
   */
  def createSession(
      taskContext: TaskContext,
      allocator: BufferAllocator,
      payload: UDFPayload,
      tags: Map[String, String],
      reuseKey: Option[String]): Future[Session]
}

/** A session with the sandbox: it runs its UDF over the batches it is sent. */
trait Session {

  /**
   * Sends a batch of UDF arguments. The observer gets the batch of results with the same id,
   * then completion, or an error.
   */
  def processBatch(
      message: BatchMessage,
      observer: ResponseObserver[ProcessBatchResponseMessage]): Unit
}

/** Receives the answers of the sandbox to one request. */
trait ResponseObserver[T] {
  def onNext(message: T): Unit

  def onError(throwable: UDFException): Unit

  def onCompleted(): Unit
}

/** A batch of rows sent to or received from the sandbox, in Arrow IPC form. */
case class BatchMessage(batchId: Int, stream: ArrowIPCStream)

/** An answer of the sandbox to a batch: the batch of results, if it carries one. */
case class ProcessBatchResponseMessage(batch: Option[BatchMessage])
