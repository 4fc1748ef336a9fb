package com.nortevik.photon

import com.nortevik.sql.DatabricksSQLConf
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.aggregate.HashAggregateExec
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.execution.aggregate.BaseAggregateExecEdge._

private object CanPhotonizeGroupingAggregationWithRollup
    extends Logging {

  /**
   * Fields: Expand projections, Expand output, grouping, aggregate, aggregate attributes, result,
   * required distribution, streaming flag, shuffle partitions, and the Expand node.
   */
  type ReturnType = (
    Seq[Seq[Expression]],
    Seq[Attribute],
    Seq[NamedExpression],
    Seq[AggregateExpression],
    Seq[Attribute],
    Seq[NamedExpression],
    Option[Seq[Expression]],
    Boolean,
    Option[Int],
    PhotonExpandExec
  )

  /**
   * Yields None, leaving the plan unmatched, as soon as any check fails.
   */
  def unapply(
      plan: SparkPlan): Option[ReturnType] = {
    // Make sure optimize group by rollup is enabled.
    if (!SQLConf.get.getConf(DatabricksSQLConf.PHOTON_OPTIMIZED_GROUP_BY_ROLLUP_ENABLED)) {
      return None
    }

    // Final aggregates over an Expand are not photonized here.
    val (
      requiredChildDistributionExpressions: Option[Seq[Expression]],
      isStreaming: Boolean,
      numShufflePartitions: Option[Int],
      groupingExprs: Seq[NamedExpression],
      aggExprs: Seq[AggregateExpression],
      aggAttrs: Seq[Attribute],
      resultExprs: Seq[NamedExpression],
      expandProjections: Seq[Seq[Expression]],
      expandOutput: Seq[Attribute],
      expand: PhotonExpandExec) = plan match {
      case h @ HashAggregateExec(
            requiredChildDistributionExpressions,
            isStreaming,
            numShufflePartitions,
            groupingExprs,
            aggExprs,
            aggAttrs,
            _,
            resultExprs,
            expand @ PhotonExpandExec(expandProjections, _, expandOutput, _))
          // Rollup over n columns yields n+1 Expand projections and n+1 grouping expressions (the
          // n columns plus the id), e.g. rollup(a, b) gives 3 and 3. The nonEmpty test also makes
          // the head and tail used below valid.
          if !h.isFinalAggregate && expandProjections.nonEmpty &&
            expandProjections.size == groupingExprs.size =>
        (
          requiredChildDistributionExpressions,
          isStreaming,
          numShufflePartitions,
          groupingExprs,
          aggExprs,
          aggAttrs,
          resultExprs,
          expandProjections,
          expandOutput,
          expand
        )
      case _ =>
        return None
    }

    // Project the new expressions.
    val (groupingExprsByLevel, aggExprsByLevel) = (0 until expandProjections.size).map { l =>
      // Maps each Expand output attribute to its expression at level l, so the substituted
      // expressions show what the aggregate computes at that level.
      val replacementMap = AttributeMap(expandOutput.zip(expandProjections(l)))
      val curLevelGroupingExprs = CollapseUtil.substituteReferences(groupingExprs, replacementMap)
      val curLevelAggExprs =
        aggExprs.map(CollapseUtil.substituteReferences(_, replacementMap).
          asInstanceOf[AggregateExpression])
      (curLevelGroupingExprs, curLevelAggExprs)
    }.unzip

    // First check that the aggr expressions are the same at each level of the Expand, and
    // reject the plan if not (the code after this assumes they are identical).
    val aggExprsAreInvariantUnderProjection = aggExprsByLevel.tail.forall { x =>
      x.zip(aggExprsByLevel.head).forall { z => z._1.semanticEquals(z._2) }
    }
    if (!aggExprsAreInvariantUnderProjection) {
      logDebug(s"Not a supported optimized rollup: " +
        s"${plan.simpleString(SQLConf.get.maxToStringFields)}" +
        s"\n\tReason: Expanded aggregate expressions not identical under Expand projection: " +
        s"$aggExprsByLevel")
      return None
    }

    // Next check if the last grouping expr is a grouping id literal at each level
    // of the Expand (as it is in Spark's rollup).
    val lastGroupingExprIsLiteral = groupingExprsByLevel.map(_.last).forall {
      // Any literal value is accepted here, because the id differs at each level.
      case Alias(_: Literal, VirtualColumn.groupingIdName) => true
      case _ => false
    }
    // The naming of the various categories of columns is the following.
    // Rollup of (a, b) generates grouping expressions in the Expand for (a, b, id).
    // c is a pass-through column (its value is just passed to the next operator).
    // a and b are the grouping columns, id is the grouping id.
    if (!lastGroupingExprIsLiteral) {
      logDebug(s"Not a supported optimized rollup: " +
        s"${plan.simpleString(SQLConf.get.maxToStringFields)}" +
        s"\n\tReason: Last grouping expression not a grouping id literal: $groupingExprsByLevel")
      return None
    }

    // Now check that the structure of the Expand is the one we expect:
    // the first level contains all grouping cols, then at each further level
    // one more grouping col, from right to left, is replaced by null.
    val firstLevelGroupingExprs = groupingExprsByLevel(0).dropRight(1)
    (1 until expandProjections.size).foreach { l =>
      // Grouping cols that are still active (non-null) at level l.
      val activeGroupingExprs = firstLevelGroupingExprs.dropRight(l)
      // The last l grouping cols are null at level l.
      val nulls = firstLevelGroupingExprs.takeRight(l).map { e =>
        // The null keeps the column's exprId, name and qualifier, so it can be semantically equal
        // to the aliased null the Expand projects at this level.
        Alias(Literal.create(null, e.dataType), e.name)(
          e.exprId, e.qualifier, None)
      }
      // With first-level columns (a, b): level 1 expects (a, null b) and level 2 expects (null a,
      // null b).
      val expected = activeGroupingExprs ++ nulls
      // Don't check the last literal.
      val actual = groupingExprsByLevel(l).dropRight(1)
      val groupingExprsMatch = expected.zip(actual).forall { x =>
        x._1.semanticEquals(x._2)
      }
      if (!groupingExprsMatch) {
        logDebug(s"Not a supported optimized rollup: " +
          s"${plan.simpleString(SQLConf.get.maxToStringFields)}" +
          s"\n\tReason: Projection $l does not match rollup pattern." +
          s"\n\tExpected: $expected" +
          s"\n\tActual: $actual")
        return None
      }
    }
    // Fields follow the ReturnType order, not the order they were bound in above, so callers must
    // destructure by ReturnType.
    Some(
      (
        expandProjections,
        expandOutput,
        groupingExprs,
        aggExprs,
        aggAttrs,
        resultExprs,
        requiredChildDistributionExpressions,
        isStreaming,
        numShufflePartitions,
        expand
      )
    )
  }
}
