package org.apache.spark.debugger

import org.json4s.JsonDSL._
import org.json4s.jackson.JsonMethods.{compact, render}

/**
 * An issue that the debugger found in a running pipeline or query, reported to [[DLTDebugger]].
 */
trait Symptom {

  /**
   * Describes the issue.
   *
   * @param componentString names the component that reports it
   */
  def getMessage(componentString: String): String

  /** The symptom as one line of JSON: its kind and its message. */
  def json: String =
    compact(render(("symptom" -> getClass.getSimpleName) ~ ("message" -> getMessage("debugger"))))
}
