package com.nortevik.sql

import scala.collection.mutable.ArrayBuffer
import scala.util.control.Exception.allCatch

import com.univocity.parsers.csv.CsvParser
import org.apache.hadoop.fs.{FileStatus, Path}
import org.apache.hadoop.io.Text
import org.apache.hadoop.util.LineReader
import org.apache.spark.sql.{Dataset, SparkSession}
import org.apache.spark.sql.catalyst.csv.{CSVHeaderChecker, CSVInferSchemaBaseEdge => CSVInferSchema, CSVOptions, UnivocityParserEdge => UnivocityParser}
import org.apache.spark.sql.catalyst.csv.CSVOptionsEdge._
import org.apache.spark.sql.catalyst.util.{CaseInsensitiveMap, DateFormatter, LegacyDateFormats}
import org.apache.spark.sql.catalyst.util.DateFormatDetector.DETECTED_DATE_FORMAT_ATTR_KEY
import org.apache.spark.sql.catalyst.util.DateFormatDetector.getDateFormatInRead
import org.apache.spark.sql.catalyst.util.DateFormatDetector.isEquivalentDateFormatPattern
import org.apache.spark.sql.errors.{QueryExecutionErrorsEdge => QueryExecutionErrors}
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.datasources.CodecStreams
import org.apache.spark.sql.execution.datasources.csv.CSVUtils
import org.apache.spark.sql.execution.datasources.csv.{MultiLineCSVDataSourceEdge => MultiLineCSVDataSource}
import org.apache.spark.sql.execution.datasources.csv.{TextInputCSVDataSourceEdge => TextInputCSVDataSource}
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfCsvEdgeOps
import org.apache.spark.sql.types._

/**
 * Extends CSVInferSchema with DateTypeWithFormat, an inference-time type that carries the set of
 * date patterns still able to parse every value seen in a column. It is turned into DateType (with
 * the pattern in metadata), a timestamp type or StringType before a schema leaves this class.
 */
class CSVInferSchemaEdge(override val options: CSVOptions) extends CSVInferSchema(options) {

  // In order to reduce the amount of DateFormatter object creation, we create only one
  // formatter for each pattern at schema inference. Thus, we can reuse the formatter
  // for evaluating multiple values in CSV column.
  private val dateFormatters = collection.mutable.Map[Option[String], DateFormatter]()

  /**
   * The cache is keyed by the optional pattern, so None (the default pattern) and each explicit
   * pattern get their own formatter.
   */
  private def getDateFormatter(formatOpt: Option[String] = None): DateFormatter = {
    dateFormatters.get(formatOpt) match {
      case Some(formatter) => formatter
      case None =>
        val formatter = DateFormatter(
          format = formatOpt,
          // locale is set from options
          locale = options.locale,
          legacyFormat = LegacyDateFormats.FAST_DATE_FORMAT,
          isParsing = true)
        dateFormatters.put(formatOpt, formatter)
        formatter
    }
  }

  /**
   * Similar to the JSON schema inference
   *     1. Infer type of each row
   *     2. Merge row types to find common type
   */
  def infer(iterator: Iterator[Array[String]], header: Array[String]): StructType = {
    val fields = if (options.inferSchemaFlag) {
      val startType: Array[DataType] = Array.fill[DataType](header.length)(NullType)
      val rootTypes: Array[DataType] =
        // Each row is inferred against the merged types so far, so a date column keeps narrowing
        // its candidate formats row by row.
        iterator.foldLeft(startType)((latest, row) => mergeRowTypes(latest, inferRowType(latest, row)))
      // NullType is kept here so a column with no values in this split or file can still widen
      // when schemas are merged; inferEdge turns leftovers into StringType at the end.
      convertToStructField(rootTypes, header, false)

    } else {
      // By default fields are assumed to be StringType
      header.map(fieldName => StructField(fieldName, StringType, nullable = true))
    }

    StructType(fields)
  }

  private def convertToStructField(
      fieldTypes: Array[DataType],
      header: Array[String],
      convertNullType: Boolean): Array[StructField] = {
    val structFields = header.zip(fieldTypes).map { case (thisHeader, rootType) =>
      val dType = rootType match {
        case _: NullType if convertNullType => StringType
        case other => other
      }
      StructField(thisHeader, dType, nullable = true)
    }
    // One builder is reused across fields; this works because every call writes only the
    // detected-format key, overwriting the previous value.
    val structFieldMetadataBuilder = new MetadataBuilder
    structFields.map {
      field => field.dataType match {
        case dateType: DateTypeWithFormat =>
          // A single surviving pattern becomes DateType with that pattern in metadata. With two or
          // more candidates the value is ambiguous, so the column is resolved to a timestamp type
          // or StringType.
          if (dateType.formats.size == 1) {
            field.copy(
              dataType = DateType,
              metadata = structFieldMetadataBuilder.putString(
                DETECTED_DATE_FORMAT_ATTR_KEY, dateType.formats.head).build())
          } else {
            field.copy(dataType = resolveDateTypeWithAmbiguousFormats(dateType))
          }
        case _ =>
          field
      }
    }
  }

  /**
   * Unlike infer, this path turns NullType columns straight into StringType.
   */
  override def toStructFields(fieldTypes: Array[DataType], header: Array[String]): Array[StructField] = {
    convertToStructField(fieldTypes, header, true)
  }

  /**
   * Resolve a date type with several candidate formats by checking whether the configured
   * timestamp formats are equivalent to any of the candidate date formats.
   */
  private def resolveDateTypeWithAmbiguousFormats(dateType: DateTypeWithFormat): DataType = {
    val dateFormats = dateType.formats

    def matchDateFormat(
        format: String,
        dateFormats: Set[String]): Boolean = {
      dateFormats.exists(
        isEquivalentDateFormatPattern(format, _))
    }
    // If the timestamp_ntz format matches one of the candidate formats, the column is
    // inferred as TimestampNTZType.
    val ntzFormatMatch = options.timestampNTZFormatInRead.exists(
      matchDateFormat(_, dateFormats))

    // TimestampNTZ is checked first, so it wins when both timestamp formats match a candidate.
    if (ntzFormatMatch) {
      TimestampNTZType
    } else {
      // If the timestamp format matches one of the candidate formats, the column is
      // inferred as TimestampType.
      val ltzFormatMatch = options.timestampFormatInRead.exists(
        matchDateFormat(_, dateFormats))
      if (ltzFormatMatch) {
        TimestampType
      } else {
        // No timestamp format matches, default to StringType.
        StringType
      }
    }
  }

  /**
   * Infers the type of a field. A column that has been inferred as DateTypeWithFormat keeps
   * refining its detected formats with each value; other types use the default inference.
   */
  override def inferField(typeSoFar: DataType, field: String): DataType = {
    // Null, empty and nullValue fields leave the type unchanged, so they never widen a column.
    if (field == null || field.isEmpty || field == options.nullValue) {
      return typeSoFar
    }
    typeSoFar match {
      case _: DateTypeWithFormat =>
        // Parse the value with the formats detected so far and merge with the previous type.
        val typeElemInfer = tryParseDate(field, Some(typeSoFar))
        CSVInferSchemaEdge
          .compatibleType(typeSoFar, typeElemInfer, options)
          .getOrElse(StringType)

      case _ =>
        super.inferField(typeSoFar, field)
    }
  }

  override protected def tryParseDouble(field: String): DataType = {
    // Numbers win over dates. Dates are tried only with prefersDate; otherwise the value goes
    // straight to TimestampNTZ inference.
    if ((allCatch opt field.toDouble).isDefined || isInfOrNan(field)) {
      DoubleType
    } else if (options.prefersDate) {
      tryParseDate(field)
    } else {
      tryParseTimestampNTZ(field)
    }
  }

  override def mergeRowTypes(first: Array[DataType], second: Array[DataType]): Array[DataType] = {
    // zipAll pads a shorter row with NullType. Types beyond the header length are dropped later by
    // header.zip in convertToStructField.
    first.zipAll(second, NullType, NullType).map { case (a, b) =>
      // Types with no common supertype become NullType here.
      CSVInferSchemaEdge.compatibleType(a, b, options).getOrElse(NullType)
    }
  }

  private def tryParseDate(field: String, dateTypeSoFarOpt: Option[DataType] = None): DataType = {
    if (options.detectDateFormat) {
      // Computes the format(s) which can parse the value `field`:
      //   - If exactly one format was detected from previously parsed fields, it is used
      //     to parse this field as well.
      //   - Otherwise, the format(s) which could parse the value `field` are detected.
      val detectedFormatsSoFar = dateTypeSoFarOpt match {
        case Some(dateTypeSoFar: DateTypeWithFormat) => dateTypeSoFar.formats
        case _ => Set.empty[String]
      }

      // A value the formatter cannot parse falls through to timestamp inference.
      if (detectedFormatsSoFar.size == 1) {
        val dateFormatter = getDateFormatter(Some(detectedFormatsSoFar.head))
        if ((allCatch opt dateFormatter.parse(field)).isDefined) {
          return DateTypeWithFormat(detectedFormatsSoFar)
        }
      } else {
        val validFormats = getDateFormatInRead(field)
        if (validFormats.nonEmpty) {
          return DateTypeWithFormat(validFormats)
        }
      }
    } else {
      val dateFormatOpt = options.dateFormatInRead
      val dateFormatter = getDateFormatter(dateFormatOpt)
      // A value the formatter cannot parse falls through to timestamp inference.
      if ((allCatch opt dateFormatter.parse(field)).isDefined) {
        // When no dateFormat is set, the default pattern is recorded, so the metadata always holds
        // a concrete pattern.
        return DateTypeWithFormat(Set(dateFormatOpt.getOrElse(DateFormatter.defaultPattern)))
      }
    }
    // Not a date: try to infer it as a timestamp without time zone.
    tryParseTimestampNTZ(field)
  }
}

object CSVInferSchemaEdge extends Serializable {

  /**
   * Similar to the JSON schema inference.
   *     1. Infer type of each row
   *     2. Merge row types to find common type
   *     3. Replace any null types with string type
   */
  def inferEdge(
      sparkSession: SparkSession,
      inputPaths: Seq[FileStatus],
      parsedOptions: CSVOptions): StructType = {

    // Files larger than twice the max partition size are inferred split by split.
    val (splittableFiles, wholeFiles) = if (!parsedOptions.isSplittable) {
      (Seq.empty, inputPaths)
    } else {
      // For example, with a 128 MB max partition size, only files over 256 MB are inferred split
      // by split.
      inputPaths.partition(_.getLen > sparkSession.sessionState.conf.filesMaxPartitionBytes * 2)
    }

    // The files are inferred on executors, where stock CSVOptions no longer hold the fork's
    // options (detectDateFormat, skipRows): they go there in fields.
    val edgeOptions = parsedOptions.withEdgeFields
    val wholeFilesSchema = inferSchemaFromWholeFiles(sparkSession, wholeFiles, edgeOptions)
    val splittableFilesSchema = inferSchemaFromSplittableFiles(sparkSession, splittableFiles, edgeOptions)

    val mergedSchema = mergeSchemasEdge(
      Seq(wholeFilesSchema, splittableFilesSchema),
      parsedOptions,
      sparkSession.sessionState.conf.caseSensitiveAnalysis)

    // Null types are replaced only after both groups are merged, so a column empty in one group
    // still takes its type from the other.
    fixNullTypes(mergedSchema)
  }

  def readHeaderLines(
      sparkSession: SparkSession,
      inputPaths: Seq[FileStatus],
      parsedOptions: CSVOptions): Map[String, (List[String], String)] = {

    // The skipped rows and the header line of each file are keyed by the file URI string. The
    // lookup in inferSchemaFromSplittableFiles uses Map.apply, which throws if its path column does
    // not match this string exactly.
    val csvs = MultiLineCSVDataSource.createBaseRdd(sparkSession, inputPaths, parsedOptions)
    SQLExecution.withSQLConfPropagated(sparkSession) {
      csvs.map { stream =>
        val path = new Path(stream.getPath)
        val inputStream = CodecStreams.createInputStreamWithCloseResource(stream.getConfiguration, path)
        val lines = new Iterator[String] {
          private val in = parsedOptions.lineSeparatorInRead match {
            case Some(sep) => new LineReader(inputStream, sep)
            case _ => new LineReader(inputStream)
          }
          private val text = new Text()
          private var finished = false
          private var hasValue = false

          override def hasNext: Boolean = {
            // Reads one line ahead, so repeated hasNext calls do not skip lines. next() throws
            // unless hasNext returned true first.
            if (!finished && !hasValue) {
              // Read the next line ahead; zero bytes read means the end of the stream.
              val bytesRead = in.readLine(text)
              finished = bytesRead == 0
              hasValue = !finished
            }
            !finished
          }

          override def next(): String = {
            if (hasValue) {
              hasValue = false
            } else {
              throw QueryExecutionErrors.endOfStreamError()
            }
            // Text reuses its buffer, so only the first getLength bytes belong to the current
            // line.
            new String(text.getBytes, 0, text.getLength, parsedOptions.charset)
          }
        }
        val skippedLines = lines.take(parsedOptions.skipRows).toList
        val filteredLines = CSVUtils.filterCommentAndEmpty(lines, parsedOptions)
        // A file with no non-comment, non-empty line maps to "", and its splits then infer an
        // empty schema.
        val headerLine = filteredLines.buffered.headOption.getOrElse("")

        (path.toUri.toString, (skippedLines, headerLine))
      }.collect().toMap
    }
  }

  private def inferSchemaFromSplittableFiles(
      sparkSession: SparkSession,
      inputPaths: Seq[FileStatus],
      parsedOptions: CSVOptions): StructType = {
    if (inputPaths.isEmpty) {
      return StructType(Seq.empty)
    }
    val fileToHeaderLine = readHeaderLines(sparkSession, inputPaths, parsedOptions)

    val headers = sparkSession.sparkContext.broadcast(fileToHeaderLine)

    val csvWithFilePaths: Dataset[(String, String)] = TextInputCSVDataSource.createBaseDatasetWithFilePath(sparkSession, inputPaths, parsedOptions)
    val caseSensitive = sparkSession.sessionState.conf.caseSensitiveAnalysis
    val stripTrailingCRLFEnabled = sparkSession.sessionState.conf.csvStripTrailingCRLFEnabled

    // A partition may hold splits of several files. span takes each run of rows sharing one path
    // so that run is inferred with that file's header.
    val schemas = csvWithFilePaths.rdd.mapPartitions { rows =>
      val inference = new CSVInferSchemaEdge(parsedOptions)
      val parser = new CsvParser(parsedOptions.asParserSettings)
      var localSchemas = ArrayBuffer[StructType]()

      var lines = rows
      while (lines.hasNext) {
        val buffered = lines.buffered
        val filePath = buffered.head._2
        val (firstSplit, remainingSplits) = buffered.span(line => line._2 == filePath)

        val (skippedLines, headerLine) = headers.value(filePath)

        val schema = if (headerLine.isEmpty) {
          StructType(Seq.empty)
        } else {
          val rowsOfSplit = firstSplit.map { case (row, _) => row}
          // Only the file's first split starts with the rows that skipRows drops.
          val firstRows = rowsOfSplit.take(skippedLines.length).toList
          val justLines =
            (if (firstRows == skippedLines) Iterator.empty else firstRows.iterator) ++ rowsOfSplit
          val header = CSVUtils.makeSafeHeader(parser.parseLine(headerLine), caseSensitive, parsedOptions)

          val strippedHeader = if (stripTrailingCRLFEnabled) {
            CSVHeaderChecker.stripTrailingCRLF(header, parsedOptions)
          } else {
            header
          }

          val filteredLines = CSVUtils.filterCommentAndEmpty(justLines, parsedOptions)

          // Skip the header line. We don't need to check that the header equals to `headerLine`,
          // because inferring doesn't care if the header is malformed.
          val linesWithoutHeader = CSVUtils.filterHeaderLine(filteredLines, headerLine, parsedOptions)
          inference.infer(linesWithoutHeader.map(parser.parseLine), strippedHeader)
        }

        localSchemas.append(schema)
        lines = remainingSplits
      }

      // Each partition sends the driver one merged schema instead of one per split.
      Iterator.single(mergeSchemasEdge(localSchemas, parsedOptions, caseSensitive))
    }.collect()

    mergeSchemasEdge(schemas, parsedOptions, caseSensitive)
  }

  def inferSchemaFromWholeFiles(sparkSession: SparkSession,
                                inputPaths: Seq[FileStatus],
                                parsedOptions: CSVOptions): StructType = {
    if (inputPaths.isEmpty) {
      return StructType(Seq.empty)
    }

    val csvs = MultiLineCSVDataSource.createBaseRdd(sparkSession, inputPaths, parsedOptions)
    val caseSensitive = sparkSession.sessionState.conf.caseSensitiveAnalysis
    val stripTrailingCRLFEnabled = sparkSession.sessionState.conf.csvStripTrailingCRLFEnabled

    SQLExecution.withSQLConfPropagated(sparkSession) {
      val schemas = csvs.map { stream =>
        val path = new Path(stream.getPath)
        val settings = if (!parsedOptions.multiLine && parsedOptions.lineSeparatorInRead.isEmpty) {
          val s = parsedOptions.asParserSettings
          // No line separator is configured: let the parser detect it
          s.setLineSeparatorDetectionEnabled(true)
          s
        } else {
          parsedOptions.asParserSettings
        }

        val tokenizerSettings = settings
        // Skipped rows are dropped by the parser before the header row is taken.
        if (parsedOptions.skipRows > 0) {
          tokenizerSettings.setNumberOfRowsToSkip(parsedOptions.skipRows)
        }
        // shouldDropHeader is false because the first row is taken by hand below, as either names
        // or data.
        val iterator = UnivocityParser.tokenizeStream(
          CodecStreams.createInputStreamWithCloseResource(stream.getConfiguration, path),
          shouldDropHeader = false,
          new CsvParser(tokenizerSettings),
          encoding = parsedOptions.charset)
        if (iterator.hasNext) {
          val firstRow = iterator.next()
          if (parsedOptions.headerFlag) {
            val strippedFirstRow = if (stripTrailingCRLFEnabled) {
              CSVHeaderChecker.stripTrailingCRLF(firstRow, parsedOptions)
            } else {
              firstRow
            }
            new CSVInferSchemaEdge(parsedOptions).infer(iterator, strippedFirstRow)
          } else {
            // Without a header, the first row is data. It supplies only the column count for the
            // generated names and is put back in front for inference.
            val header = CSVUtils.makeSafeHeader(firstRow, caseSensitive, parsedOptions)
            new CSVInferSchemaEdge(parsedOptions).infer(Iterator(firstRow) ++ iterator, header)
          }
        } else {
          StructType(Seq.empty)
        }
      }.collect()

      mergeSchemasEdge(schemas, parsedOptions, caseSensitive)

    }
  }

  /**
   * Convert NullType to StringType.
   */
  private def fixNullTypes(st: StructType): StructType = {
    val newFields = st.fields.map { field =>
      field.dataType match {
        case NullType =>
          field.copy(dataType = StringType)
        case _ =>
          field
      }
    }

    StructType(newFields)
  }

  def compatibleType(t1: DataType, t2: DataType, options: CSVOptions): Option[DataType] = {
    (t1, t2) match {
      // Merge `DateTypeWithFormat`.
      case (d1: DateTypeWithFormat, d2: DateTypeWithFormat) =>
        // For example, {"MM/dd/yyyy", "dd/MM/yyyy"} merged with {"dd/MM/yyyy"} gives
        // {"dd/MM/yyyy"}. An empty intersection gives StringType.
        val commonFormats = d1.formats.intersect(d2.formats)
        if (commonFormats.nonEmpty) {
          Some(DateTypeWithFormat(commonFormats))
        } else {
          // No common formats: fallback to string.
          Some(StringType)
        }

      // Fallback to timestamp if `DateTypeWithFormat` can be parsed as timestamp.
      case (_: DateTypeWithFormat, TimestampType) | (TimestampType, _: DateTypeWithFormat) |
           (_: DateTypeWithFormat, TimestampNTZType) | (TimestampNTZType, _: DateTypeWithFormat) =>
        // Puts the pair in order so the date side is always first, whichever argument it came
        // from.
        val (dateType, timestampType) = t1 match {
          case d: DateTypeWithFormat => (d, t2)
          case _ => (t2.asInstanceOf[DateTypeWithFormat], t1)
        }
        val canDateBeParsedAsTimestamp = dateType.formats
          .exists(dateFormat => CSVInferSchema.canParseDateAsTimestamp(dateFormat, timestampType, options))
        if (canDateBeParsedAsTimestamp) {
          Some(timestampType)
        } else {
          // Date format is incompatible with the existing timestamp format: fallback to string.
          Some(StringType)
        }

      case (t1, t2) => CSVInferSchema.compatibleType(t1, t2, options)
    }
  }

  /**
   * Merges the fields of all schemas by name, keeping the order of first appearance and
   * relaxing the types of fields that appear more than once.
   */
  private def mergeSchemasEdge(
      schemas: Seq[StructType],
      parsedOptions: CSVOptions,
      caseSensitive: Boolean): StructType = {

    lazy val metadataBuilder = new MetadataBuilder

    var orderInd = 0
    var nameStructFieldMap: Map[String, (StructField, Int)] =
      // When not case sensitive, "Col" and "col" merge into one field, keeping the spelling and
      // position first seen.
      if (caseSensitive) Map.empty else CaseInsensitiveMap[(StructField, Int)](Map.empty)
    schemas.foreach { schema =>
      schema.filterNot(field => CSVHeaderChecker.isEmptyOrNullHeader(field.name, parsedOptions))
        .foreach { field =>
          val fieldName = field.name
          nameStructFieldMap.get(fieldName) match {
            case Some((existingField, ind)) =>
              val dataType1 = field.dataType match {
                // DateType is rebuilt from its metadata pattern so formats from different files
                // can be intersected. This relies on every DateType field carrying the
                // detected-format key, as convertToStructField sets it.
                case DateType => DateTypeWithFormat(Set(field.metadata.getString(DETECTED_DATE_FORMAT_ATTR_KEY)))
                case other => other
              }
              val dataType2 = existingField.dataType match {
                case DateType => DateTypeWithFormat(Set(existingField.metadata.getString(DETECTED_DATE_FORMAT_ATTR_KEY)))
                case other => other
              }
              val relaxedField = compatibleType(dataType1, dataType2, parsedOptions) match {
                // Both sides hold at most one pattern here, because schemas from
                // convertToStructField carry no multi-format types. So formats.head is the single
                // common pattern.
                case Some(dateTypeWithFormat: DateTypeWithFormat) =>
                  existingField.copy(
                    dataType = DateType,
                    metadata = metadataBuilder.putString(
                      DETECTED_DATE_FORMAT_ATTR_KEY,
                      dateTypeWithFormat.formats.head).build())
                case other =>
                  // No common type falls back to StringType. The existing name and position are
                  // kept.
                  existingField.copy(dataType = other.getOrElse(StringType))
              }
              nameStructFieldMap += (fieldName -> ((relaxedField, ind)))

            case None =>
              nameStructFieldMap += (fieldName -> ((field, orderInd)))
              orderInd += 1
          }
        }
    }

    // Sorting by first-seen index keeps columns in their order of first appearance across all
    // schemas.
    StructType(nameStructFieldMap.toSeq
      .sortBy(_._2._2).map(_._2._1))
  }

}
