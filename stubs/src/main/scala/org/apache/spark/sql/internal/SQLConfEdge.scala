// Stand-in for the private Spark fork's additions to SQLConf: its extra entries and the accessors
// that read them. Callers import `org.apache.spark.sql.internal.SQLConfEdge.SQLConfEdgeOps`.
package org.apache.spark.sql.internal

object SQLConfEdge {

  val RUNTIME_RANGE_BLOOM_FILTER_ENABLED =
    SQLConf.buildConf("spark.sql.optimizer.runtime.rangeBloomFilter.enabled")
      .doc("When true, a selective side of a join may build a range Bloom filter (the key range " +
        "and a Bloom filter of the keys) that prunes the other side's rows and files.")
      .booleanConf
      .createWithDefault(false)

  val ENFORCE_ANSI_TYPE_COERCION =
    SQLConf.buildConf("spark.sql.ansi.enforceTypeCoercion")
      .doc("When true, implicit casts follow the ANSI type coercion rules.")
      .booleanConf
      .createWithDefault(false)

  implicit class SQLConfEdgeOps(conf: SQLConf) {
    def runtimeFilterRangeBloomFilterEnabled: Boolean =
      conf.getConf(RUNTIME_RANGE_BLOOM_FILTER_ENABLED)
  }

  /**
   * `SQLConf.recordEffectiveFeature` of the fork: notes that the feature behind a setting took
   * effect for the query being planned, in the log.
   */
  implicit class SQLConfFeatureEdgeOps(conf: SQLConf) extends org.apache.spark.internal.Logging {
    def recordEffectiveFeature(entry: org.apache.spark.internal.config.ConfigEntry[_]): Unit =
      logInfo(s"Effective feature: ${entry.key}")
  }

  val ADAPTIVE_JOIN_FALLBACK_THRESHOLD =
    SQLConf.buildConf("spark.sql.adaptive.joinFallbackThreshold")
      .doc("The size in bytes above which a materialized shuffle stage is not broadcast for a " +
        "join but joined by shuffle; unset, no stage falls back.")
      .bytesConf(org.apache.spark.network.util.ByteUnit.BYTE)
      .createOptional

  implicit class SQLConfAdaptiveJoinEdgeOps(conf: SQLConf) {
    def adaptiveJoinFallbackThreshold: Option[Long] =
      conf.getConf(ADAPTIVE_JOIN_FALLBACK_THRESHOLD)
  }

  val CSV_STRIP_TRAILING_CRLF_ENABLED =
    SQLConf.buildConf("spark.sql.csv.stripTrailingCRLF.enabled")
      .doc("When true, CSV schema inference drops the line break that may trail the last " +
        "column name of a header.")
      .booleanConf
      .createWithDefault(false)

  /** `SQLConf.csvStripTrailingCRLFEnabled` of the fork. */
  implicit class SQLConfCsvEdgeOps(conf: SQLConf) {
    def csvStripTrailingCRLFEnabled: Boolean = conf.getConf(CSV_STRIP_TRAILING_CRLF_ENABLED)
  }

  /**
   * `SQLConf.isAutoOptimizedShuffleEnabled` of the fork: whether adaptive execution picks the
   * shuffles' partition numbers from their estimated sizes.
   */
  implicit class SQLConfAutoOptimizedShuffleEdgeOps(conf: SQLConf) {
    def isAutoOptimizedShuffleEnabled: Boolean = conf.getConf(
      com.nortevik.sql.DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_ENABLED)
  }
}
