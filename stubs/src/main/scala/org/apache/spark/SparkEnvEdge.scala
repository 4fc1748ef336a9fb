// Stand-in for the private Spark fork's SparkEnv.dispatcher, the client of the sandbox that runs
// isolated UDFs. No such sandbox runs beside stock Spark 3.4: the dispatcher here opens no
// sessions and fails each with a system error, unless a dispatcher was set through
// DispatcherAccessor.setDispatcher. Callers import `org.apache.spark.SparkEnvEdge._`.
package org.apache.spark

import scala.concurrent.Future

import org.apache.arrow.memory.BufferAllocator

import com.nortevik.spark.safespark.{Dispatcher, ErrorOrigin, Session, UDFException, UDFPayload}

object SparkEnvEdge {
  private object NoSandboxDispatcher extends Dispatcher {
    override def createSession(
        taskContext: TaskContext,
        allocator: BufferAllocator,
        payload: UDFPayload,
        tags: Map[String, String],
        reuseKey: Option[String]): Future[Session] =
      Future.failed(new UDFException(
        s"No sandbox runs isolated UDFs here: cannot run ${payload.name}", ErrorOrigin.SYSTEM))
  }

  implicit class SparkEnvEdgeOps(env: SparkEnv) {
    def dispatcher: Dispatcher = NoSandboxDispatcher
  }
}
