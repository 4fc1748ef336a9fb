package com.nortevik.sql.transaction.tahoe.sample

import com.fasterxml.jackson.annotation.JsonIgnore

import org.apache.spark.sql.types.{DataType, StructType}

/**
 * Metadata of a table sample.
 *
 * @param version sample snapshot delta version
 * @param path sample data path of snapshot delta version
 * @param schemaString sample data schema of snapshot delta version
 * @param tableRows total rows of snapshot delta version
 * @param sampleRows total rows of sample path
 */
case class SampleMetadata(
    version: Long,
    path: String,
    schemaString: String,
    tableRows: Long,
    sampleRows: Long) {
  /**
   * Excluded from JSON so only schemaString is persisted; a null schemaString yields an empty
   * StructType.
   */
  @JsonIgnore
  lazy val schema: StructType =Option(schemaString).
      map { s =>
      // Throws if the stored JSON is not a struct type.
      DataType.fromJson(s).asInstanceOf[StructType]
    }.getOrElse(StructType(List()))
}
