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

  implicit class SQLConfEdgeOps(conf: SQLConf) {
    def runtimeFilterRangeBloomFilterEnabled: Boolean =
      conf.getConf(RUNTIME_RANGE_BLOOM_FILTER_ENABLED)
  }
}
