/*
 * Records why an expression is unsupported, as a sequence of reason and parameter-map pairs.
 * `ExprExplainReason` lists the reasons and pairs each one with a message template. The template's
 * angle-bracket placeholders match the parameter keys set by the factory methods here. For
 * example, `UNSUPPORTED_TIMEZONE` is built with key "timezone" to fill `<timezone>`.
 */
package com.nortevik.photon

import org.apache.spark.unsafe.types.UTF8String

/**
 * Holding a `Seq` lets one context carry several reasons, each with its own parameters.
 */
case class PhotonExprExplainCtx(
  reasonsAndParams: Seq[(ExprExplainReason.ExprExplainReason, Map[String, String])])

object PhotonExprExplainCtx {
  /**
   * Single-reason shortcut; with no parameters the map is empty, which suits templates without
   * placeholders.
   */
  def apply(reason: ExprExplainReason.Value, messageParams: Map[String, String] = Map())
  : PhotonExprExplainCtx = {
    PhotonExprExplainCtx(Seq((reason, messageParams)))
  }

  def createAggFnInputSubqueryExprExplainCtx(): PhotonExprExplainCtx = {
    PhotonExprExplainCtx(Seq((ExprExplainReason.AGG_FN_INPUT_IS_SUBQUERY, Map[String, String]())))
  }

  /**
   * With `None` the parameter is the literal text "None". With `Some("UTC")` it is "UTC", because
   * `toString` on a `String` returns it unchanged.
   */
  def createUnsupportedTimezone(timeZoneIdOpt: Option[String]): PhotonExprExplainCtx = {
    val timezoneStr =
      if (timeZoneIdOpt.isEmpty) {
        "None"
      } else {
        timeZoneIdOpt.get.toString
      }
    PhotonExprExplainCtx(
      ExprExplainReason.UNSUPPORTED_TIMEZONE,
      Map("timezone" -> timezoneStr))
  }

  /**
   * The `UTF8String` is converted to a Java `String` so it can sit in the `String` parameter map.
   */
  def createInvalidRegex(regex: UTF8String): PhotonExprExplainCtx = {
    PhotonExprExplainCtx(
      ExprExplainReason.INVALID_REGEX,
      Map("regex" -> regex.toString))
  }
}

object ExprExplainReason extends Enumeration {
  /**
   * An enumeration of reasons an expression may be unsupported. Constructors for these messages
   * should go in [[PhotonExprExplainCtx]], to make it abundantly clear exactly
   * what information is being logged with each message type.
   */
  type ExprExplainReason = Value
  /**
   * Each name in this chained `val` gets its own `Value` call, so ids are assigned in declaration
   * order from 0 to 13. Adding new reasons at the end leaves the existing ids unchanged.
   */
  val UNIMPLEMENTED_EXPRESSION,
      UNEXPECTED_UNSUPPORTED_EXPRESSION,
      CHILD_NOT_FOUND,
      NESTED_TYPE_SUPPORT_DISABLED,
      UNSUPPORTED_DATATYPE,
      UNSUPPORTED_CAST,
      EXPECTED_LITERAL_ARGUMENTS,
      UNSUPPORTED_TIMEZONE,
      UNSUPPORTED_ESCAPE_CHAR,
      UNSUPPORTED_ARGUMENT,
      INVALID_REGEX,
      UNSUPPORTED_AGGREGATION_FN,
      UNSUPPORTED_WINDOW_FN,
      AGG_FN_INPUT_IS_SUBQUERY = Value

  /**
   * There is one entry for each of the 14 reasons, and a reason without an entry makes
   * `messageTemplates(reason)` throw `NoSuchElementException`. Three reasons use the bare "<msg>"
   * template, so their whole text comes from the caller's msg parameter.
   */
  val messageTemplates: Map[ExprExplainReason, String] = {
    Map(
      UNIMPLEMENTED_EXPRESSION ->
        "The expression `<expression>` is currently unimplemented.",
      UNEXPECTED_UNSUPPORTED_EXPRESSION ->
        ("Encountered an expression that Photon expected to be supported, but which was not " +
          "supported. This is likely a BUG in Photon.\n\t" +
          "Signature of offending expression: <signature>."),
      CHILD_NOT_FOUND ->
        "Expression <expression> expected a child, but none was provided.",
      NESTED_TYPE_SUPPORT_DISABLED ->
        "Nested type support is disabled, but <expression> contains a nested type.",
      UNSUPPORTED_DATATYPE ->
        "Expression <expression> does not support <datatype>.",
      UNSUPPORTED_CAST ->
        "Casting from <fromType> to <toType> is unsupported.",
      EXPECTED_LITERAL_ARGUMENTS ->
        "<msg>",
      UNSUPPORTED_TIMEZONE ->
        "Timezone <timezone> is not supported.",
      UNSUPPORTED_ESCAPE_CHAR ->
        "The escape char <echar> is not supported.",
      UNSUPPORTED_ARGUMENT ->
        "<msg>",
      INVALID_REGEX ->
        "The regex <regex> is invalid or unsupported.",
      UNSUPPORTED_AGGREGATION_FN ->
        "<msg>",
      UNSUPPORTED_WINDOW_FN ->
        "Unsupported window aggregation function: <windowFn>",
      AGG_FN_INPUT_IS_SUBQUERY ->
        ("Photon doesn't currently support aggregation functions whose input is " +
        "a subquery expression.")
    )
  }
}
