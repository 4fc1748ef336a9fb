/*
 * Supplies the adaptive-execution runtime filter hooks for block bloom filters: the aggregate that
 * builds a filter over the XxHash64 of the creation-side key, the config switch that enables
 * injection, and predicate building, key matching and the tree pattern, which all delegate to
 * BlockBloomFilterFactory.
 */
package com.nortevik.sql.execution.adaptive

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.expressions.aggregate.BlockBloomFilterAggregate

import org.apache.spark.sql.catalyst.expressions.{Expression, Literal, XxHash64}
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.catalyst.optimizer.{BlockBloomFilterFactory, RuntimeFilterFactory}
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.BLOOM_FILTER_MIGHT_CONTAIN
import org.apache.spark.sql.internal.SQLConf

object AQEBlockBloomFilterFactory extends RuntimeFilterFactory {
  override def createAggregate(
      filterCreationSideExp: Expression,
      rowCount: Option[BigInt],
      conf: SQLConf) : AggregateFunction = {
    rowCount match {
      // A known positive row count becomes the expected item count, with the bit count capped by
      // the config value. A missing, zero or negative count falls to the one-argument constructor.
      // For example, Some(0) takes the second branch.
      case Some(r) if r > 0 =>
        new BlockBloomFilterAggregate(
          new XxHash64(Seq(filterCreationSideExp)),
          Literal(r.longValue()),
          conf.getConf(
            DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_RUNTIME_BLOOM_FILTER_MAX_NUM_BITS))
      case _ =>
        new BlockBloomFilterAggregate(new XxHash64(Seq(filterCreationSideExp)))
    }
  }

  override def isEnabled(conf: SQLConf): Boolean = {
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.ADAPTIVE_RUNTIME_FILTER_INJECTION)
  }

  override def createPredicate(
      runtimeFilter: Expression,
      filterApplicationSideExp: Expression) : Expression = {
    BlockBloomFilterFactory.createPredicate(runtimeFilter, filterApplicationSideExp)
  }

  override def isFilterForKey(e: Expression, key: Expression): Boolean = {
    BlockBloomFilterFactory.isFilterForKey(e, key)
  }

  override def pattern: TreePattern = {
    BLOOM_FILTER_MIGHT_CONTAIN
  }
}
