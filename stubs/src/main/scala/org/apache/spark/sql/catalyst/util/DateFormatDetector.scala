// Stand-in for the private Spark fork's DateFormatDetector, which CSV schema inference uses to find
// the date patterns that parse a value. Stock Spark 3.4 has none.
package org.apache.spark.sql.catalyst.util

import scala.util.Try

/**
 * Finds the date patterns that parse a value, and tells whether two patterns read dates alike.
 */
object DateFormatDetector {

  /** The key of the field metadata that holds the date pattern detected for a column. */
  val DETECTED_DATE_FORMAT_ATTR_KEY = "detectedDateFormat"

  /** The date patterns tried, in the order they are tried. */
  val DATE_FORMATS: Seq[String] = Seq(
    "yyyy-MM-dd",
    "yyyy/MM/dd",
    "yyyy.MM.dd",
    "MM/dd/yyyy",
    "dd/MM/yyyy",
    "MM-dd-yyyy",
    "dd-MM-yyyy",
    "dd.MM.yyyy",
    "yyyyMMdd")

  private lazy val formatters = DATE_FORMATS.map { format =>
    format -> DateFormatter(
      format = format,
      locale = java.util.Locale.US,
      legacyFormat = LegacyDateFormats.FAST_DATE_FORMAT,
      isParsing = true)
  }

  /** The patterns of [[DATE_FORMATS]] that parse `value` in full. */
  def getDateFormatInRead(value: String): Set[String] =
    formatters.collect { case (format, formatter) if Try(formatter.parse(value)).isSuccess =>
      format
    }.toSet

  /**
   * Whether `pattern` (a timestamp pattern, say) reads the same dates as `datePattern`: the two are
   * the same once the year letters `u` and `y` are taken as one.
   */
  def isEquivalentDateFormatPattern(pattern: String, datePattern: String): Boolean =
    pattern.replace('u', 'y') == datePattern.replace('u', 'y')
}
