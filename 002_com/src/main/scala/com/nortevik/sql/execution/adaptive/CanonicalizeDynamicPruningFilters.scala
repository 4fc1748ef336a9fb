/*
 * Fills in the build side of dynamic pruning subqueries from the physical joins that carry their
 * filter ids. At construction, a mutable map is built once from rootPlan, keyed by filter id,
 * holding the build-side child, its join keys and a broadcast flag. Each apply first refreshes
 * those flags against the plan it receives, then rewrites every DynamicPruningSubquery from the
 * map. The map persists between apply calls, so flags set by one call carry over into the next.
 */
package com.nortevik.sql.execution.adaptive

import scala.collection.mutable

import com.nortevik.sql.expressions.DynamicPruningSubquery
import com.nortevik.sql.optimizer.PhysicalJoin
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.optimizer.{BuildLeft, BuildRight}
import org.apache.spark.sql.catalyst.plans.logical.Join
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.DYNAMIC_PRUNING_SUBQUERY
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.joins.BroadcastHashJoinLike

/**
 * Fills the build query and build keys of each [[DynamicPruningSubquery]] from the join in the
 * root plan that carries its filter id. When the subquery may only be used with a broadcast and
 * the join is not a broadcast hash join, the build query is dropped.
 */
case class CanonicalizeDynamicPruningFilters(rootPlan: SparkPlan) extends Rule[SparkPlan] {
  // buildQueryMap runs only once at class level
  private val buildQueryMap = {
    // Every entry starts with the broadcast flag false. If two joins carry the same id, the one
    // visited later overwrites the earlier entry.
    val map = mutable.HashMap.empty[Long, (SparkPlan, Seq[Expression], Boolean)]
    rootPlan.foreach {
      case PhysicalJoin(left, right, _, _, logical) =>
        logical.map(_.asInstanceOf[Join]).foreach {
          // Only equi-joins contribute: an id on the left hint maps to the left child and left
          // keys, and an id on the right hint maps to the right ones.
          case ExtractEquiJoinKeys(_, lKeys, rKeys, _, _, _, _, hint) =>
            hint.leftHint.flatMap(_.dynamicPruningFilterId).foreach { id =>
              map.put(id, (left, lKeys, false))
            }
            hint.rightHint.flatMap(_.dynamicPruningFilterId).foreach { id =>
              map.put(id, (right, rKeys, false))
            }
          case _ =>
        }
      case _ =>
    }
    map
  }

  private def updateBroadcastFlag(rootPlan: SparkPlan): Unit = {
    def update(id: Long, value: Boolean): Unit = {
      // Ids not already in the map are ignored, so this never adds entries.
      buildQueryMap.get(id).foreach {
        case (buildQuery, buildKeys, isBHJ) =>
          if (isBHJ != value) {
            buildQueryMap.update(id, (buildQuery, buildKeys, value))
          }
      }
    }

    rootPlan.foreach {
      // With BuildLeft the left child is the broadcast side, so only the left hint's id is marked
      // true.
      case BroadcastHashJoinLike(b, BuildLeft, false) =>
        b.logicalLink.flatMap(
          _.asInstanceOf[Join].hint.leftHint.flatMap(_.dynamicPruningFilterId)
        ).foreach(update(_, true))
      case BroadcastHashJoinLike(b, BuildRight, false) =>
        b.logicalLink.flatMap(
          _.asInstanceOf[Join].hint.rightHint.flatMap(_.dynamicPruningFilterId)
        ).foreach(update(_, true))
      // Any other physical equi-join sets both sides' ids false, so the join visited last decides
      // the flag for a shared id.
      case plan =>
        plan match {
          case PhysicalJoin(_, _, _, _, logical) =>
            logical.map(_.asInstanceOf[Join]).foreach {
              case ExtractEquiJoinKeys(_, _, _, _, _, _, _, hint) =>
                hint.leftHint.flatMap(_.dynamicPruningFilterId).foreach {
                  id => update(id, false)
                }
                hint.rightHint.flatMap(_.dynamicPruningFilterId).foreach {
                  id => update(id, false)
                }
              case _ =>
            }
          case _ =>
        }
    }
  }

  override def apply(plan: SparkPlan): SparkPlan = {
    // Flags are refreshed first, because the rewrite below reads them and this plan may differ
    // from rootPlan.
    updateBroadcastFlag(plan)
    plan.transformAllExpressionsWithPruning(_.containsPattern(DYNAMIC_PRUNING_SUBQUERY)) {
      case dpSubquery: DynamicPruningSubquery =>
        val onlyInBroadcast = dpSubquery.onlyInBroadcast
        val filterId = dpSubquery.buildQueryId
        // A subquery whose id has no entry is returned unchanged.
        buildQueryMap.get(filterId).fold(dpSubquery) {
          case (buildQuery, buildKeys, isBHJ) =>
            // For example, with onlyInBroadcast true and isBHJ false, buildQuery becomes None but
            // buildKeys are still filled. If either condition fails, the build query is kept.
            if (onlyInBroadcast && !isBHJ) {
              dpSubquery.copy(
                buildQuery = None,
                buildKeys = buildKeys)
            } else {
              dpSubquery.copy(
                buildQuery = Some(buildQuery),
                buildKeys = buildKeys)
            }
        }
    }
  }
}
