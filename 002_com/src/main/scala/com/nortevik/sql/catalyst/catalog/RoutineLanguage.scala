package com.nortevik.sql.catalyst.catalog

/**
 * The language a function body is written in.
 */
sealed trait RoutineLanguage

case object LanguageSQL extends RoutineLanguage

case object LanguagePython extends RoutineLanguage
