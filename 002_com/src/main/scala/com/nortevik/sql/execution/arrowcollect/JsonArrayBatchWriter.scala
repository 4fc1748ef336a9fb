/*
 * Streams rows into an in-memory UTF-8 JSON array of string arrays, such as [["a","b"],["c"]];
 * callers append rows, then close, then read the bytes.
 */
package com.nortevik.sql.execution.arrowcollect

import java.io.ByteArrayOutputStream

import com.fasterxml.jackson.core.{JsonEncoding, JsonFactory, JsonGenerator}

class JsonArrayBatchWriter extends RowBasedConverters.BatchWriter[StringValuesRow] {
  private val out = new ByteArrayOutputStream
  private val gen: JsonGenerator = JsonArrayBatchWriter.jsonFactory.createGenerator(out,
    JsonEncoding.UTF8)

  // The outer array opens at construction, so each appended row lands inside it.
  gen.writeStartArray()

  override def appendRow(row: StringValuesRow): Unit = {
    gen.writeStartArray()
    row.foreach(gen.writeString)
    gen.writeEndArray()
  }

  /**
   * Counts only bytes already flushed; the generator may still hold buffered output.
   */
  override def size(): Int = out.size()

  /**
   * Call before toByteArray, or the closing bracket and buffered output are missing.
   */
  override def close(): Unit = {
    gen.writeEndArray()
    out.close()
    gen.close()
  }

  override def toByteArray(): Array[Byte] = {
    out.toByteArray
  }
}

object JsonArrayBatchWriter {
  /**
   * A null separator writes nothing between root-level values.
   */
  val jsonFactory = new JsonFactory().setRootValueSeparator(null)
}
