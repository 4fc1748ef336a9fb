package com.nortevik.sql.transaction.tahoe

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.spark.util.MetricDefinitions.{EVENT_PREDICTIVE_OPTIMIZATION => OptimizeEvent}
import com.nortevik.spark.util.TagDefinitions.TAG_OP_TYPE
import com.nortevik.sql.transaction.tahoe.util.JsonUtils

import scala.util.control.NonFatal
import scala.util.matching.Regex

/**
 * Trait for centralized place for logging utilities related autotune auto maintenance (MAC client)
 */
trait MACLogging extends DatabricksLogging {
  private[tahoe] val OP_TYPE: String = s"autotune.maintenance.client"

  private[tahoe] val OP_TYPE_ERROR: String = s"$OP_TYPE.error"

  /**
   * Default method to log describing an operation performed during automated maintenance
   *
   * @param op    String representing the operation (ex: candidateCheck, allowListCheck, etc.)
   * @param blob  Data to be logged, serialized to a Json string payload
   */
  protected def recordEvent(op: String, blob: Map[String, String]): Unit =
    // The tag is OP_TYPE plus the op, e.g. "candidateCheck" gives
    // "autotune.maintenance.client.candidateCheck".
    recordEvent(
      OptimizeEvent,
      Map(TAG_OP_TYPE -> s"$OP_TYPE.$op"),
      JsonUtils.toJson(blob)
    )

  /**
   * Default method to log a caught exception occurred during automated maintenance
   *
   * @param ex    Throwable caught during the automated maintenance operation
   */
  protected def recordError(
      ex: Throwable, errMsgOpt: Option[String] = None): Unit = {
    val errMsg = errMsgOpt.getOrElse(ex.getMessage)

    // Non-fatal throwables are logged at info and fatal ones at error; the stack trace goes only
    // to debug and to the recorded event.
    if (NonFatal(ex)) {
      log.info(errMsg)
    } else {
      log.error(errMsg)
    }
    log.debug("Detailed exception info:", ex)

    recordEvent(
      OptimizeEvent,
      Map(TAG_OP_TYPE -> OP_TYPE_ERROR),
      JsonUtils.toJson(Map(
        "exception"     -> ex.getMessage,
        "errorType"     -> s"${getErrorTypeFromErrorMessage(Option(ex.getMessage).getOrElse(""))}",
        "stackTrace"    -> ex.getStackTrace.mkString("\n\t")
      ))
    )
  }

  /**
   * Simple method to abstract the way we report errors encountered while attempting to emit metrics
   * from Autotune DBR client to the Autotune server
   */
  protected def recordErrorWhenPushingMetrics(ex: Throwable): Unit = {
    val fatalString = if (NonFatal(ex)) "non-fatal" else "fatal"
    val errMsg = s"[AutoMaintenance] Encountered a $fatalString exception while " +
      s"pushing metrics from auto maintenance client to server."
    // The custom message replaces only the logged text; the event payload still carries
    // ex.getMessage.
    recordError(ex, Some(errMsg))
  }

  /**
   * Add an helper in Autotune to record empty jobInfo instances when performing maintenance
   * operations.
   */
  def recordEmptyJobInfoForMaintenanceOperation(operation: String): Unit = {
    log.info(s"JobInfo is empty for $operation operation")

    // Recorded under the error op type even though it is only logged at info.
    recordEvent(
      OptimizeEvent,
      Map(TAG_OP_TYPE -> OP_TYPE_ERROR),
      JsonUtils.toJson(Map(
        "exception" -> s"JobInfo is empty for $operation operation"
      ))
    )
  }

  case class PredictiveOptimizationErrorType(
      pattern: Regex,
      errorType: Option[String])
  val REGEX_ERROR_TYPES = Seq(
    // No Workspace-Access Entitlement.
    PredictiveOptimizationErrorType(
      "workspace-access entitlement".r,
      Some("WORKSPACE_ACCESS_ENTITLEMENT")),
    // Failure to acquire temporary internal credentials.
    PredictiveOptimizationErrorType(
      "Invalid access token".r,
      Some("INVALID_ACCESS_TOKEN"))
  )

  val UNCLASSIFIED = "UNCLASSIFIED"

  /**
   * The first entry in REGEX_ERROR_TYPES whose pattern occurs anywhere in the message wins, so
   * list order settles overlapping matches; no match yields UNCLASSIFIED.
   */
  def getErrorTypeFromErrorMessage(error: String): String = REGEX_ERROR_TYPES
    .collectFirst { case PredictiveOptimizationErrorType(pattern, errorType)
        if pattern.findFirstMatchIn(error).nonEmpty =>
      // An entry whose errorType is None takes its type from capture group 1, so its pattern must
      // define that group or this throws.
      errorType.getOrElse(
        pattern.findFirstMatchIn(error).get.group(1))
    }
    .getOrElse(UNCLASSIFIED)
}
