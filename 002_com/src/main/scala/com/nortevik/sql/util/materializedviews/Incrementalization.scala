package com.nortevik.sql.util.materializedviews

import com.nortevik.spark.util.materializedviews.MaterializationNameGenerator
import io.delta.tables.DeltaMergeBuilder
import io.delta.tables.DeltaTable
import org.apache.spark.sql.catalyst.expressions.aggregate.AggregateExpression
import org.apache.spark.sql.catalyst.expressions.aggregate.Complete
import org.apache.spark.sql.catalyst.expressions.aggregate.Count
import org.apache.spark.sql.catalyst.expressions.aggregate.Sum
import org.apache.spark.sql.catalyst.expressions.Alias
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.expressions.CaseWhen
import org.apache.spark.sql.catalyst.expressions.CurrentTimestampLike
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.ExpressionSet
import org.apache.spark.sql.catalyst.expressions.If
import org.apache.spark.sql.catalyst.expressions.In
import org.apache.spark.sql.catalyst.expressions.IsNotNull
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.expressions.NamedExpression
import org.apache.spark.sql.catalyst.expressions.UnaryMinus
import org.apache.spark.sql.catalyst.plans.logical.Aggregate
import org.apache.spark.sql.catalyst.plans.logical.CTERelationDef
import org.apache.spark.sql.catalyst.plans.logical.CTERelationRef
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.Project
import org.apache.spark.sql.catalyst.plans.logical.SubqueryAlias
import org.apache.spark.sql.catalyst.plans.logical.WithCTE
import org.apache.spark.sql.catalyst.util.quoteIfNeeded
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._
import org.apache.spark.sql.{DatasetEdge => Dataset}

object DifferenceFunction {
  def unapply(expr: Expression): Option[Expression] = {
    expr match {
      // sum(x) -> the difference is x itself
      case AggregateExpression(Sum(child, _), Complete, false, None, _) =>
        Some(child)
      // count(x) -> sum(if x is not null 1 else 0)
      case AggregateExpression(Count(Seq(child)), Complete, false, None, _) =>
        // Summing the signed 1/0 values gives the change in the non-null count.
        Some(If(IsNotNull(child), Literal(1), Literal(0)))
      case _ => None
    }
  }
}

object NonIncrementalizableReason extends Enumeration {
  type NonIncrementalizableReason = Value
  val MORE_THAN_ONE_INPUT = Value("More than one input")
  val TIMESTMAP_FUNC = Value("Have timestamp functions")
  val NON_AGGREGATION = Value("Not an aggregation plan")
  val NON_FILTER_PROJECT_ONLY = Value("Have operators other than filter and project")
  val NON_ATTR_REF_GROUPING_EXPR = Value("Have non-AttributeReference grouping expressions")
  val NO_COUNT_FOR_SUM = Value("Found SUM expressions without corresponding COUNT")
  val NO_COUNT_STAR_EXPR = Value("Did not find count star expression")
  val UNSUPPORTED_AGG_EXPR = Value("Found unsupported aggregate expressions")
}

/**
 * A reason of None means the plan can be incrementalized.
 */
case class IncrementalizableResult(reason: Option[NonIncrementalizableReason.Value]) {
  def incrementalizable: Boolean = reason.isEmpty
}

object Incrementalizer extends MaterializationNameGenerator {
  val CHANGE_TYPE_COLUMN_NAME = "_change_type"
  val INSERT_CHANGE_TYPE = "insert"
  val DELETE_CHANGE_TYPE = "delete"
  val UPDATE_PREIMAGE_CHANGE_TYPE = "update_preimage"
  val UPDATE_POSTIMAGE_CHANGE_TYPE = "update_postimage"

  object AggExprType extends Enumeration {
    type AggExprType = Value

    /**
     * Right now we only support [[Sum]] and [[Count]] aggregate expressions.
     */
    val SUM, COUNT = Value

    def apply(aggExpr: AggregateExpression): AggExprType = aggExpr match {
      case AggregateExpression(_: Sum, _, _, _, _) => SUM
      case AggregateExpression(_: Count, _, _, _, _) => COUNT
      case _ => throw new UnsupportedOperationException("Unsupported aggregate expression")
    }
  }

  /**
   * Only one Alias level is stripped, so `k0 AS key` still compares equal to grouping key k0.
   */
  private def deAlias(expr: Expression): Expression =
    expr match {
      case a: Alias => a.child
      case _ => expr
    }

  /**
   * Extracts sum expressions and their corresponding count expression from agg expressions
   * Return None if at least one SUM expression is missing a COUNT
   *
   * @return - a Map for Sum column name and its corresponding count column name
   */
  private def extractSumToCountMap(exprs: Seq[Expression]): Option[Map[String, String]] = {
    // Sums of foldable children are left out, so they never need a paired count.
    val sumedExprs = exprs.collect {
      // Filter out foldable expressions.
      case Alias(AggregateExpression(Sum(child, _), Complete, false, None, _), name) if !child.foldable =>
        (child, name)
    }
    val countedExprs = exprs.collect {
      case Alias(AggregateExpression(Count(Seq(child)), Complete, false, None, _), name)
        if !child.foldable =>
        (child, name)
    }
    // Each sum is paired with the first count whose child is semantically equal. Example: sum(v2)
    // AS s and count(v2) AS c give "s" -> "c".
    val optionalNamePairs = sumedExprs.map { case (sumExpr, name) =>
      countedExprs.collectFirst {
        case (countExpr, name2) if sumExpr semanticEquals countExpr =>
          name -> name2
      }
    }
    // One unpaired sum makes the whole result None, not a partial map.
    if (optionalNamePairs.exists(_.isEmpty)) {
      None
    } else {
      // If two sums share an output name, the later pair wins.
      Some(optionalNamePairs.flatten.toMap)
    }
  }

  private def GenerateChangedAggExpr(
      alias: Alias,
      cdcTypeCol: AttributeReference): NamedExpression = {
    // This throws ClassCastException if the alias does not wrap an AggregateExpression.
    val aggExpr = alias.child.asInstanceOf[AggregateExpression]
    // Only process difference function
    val DifferenceFunction(diffExpr) = aggExpr
    // The CASE WHEN has no ELSE, so rows of any other change type yield NULL, which Sum skips.
    // Example: an insert with v2=5 and a delete with v2=3 in one group give a delta of +2.
    alias.withNewChildren(Seq(aggExpr.copy(aggregateFunction = Sum(
      CaseWhen(Seq(
        // Insertion/Post update image => + diff
        (In(cdcTypeCol, Seq(Literal(INSERT_CHANGE_TYPE),
          Literal(UPDATE_POSTIMAGE_CHANGE_TYPE))),
          diffExpr),
        // Deletion/Pre update image => - diff
        (In(cdcTypeCol, Seq(Literal(DELETE_CHANGE_TYPE),
          Literal(UPDATE_PREIMAGE_CHANGE_TYPE))),
          UnaryMinus(diffExpr)))
    ))))).asInstanceOf[Alias]
  }

  /**
   * Replace input of plan with cdf dataframe
   */
  private def replaceInput(
      plan: LogicalPlan,
      cdf: LogicalPlan): LogicalPlan = {
    val cteName = "__cdf_input"
    val ctePlan = WithCTE(plan, Seq(CTERelationDef(
      SubqueryAlias(identifier = cteName, child = cdf))))
    // Build attribute mapping, which maps original attributes to cdf attributes
    val cdfOutput = cdf.output.map(attr => attr.name -> attr).toMap
    // Only the first LogicalRelation's output is mapped. cdfOutput throws if the CDF lacks a
    // column of the same name.
    val attrMapping = plan.collectFirst {
        case l: LogicalRelation => l.output
      }.get.map { attr =>
        (attr.name, attr.exprId) -> cdfOutput(attr.name)
      }.toMap
    // .get throws if the CDF has no _change_type column.
    val changeTypeCol = cdf.output.collectFirst{
        case attr: Attribute
          if attr.name == Incrementalizer.CHANGE_TYPE_COLUMN_NAME => attr
      }.get

    // _change_type is appended to every Project so it survives projections and reaches the
    // Aggregate, where the rewritten CASE WHEN reads it. A Project that dropped it would leave the
    // plan unresolved.
    var newPlan = plan.transform {
      case p: Project =>
        p.copy(projectList = p.projectList ++ Seq(changeTypeCol))
    }
    newPlan = newPlan.transform {
      case _: LogicalRelation =>
        SubqueryAlias(cteName,
          CTERelationRef(ctePlan.cteDefs.head.id,
            cdf.resolved,
            cdf.output,
            cdf.isStreaming))
    }
    // Replace attribute
    (ctePlan.withNewPlan(newPlan): LogicalPlan).transformAllExpressionsWithSubqueries {
      // The key is name plus exprId, so only the scanned relation's own attributes are remapped to
      // CDF columns. Aliases elsewhere that share a name keep their ids.
      case attr: Attribute if attrMapping.contains((attr.name, attr.exprId)) =>
        attrMapping((attr.name, attr.exprId))
    }
  }

  /**
   * Maintains agg query with group by clause.
   * Need to consider the following cases:
   * 1. If the mv change feed has a key that does not exist in the current MV, we need to insert it.
   * 2. If the mv change feed has a key that exists in the current MV:
   *   a. If the count(*) of the key equals 0, we need to delete the key.
   *   b. Otherwise, update the other columns.
   */
  private def maintainAggQueryWithGroupbyList(
      groupingColNames: Seq[String],
      toBeUpdatedCols: Map[String, AggExprType.AggExprType],
      sumToCntMap: Map[String, String],
      mvCountStarName: String,
      spark: SparkSession,
      targetTableName: String,
      mvChangeFeed: DataFrame): DeltaMergeBuilder = {
    // Null-safe equality lets NULL grouping keys match each other. With plain = a NULL key would
    // never match and each refresh would insert another row for it.
    val mergeCond = groupingColNames.map { c =>
      val qc = quoteIfNeeded(c)
      s"source.$qc <=> target.$qc"
    }.mkString(" AND ")
    val updateClause = toBeUpdatedCols.map { case (c, value) =>
      val qc = quoteIfNeeded(c)
      value match {
        case AggExprType.SUM =>
          // If all the values related to the aggregate function in the table are NULL,
          // it returns NULL. Otherwise, NULL values are ignored, similar to the sum function.
          val isAllNullsCond = if (sumToCntMap.contains(c)) {
            val cnt = sumToCntMap(c)
            val qCnt = quoteIfNeeded(cnt)
            // Paired counts summing to 0 means no non-null inputs remain, so the sum becomes NULL
            // rather than 0. Example: target count 2 and change -2 give NULL.
            s"source.$qCnt + target.$qCnt = 0"
          } else {
            // For a sum with no paired count, the result is NULL only when the change batch's sum
            // is NULL.
            s"source.$qc IS NULL"
          }
          c -> (
            s"IF(\n" +
            s"             |  $isAllNullsCond,\n" +
            s"             |  NULL,\n" +
            s"             |  NVL(source.$qc, 0) + NVL(target.$qc, 0)\n" +
            s"             |)").stripMargin
        case AggExprType.COUNT => c -> s"source.$qc + target.$qc"
      }
    }
    // Delta applies the first matching whenMatched clause whose condition holds, so the delete
    // must come before the unconditional update. Otherwise a group whose count(*) falls to 0 would
    // be updated and kept as a row of zeros and NULLs.
    DeltaTable.forName(spark, targetTableName).as("target")
      .merge(mvChangeFeed.as("source"), mergeCond)
      // Delete the keys whose refcount(count(*)) decreases to 0, for case 2.a.
      .whenMatched(s"target.${quoteIfNeeded(mvCountStarName)} + " +
        s"source.${quoteIfNeeded(mvCountStarName)} = 0").delete()
      // Update values for case 2.b.
      .whenMatched().updateExpr(updateClause)
      // Insert new keys for case 1.
      .whenNotMatched(s"source.${quoteIfNeeded(mvCountStarName)} != 0").insertAll()
  }

  /**
   * Maintains agg query without group by clause.
   * Since there are no grouping keys, we only need to update the aggregate values.
   * when there is no input, sum returns a null value
   * while count returns 0
   */
  private def maintainAggQueryWithoutGroupbyList(
      toBeUpdatedCols: Map[String, AggExprType.AggExprType],
      sumToCntMap: Map[String, String],
      mvCountStarName: String,
      spark: SparkSession,
      targetTableName: String,
      mvChangeFeed: DataFrame): DeltaMergeBuilder = {
    val updateClause = toBeUpdatedCols.map { case (c, value) =>
      val qc = quoteIfNeeded(c)
      value match {
        case AggExprType.SUM =>
          // If all the values related to the aggregate function in the table are NULL,
          // it returns NULL. Otherwise, NULL values are ignored, similar to the sum function.
          val isAllNullsCond = if (sumToCntMap.contains(c)) {
            val cnt = sumToCntMap(c)
            val qCnt = quoteIfNeeded(cnt)
            // A global aggregate over an empty change batch still yields one row, with NULL sums.
            // The Sum-based change counts are then NULL, so NVL treats them as 0.
            s"NVL(source.$qCnt, 0) + target.$qCnt = 0"
          } else {
            // For a sum with no paired count, the result is NULL when both sides are NULL or the
            // total count(*) reaches 0.
            s"(source.$qc IS NULL AND target.$qc IS NULL) OR" +
              s"(NVL(source.${quoteIfNeeded(mvCountStarName)}, 0) + " +
              s"target.${quoteIfNeeded(mvCountStarName)} = 0)"
          }
          c -> (
            s"IF(\n" +
            s"             |  $isAllNullsCond,\n" +
            s"             |  NULL,\n" +
            s"             |  NVL(source.$qc, 0) + NVL(target.$qc, 0)\n" +
            s"             |)\n" +
            s"             |").stripMargin
        // NVL covers the empty-batch row, whose Sum-based count is NULL.
        case AggExprType.COUNT => c -> s"NVL(source.$qc, 0) + target.$qc"
      }
    }
    // An aggregation without grouping keys yields only one row, so merge on TRUE.
    DeltaTable.forName(spark, targetTableName).as("target")
      .merge(mvChangeFeed.as("source"), "TRUE")
      .whenMatched().updateExpr(updateClause)
      .whenNotMatched().insertAll()
  }

  /**
   * Given a query definition and it's change data feed, return the DeltaMergeBuilder for
   * maintaining the target materialized view.
   *
   * @param spark         Spark Session
   * @param cdf           Change data feed dataframe of the original table
   * @param plan          Logical plan of the original query
   * @param targetTableName Name of the target materialized view table
   * @return returns the DeltaMergeBuilder for incrementally maintenance
   */
  def apply(
      spark: SparkSession,
      cdf: DataFrame,
      plan: LogicalPlan,
      targetTableName: String): DeltaMergeBuilder = {
    // The cast fails unless _change_type resolves to a plain attribute of cdf.
    val cdcTypeCol = cdf.col(CHANGE_TYPE_COLUMN_NAME).expr.asInstanceOf[AttributeReference]

    val aggPlan = plan.asInstanceOf[Aggregate]
    // The count(*) column must count a foldable, non-null child such as count(1). It serves as the
    // group's row refcount, and .get throws if it is absent.
    val mvCountStarName = aggPlan.aggregateExpressions.collectFirst {
      case a@Alias(AggregateExpression(Count(Seq(e)), Complete, false, None, _), _)
        if e.foldable && !e.nullable => a.name
    }.get
    // Assume we have grouping expressions k0, k1 with aggregate expressions sum(v2), count(v3)
    val groupingExprSet = ExpressionSet(aggPlan.groupingExpressions)
    val (aggExprGrouping, aggExprNonGrouping) =
      // The partition uses deAlias, so aliased grouping columns land in the grouping side.
      aggPlan.aggregateExpressions.partition(e => groupingExprSet contains deAlias(e))
    val newAggExprs = aggExprGrouping ++ aggExprNonGrouping.map(
      e => GenerateChangedAggExpr(e.asInstanceOf[Alias], cdcTypeCol))
    // if (select ..., sum(v2) as s, count(v3) as c from t group by k0, k1) is the MV query,
    // and able to incrementalized, then changeAggPlan is:
    // select
    //   k0,
    //   k1,
    //   sum(
    //     case
    //       when _change_type in ('insert', 'update_postimage') then v2
    //       when _change_type in ('delete', 'update_preimage') then -v2
    //     end
    //   ) as s,
    //   sum(
    //     case
    //       when _change_type in ('insert', 'update_postimage') then if(v3 is not null, 1, 0)
    //       when _change_type in ('delete', 'update_preimage') then -if(v3 is not null, 1, 0)
    //     end
    //   ) as c
    // from t_changes
    // group by k0, k1
    val changeAggPlan = replaceInput(aggPlan.copy(aggregateExpressions = newAggExprs),
      cdf.queryExecution.optimizedPlan)
    // .get throws when no session is active on this thread.
    val activeSession = SparkSession.getActiveSession.get
    val mvChangeFeed = Dataset.ofRows(activeSession, changeAggPlan)
    val groupingColNames = aggExprGrouping.map {_.name}
    // .get throws if a sum lacks its count, a case isEligible reports as NO_COUNT_FOR_SUM.
    val sumToCntMap = extractSumToCountMap(aggExprNonGrouping).get
    // Every non-grouping output must be an aliased AggregateExpression, else MatchError.
    // AggExprType throws for anything but Sum or Count.
    val toBeUpdatedCols = aggExprNonGrouping.map {
      case Alias(aggExpr: AggregateExpression, name) =>
        (name, AggExprType(aggExpr))
    }.toMap

    // With no grouping keys, the plan yields a single row, so it is merged on TRUE instead of by
    // key.
    if (groupingColNames.nonEmpty) {
      maintainAggQueryWithGroupbyList(groupingColNames, toBeUpdatedCols, sumToCntMap,
        mvCountStarName, activeSession, targetTableName, mvChangeFeed)
    } else {
      maintainAggQueryWithoutGroupbyList(toBeUpdatedCols, sumToCntMap,
        mvCountStarName, activeSession, targetTableName, mvChangeFeed)
    }
  }

  /**
   * Determine if a query plan can be incrementalized, following the rules:
   * 1. Single input: Only one input table is allowed, as we cannot do cdf for multiple tables.
   * 2. Timestamp functions: disallow timestamp related functions.
   * 3. Support Aggregate: The outermost node of the plan must be aggregate.
   * 4. Only Attribute references in aggregate: The grouping expressions must be attribute refs.
   * 5. Filter/projection only: Between aggregate and input, only filter & project nodes are allowed.
   * 6. Mandatory count star: Count star is mandatory to incrementalize.
   * 7. Supported aggregate expressions: Only sum/count is allowed for now.
   * 8. Safe sum: Every sum needs a corresponding count.
   *
   * @param plan the query plan to be analyzed
   * @return incrementalizable result that encodes the reason if plan is not incrementalizable
   */
  def isEligible(plan: LogicalPlan): IncrementalizableResult = {
    // For now, we only support single table
    if (plan.collectLeaves().size != 1) {
      return IncrementalizableResult(
        Some(NonIncrementalizableReason.MORE_THAN_ONE_INPUT))
    }
    // Check unsupported expressions
    plan.transformAllExpressionsWithSubqueries {
      case expression =>
        expression.foreach {
          // The transform is used only to walk expressions. The non-local return leaves isEligible
          // at the first timestamp function, and otherwise every expression is returned unchanged.
          case e if e.isInstanceOf[CurrentTimestampLike] =>
            return IncrementalizableResult(
              Some(NonIncrementalizableReason.TIMESTMAP_FUNC))
          case _ =>
        }
        expression
    }
    val agg = plan match {
      case a: Aggregate => a
      case _ =>
        return IncrementalizableResult(
          Some(NonIncrementalizableReason.NON_AGGREGATION))
    }
    // Only support Filter/Projection as non-aggregation nodes
    val projectAndFilterOnly = agg.child.map {
      case _: Project => true
      case _: Filter => true
      case _: LogicalRelation => true
      case _: SubqueryAlias => true
      case _ => false
    }.forall(x => x)
    if (!projectAndFilterOnly) {
      return IncrementalizableResult(
        Some(NonIncrementalizableReason.NON_FILTER_PROJECT_ONLY))
    }
    // Only support AttributeReference as grouping expressions
    if (!agg.groupingExpressions.forall {
      case _: AttributeReference => true
      case _ => false
    }) {
      return IncrementalizableResult(
        Some(NonIncrementalizableReason.NON_ATTR_REF_GROUPING_EXPR))
    }
    // Check if all aggregate expressions are supported
    val groupingExprSet = ExpressionSet(agg.groupingExpressions)
    // Each output column must be either an aliased difference function or a grouping expression.
    if (!agg.aggregateExpressions.forall {
      case expr if (expr match {
        case Alias(DifferenceFunction(_), _) => true
        case _ => false
      }) => true
      case expr if groupingExprSet.contains(deAlias(expr)) => true
      case _ => false
    }) {
      return IncrementalizableResult(
        Some(NonIncrementalizableReason.UNSUPPORTED_AGG_EXPR))
    }
    val (_, aggExprNonGrouping) =
      agg.aggregateExpressions.partition(e => groupingExprSet contains deAlias(e))
    if (extractSumToCountMap(aggExprNonGrouping).isEmpty) {
      return IncrementalizableResult(
        Some(NonIncrementalizableReason.NO_COUNT_FOR_SUM))
    }
    // The checks run in this order, so a plan failing several rules reports only the first reason
    // reached.
    if (!agg.aggregateExpressions.exists {
      case Alias(AggregateExpression(Count(Seq(e)), Complete, false, None, _), _) =>
        // Filter non-foldable or nullable expressions, ensuring fixed, non-null values.
        e.foldable && !e.nullable
      case _ => false
    }) {
      return IncrementalizableResult(
        Some(NonIncrementalizableReason.NO_COUNT_STAR_EXPR))
    }
    IncrementalizableResult(None)
  }
}
