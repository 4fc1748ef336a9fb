// Stand-in for the private Spark fork's SparkEnv members `dispatcher`, the client of the sandbox
// that runs isolated UDFs, and `credentialRedactor`, the redactor of credentials in configuration
// values sent out of the driver. No such sandbox runs beside stock Spark 3.4: the dispatcher here
// opens no sessions and fails each with a system error, unless a dispatcher was set through
// DispatcherAccessor.setDispatcher. Callers import `org.apache.spark.SparkEnvEdge._`.
package org.apache.spark

import scala.concurrent.Future

import org.apache.arrow.memory.BufferAllocator

import org.apache.spark.internal.config.STRING_REDACTION_PATTERN
import org.apache.spark.util.Utils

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

  /** Redacts the parts of a value that match `spark.redaction.string.regex`. */
  class CredentialRedactor(conf: SparkConf) {
    def redact(value: String): String = Utils.redact(conf.get(STRING_REDACTION_PATTERN), value)
  }

  implicit class SparkEnvEdgeOps(env: SparkEnv) {
    def dispatcher: Dispatcher = NoSandboxDispatcher

    def credentialRedactor: CredentialRedactor = new CredentialRedactor(env.conf)
  }
}
