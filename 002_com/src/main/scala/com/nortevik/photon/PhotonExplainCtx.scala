/*
 * Describes why a query, or part of one, cannot run on Photon, as reason codes with named
 * parameters and a readable message template for each code. A PhotonExplainCtx holds an ordered
 * sequence of (reason, parameters) pairs, so several reasons can travel together. The companion
 * builds the common case of one reason. ExplainReason lists the reason codes, and its
 * messageTemplates map gives each code its text. The angle-bracket placeholder names in each
 * template are the keys the matching parameter map is meant to supply, such as "operator" for
 * UNIMPLEMENTED_OPERATOR.
 */
package com.nortevik.photon

/**
 * The reasons, each with its message parameters, why a query or part of a query could not be
 * converted to Photon.
 */
case class PhotonExplainCtx (
  reasonsAndParams: Seq[(ExplainReason.Value, Map[String, String])])

/**
 * Adds a single-reason factory beside the case class's own apply, which takes the whole Seq. The
 * two can coexist because their parameter types differ.
 */
object PhotonExplainCtx {
  /**
   * The empty default suits reasons whose template has no placeholders, such as PHOTON_DISABLED.
   * Example: apply(UNIMPLEMENTED_OPERATOR, Map("operator" -> "Sort")) yields a context holding one
   * pair, whose "operator" entry matches the <operator> placeholder.
   */
  def apply(
      reason: ExplainReason.Value,
      messageParams: Map[String, String] = Map()): PhotonExplainCtx = {
    // Wraps the pair in a one-element Seq. To report several reasons at once, pass a longer Seq to
    // the case class constructor directly.
    new PhotonExplainCtx(Seq((reason, messageParams)))
  }
}

/**
 * Current set of possible reasons for a query or part of a query not being Photonizable.
 * Used as keys for the message templates below.
 */
object ExplainReason extends Enumeration {
  /**
   * This alias lets messageTemplates, and any caller, write ExplainReason as a type rather than
   * ExplainReason.Value.
   */
  type ExplainReason = Value

  /**
   * Enumeration gives each value an id in declaration order, starting at 0, and takes its name
   * from the val name, so reordering these values changes their ids. Each value here has an entry
   * in messageTemplates. Any new value needs a matching template, or a lookup of that value in the
   * map will find nothing.
   */
  val SCHEMA_CONTAINS_RESCUED_COLS,
      UNSUPPORTED_AGGREGATE_FUNCTION, UNSUPPORTED_EXPRESSION, UNIMPLEMENTED_OPERATOR,
      UNSUPPORTED_WINDOW_EXPRESSION, UNSUPPORTED_WINDOW_FUNCTION,
      UNSUPPORTED_DATA_SOURCE,
      OFF_HEAP_DISABLED, PHOTON_DISABLED,
      UNSUPPORTED_LOCALE, UNSUPPORTED_TIMEZONE,
      PARQUET_PAGE_CHECKSUM_UNSUPPORTED, PARQUET_CONTAINS_BUCKETED_TABLES,
      PARQUET_SCHEMA_CONTAINS_DELTA_METADATA_COLS,
      PARQUET_SCAN_UNSUPPORTED_DELTA_SOURCE, PARQUET_SCAN_UNSUPPORTED_DATATYPE,
      JSON_IGNORE_CORRUPT_FILE_UNSUPPORTED, JSON_IGNORE_MISSING_FILE_UNSUPPORTED,
      JSON_CORRUPT_COLUMNS_UNSUPPORTED, JSON_FAILING_ON_UNKNOWN_COLS_UNSUPPORTED,
      JSON_BAD_RECORDS_PATH_UNSUPPORTED, JSON_INFERRING_TIMESTAMP_UNSUPPORTED,
      JSON_NON_NULLABLE_SCHEMAS_UNSUPPORTED, JSON_UNSUPPORTED_ENCODING,
      TOP_K_OFFSET_UNSUPPORTED,
      EXPR_APPEARS_WITH_ROW_TO_COL
    = Value

  // Placeholders in angle brackets are filled from the message parameters.
  val messageTemplates: Map[ExplainReason, String] = Map(
    ExplainReason.SCHEMA_CONTAINS_RESCUED_COLS ->
      "<scan> does not support rescued data columns.",
    ExplainReason.UNSUPPORTED_AGGREGATE_FUNCTION ->
      "Unsupported aggregation function: <aggFn>",
    ExplainReason.UNSUPPORTED_EXPRESSION ->
      "",
    ExplainReason.UNIMPLEMENTED_OPERATOR ->
      "Unsupported node: <operator>.",
    ExplainReason.UNSUPPORTED_WINDOW_EXPRESSION ->
      "Unsupported window frame: <windowFrame> for function <windowFn>",
    ExplainReason.UNSUPPORTED_WINDOW_FUNCTION ->
      "Unsupported window function: <windowFn>",

    ExplainReason.UNSUPPORTED_DATA_SOURCE -> "<scan> does not support file format: <dataSource>. <hint>",
    ExplainReason.OFF_HEAP_DISABLED ->
      "Off-heap memory is required in order to use Photon.",
    ExplainReason.PHOTON_DISABLED ->
      "Photon is not enabled.",
    ExplainReason.UNSUPPORTED_LOCALE ->
      (s"Photon requires locale langauge to be set to <supportedLocale> " +
        "it is currently set to <currLocale>."),
    ExplainReason.UNSUPPORTED_TIMEZONE ->
      (s"Session time zone '<sessionTimezone>' is not supported by Photon. " +
        s"Please disable or change the session time zone."),
    ExplainReason.PARQUET_PAGE_CHECKSUM_UNSUPPORTED ->
      (s"Photon scan does not support page checksum verification. " +
        s"To disable page checksum verification, set the config " +
        s"'parquet.page.verify-checksum.enabled' to 'false'."),
    ExplainReason.PARQUET_CONTAINS_BUCKETED_TABLES ->
      "Photon scan does not support bucketed tables.",
    ExplainReason.PARQUET_SCHEMA_CONTAINS_DELTA_METADATA_COLS ->
      (s"Photon scan does not support the requested schema as it contains Delta internal " +
        s"metadata columns like 'skip_row', and '_tmp_metadata_row_index'"),
    ExplainReason.PARQUET_SCAN_UNSUPPORTED_DELTA_SOURCE ->
      s"Photon scan does not support Delta source: <dataSource>.",
    ExplainReason.PARQUET_SCAN_UNSUPPORTED_DATATYPE ->
      "Photon scan does not support column '<name>' with data type '<datatype>'.",

    ExplainReason.JSON_IGNORE_CORRUPT_FILE_UNSUPPORTED ->
      s"JSON scan does not support ignoreCorruptFiles option.",
    ExplainReason.JSON_IGNORE_MISSING_FILE_UNSUPPORTED ->
      s"JSON scan does not support ignoreMissingFiles option.",
    ExplainReason.JSON_CORRUPT_COLUMNS_UNSUPPORTED ->
      s"JSON scan does not support corrupt columns.",
    ExplainReason.JSON_FAILING_ON_UNKNOWN_COLS_UNSUPPORTED ->
      s"JSON scan does not support failing on unknown columns.",
    ExplainReason.JSON_BAD_RECORDS_PATH_UNSUPPORTED ->
      s"JSON scan does not support bad records path.",
    ExplainReason.JSON_INFERRING_TIMESTAMP_UNSUPPORTED ->
      s"JSON scan does not support inferring timestamp.",
    ExplainReason.JSON_NON_NULLABLE_SCHEMAS_UNSUPPORTED ->
      s"JSON scan only supports nullable schemas.",
    ExplainReason.JSON_UNSUPPORTED_ENCODING ->
      s"JSON scan has unsupported encoding: <encoding>.",

    ExplainReason.TOP_K_OFFSET_UNSUPPORTED ->
      "Photon Top-K does not support offset.",
    ExplainReason.EXPR_APPEARS_WITH_ROW_TO_COL ->
      ("Photon doesn't support certain expressions in the same stage as a row to column " +
        "transition. Expression: '<expression>'. <hint>")

  )
}
