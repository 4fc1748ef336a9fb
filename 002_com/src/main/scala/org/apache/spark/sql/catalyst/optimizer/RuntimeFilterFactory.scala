package org.apache.spark.sql.catalyst.optimizer

import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateFunction
import org.apache.spark.sql.catalyst.trees.TreePattern.TreePattern
import org.apache.spark.sql.internal.SQLConf

/**
 * Makes one kind of runtime filter for runtime filter injection: the aggregate that builds the
 * filter from the creation side of a join, and the predicate that applies it on the other side.
 */
trait RuntimeFilterFactory {

  /** Whether this kind of runtime filter is enabled. */
  def isEnabled(conf: SQLConf): Boolean

  /**
   * The aggregate that builds the filter from the values of `filterCreationSideExp`.
   *
   * @param rowCount the estimated number of rows of the creation side, if known
   */
  def createAggregate(
      filterCreationSideExp: Expression,
      rowCount: Option[BigInt],
      conf: SQLConf): AggregateFunction

  /** The predicate that keeps the rows whose `filterApplicationSideExp` may be in the filter. */
  def createPredicate(runtimeFilter: Expression, filterApplicationSideExp: Expression): Expression

  /** Whether `e` is a predicate made by [[createPredicate]] on `key`. */
  def isFilterForKey(e: Expression, key: Expression): Boolean

  /** The tree pattern of the predicates made by [[createPredicate]]. */
  def pattern: TreePattern
}
