package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.AnalysisException

/**
 * Errors of user-defined functions.
 */
object UserDefinedFunctionErrors {

  /** A kind of function, by its class name, that cannot be stored in or read from a catalog. */
  def unsupportedUserDefinedFunction(kind: String): Throwable = {
    new AnalysisException("UNSUPPORTED_USER_DEFINED_FUNCTION", Map("kind" -> kind))
  }

  /** A function in a language that cannot be created or read. */
  def unsupportedUserDefinedFunction(language: RoutineLanguage): Throwable = {
    unsupportedUserDefinedFunction(language.name)
  }
}
