/*
 * Carries an error raised by Photon, identified by an error-class string, a query-context UUID
 * split into two longs, and positional arguments, and turns it into the matching Spark exception.
 * getSparkException first finds the SQL query context by walking the SparkPlan to a PhotonizedNode
 * whose source plan holds an expression whose origin context has that UUID. It then dispatches on
 * the error string to a QueryExecutionErrors factory, casting each argument by position. Unknown
 * error strings become a generic SparkException, and the Parquet date-upgrade errors look up their
 * configuration keys by format name.
 */
package com.nortevik.photon

import java.util.UUID

import org.apache.spark.SparkException
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.trees.SQLQueryContext
import org.apache.spark.sql.catalyst.trees.SQLQueryContextEdge._
import org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.parquet.ParquetOptions
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.{DataType, StringType}
import org.apache.spark.unsafe.types.UTF8String

/**
 * The arguments array may be null; the accessors below replace it with an empty array.
 */
class PhotonException(
    error: String,
    mostSigBits: Long,
    leastSigBits: Long,
    args: Array[AnyRef])
  extends Throwable
  with Logging {

  /**
   * Null becomes an empty array, so getMessage and the converter never see null, though indexing
   * an empty array in the converter still fails.
   */
  def getArguments: Array[AnyRef] = Option(args).getOrElse(Array.empty)

  def getError: String = error

  /**
   * Rebuilds the UUID from its two halves; findQueryContext compares it with each expression's
   * origin context UUID.
   */
  def getContextUuid: UUID = new UUID(mostSigBits, leastSigBits)

  /**
   * The second placeholder is empty when there are no arguments, so "DivideByZeroError" gives
   * "Error class: DivideByZeroError." and arguments 1 and 2 give "Error class: X. Parameters:
   * 1,2".
   */
  override def getMessage(): String = {
    val arguments = getArguments
    "Error class: %s.%s".format(
      error,
      if (arguments.nonEmpty) {
        " Parameters: %s".format(arguments.mkString(","))
      } else {
        ""
      }
    )
  }
}

object PhotonException extends Logging with Serializable {

  /**
   * Returns the converted exception without throwing it. Arguments are read by fixed position, so
   * a producer must send them in the order and types each case casts to; too few raise an index
   * error and a wrong type raises ClassCastException.
   */
  def getSparkException(exception: PhotonException, sparkPlan: Option[SparkPlan]): Throwable = {
    val arguments = exception.getArguments
    val context: SQLQueryContext = sparkPlan match {
      // Factories that take a context accept null, so a missing match or a missing plan only drops
      // the query fragment from the message.
      case Some(plan) => findQueryContext(plan, exception.getContextUuid).orNull
      case None => null // Context is only needed for a subset of Spark exceptions
    }

    // Matching is on the exact error string; any spelling difference falls to the generic
    // SparkException at the end.
    exception.getError match {
      case "AnsiDateTimeError" =>
        QueryExecutionErrors.ansiDateTimeError(
          arguments(0).asInstanceOf[String])
      case "ArithmeticOverflowError" =>
        QueryExecutionErrors.arithmeticOverflowError(
          arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String], context)
      case "AnsiIllegalArgumentError" =>
        QueryExecutionErrors.ansiIllegalArgumentError(arguments(0).asInstanceOf[String])
      case "AesCryptoError" =>
        QueryExecutionErrors.aesCryptoError(arguments(0).asInstanceOf[String])
      case "CannotCastToDateTimeError" =>
        // The source and target types arrive as DDL strings and are parsed with DataType.fromDDL,
        // for example "INT" into IntegerType.
        QueryExecutionErrors.invalidInputInCastToDatetimeError(
          arguments(0),
          DataType.fromDDL(arguments(1).asInstanceOf[String]),
          DataType.fromDDL(arguments(2).asInstanceOf[String]),
          context)
      case "TimestampAddOverflow" =>
        QueryExecutionErrors.timestampAddOverflowError(
          arguments(0).asInstanceOf[Long],
          arguments(1).asInstanceOf[Int],
          arguments(2).asInstanceOf[String])
      case "CannotChangeDecimalPrecisionError" =>
        QueryExecutionErrors.cannotChangeDecimalPrecisionError(
          arguments(0),
          arguments(1).asInstanceOf[Int],
          arguments(2).asInstanceOf[Int],
          context)
      case "DecimalPrecisionExceedsMaxPrecisionError" =>
        QueryExecutionErrors.decimalPrecisionExceedsMaxPrecisionError(
          arguments(0).asInstanceOf[Int],
          arguments(1).asInstanceOf[Int])
      case "CastingCauseOverflowError" =>
        // The source string is rendered twice, once as a SQL string literal and once as a SQL type
        // name, alongside the rendered target type.
        val from = arguments(0).asInstanceOf[String]
        val to = arguments(1).asInstanceOf[String]
        QueryExecutionErrors.castingCauseOverflowErrorStringified(
          QueryExecutionErrors.toSQLValue(from, StringType),
          QueryExecutionErrors.toSQLType(from),
          QueryExecutionErrors.toSQLType(to))
      case "DivideByZeroError" =>
        QueryExecutionErrors.divideByZeroError(context)
      case "DuplicateMapKeyFoundError" =>
        QueryExecutionErrors.duplicateMapKeyFoundError(arguments(0))
      case "GeojsonParseError" =>
        QueryExecutionErrors.geojsonParseError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String])
      case "H3InvalidCellIdError" =>
        QueryExecutionErrors.h3InvalidCellIdError(arguments(0).asInstanceOf[String])
      case "H3InvalidGridDistanceValueError" =>
        QueryExecutionErrors.h3InvalidGridDistanceValueError(arguments(0).asInstanceOf[String])
      case "H3InvalidResolutionValueError" =>
        QueryExecutionErrors.h3InvalidResolutionValueError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String], arguments(2).asInstanceOf[String])
      case "H3PentagonEncounteredError" =>
        QueryExecutionErrors.h3PentagonEncounteredError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String])
      case "H3UndefinedGridDistanceError" =>
        QueryExecutionErrors.h3UndefinedGridDistanceError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String])
      case "InvalidArrayIndexError" =>
        QueryExecutionErrors.invalidArrayIndexError(
          arguments(0).asInstanceOf[Int],
          arguments(1).asInstanceOf[Int],
          context)
      case "InvalidIndexOfZeroError" =>
        QueryExecutionErrors.elementAtByIndexZeroError(context)
      case "InvalidInputSyntaxForBooleanError" =>
        QueryExecutionErrors.invalidInputSyntaxForBooleanError(
          UTF8String.fromString(arguments(0).asInstanceOf[String]), context)
      case "InvalidInputSyntaxForNumericError" =>
        QueryExecutionErrors.invalidInputInCastToNumberError(
          DataType.fromDDL(arguments(0).asInstanceOf[String]),
          UTF8String.fromString(arguments(1).asInstanceOf[String]), context)
      case "InvalidFractionOfSecondError" =>
        QueryExecutionErrors.invalidFractionOfSecondError()
      case "InvalidAesKeyLengthError" =>
        QueryExecutionErrors.invalidAesKeyLengthError(arguments(0).asInstanceOf[Int])
      case "OverflowInIntegralDivideError" =>
        QueryExecutionErrors.overflowInIntegralDivideError(context)
      case "OverflowInSumOfDecimalError" =>
        QueryExecutionErrors.overflowInSumOfDecimalError(context)
      case "NullAsMapKeyNotAllowedError" =>
        QueryExecutionErrors.nullAsMapKeyNotAllowedError()
      case "STInvalidPrecisionValueError" =>
        QueryExecutionErrors.stInvalidPrecisionValueError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String], arguments(2).asInstanceOf[String])
      case "UnaryMinusCauseOverflowError" =>
        QueryExecutionErrors.unaryMinusCauseOverflowError(arguments(0))
      case "UnexpectedValueForStartInFunctionError" =>
        QueryExecutionErrors.unexpectedValueForStartInFunctionError(
          arguments(0).asInstanceOf[String])
      case "UpgradeWriteError" =>
        // The format text picks the rebase-mode write config key named in the message.
        val format = arguments(0).asInstanceOf[String]
        QueryExecutionErrors.sparkUpgradeInWritingDatesError(
          format,
          getConfigForUpgradeWriteError(format))
      case "UpgradeReadError" =>
        val format = arguments(0).asInstanceOf[String]
        // Reading needs both the SQL config key and the per-read Parquet option name.
        val (config, option) = getConfigForUpgradeReadError(format)
        QueryExecutionErrors.sparkUpgradeInReadingDatesError(
          format,
          config,
          option)
      case "WkbParseError" =>
        QueryExecutionErrors.wkbParseError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String])
      case "WktParseError" =>
        QueryExecutionErrors.wktParseError(arguments(0).asInstanceOf[String],
          arguments(1).asInstanceOf[String])
      // Returned, not thrown, so the caller still gets a Throwable for codes with no mapping.
      case _ =>
        new SparkException("Unable to convert "
          + exception.getError + " to matching error - unmapped code")
    }
  }

  /**
   * Only "Parquet INT96" and "Parquet" are known; any other format throws IllegalStateException
   * from inside getSparkException instead of yielding the upgrade error.
   */
  private def getConfigForUpgradeWriteError(format: String): String = {
    format match {
      case "Parquet INT96" => SQLConf.PARQUET_INT96_REBASE_MODE_IN_WRITE.key
      case "Parquet" => SQLConf.PARQUET_REBASE_MODE_IN_WRITE.key
      case x => throw new IllegalStateException(s"Unrecognized format $x.")
    }
  }

  /**
   * Returns the pair (SQL config key, Parquet read option name) for the given format.
   */
  private def getConfigForUpgradeReadError(format: String): (String, String) = {
    format match {
      case "Parquet INT96" =>
        (SQLConf.PARQUET_INT96_REBASE_MODE_IN_READ.key, ParquetOptions.INT96_REBASE_MODE)
      case "Parquet" =>
        (SQLConf.PARQUET_REBASE_MODE_IN_READ.key, ParquetOptions.DATETIME_REBASE_MODE)
      case x => throw new IllegalStateException(s"Unrecognized format $x.")
    }
  }

  /**
   * Depth-first, preorder search of the expression trees. Once an expression matches, its children
   * are not searched, and matches are returned in tree order.
   */
  private def findQueryContext(
      expressions: Seq[Expression],
      contextUuid: UUID): Seq[SQLQueryContext] = {
    expressions.flatMap(x =>
      if (x.origin.context.contextUuid == contextUuid) {
        Seq(x.origin.context)
      } else {
        Seq() ++ findQueryContext(x.children, contextUuid)
      })
  }

  /**
   * Only a PhotonizedNode with a source plan is searched, using that source plan's expressions;
   * the first match is returned.
   */
  private def findQueryContext(plan: SparkPlan, contextUuid: UUID): Option[SQLQueryContext] = {
    val context = plan match {
      case photonizedNode: PhotonizedNode if photonizedNode.sourceSparkPlan.isDefined =>
        findQueryContext(photonizedNode.sourceSparkPlan.get.expressions, contextUuid)
      case _ => Seq()
    }
    if (context.nonEmpty) {
      context.headOption
    } else {
      // With no match here, every child subtree is searched in order and the first result found in
      // child order wins.
      plan.children.flatMap(findQueryContext(_, contextUuid)).headOption
    }
  }
}
