/*
 * Peels a chain of unary physical operators down to the first node it will not fold in, returning
 * the top projection list, every collected filter conjunct, and that node. Spark and Photon
 * projects and filters are merged, with aliases from lower projections inlined so that the results
 * read directly against the returned child's output. Row/columnar transitions, adapters and nodes
 * matched by PhotonUnaryExec are looked through.
 */
package com.nortevik.sql.execution

import com.nortevik.photon.{PhotonAdapter, PhotonFilterExec, PhotonParquetFileScanExec, PhotonProjectExec, PhotonUnaryExec}
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.optimizer.CollapseProject
import org.apache.spark.sql.execution._

/**
 * A pattern that matches a chain of unary [[SparkPlan]]s, collecting expressions that compose
 * any top-level projections and any conjunctive predicates.
 *
 * It matches both Photonized plans and Spark-only plans.
 */
object SparkPlanPhysicalOperation
  extends AliasHelper
  with PredicateHelper {

  type ReturnType = (Seq[NamedExpression], Seq[Expression], SparkPlan)
  /**
   * Accumulator for the recursion: None for fields means no projection was seen, and the alias map
   * lets an outer node inline aliases defined below it.
   */
  type IntermediateType =
    (Option[Seq[NamedExpression]], Seq[Expression], SparkPlan, AttributeMap[Alias])

  /**
   * This always matches. With no projection, the child's output becomes the field list, so
   * Filter(a > 1) over a scan yields (scan.output, [a > 1], scan).
   */
  def unapply(plan: SparkPlan): Option[ReturnType] = {
    val (fields, filters, child, _) = collectProjectsAndFilters(plan)
    Some((fields.getOrElse(child.output), filters, child))
  }

  /**
   * Collects all deterministic projects and filters, in-order.
   */
  private def collectProjectsAndFilters(plan: SparkPlan): IntermediateType = {

    // Stops with the current node as the child and nothing collected.
    def empty: IntermediateType = (None, Nil, plan, AttributeMap.empty)

    def processProject(fields: Seq[NamedExpression], child: SparkPlan): IntermediateType = {
      // The lower projection's fields are discarded, because once its aliases are inlined this
      // projection supersedes it.
      val (_, filters, other, aliases) = collectProjectsAndFilters(child)
      if (CollapseProject.canCollapseExpressions(fields, aliases)) {
        // For example, with b := a + 1 below, the field b * 2 becomes (a + 1) * 2 but keeps the
        // name b.
        val replaced = fields.map(replaceAliasButKeepName(_, aliases))
        (Some(replaced), filters, other, getAliasMap(replaced))
      } else {
        // If CollapseProject refuses the merge, the project itself becomes the child.
        empty
      }
    }

    def processFilter(condition: Expression, child: Option[SparkPlan]): IntermediateType = {
      val (fields, filters, other, aliases) =
        // None comes only from the Parquet scan case, so the scan becomes the child while its own
        // condition is collected.
        child.map(collectProjectsAndFilters).getOrElse(empty)

      // Follow CollapseProject and only keep going if 1) no projections, or 2) all projections
      // are deterministic and can be collapsed entirely.
      val canIncludeThisFilter = fields.forall(_.forall(_.deterministic)) && {
        filters.isEmpty || (filters.forall(_.deterministic) && condition.deterministic)
      } && CollapseProject.canCollapseExpressions(Seq(condition), aliases)
      if (canIncludeThisFilter) {
        // Lower aliases are inlined, then x > 1 AND y < 2 is appended as two separate conjuncts.
        val replaced = replaceAlias(condition, aliases)
        (fields, filters ++ splitConjunctivePredicates(replaced), other, aliases)
      } else {
        empty
      }
    }

    plan match {
      case ProjectExec(fields, child) if fields.forall(_.deterministic) =>
        processProject(fields, child)
      case PhotonProjectExec(fields, _, child) if fields.forall(_.deterministic) =>
        processProject(fields, child)
      case FilterExec(condition, child) if condition.deterministic =>
        processFilter(condition, Some(child))
      case PhotonFilterExec(condition, _, _, child) if condition.deterministic =>
        processFilter(condition, Some(child))
      case s @ PhotonParquetFileScanExec(_, _, _, _, requiredDataFilters, _, _, _, _, _, _)
          // Scans without required data filters fall through to the default case and end the
          // chain.
          if requiredDataFilters.nonEmpty =>
        processFilter(s.condition, None)
      case PhotonUnaryExec(child) =>
        collectProjectsAndFilters(child) // Continue to collect project and filters from the child node
      // Transition and adapter nodes contribute nothing themselves.
      case a: ColumnarToRowExec =>
        collectProjectsAndFilters(a.child)
      case a: RowToColumnarExec =>
        collectProjectsAndFilters(a.child)
      case a: InputAdapter =>
        collectProjectsAndFilters(a.child)
      case a: PhotonAdapter =>
        collectProjectsAndFilters(a.child)
      // Any other node ends the chain.
      case _ => empty
    }
  }
}
