/*
 * Converts Spark internal rows into result batches and turns column values into strings and back.
 * The hybrid iterator buffers converted rows until their counted size reaches an upload threshold.
 * It then returns them either as one inline batch or as a stream of files handed to the
 * presigned-URL handler. Callers supply row conversion and file encoding through RowConverter and
 * BatchWriter, and the size paired with each converted row drives the limits and the threshold
 * choice. makeEncoder and makeDecoder build per-type functions between column values and text,
 * using JSON for arrays, maps and structs.
 */
package com.nortevik.sql.execution.arrowcollect

import java.io.StringWriter
import java.time._
import java.util.{Base64, Locale}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.cloudfetch.CloudPresignedUrlHandler
import com.fasterxml.jackson.core.{JsonFactory, JsonGenerator}
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.scala.DefaultScalaModule

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{GenericRowWithSchema, SpecializedGetters}
import org.apache.spark.sql.catalyst.util._
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

object RowBasedConverters {
  /**
   * Reads the value at an ordinal and returns its text, or null when the slot is null.
   */
  type StringEncoder = (SpecializedGetters, Int) => String

  /**
   * Every decoder built here returns null for null input.
   */
  type StringDecoder = String => Any

  trait RowConverter[Row] {
    /**
     * Returns the converted row with its size, which toHybridResultIterator counts against
     * byteLimit and the upload threshold.
     */
    def convertRow(row: InternalRow): (Row, Int)
  }

  /**
   * toCloudResultIterator checks size() after each append to cap a file, and calls close() before
   * toByteArray().
   */
  trait BatchWriter[Row] {
    def appendRow(row: Row): Unit

    def size(): Int

    def close(): Unit

    def toByteArray(): Array[Byte]
  }

  /**
   * Buffering runs when the iterator is constructed, so rows are pulled and converted before the
   * first hasNext. The result is empty for no rows, a single inline batch below the threshold, or
   * cloud files otherwise.
   */
  def toHybridResultIterator[Row](
      rows: Iterator[InternalRow],
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      rowConverter: RowConverter[Row],
      batchWriterGen: () => BatchWriter[Row],
      batchCreator: (Int, Long, Long, Seq[Row]) => RowBatch[Row],
      maxBytesPerFile: Int,
      cloudUploadThreshold: Long,
      rowLimit: Option[Int],
      byteLimit: Option[Long],
      resultExpiry: Option[Instant]): Iterator[BatchedResult] =
    new Iterator[BatchedResult] {
      // The row limit is applied before conversion, so rows past it are never converted.
      private val rowLimitedRows = rowLimit
        .map {
          rows.take
        }
        .getOrElse(rows)
        .map(rowConverter.convertRow)

      // The size check runs before the current row is added, so the row that crosses the limit is
      // still kept. With limit 100 and sizes 60, 50, 30, the first two rows are taken (total 110)
      // and the third stops the stream.
      private val limitedRows = byteLimit
        .map { byteLimit =>
          var curSize = 0L
          val takeCondition: ((Row, Int)) => Boolean = { case (_, sz) =>
            val cont = curSize < byteLimit
            curSize += sz
            cont
          }
          rowLimitedRows.takeWhile(takeCondition)
        }
        .getOrElse(rowLimitedRows)

      private val curRows = ArrayBuffer[Row]()
      private var curRowCount = 0
      private var curByteCount = 0L
      // The `== 0` test reads the first row even when the threshold is zero. With threshold 100
      // and sizes 40, 70, reading stops at 110, which sends the result to cloud files.
      while (limitedRows.hasNext
        && (curByteCount < cloudUploadThreshold || curByteCount == 0)) {
        val (nextRow, sz) = limitedRows.next()
        curRows += nextRow
        curRowCount += 1
        curByteCount += sz
      }

      private val iter: Iterator[BatchedResult] = {
        if (curRowCount == 0) {
          Iterator.empty
        } else if (curByteCount >= cloudUploadThreshold) {
          // Buffered rows are replayed ahead of the unread ones, and their sizes are dropped
          // because each file writer measures its own size.
          val rowsIter = curRows.iterator ++ limitedRows.map(_._1)
          toCloudResultIterator(
            rowsIter,
            cloudPresignedUrlHandler,
            maxBytesPerFile,
            resultExpiry,
            batchWriterGen)
        } else {
          // all rows stayed below the upload threshold, return them inline
          Iterator.single(batchCreator(curRowCount, curByteCount, curByteCount, curRows))
        }
      }

      // Both methods delegate to the iterator chosen during construction.
      override def hasNext: Boolean = iter.hasNext

      override def next(): BatchedResult = iter.next()
    }

  /**
   * Convert an iterator of rows into an iterator of presigned URL files.
   * Rows are appended to each file until it reaches maxBytesPerFile bytes.
   */
  def toCloudResultIterator[Row](
      rows: Iterator[Row],
      cloudPresignedUrlHandler: CloudPresignedUrlHandler,
      maxBytesPerFile: Int,
      resultExpiry: Option[Instant],
      batchWriterGen: () => BatchWriter[Row]): Iterator[CloudFile] =
    new Iterator[CloudFile] {

      // Files are produced lazily, so each next() consumes rows and performs one upload.
      override def hasNext: Boolean = rows.hasNext

      // Each call starts a fresh writer. The size is checked before each append, so a file can
      // overshoot maxBytesPerFile by one row, and it always holds at least one row because hasNext
      // required one.
      override def next(): CloudFile = {
        var rowCount = 0
        val batchWriter = batchWriterGen()
        while (rows.hasNext && batchWriter.size() < maxBytesPerFile) {
          rowCount += 1
          val nextRow = rows.next()
          batchWriter.appendRow(nextRow)
        }
        batchWriter.close()
        // The handler receives the closed writer's bytes and returns the file path and an upload
        // count.
        val (filepath, uploadCount) =
          cloudPresignedUrlHandler.write(batchWriter.toByteArray(), resultExpiry)
        CloudFile(rowCount, batchWriter.size(), batchWriter.size(), filepath, uploadCount)
      }
    }

  private val datePattern = "yyyy-MM-dd"

  private val locale = Locale.US

  // Timestamps are written with this format: `yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX]`
  private val timestampPattern = datePattern + "'T'HH:mm:ss[.SSS][XXX]"

  /**
   * Builds a new formatter on every call.
   */
  private def getTimestampFormatter(zoneIdString: String): TimestampFormatter = new Iso8601TimestampFormatter(
    timestampPattern,
    DateTimeUtils.getZoneId(zoneIdString),
    locale,
    legacyFormat = LegacyDateFormats.FAST_DATE_FORMAT,
    isParsing = false)

  /**
   * Shared by every date encoder and decoder.
   */
  private lazy val dateFormatter: DateFormatter = new Iso8601DateFormatter(
    datePattern,
    locale,
    legacyFormat = LegacyDateFormats.FAST_DATE_FORMAT,
    isParsing = false)

  /**
   * Arrays, maps and structs travel as JSON text, and the decoders use the same test to tell
   * nested JSON from leaf text.
   */
  private def isJsonEncoded(typ: DataType) = typ match {
    case ArrayType(_, _) | MapType(_, _, _) | StructType(_) => true
    case _ => false
  }

  /**
   * The zone string only affects the timestamp formatter.
   */
  def makeEncoder(zoneIdString: String)(dataType: DataType): StringEncoder = {
    // The thunk runs only for non-null slots, so typed getters are never called on nulls.
    def handleNull(row: SpecializedGetters, ordinal: Int)(f: => String): String = {
      if (row.isNullAt(ordinal)) null else f
    }

    // Lazy so that the formatter is only built when timestamp data is present
    lazy val timestampFormatter = getTimestampFormatter(zoneIdString)

    // Arrays, maps and structs are written as JSON; remaining types, such as decimals,
    // fall through to their toString representation.
    dataType match {
      case NullType =>
        (row, ordinal) => null
      case DateType =>
        (row, ordinal) => handleNull(row, ordinal) {
          // Dates are stored as days since the epoch.
          dateFormatter.format(row.getInt(ordinal))
        }
      case TimestampType =>
        (row, ordinal) => handleNull(row, ordinal) {
          // Timestamps are stored as microseconds and formatted in the given zone.
          timestampFormatter.format(row.getLong(ordinal))
        }
      case TimestampNTZType =>
        (row, ordinal) => handleNull(row, ordinal) {
          // Converted to a LocalDateTime first, so it is formatted as a local date-time.
          timestampFormatter.format(DateTimeUtils.microsToLocalDateTime(row.getLong(ordinal)))
        }
      case YearMonthIntervalType(start: Byte, end: Byte) =>
        (row, ordinal) => handleNull(row, ordinal) {
          // Writes the ANSI interval string covering only the fields from start to end.
          IntervalUtils.toYearMonthIntervalString(row.getInt(ordinal),
            IntervalStringStyles.ANSI_STYLE, start, end)
        }
      case DayTimeIntervalType(start: Byte, end: Byte) =>
        (row, ordinal) => handleNull(row, ordinal) {
          IntervalUtils.toDayTimeIntervalString(row.getLong(ordinal),
            IntervalStringStyles.ANSI_STYLE, start, end)
        }
      case BinaryType =>
        (row, ordinal) => handleNull(row, ordinal) {
          Base64.getEncoder.encodeToString(row.getBinary(ordinal))
        }
      // Each value gets its own StringWriter and generator, and the recursive encoder writes
      // nested values into that one generator.
      case typ if isJsonEncoded(typ) =>
        (row, ordinal) => handleNull(row, ordinal) {
          val stringWriter = new StringWriter()
          val jsonGenerator: JsonGenerator = jsonFactory.createGenerator(stringWriter)

          def jsonEncoder(gen: JsonGenerator, dataType: DataType)(row: SpecializedGetters, ordinal: Int): Unit = {
            // A null element is written as JSON null in its place, so array positions are kept.
            def handleJsonNull(gen: JsonGenerator)(f: => Unit): Unit = {
              if (row.isNullAt(ordinal)) gen.writeNull() else f
            }

            dataType match {
              case t: ArrayType =>
                handleJsonNull(gen) {
                  val dt = t.elementType
                  val arrayData = row.getArray(ordinal)
                  gen.writeStartArray()

                  var i = 0
                  while (i < arrayData.numElements()) {
                    jsonEncoder(gen, dt)(arrayData, i)
                    i += 1
                  }

                  gen.writeEndArray()
                }
              case t: MapType =>
                handleJsonNull(gen) {
                  val mapData = row.getMap(ordinal)
                  // Keys go through the plain string encoder because JSON field names must be
                  // text. A null key fails the require.
                  val keyEncoder = makeEncoder(zoneIdString)(t.keyType)
                  val keysArray = mapData.keyArray
                  val valuesArray = mapData.valueArray
                  gen.writeStartObject()

                  var i = 0
                  while (i < mapData.numElements()) {
                    val key: String = keyEncoder(keysArray, i)
                    require(key != null, "Map key cannot be null")
                    gen.writeFieldName(key)
                    jsonEncoder(gen, t.valueType)(valuesArray, i)
                    i += 1
                  }

                  gen.writeEndObject()
                }
              case t: StructType =>
                handleJsonNull(gen) {
                  // Fields are written by schema name, in schema order.
                  val obj = row.getStruct(ordinal, t.length)
                  gen.writeStartObject()

                  var i = 0
                  while (i < obj.numFields) {
                    gen.writeFieldName(t(i).name)
                    jsonEncoder(gen, t(i).dataType)(obj, i)
                    i += 1
                  }

                  gen.writeEndObject()
                }
              // Leaf values reuse the top-level encoder and are written as JSON strings, so
              // integer 5 becomes "5". A new leaf encoder is built for every element.
              case _: DataType =>
                val encoder: StringEncoder = makeEncoder(zoneIdString)(dataType)
                val encodedVal = encoder(row, ordinal)
                if (encodedVal == null) {
                  gen.writeNull()
                } else {
                  gen.writeObject(encodedVal)
                }
            }
          }

          jsonEncoder(jsonGenerator, typ)(row, ordinal)

          // Flushing before close makes all buffered output reach the StringWriter before it is
          // read.
          jsonGenerator.flush()
          jsonGenerator.close()

          stringWriter.toString
        }
      // A user-defined type is encoded through its underlying SQL type.
      case udt: UserDefinedType[_] => makeEncoder(zoneIdString)(udt.sqlType)
      case other: DataType =>
        (row, ordinal) => handleNull(row, ordinal) {
          // Covers the remaining types such as numbers, decimals and strings, using the value's
          // toString.
          row.get(ordinal, other).toString
        }
    }
  }

  /**
   * Only used to parse JSON text into trees.
   */
  private lazy val mapper: ObjectMapper = new ObjectMapper().registerModule(DefaultScalaModule)

  /**
   * Builds a function from text to a JVM value such as Period, Duration, LocalDate, Instant,
   * LocalDateTime, BigDecimal, Array, Map or Row.
   */
  def makeDecoder(zoneIdString: String)(dataType: DataType): StringDecoder = {
    def handleNull(input: String)(f: => Any): Any = {
      if (input == null) null else f
    }

    dataType match {
      case NullType =>
        _ => null
      case YearMonthIntervalType(start: Byte, end: Byte) =>
        input => handleNull(input) {
          val months = IntervalUtils.castStringToYMInterval(UTF8String.fromString(input), start, end)
          Period.ofMonths(months)
        }
      case DayTimeIntervalType(start: Byte, end: Byte) =>
        input => handleNull(input) {
          val micros = IntervalUtils.castStringToDTInterval(UTF8String.fromString(input), start, end)
          // Integer division truncates to milliseconds, so 1500 microseconds becomes 1 ms.
          Duration.ofMillis(micros / 1000)
        }
      case CalendarIntervalType =>
        input => handleNull(input) {
          IntervalUtils.fromIntervalString(input)
        }
      case DateType =>
        input => handleNull(input) {
          DateTimeUtils.daysToLocalDate(dateFormatter.parse(input))
        }
      case TimestampType =>
        input => handleNull(input) {
          // A new formatter is built for every decoded value.
          DateTimeUtils.microsToInstant(getTimestampFormatter(zoneIdString).parse(input))
        }
      case TimestampNTZType =>
        input => handleNull(input) {
          DateTimeUtils.microsToLocalDateTime(
            getTimestampFormatter(zoneIdString).parseWithoutTimeZone(input))
        }
      case BinaryType =>
        input => handleNull(input) {
          Base64.getDecoder.decode(input)
        }
      case _: DecimalType =>
        input => handleNull(input) {
          // Leading and trailing whitespace is tolerated.
          new java.math.BigDecimal(input.trim)
        }
      case ArrayType(elementType, _) =>
        input => handleNull(input) {
          val rootNode = mapper.readTree(input)
          // Nested complex elements pass on their JSON text. Leaves use textValue, which gives
          // null for non-text nodes, so this matches the encoder's string-only leaves.
          val elementStrings = rootNode.elements().asScala.map { node =>
            if (node.isNull) null
            else if (isJsonEncoded(elementType)) node.toString()
            else node.textValue()
          }

          val decoder = makeDecoder(zoneIdString)(elementType)
          // The result is an Array of decoded values.
          elementStrings.map(decoder).toArray
        }
      case MapType(keyType, valueType, _) =>
        input => handleNull(input) {
          // Keys are JSON field names. If two keys decode to the same value, toMap keeps the last
          // one.
          val keyDecoder = makeDecoder(zoneIdString)(keyType)
          val valueDecoder = makeDecoder(zoneIdString)(valueType)
          val rootNode = mapper.readTree(input)
          val keyValueStrings = rootNode.fields().asScala.map { entry =>
            val key = entry.getKey
            val valueNode = entry.getValue
            val value = if (valueNode.isNull) null
            else if (isJsonEncoded(valueType)) valueNode.toString()
            else valueNode.textValue()

            (key, value)
          }.toSeq

          keyValueStrings.map { kv =>
            keyDecoder(kv._1) -> valueDecoder(kv._2)
          }.toMap
        }
      case structType @ StructType(fields) =>
        input => handleNull(input) {
          val rootNode = mapper.readTree(input)
          // Struct fields are matched by position, not by name, and zip drops surplus nodes or
          // fields. This lines up with the encoder's schema order.
          val fieldNodes = rootNode.elements().asScala

          val decodedFields = fieldNodes.zip(fields.iterator).map {
            case (node, field) =>
              val eltString =
                if (node.isNull) null
                else if (isJsonEncoded(field.dataType)) node.toString()
                else node.textValue()
              // A field decoder is built for every field of every value.
              makeDecoder(zoneIdString)(field.dataType)(eltString)
          }

          new GenericRowWithSchema(decodedFields.toArray, structType)
        }
      case udt: UserDefinedType[_] => makeDecoder(zoneIdString)(udt.sqlType)
      // These use Scala's string conversions, so malformed text throws an exception.
      case BooleanType =>
        input => handleNull(input) {
          input.toBoolean
        }
      case ByteType =>
        input => handleNull(input) {
          input.toByte
        }
      case DoubleType =>
        input => handleNull(input) {
          input.toDouble
        }
      case FloatType =>
        input => handleNull(input) {
          input.toFloat
        }
      case IntegerType =>
        input => handleNull(input) {
          input.toInt
        }
      case LongType =>
        input => handleNull(input) {
          input.toLong
        }
      case ShortType =>
        input => handleNull(input) {
          input.toShort
        }
      case StringType =>
        input => handleNull(input) {
          input
        }
      // Unsupported types fail when the decoder is built, not when a value is decoded.
      case _ => throw new IllegalArgumentException(s"Could not create decoder for type $dataType")
    }
  }

  /**
   * Shared by every JSON encoder, each of which creates its own generator from it.
   */
  private val jsonFactory = new JsonFactory()
}
