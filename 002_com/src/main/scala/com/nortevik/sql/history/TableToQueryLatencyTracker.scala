package com.nortevik.sql.history

import java.util.Locale
import java.util.concurrent.ConcurrentMap

import com.google.common.cache.CacheBuilder

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.catalyst.TableIdentifierEdge._

import com.nortevik.sql.DatabricksStaticSQLConf

/**
 * Stores statistics regarding a specific table.
 */
case class TableUsageStatsEntry(totalQueryCount: Long, shortQueryCount: Long)

/**
 * This class can be used to determine whether a given table is a short query table. The short query
 * percentage is tracked since the creation of the cache object, using a bounded cache for tracking
 * the statistics. A table is considered to have short queries if a significant percentage of its
 * queries are short.
 */
class TableToQueryLatencyTracker {

  /**
   * Maximum number of tables tracked in the usage cache
   */
  val cacheSize: Int = {
    // Read once at construction, so changing the setting later does not resize an existing
    // tracker.
    SQLConf.get.getConf(DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_SIZE)
  }

  /**
   * Compared against a percentage on a 0-100 scale.
   */
  val shortQueryThreshold: Double = {
    SQLConf.get.getConf(
      DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_SHORT_QUERY_PERCENTAGE_THRESHOLD)
  }

  /**
   * Cache storing usage statistics for tables. The statistics are stored as a pair, consisting of
   * total query count, and short query count.
   */
  val usageCache: ConcurrentMap[String, TableUsageStatsEntry] = CacheBuilder.newBuilder()
    .maximumSize(cacheSize)
    .build[String, TableUsageStatsEntry]
    .asMap()

  /**
   * Whether to treat unseen tables as likely to run short queries
   */
  private[history] def defaultCategoryIsShort = {
    SQLConf.get.getConf(
      DatabricksStaticSQLConf.QUERY_REJECTION_TABLE_TO_QUERY_LATENCY_CACHE_DEFAULT_CATEGORY_SHORT)
  }

  /**
   * Converts a table identifier to a table identifier string of the format {schema}.{database}.
   * {table} in lower case. E.g. given the test.default.my_table schema, the output will be the same
   * @param tableIdentifier Identifier for the table
   * @return An identifier string of the format {schema}.{database}.{table}
   */
  private def getTableIdentifierString(tableIdentifier: TableIdentifier): String = {
    // Lowercasing with Locale.ROOT keeps keys independent of the JVM default locale, so
    // differently cased names share one entry.
    val schema = tableIdentifier.schema.getOrElse("").toLowerCase(Locale.ROOT)
    val database = tableIdentifier.database.getOrElse("").toLowerCase(Locale.ROOT)
    val table = tableIdentifier.table.toLowerCase(Locale.ROOT)
    "%s.%s.%s".format(schema, database, table)
  }

  /**
   * Fetches usage statistics for the given table identifier.
   * @param tableIdentifier Identifier for the table
   */
  private[history] def getTableUsageStats(tableIdentifier: TableIdentifier): TableUsageStatsEntry = {
    val tableIdentifierString = getTableIdentifierString(tableIdentifier)
    // getOrDefault does not insert, so lookups of unseen tables never take a cache slot.
    usageCache.getOrDefault(
      tableIdentifierString, new TableUsageStatsEntry(totalQueryCount = 0, shortQueryCount = 0))
  }

  /**
   * Fetches the percentage of short queries for the given table identifier. The percentage value is
   * returned in a 0-100 scale.
   * @param tableIdentifier Identifier for the table
   */
  private[history] def getShortQueryPercentage(tableIdentifier: TableIdentifier): Double = {
    val stats = getTableUsageStats(tableIdentifier)

    // We need a warm-up due to the common case of tables being accessed once only. If the first
    // access for a table is a short query, we will have a false positive. To avoid this, we will
    // allow at least two queries for a table, and then start categorizing.
    // The warm-up threshold is computed as how many total queries are necessary if a single long
    // query will disqualify a table from being a short query table
    // short_query_percentage = (|short queries| / |total queries|) * 100 = 1 / total
    // total queries = 100 / short_query_percentage
    // total queries = 100 / (100 - long_query_percentage) = (100 / (100 - threshold))
    val warmUpQueryCount = (100 / (100.0 - shortQueryThreshold)).toInt
    // With threshold 90, warmUpQueryCount = 100 / 10 = 10. A table with fewer than two queries, or
    // with exactly one long query and fewer than 10 total queries, gets the default category. A
    // threshold of 100 divides by zero, giving Infinity, which toInt turns into Int.MaxValue.
    if (stats.totalQueryCount < 2 ||
      (stats.totalQueryCount - stats.shortQueryCount == 1 && stats.totalQueryCount < warmUpQueryCount)) {
      // Return the default category
      if (defaultCategoryIsShort) 100.0 else 0.0
    } else {
      // totalQueryCount is nonzero here, so there is no division by zero. For example, 3 short out
      // of 4 gives 75.0.
      stats.shortQueryCount.toDouble * 100.0 / stats.totalQueryCount
    }
  }

  /**
   * Computes whether the given table has frequent short queries, and thus, is a short query table.
   * @param tableIdentifier Identifier for the table
   */
  def isShortQueryTable(tableIdentifier: TableIdentifier): Boolean = {
    // The >= means a table exactly at the threshold counts as short.
    getShortQueryPercentage(tableIdentifier) >= shortQueryThreshold
  }

  /**
   * Increments the usage count of this table, and updates whether it was counted as a short query
   * @param tableIdentifier Identifier for the table
   * @param isShortQuery Whether this access of the table was by a short query
   */
  def incrementUsageCount(tableIdentifier: TableIdentifier, isShortQuery: Boolean): Unit = {
    val tableIdentifierString = getTableIdentifierString(tableIdentifier)

    // There can be a race in which the entry for the key might be evicted immediately after this.
    // If that happens, we will just ignore the usage stats update. We could come up with a better
    // synchronization method for maintaining usage stats, but that is probably not necessary.
    usageCache.computeIfAbsent(
      tableIdentifierString, ((_: String) => TableUsageStatsEntry(totalQueryCount = 0, shortQueryCount = 0)))
    // The increment runs inside computeIfPresent, so concurrent updates to the same key are not
    // lost.
    usageCache.computeIfPresent(
      tableIdentifierString,
      (_, tableUsageStatsEntry) => tableUsageStatsEntry.copy(
        totalQueryCount = tableUsageStatsEntry.totalQueryCount + 1,
        shortQueryCount = tableUsageStatsEntry.shortQueryCount + (if (isShortQuery) 1 else 0)
      )
    )
  }
}
