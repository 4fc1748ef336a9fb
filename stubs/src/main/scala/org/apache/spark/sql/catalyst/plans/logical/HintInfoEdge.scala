// Stand-in for the private Spark fork's fields of join hints that dynamic file pruning keeps: the
// id of the dynamic pruning filters a join side builds (`HintInfo.dynamicPruningFilterId`),
// whether a side holds a selective file filter (`HintInfo.hasSelectiveFileFilter`), and whether a
// join was made up to inject dynamic pruning (`JoinHint.madeUpForDynamicPruning`). Stock Spark's
// hints are case classes without them, so each hint instance keeps its values in a weak
// identity map here. The fork's `copy` and `HintInfo(...)` with those named fields are
// `copyEdge` and `HintInfoEdge(...)` (a named argument that the stock method lacks is not looked
// up in an implicit class). Also the fork's `HintInfo.skew`, the skew hint (its columns and values)
// a join side was given, and `HintInfo.rangeJoinBinSize`, the bin size of a RANGE_JOIN hint: stock
// Spark 3.4 does not resolve these hints; the runtime's hint resolvers build hint infos that carry
// them with `HintInfoEdge.skewHint` and `HintInfoEdge.rangeJoinHint`. Callers import
// `org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._`.
package org.apache.spark.sql.catalyst.plans.logical

import java.util.concurrent.ConcurrentMap

import com.google.common.collect.MapMaker

import org.apache.spark.sql.catalyst.expressions.Expression

object HintInfoEdge {

  private case class DynamicPruningFields(
      dynamicPruningFilterId: Option[Long], hasSelectiveFileFilter: Boolean)

  // Weak keys of MapMaker are compared by identity: equal hints keep their own fields.
  private val hintInfoFields: ConcurrentMap[HintInfo, DynamicPruningFields] =
    new MapMaker().weakKeys().makeMap[HintInfo, DynamicPruningFields]()

  private val madeUpJoinHints: ConcurrentMap[JoinHint, java.lang.Boolean] =
    new MapMaker().weakKeys().makeMap[JoinHint, java.lang.Boolean]()

  private def fields(hint: HintInfo): DynamicPruningFields =
    Option(hintInfoFields.get(hint)).getOrElse(DynamicPruningFields(None, false))

  private def hintInfo(
      strategy: Option[JoinStrategyHint],
      dynamicPruningFilterId: Option[Long],
      hasSelectiveFileFilter: Boolean): HintInfo = {
    val hint = new HintInfo(strategy)
    if (dynamicPruningFilterId.isDefined || hasSelectiveFileFilter) {
      hintInfoFields.put(hint, DynamicPruningFields(dynamicPruningFilterId, hasSelectiveFileFilter))
    }
    hint
  }

  implicit class HintInfoEdgeOps(hint: HintInfo) {
    def dynamicPruningFilterId: Option[Long] = fields(hint).dynamicPruningFilterId

    def hasSelectiveFileFilter: Boolean = fields(hint).hasSelectiveFileFilter

    def skew: Option[SkewHint] = Option(joinHintFields.get(hint)).flatMap(_.skew)

    def copyEdge(
        strategy: Option[JoinStrategyHint] = hint.strategy,
        dynamicPruningFilterId: Option[Long] = hint.dynamicPruningFilterId,
        hasSelectiveFileFilter: Boolean = hint.hasSelectiveFileFilter): HintInfo =
      hintInfo(strategy, dynamicPruningFilterId, hasSelectiveFileFilter)
  }

  def apply(
      strategy: Option[JoinStrategyHint] = None,
      dynamicPruningFilterId: Option[Long] = None,
      hasSelectiveFileFilter: Boolean = false): HintInfo =
    hintInfo(strategy, dynamicPruningFilterId, hasSelectiveFileFilter)

  implicit class JoinHintEdgeOps(hint: JoinHint) {
    def madeUpForDynamicPruning: Boolean = madeUpJoinHints.containsKey(hint)

    def copyEdge(
        leftHint: Option[HintInfo] = hint.leftHint,
        rightHint: Option[HintInfo] = hint.rightHint,
        madeUpForDynamicPruning: Boolean = hint.madeUpForDynamicPruning): JoinHint = {
      val joinHint = new JoinHint(leftHint, rightHint)
      if (madeUpForDynamicPruning) madeUpJoinHints.put(joinHint, java.lang.Boolean.TRUE)
      joinHint
    }
  }

  /**
   * The skew hint of a join side: the names of its skewed columns (none: its join keys) and the
   * skewed values of them, each a row of foldable expressions, one a column (none: every value).
   */
  case class SkewHint(columns: Seq[String], values: Seq[Seq[Expression]])

  private case class JoinHintFields(
      skew: Option[SkewHint], rangeJoinBinSize: Option[java.math.BigDecimal])

  private val joinHintFields: ConcurrentMap[HintInfo, JoinHintFields] =
    new MapMaker().weakKeys().makeMap[HintInfo, JoinHintFields]()

  /** A hint info without strategy that carries the skew hint of a join side. */
  def skewHint(skew: SkewHint): HintInfo = {
    val hint = new HintInfo(None)
    joinHintFields.put(hint, JoinHintFields(Some(skew), None))
    hint
  }

  /** A hint info without strategy that carries the bin size of a range join. */
  def rangeJoinHint(binSize: java.math.BigDecimal): HintInfo = {
    val hint = new HintInfo(None)
    joinHintFields.put(hint, JoinHintFields(None, Some(binSize)))
    hint
  }

  implicit class HintInfoRangeJoinEdgeOps(hint: HintInfo) {
    def rangeJoinBinSize: Option[java.math.BigDecimal] =
      Option(joinHintFields.get(hint)).flatMap(_.rangeJoinBinSize)
  }
}
