/*
 * Makes runtime Bloom filters from split-block Bloom filters, hashing the join key with XxHash64
 * on both sides so that the build aggregate and the membership predicate see the same values.
 * Callers use the factory to build the filter from the creation side, apply it on the application
 * side, and recognize predicates it made.
 */
package org.apache.spark.sql.catalyst.optimizer

import com.nortevik.sql.expressions.BlockBloomFilterMightContain
import com.nortevik.sql.expressions.aggregate.BlockBloomFilterAggregate

import org.apache.spark.sql.catalyst.expressions.{Expression, Literal, XxHash64}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.internal.SQLConf

/**
 * Runtime filters as split-block Bloom filters over the XxHash64 of the join key, enabled with
 * the runtime Bloom filter setting.
 */
object BlockBloomFilterFactory extends RuntimeFilterFactory {

  /**
   * Shares the standard runtime Bloom filter switch rather than having a setting of its own.
   */
  override def isEnabled(conf: SQLConf): Boolean = conf.runtimeFilterBloomFilterEnabled

  override def createAggregate(
      filterCreationSideExp: Expression,
      rowCount: Option[BigInt],
      conf: SQLConf): AggregateFunction = {
    rowCount match {
      // A positive row count sizes the filter; otherwise the aggregate's default sizing applies.
      case Some(r) if r > 0 =>
        // The row count is passed as the expected number of items, along with the configured
        // maximum number of bits; a count of 0 takes the default branch below.
        new BlockBloomFilterAggregate(
          new XxHash64(Seq(filterCreationSideExp)),
          Literal(r.longValue()),
          conf.getConf(SQLConf.RUNTIME_BLOOM_FILTER_MAX_NUM_BITS))
      case _ =>
        new BlockBloomFilterAggregate(new XxHash64(Seq(filterCreationSideExp)))
    }
  }

  override def createPredicate(
      runtimeFilter: Expression,
      filterApplicationSideExp: Expression): Expression = {
    // The key is hashed with the same default-seeded XxHash64 as in createAggregate; otherwise the
    // hashes would not match and rows would be dropped.
    BlockBloomFilterMightContain(runtimeFilter, new XxHash64(Seq(filterApplicationSideExp)))
  }

  override def isFilterForKey(e: Expression, key: Expression): Boolean = e match {
    // Matches only a single-child hash; the seed is ignored. A filter on the key `a` matches `a`,
    // while a hash over `a` and `b` matches no key.
    case BlockBloomFilterMightContain(_, XxHash64(Seq(value), _)) => value.fastEquals(key)
    case _ => false
  }

  /**
   * The pattern of BlockBloomFilterMightContain, so callers can find these predicates by pattern.
   */
  override def pattern: TreePattern = BLOOM_FILTER_MIGHT_CONTAIN
}
