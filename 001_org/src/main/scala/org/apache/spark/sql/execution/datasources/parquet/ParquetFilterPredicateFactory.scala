/*
 * Builds an optional Parquet filter predicate for one file from Spark source filters, using that
 * file's footer schema and key-value metadata. The case class holds the pushdown switches, and
 * createFilter converts each filter through ParquetFilters, keeps those that convert and joins
 * them with AND.
 */
package org.apache.spark.sql.execution.datasources.parquet

import org.apache.parquet.filter2.predicate.{FilterApi, FilterPredicate}
import org.apache.parquet.hadoop.metadata.FileMetaData

import org.apache.spark.sql.execution.datasources.DataSourceUtils
import org.apache.spark.sql.sources.Filter

case class ParquetFilterPredicateFactory(
    filters: Seq[Filter],
    pushDown: Boolean,
    pushDownDate: Boolean,
    pushDownTimestamp: Boolean,
    pushDownStringStartWith: Boolean,
    pushDownDecimal: Boolean,
    pushDownInFilterThreshold: Int,
    isCaseSensitive: Boolean,
    datetimeRebaseModeInRead: String) {

  /**
   * Gives None when pushDown is off or when no filter converts; with three filters where one
   * fails, the result is and(a, b).
   */
  def createFilter(footerFileMetaData: FileMetaData): Option[FilterPredicate] = {
    if (pushDown) {
      // The rebase spec comes from this file's footer metadata together with the read mode, so
      // date and timestamp conversion follows each file.
      val datetimeRebaseSpec = DataSourceUtils.datetimeRebaseSpec(
        footerFileMetaData.getKeyValueMetaData.get,
        datetimeRebaseModeInRead)
      val parquetFilters = new ParquetFilters(
        footerFileMetaData.getSchema,
        pushDownDate,
        pushDownTimestamp,
        pushDownStringStartWith,
        pushDownDecimal,
        pushDownInFilterThreshold,
        isCaseSensitive,
        datetimeRebaseSpec)
      filters
        // Collects all converted Parquet filter predicates. Notice that not all predicates can be
        // converted (`ParquetFilters.createFilter` returns an `Option`). That's why this outer
        // `flatMap` is needed.
        .flatMap(parquetFilters.createFilter)
        .reduceOption(FilterApi.and)
    } else {
      None
    }
  }
}
