package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.expressions.DynamicPruningSubquery
import com.nortevik.sql.transaction.tahoe.DeltaTable
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import org.apache.spark.sql.catalyst.expressions.{AttributeSet, EqualTo, Expression, NamedExpression, PredicateHelper}
import org.apache.spark.sql.catalyst.optimizer.JoinSelectionHelper
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.plans.logical.{Filter, HintInfo, Join, JoinHint, LogicalPlan}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.catalyst.trees.TreePattern.JOIN
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.execution.dynamicpruning.PartitionPruning
import org.apache.spark.sql.execution.dynamicpruning.PartitionPruningEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfFeatureEdgeOps

object FilePruning extends DatabricksEdgeRule[LogicalPlan]
  with PredicateHelper with JoinSelectionHelper {

  def pruningHasBenefit(
      expr: Expression,
      plan: LogicalPlan): Boolean = {
    val sizeThreshold = SQLConf.get.getConf(DatabricksSQLConf.Optimizer.DELTA_TABLE_SIZE_THRESHOLD)
    val filesThreshold =
      SQLConf.get.getConf(DatabricksSQLConf.Optimizer.DELTA_TABLE_FILES_THRESHOLD)
    // None when the expression cannot be traced down to a single source plan, which makes the
    // result false.
    val srcInfo: Option[(Expression, LogicalPlan)] = findExpressionAndTrackLineageDown(expr, plan)
    srcInfo.flatMap {
      case (resExp, l: LogicalRelation) =>
        l match {
          // Both size checks are strict, so a table exactly at either threshold is not pruned.
          case DeltaTable(fileIndex: TahoeFileIndex) if
          resExp.references.subsetOf(l.outputSet) &&
            l.stats.sizeInBytes > sizeThreshold &&
            fileIndex.deltaLog.unsafeVolatileSnapshot.numOfFiles > filesThreshold =>
            l.relation match {
              case fsRelation: HadoopFsRelation =>
                // make sure the expression is not on partition columns.
                val partitionColumns = AttributeSet(l.resolve(fsRelation.partitionSchema,
                  fsRelation.sparkSession.sessionState.analyzer.resolver))
                // Keys made up only of partition columns give no benefit here.
                if (!resExp.references.subsetOf(partitionColumns)) Some(l) else None
              case _ => None
            }
          case _ => None
        }
      case _ => None
    }.isDefined
  }

  /**
   * Insert a dynamic pruning predicate on the larger table.
   */
  private def insertPredicate(
    pruningKey: Expression,
    pruningPlan: LogicalPlan,
    filteringKey: Expression,
    filteringPlan: LogicalPlan,
    joinKeys: Seq[Expression],
    filterId: Long): LogicalPlan = {
    // indexOf gives -1 when filteringKey is not among joinKeys, which includes non-equi joins
    // where joinKeys is Nil.
    val index = joinKeys.indexOf(filteringKey)
    // True only when pruningPlan holds no filter that is not broadcast-only, comes from the same
    // build id, and has this same filtering key as its broadcast key.
    val otherFilters = pruningPlan.find {
      case Filter(condition @ DynamicPruningSubquery(_, _, _, _, onlyInBroadcast, buildQueryId,
      _, _, _, _), _) =>
        !onlyInBroadcast &&
          buildQueryId == filterId &&
          condition.buildKeys(condition.broadcastKeyIndex).fastEquals(filteringKey)
      case _ =>
        false
    }.isEmpty
    val filter = DynamicPruningSubquery(
      pruningKey,
      None,
      joinKeys,
      index,
      otherFilters,
      filterId,
      buildOutput = filteringPlan.output
    )
    Filter(filter, pruningPlan)
  }

  private def hasFilePruningPredicate(
      key: Expression,
      creationSide: LogicalPlan,
      hasSelectiveFilterHint: Boolean): Boolean = {
    // A streaming creation side never qualifies, whatever its hints or predicates.
    !creationSide.isStreaming &&
      (hasSelectiveFilterHint ||
        shouldForceDynamicPruning(creationSide) ||
        hasSelectivePredicate(creationSide) || hasSingleRow(creationSide)) &&
      key.references.subsetOf(creationSide.outputSet)
  }

  private def prune(plan: LogicalPlan): LogicalPlan = {
    plan.transformUpWithPruning(_.containsPattern(JOIN), ruleId) {
      // Joins without a condition are left unchanged.
      case j @ Join(left, right, joinType, Some(condition), h: JoinHint) =>
        val leftHint = h.leftHint
        val rightHint = h.rightHint
        var newLeft = left
        var newRight = right
        // Ids already on the hints are reused, so every filter built from one side in this pass
        // shares one id. A new id is made only when the first such filter is inserted.
        var leftId = leftHint.flatMap(_.dynamicPruningFilterId)
        val leftHasSelectiveFilterHint = leftHint.exists(_.hasSelectiveFileFilter)
        var rightId = rightHint.flatMap(_.dynamicPruningFilterId)
        val rightHasSelectiveFilterHint = rightHint.exists(_.hasSelectiveFileFilter)

        // Make sure that we never see the same query fragment on both sides.
        assert(!leftHasSelectiveFilterHint || !rightHasSelectiveFilterHint)

        // Non-equi joins give Nil keys, and insertPredicate then receives an index of -1.
        val (leftKeys, rightKeys) = j match {
          case ExtractEquiJoinKeys(_, lkeys, rkeys, _, _, _, _, _) => (lkeys, rkeys)
          case _ => (Nil, Nil)
        }

        splitConjunctivePredicates(condition).foreach {
          case EqualTo(a: Expression, b: Expression) =>
            val l: Expression = a
            val r: Expression = b
            // first check if we can compose the predicate l = r.
            // In general we will call this predicate as a dynamic pruning predicate, as it can
            // be used to prune files. Along the way we also do some sanity check
            PartitionPruning.getLeftRightKeys(left, right, l, r) match {
              case Some((l, r)) =>
                // A pair that already has a dynamic pruning subquery is not given a second one.
                if (!hasDynamicPruningSubquery(left, right, h, l, r)) {
                  // Below we check if either left-to-right or right-to-left would
                  // help in pruning.
                  if (pruningHasBenefit(l, left) &&
                    PartitionPruning.smallerSideThan(left, right, leftHint, rightHint) &&
                    // Remaining conditions are to make sure that the destination pruningPlan
                    // is not sitting on the null producing side
                    canPruneLeft(joinType) &&
                    // Make sure that we can actually pick columns from right to prune left
                    hasFilePruningPredicate(r, right, rightHasSelectiveFilterHint)) {
                    // Specified a dynamic file pruning filter on the left,
                    // compose right to prune left
                    rightId = rightId.orElse(Some(NamedExpression.newExprId.id))
                    // Passing newLeft rather than left stacks filters from several conjuncts on
                    // the same side.
                    newLeft = insertPredicate(l, newLeft, r, right, rightKeys, rightId.get)
                  } else if (pruningHasBenefit(r, right) &&
                    PartitionPruning.smallerSideThan(right, left, rightHint, leftHint) &&
                    // Remaining conditions are to make sure that the destination pruningPlan
                    // is not sitting on the null producing side
                    canPruneRight(joinType) &&
                    // Make sure that we can actually pick join keys from left to prune right
                    hasFilePruningPredicate(l, left, leftHasSelectiveFilterHint)) {
                    // Specified a dynamic file pruning filter on the right,
                    // compose left to prune right
                    leftId = leftId.orElse(Some(NamedExpression.newExprId.id))
                    newRight = insertPredicate(r, newRight, l, left, leftKeys, leftId.get)
                  }
                }
              case _ =>
                // Do nothing
            }
          case _ =>
        }

        // The ids are written back into the hints, and a hint is created when none existed, so the
        // build side's id stays with the join.
        val newLeftHint = leftHint
          .map(_.copyEdge(dynamicPruningFilterId = leftId))
          .orElse(leftId.map(id => HintInfoEdge(dynamicPruningFilterId = Some(id))))
        val newRightHint = rightHint
          .map(_.copyEdge(dynamicPruningFilterId = rightId))
          .orElse(rightId.map(id => HintInfoEdge(dynamicPruningFilterId = Some(id))))
        val newJoin = Join(newLeft, newRight, joinType, Some(condition),
          JoinHint(newLeftHint, newRightHint))

        // The feature is recorded only when at least one filter or hint actually changed the join.
        if (!newJoin.fastEquals(j)) {
          SQLConf.get.recordEffectiveFeature(
            DatabricksSQLConf.Optimizer.DYNAMIC_FILE_PRUNING)
        }

        newJoin
    }
  }

  /**
   * Inserts dynamic file pruning filters into joins, unless exchange reuse is disabled or the
   * plan is a correlated subquery.
   */
  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    if (!SQLConf.get.getConf(SQLConf.EXCHANGE_REUSE_ENABLED)) {
      plan
    } else {
      plan match {
        // Correlated subqueries are returned untouched.
        case s: org.apache.spark.sql.catalyst.plans.logical.Subquery if s.correlated => plan
        case _ =>
          prune(plan)
      }
    }
  }

  override def isEnabled: Boolean =
    SQLConf.get.getConf(DatabricksSQLConf.Optimizer.DYNAMIC_FILE_PRUNING)
}
