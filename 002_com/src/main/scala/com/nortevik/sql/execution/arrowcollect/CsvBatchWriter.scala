/*
 * Turns rows into CSV bytes in memory. Each row's string values go through a univocity CsvWriter
 * into an OutputStreamWriter that writes to a byte buffer. Nulls are written as "null", the
 * delimiter is a comma, and quotes are escaped by doubling them. The header line is written at
 * construction when requested.
 */
package com.nortevik.sql.execution.arrowcollect

import java.io.{ByteArrayOutputStream, OutputStreamWriter}

import com.univocity.parsers.csv.{CsvWriter, CsvWriterSettings}
import com.nortevik.sql.execution.arrowcollect.RowBasedConverters.BatchWriter

import org.apache.spark.sql.types.StructType

class CsvBatchWriter(schema: StructType, writeHeader: Boolean)
    extends BatchWriter[StringValuesRow] {

  val writerSettings = new CsvWriterSettings {
    setNullValue("null")
    setQuoteAllFields(false)
    getFormat.setQuote('"')
    getFormat.setQuoteEscape('"')
    getFormat.setLineSeparator("\n")
    getFormat.setDelimiter(',')
    setQuoteEscapingEnabled(true)
    setIgnoreLeadingWhitespaces(false)
    setIgnoreTrailingWhitespaces(false)
    setErrorContentLength(1000)
    // Header names come from the schema's field names, in order, so writeHeaders emits one column
    // per field.
    setHeaders(schema.fieldNames: _*)
    setSkipEmptyLines(false)
  }

  private val out = new ByteArrayOutputStream()
  private val writer = new OutputStreamWriter(out)
  private val csvWriter = new CsvWriter(writer, writerSettings)
  if (writeHeader) {
    csvWriter.writeHeaders()
  }

  override def appendRow(row: StringValuesRow): Unit = {
    csvWriter.writeRow(row.toArray: _*)
  }

  /**
   * Counts only bytes that have already reached the buffer; text the writers still hold is written
   * out on close.
   */
  override def size(): Int = out.size()

  override def close(): Unit = {
    csvWriter.close()
  }

  override def toByteArray(): Array[Byte] = {
    out.toByteArray
  }
}
