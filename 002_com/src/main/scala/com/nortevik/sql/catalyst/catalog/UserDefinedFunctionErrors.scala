package com.nortevik.sql.catalyst.catalog

import org.apache.spark.sql.{AnalysisException, AnalysisExceptionEdge}

/** Errors of the definition of user-defined functions. */
object UserDefinedFunctionErrors {

  def explicitReturnTypeRequired(language: String): AnalysisException =
    AnalysisExceptionEdge(s"A $language function must declare its return type")

  def unsupportedUserDefinedFunction(language: RoutineLanguage): AnalysisException =
    AnalysisExceptionEdge(s"Functions in language ${language.name} are not supported")

  def parameterDefaultValueForbidden(language: String): AnalysisException =
    AnalysisExceptionEdge(s"Parameters of $language functions cannot have default values")
}
