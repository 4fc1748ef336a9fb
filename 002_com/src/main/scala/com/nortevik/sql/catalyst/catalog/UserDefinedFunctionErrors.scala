package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.{AnalysisException, AnalysisExceptionEdge}

/**
 * Errors of user-defined functions.
 */
object UserDefinedFunctionErrors {

  /** A kind of function, by its class name, that cannot be stored in or read from a catalog. */
  def unsupportedUserDefinedFunction(kind: String): AnalysisException = {
    new AnalysisException("UNSUPPORTED_USER_DEFINED_FUNCTION", Map("kind" -> kind))
  }

  /** A function in a language that cannot be created or read. */
  def unsupportedUserDefinedFunction(language: RoutineLanguage): AnalysisException = {
    unsupportedUserDefinedFunction(language.name)
  }

  def explicitReturnTypeRequired(language: String): AnalysisException =
    AnalysisExceptionEdge(s"A $language function must declare its return type")

  def parameterDefaultValueForbidden(language: String): AnalysisException =
    AnalysisExceptionEdge(s"Parameters of $language functions cannot have default values")
}
