package org.apache.spark.debugger

import org.apache.spark.internal.Logging

/**
 * Receives the symptoms that the monitors detect and reports them in the driver log.
 */
object DLTDebugger extends Logging {

  /** Names the debugger in the symptoms' messages. */
  private val componentString = "DLT Debugger"

  /** Reports the tracked operations that run longer than their thresholds. */
  lazy val slowOperationTracker: SlowOperationTracker = new SlowOperationTracker

  /** Reports a symptom; it is built only when the report is logged. */
  def report(symptom: => Symptom): Unit = {
    logWarning(symptom.getMessage(componentString))
  }
}
