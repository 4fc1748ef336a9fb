package com.nortevik.sql.catalyst.catalog

/**
 * The language a function body is written in.
 */
sealed trait RoutineLanguage {
  /** The language's name as CREATE FUNCTION ... LANGUAGE takes it. */
  def name: String
}

case object LanguageSQL extends RoutineLanguage {
  override def name: String = "SQL"
}

case object LanguagePython extends RoutineLanguage {
  override def name: String = "PYTHON"
}
