// Stand-in for the private Spark fork's fields of join hints that dynamic file pruning keeps: the
// id of the dynamic pruning filters a join side builds (`HintInfo.dynamicPruningFilterId`),
// whether a side holds a selective file filter (`HintInfo.hasSelectiveFileFilter`), and whether a
// join was made up to inject dynamic pruning (`JoinHint.madeUpForDynamicPruning`). Stock Spark's
// hints are case classes without them, so each hint instance keeps its values in a weak
// identity map here. The fork's `copy` and `HintInfo(...)` with those named fields are
// `copyEdge` and `HintInfoEdge(...)` (a named argument that the stock method lacks is not looked
// up in an implicit class). Also the fork's `HintInfo.skew`, the skew hint (its columns and values)
// a join side was given: stock Spark 3.4 does not resolve SKEW hints (it drops them), so no hint
// info carries one. Callers import
// `org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._`.
package org.apache.spark.sql.catalyst.plans.logical

import java.util.concurrent.ConcurrentMap

import com.google.common.collect.MapMaker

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

    def skew: Option[String] = None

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
}
