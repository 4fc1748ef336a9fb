// Stand-in for the private Spark fork, which opened QueryExecutionErrors to the runtime and added
// the error of a UDF that failed in its sandbox and the errors the native engine (photon) reports by
// name (geo, H3, row-to-columnar). Stock Spark 3.4 keeps the object private[sql];
// callers import `org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}`.
package org.apache.spark.sql.errors

import org.apache.spark.{SparkArithmeticException, SparkException}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.trees.SQLQueryContext
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{DataType, Decimal}
import org.apache.spark.unsafe.types.UTF8String

object QueryExecutionErrorsEdge {
  /** The UDF's code failed in its sandbox with `message`; the trace is the UDF code's own. */
  def failedExecuteUserDefinedFunctionSafeSpark(
      udf: String,
      message: String,
      stackTrace: Seq[String],
      context: SQLQueryContext): Throwable = {
    val where = Option(context).map(c => "\n" + c.summary).getOrElse("")
    new SparkException(
      s"Failed to execute user defined function $udf: $message" +
        stackTrace.map("\n  " + _).mkString + where)
  }

  /** A plan cost compared with a cost of another kind. */
  def cannotCompareCostWithTargetCostError(cost: String): Throwable =
    QueryExecutionErrors.cannotCompareCostWithTargetCostError(cost)

  def ansiDateTimeError(message: String): Throwable =
    QueryExecutionErrors.ansiDateTimeError(new java.time.DateTimeException(message))

  def arithmeticOverflowError(
      message: String,
      hint: String,
      context: SQLQueryContext): ArithmeticException =
    QueryExecutionErrors.arithmeticOverflowError(message, hint, context)

  def ansiIllegalArgumentError(message: String): Throwable =
    QueryExecutionErrors.ansiIllegalArgumentError(message)

  def aesCryptoError(detailMessage: String): Throwable =
    QueryExecutionErrors.aesCryptoError(detailMessage)

  def invalidInputInCastToDatetimeError(
      value: Any,
      from: DataType,
      to: DataType,
      context: SQLQueryContext): Throwable =
    QueryExecutionErrors.invalidInputInCastToDatetimeError(value, from, to, context)

  def timestampAddOverflowError(micros: Long, amount: Int, unit: String): ArithmeticException =
    QueryExecutionErrors.timestampAddOverflowError(micros, amount, unit)

  /** The value comes as its plain text (or as a Decimal), as the native engine reports it. */
  def cannotChangeDecimalPrecisionError(
      value: Any,
      decimalPrecision: Int,
      decimalScale: Int,
      context: SQLQueryContext): ArithmeticException =
    QueryExecutionErrors.cannotChangeDecimalPrecisionError(
      Decimal(new java.math.BigDecimal(value.toString)), decimalPrecision, decimalScale, context)

  def decimalPrecisionExceedsMaxPrecisionError(
      precision: Int,
      maxPrecision: Int): ArithmeticException =
    QueryExecutionErrors.decimalPrecisionExceedsMaxPrecisionError(precision, maxPrecision)

  /** The cast overflow error, with the value and both types already rendered as SQL text. */
  def castingCauseOverflowErrorStringified(
      value: String,
      from: String,
      to: String): ArithmeticException =
    new SparkArithmeticException(
      errorClass = "CAST_OVERFLOW",
      messageParameters = Map(
        "value" -> value,
        "sourceType" -> from,
        "targetType" -> to,
        "ansiConfig" -> QueryExecutionErrors.toSQLConf(SQLConf.ANSI_ENABLED.key)),
      context = Array.empty,
      summary = "")

  def toSQLValue(v: Any, t: DataType): String = QueryExecutionErrors.toSQLValue(v, t)

  def toSQLType(text: String): String = QueryExecutionErrors.toSQLType(text)

  def divideByZeroError(context: SQLQueryContext): ArithmeticException =
    QueryExecutionErrors.divideByZeroError(context)

  def duplicateMapKeyFoundError(key: Any): Throwable =
    QueryExecutionErrors.duplicateMapKeyFoundError(key)

  def invalidArrayIndexError(
      index: Int,
      numElements: Int,
      context: SQLQueryContext): ArrayIndexOutOfBoundsException =
    QueryExecutionErrors.invalidArrayIndexError(index, numElements, context)

  /** element_at with index 0; stock Spark names it invalidIndexOfZeroError. */
  def elementAtByIndexZeroError(context: SQLQueryContext): RuntimeException =
    QueryExecutionErrors.invalidIndexOfZeroError(context)

  def invalidInputSyntaxForBooleanError(
      s: UTF8String,
      context: SQLQueryContext): RuntimeException =
    QueryExecutionErrors.invalidInputSyntaxForBooleanError(s, context)

  def invalidInputInCastToNumberError(
      to: DataType,
      s: UTF8String,
      context: SQLQueryContext): Throwable =
    QueryExecutionErrors.invalidInputInCastToNumberError(to, s, context)

  def invalidFractionOfSecondError(): Throwable =
    QueryExecutionErrors.invalidFractionOfSecondError()

  def invalidAesKeyLengthError(actualLength: Int): RuntimeException =
    QueryExecutionErrors.invalidAesKeyLengthError(actualLength)

  def overflowInIntegralDivideError(context: SQLQueryContext): ArithmeticException =
    QueryExecutionErrors.overflowInIntegralDivideError(context)

  def overflowInSumOfDecimalError(context: SQLQueryContext): ArithmeticException =
    QueryExecutionErrors.overflowInSumOfDecimalError(context)

  def nullAsMapKeyNotAllowedError(): RuntimeException =
    QueryExecutionErrors.nullAsMapKeyNotAllowedError()

  /** Unary minus overflowed for a value of any integral type (stock Spark takes an Int only). */
  def unaryMinusCauseOverflowError(originValue: Any): ArithmeticException =
    new SparkArithmeticException(
      errorClass = "_LEGACY_ERROR_TEMP_2043",
      messageParameters = Map("sqlValue" -> originValue.toString),
      context = Array.empty,
      summary = "")

  def unexpectedValueForStartInFunctionError(prettyName: String): RuntimeException =
    QueryExecutionErrors.unexpectedValueForStartInFunctionError(prettyName)

  def sparkUpgradeInWritingDatesError(format: String, config: String): Throwable =
    QueryExecutionErrors.sparkUpgradeInWritingDatesError(format, config)

  def sparkUpgradeInReadingDatesError(format: String, config: String, option: String): Throwable =
    QueryExecutionErrors.sparkUpgradeInReadingDatesError(format, config, option)

  def geojsonParseError(message: String, geojson: String): Throwable =
    new IllegalArgumentException(s"Invalid GeoJSON $geojson: $message")

  def wkbParseError(message: String, wkb: String): Throwable =
    new IllegalArgumentException(s"Invalid WKB $wkb: $message")

  def wktParseError(message: String, wkt: String): Throwable =
    new IllegalArgumentException(s"Invalid WKT $wkt: $message")

  def stInvalidPrecisionValueError(precision: String, min: String, max: String): Throwable =
    new IllegalArgumentException(
      s"Invalid precision value $precision: it must be between $min and $max")

  def h3InvalidCellIdError(cellId: String): Throwable =
    new IllegalArgumentException(s"$cellId is not a valid H3 cell id")

  def h3InvalidGridDistanceValueError(distance: String): Throwable =
    new IllegalArgumentException(s"H3 grid distance $distance must be non-negative")

  def h3InvalidResolutionValueError(resolution: String, min: String, max: String): Throwable =
    new IllegalArgumentException(
      s"H3 resolution $resolution must be between $min and $max, inclusive")

  def h3PentagonEncounteredError(cellId: String, distance: String): Throwable =
    new IllegalArgumentException(
      s"A pentagon was encountered in the hex ring of $cellId at grid distance $distance")

  def h3UndefinedGridDistanceError(start: String, end: String): Throwable =
    new IllegalArgumentException(s"H3 grid distance between $start and $end is undefined")

  /** An input file expression is evaluated above a row-to-columnar transition. */
  def rowToColumnarAppearsWithIncompatibleExpr(expr: Expression): Throwable =
    SparkException.internalError(
      s"A row-to-columnar transition appears below the input file expression $expr, which " +
        "loses the file it reads")

  /** A reader was asked for a line after the end of its stream. */
  def endOfStreamError(): Throwable = QueryExecutionErrors.endOfStreamError()

  /** A plan visitor met a Photon node it has no case for. */
  def unsupportedPhotonNodeInSparkPlanVisitor(nodeName: String): Throwable =
    new SparkException(s"Photon node $nodeName is not supported by the Spark plan visitor")
}
