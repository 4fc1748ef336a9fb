// Stand-in for the private Spark fork's additions to CSVOptions and CSVHeaderChecker that CSV
// schema inference reads: whether dates are tried before timestamps, whether date patterns are
// detected, whether files may be inferred split by split, the rows skipped at the start of a
// file, and the header helpers. Stock Spark 3.4 has none of them. Callers import
// `org.apache.spark.sql.catalyst.csv.CSVOptionsEdge._`. CSVOptionsWithEdgeFields stands in for
// the fork's CSVOptions, which kept these options in fields. Also a public forwarder of
// `UnivocityParser.tokenizeStream`, which stock Spark keeps private[sql].
package org.apache.spark.sql.catalyst.csv

import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.internal.SQLConf

object CSVOptionsEdge {

  /** The option that turns on the detection of date patterns in schema inference. */
  val DETECT_DATE_FORMAT = "detectDateFormat"

  /** The option that gives the number of rows at the start of each file that are not read. */
  val SKIP_ROWS = "skipRows"

  private[csv] def detectDateFormatOf(parameters: CaseInsensitiveMap[String]): Boolean =
    parameters.get(DETECT_DATE_FORMAT).exists(_.trim.equalsIgnoreCase("true"))

  private[csv] def skipRowsOf(parameters: CaseInsensitiveMap[String]): Int =
    parameters.get(SKIP_ROWS).map(_.trim.toInt).getOrElse(0)

  /**
   * The options read from the parameters of any CSVOptions. Stock CSVOptions does not send its
   * parameters to executors, so there these read as unset unless the options are a
   * [[CSVOptionsWithEdgeFields]], which keeps them in fields as the fork's CSVOptions does.
   */
  implicit class CSVOptionsEdgeOps(options: CSVOptions) {

    /** The fork's name of stock `preferDate`: values are tried as dates before timestamps. */
    def prefersDate: Boolean = options.preferDate

    /** Whether inference detects the date pattern of each column (off unless set). */
    def detectDateFormat: Boolean = options match {
      case o: CSVOptionsWithEdgeFields => o.detectDateFormat
      case _ => Option(options.parameters).exists(detectDateFormatOf)
    }

    /** Whether a file may be read split by split: not when a record may span lines. */
    def isSplittable: Boolean = !options.multiLine

    /** The number of rows at the start of each file that are not read. */
    def skipRows: Int = options match {
      case o: CSVOptionsWithEdgeFields => o.skipRows
      case _ => Option(options.parameters).map(skipRowsOf).getOrElse(0)
    }

    /** These options as [[CSVOptionsWithEdgeFields]], whose fork options reach the executors. */
    def withEdgeFields: CSVOptions = options match {
      case o: CSVOptionsWithEdgeFields => o
      case _ => new CSVOptionsWithEdgeFields(options.parameters, options.columnPruning,
        options.zoneId.getId, options.columnNameOfCorruptRecord)
    }
  }

  implicit class CSVHeaderCheckerObjectEdgeOps(checker: CSVHeaderChecker.type) {

    /** The header's column names without the line break that may trail the last of them. */
    def stripTrailingCRLF(header: Array[String], options: CSVOptions): Array[String] =
      header.map(name => if (name == null) name else name.stripSuffix("\n").stripSuffix("\r"))

    /** Whether a header column has no name of its own (stock inference names it `_c<i>`). */
    def isEmptyOrNullHeader(name: String, options: CSVOptions): Boolean =
      name == null || name.isEmpty || name == options.nullValue
  }
}

/** CSVOptions that keep the fork's options in fields, so that they reach the executors. */
class CSVOptionsWithEdgeFields(
    parameters: CaseInsensitiveMap[String],
    columnPruning: Boolean,
    defaultTimeZoneId: String,
    defaultColumnNameOfCorruptRecord: String)
  extends CSVOptions(
    parameters, columnPruning, defaultTimeZoneId, defaultColumnNameOfCorruptRecord) {

  def this(parameters: Map[String, String], columnPruning: Boolean, defaultTimeZoneId: String) =
    this(CaseInsensitiveMap(parameters), columnPruning, defaultTimeZoneId,
      SQLConf.get.columnNameOfCorruptRecord)

  val detectDateFormat: Boolean = CSVOptionsEdge.detectDateFormatOf(parameters)

  val skipRows: Int = CSVOptionsEdge.skipRowsOf(parameters)
}

/** Public forwarder of the private[sql] `UnivocityParser.tokenizeStream`. */
object UnivocityParserEdge {
  def tokenizeStream(
      inputStream: java.io.InputStream,
      shouldDropHeader: Boolean,
      tokenizer: com.univocity.parsers.csv.CsvParser,
      encoding: String): Iterator[Array[String]] =
    UnivocityParser.tokenizeStream(inputStream, shouldDropHeader, tokenizer, encoding)
}
