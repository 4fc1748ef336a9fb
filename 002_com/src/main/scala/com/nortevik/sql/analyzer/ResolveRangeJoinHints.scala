package com.nortevik.sql.analyzer

import java.util.Locale

import com.nortevik.sql.expressions.RangeJoinBin

import org.apache.spark.sql.catalyst.analysis.{UnresolvedAttribute, UnresolvedRelation}
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.plans.logical.{HintInfo, LogicalPlan, ResolvedHint,
  SubqueryAlias, UnresolvedHint, UnresolvedWith, View}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.{NumericType, StringType}

/**
 * Resolves the RANGE_JOIN hint, `RANGE_JOIN(relation, ..., binSize)`: the relations named get a
 * hint that carries the bin size, which [[com.nortevik.sql.optimizer.RangeJoinRewrite]] reads on
 * the joins they take part in. With the bin size alone (`df.hint("range_join", 10)`), the hint's
 * own plan gets it. A hint whose bin size is not a positive number is left to be dropped as an
 * unknown hint.
 */
object ResolveRangeJoinHints extends Rule[LogicalPlan] {

  private val HINT_NAME = "RANGE_JOIN"

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUp {
    case h: UnresolvedHint if h.name.toUpperCase(Locale.ROOT) == HINT_NAME &&
        h.parameters.nonEmpty && binSize(h.parameters.last).isDefined &&
        h.parameters.init.forall(relationName(_).isDefined) =>
      val size = binSize(h.parameters.last).get
      hintRelations(h.child, h.parameters.init.map(relationName(_).get),
        () => HintInfoEdge.rangeJoinHint(size))
  }

  private def binSize(parameter: Any): Option[java.math.BigDecimal] = parameter match {
    case Literal(value, _: NumericType) if value != null =>
      Some(RangeJoinBin.toBigDecimal(value)).filter(_.signum > 0)
    case _ => None
  }

  /** The name parts of a relation named in a hint, as a string or as an identifier. */
  private[analyzer] def relationName(parameter: Any): Option[Seq[String]] = parameter match {
    case name: String => Some(UnresolvedAttribute.parseAttributeName(name))
    case Literal(name, StringType) if name != null =>
      Some(UnresolvedAttribute.parseAttributeName(name.toString))
    case UnresolvedAttribute(nameParts) => Some(nameParts)
    case _ => None
  }

  /**
   * Puts a hint on each relation of `plan` that one of `names` names (the name may leave out the
   * leading parts of the relation's name), or on `plan` itself when no names are given. Other
   * scopes (subquery aliases, views, WITH clauses) and hinted relations are not looked into.
   */
  private[analyzer] def hintRelations(
      plan: LogicalPlan,
      names: Seq[Seq[String]],
      hint: () => HintInfo): LogicalPlan = {
    def named(identifier: Seq[String]): Boolean = names.exists { name =>
      name.length <= identifier.length &&
        identifier.takeRight(name.length).zip(name).forall { case (a, b) => conf.resolver(a, b) }
    }
    def hintMatches(plan: LogicalPlan): LogicalPlan = plan match {
      case r: UnresolvedRelation if named(r.multipartIdentifier) => ResolvedHint(r, hint())
      case s: SubqueryAlias if named(s.identifier.qualifier :+ s.identifier.name) =>
        ResolvedHint(s, hint())
      case _: ResolvedHint | _: View | _: UnresolvedWith | _: SubqueryAlias => plan
      case _ => plan.mapChildren(hintMatches)
    }
    if (names.isEmpty) ResolvedHint(plan, hint()) else hintMatches(plan)
  }
}
