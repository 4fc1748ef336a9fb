package com.nortevik.sql.streaming

import com.nortevik.spark.util.DatabricksLogging
import org.apache.spark.TaskContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.streaming.StreamExecution

/**
 * Logging for code that runs inside streaming queries: each message starts with the id of the
 * query that the current thread or task runs, e.g. "[queryId = 5d3c...] Inferring the schema".
 * Outside a query the messages are logged as they are.
 */
trait StructuredStreamingIdAwareLogging extends DatabricksLogging {

  private def queryId: Option[String] = {
    val key = StreamExecution.QUERY_ID_KEY
    Option(TaskContext.get()).flatMap(tc => Option(tc.getLocalProperty(key))).orElse {
      SparkSession.getActiveSession.flatMap(s => Option(s.sparkContext.getLocalProperty(key)))
    }
  }

  private def withQueryId(msg: => String): String = {
    queryId.map(id => s"[queryId = $id] $msg").getOrElse(msg)
  }

  override protected def logInfo(msg: => String): Unit = super.logInfo(withQueryId(msg))

  override protected def logDebug(msg: => String): Unit = super.logDebug(withQueryId(msg))

  override protected def logTrace(msg: => String): Unit = super.logTrace(withQueryId(msg))

  override protected def logWarning(msg: => String): Unit = super.logWarning(withQueryId(msg))

  override protected def logError(msg: => String): Unit = super.logError(withQueryId(msg))

  override protected def logInfo(msg: => String, throwable: Throwable): Unit =
    super.logInfo(withQueryId(msg), throwable)

  override protected def logDebug(msg: => String, throwable: Throwable): Unit =
    super.logDebug(withQueryId(msg), throwable)

  override protected def logTrace(msg: => String, throwable: Throwable): Unit =
    super.logTrace(withQueryId(msg), throwable)

  override protected def logWarning(msg: => String, throwable: Throwable): Unit =
    super.logWarning(withQueryId(msg), throwable)

  override protected def logError(msg: => String, throwable: Throwable): Unit =
    super.logError(withQueryId(msg), throwable)
}
