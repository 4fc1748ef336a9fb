/*
 * Tests ParquetFilterPredicateFactory, which turns Spark source filters into at most one Parquet
 * predicate per file, checked against that file's footer schema. Filters that convert are joined
 * with and, in their given order, and the rest are dropped. With push-down off, or when no filter
 * converts, the result is None.
 */
package org.apache.spark.sql.execution.datasources.parquet

import scala.collection.JavaConverters._

import org.apache.parquet.filter2.predicate.FilterApi
import org.apache.parquet.hadoop.metadata.FileMetaData
import org.apache.parquet.schema.{MessageType, Types}
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.sources.{Filter, GreaterThan, StringContains}

/** The Parquet predicate of each file, built against the file's own footer. */
class ParquetFilterPredicateFactorySuite {

  /**
   * Footer with one optional INT32 column named a, so filters on any other column can't convert.
   */
  private val footer = new FileMetaData(
    new MessageType("spark_schema", Types.optional(PrimitiveTypeName.INT32).named("a")),
    Map.empty[String, String].asJava, "test")

  private def factory(filters: Seq[Filter], pushDown: Boolean) = ParquetFilterPredicateFactory(
    filters, pushDown, pushDownDate = true, pushDownTimestamp = true,
    pushDownStringStartWith = true, pushDownDecimal = true, pushDownInFilterThreshold = 10,
    isCaseSensitive = false, datetimeRebaseModeInRead = "CORRECTED")

  @Test
  def convertibleFiltersAreAndedAndOthersDropped(): Unit = {
    val a = FilterApi.intColumn("a")
    // StringContains sits between the two GreaterThan filters but doesn't convert, so only the
    // outer two are anded, first to last.
    assertEquals(Some(FilterApi.and(FilterApi.gt(a, Int.box(1)), FilterApi.gt(a, Int.box(2)))),
      factory(Seq(GreaterThan("a", 1), StringContains("a", "x"), GreaterThan("a", 2)),
        pushDown = true).createFilter(footer))
  }

  @Test
  def nothingIsPushedWhenPushDownIsOffOrNothingConverts(): Unit = {
    assertEquals(None, factory(Seq(GreaterThan("a", 1)), pushDown = false).createFilter(footer))
    // Column b isn't in the footer, so the only filter drops out and nothing is left to push.
    assertEquals(None, factory(Seq(GreaterThan("b", 1)), pushDown = true).createFilter(footer))
  }
}
