/*
 * Holds one write operator's description as a flat row of table, path, data source, column,
 * partition and bucket settings, plus a lazily built copy that masks the identifying values.
 */
package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

case class QPLWriteOperatorRow(
    name: String,
    tableIdentifier: Option[String],
    outputPath: Option[String],
    dataSource: String,
    outputColumnNames: String,
    partitionColumnNames: String,
    numBuckets: Int,
    bucketColumnNames: String,
    sortColumnNames: String
) {

  /**
   * Jackson skips this property when serializing, and it is computed once on first access.
   */
  @JsonIgnore
  lazy val sanitized: QPLWriteOperatorRow = {
    // The Option fields map to the placeholder only when present, so a None stays None, while
    // name, dataSource and numBuckets are kept as they are.
    copy(
      tableIdentifier = tableIdentifier.map(_ => "[REDACTED]"),
      outputPath = outputPath.map(_ => "[REDACTED]"),
      outputColumnNames = "[REDACTED]",
      partitionColumnNames = "[REDACTED]",
      bucketColumnNames = "[REDACTED]",
      sortColumnNames = "[REDACTED]")
  }
}
