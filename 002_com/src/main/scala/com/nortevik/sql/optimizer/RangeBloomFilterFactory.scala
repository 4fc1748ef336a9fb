/*
 * Supplies the range Bloom filter variant of a runtime join filter. The aggregate that builds the
 * filter on the creation side and the probe on the application side both wrap their key in
 * NormalizeToUnsignedLong, so the two sides present values to the filter in the same form. The
 * factory is enabled only when runtimeFilterRangeBloomFilterEnabled is set.
 */
package com.nortevik.sql.optimizer

import com.nortevik.sql.expressions.{NormalizeToUnsignedLong, RangeBloomFilterMightContainValue}
import com.nortevik.sql.expressions.aggregate.RangeBloomFilterAggregate

import org.apache.spark.sql.catalyst.expressions.{Expression, Literal}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.catalyst.optimizer.RuntimeFilterFactory
import org.apache.spark.sql.catalyst.trees.{TreePattern, TreePatternEdge}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfEdgeOps

object RangeBloomFilterFactory extends RuntimeFilterFactory {
  override def isEnabled(conf: SQLConf): Boolean = conf.runtimeFilterRangeBloomFilterEnabled

  override def createAggregate(
      filterCreationSideExp: Expression,
      rowCount: Option[BigInt],
      conf: SQLConf): AggregateFunction = {
    rowCount match {
      // A known positive row count is passed as a long literal second argument. A count of zero or
      // below, or no estimate at all, falls through to the one-argument constructor.
      case Some(count) if count.longValue() > 0L =>
        new RangeBloomFilterAggregate(
          new NormalizeToUnsignedLong(filterCreationSideExp),
          Literal(count.longValue()))
      case _ =>
        new RangeBloomFilterAggregate(new NormalizeToUnsignedLong(filterCreationSideExp))
    }
  }

  override def createPredicate(
      runtimeFilter: Expression, filterApplicationSideExp: Expression): Expression =
    new RangeBloomFilterMightContainValue(
      runtimeFilter, new NormalizeToUnsignedLong(filterApplicationSideExp))

  override def isFilterForKey(e: Expression, key: Expression): Boolean = e match {
    // Matches only probes shaped the way createPredicate builds them, and compares the unwrapped
    // child against the key with fastEquals. A probe whose value is not a NormalizeToUnsignedLong
    // never counts as filtering that key.
    case RangeBloomFilterMightContainValue(_, v: NormalizeToUnsignedLong) =>
      v.child.fastEquals(key)
    case _ => false
  }

  override def pattern: TreePattern.Value = TreePatternEdge.RANGE_BLOOM_FILTER_MIGHT_CONTAIN
}
