package com.nortevik.sql.catalyst.catalog

/**
 * The language a function body is written in.
 */
sealed trait RoutineLanguage {

  /** The language as LANGUAGE names it in CREATE FUNCTION. */
  def name: String
}

case object LanguageSQL extends RoutineLanguage {
  override def name: String = "SQL"
}

case object LanguagePython extends RoutineLanguage {
  override def name: String = "PYTHON"
}
