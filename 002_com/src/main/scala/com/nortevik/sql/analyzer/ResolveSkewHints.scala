package com.nortevik.sql.analyzer

import java.util.Locale

import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.{CreateNamedStruct, Expression, Literal}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, UnresolvedHint}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge.SkewHint
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.StringType

/**
 * Resolves the SKEW hint, `SKEW(relation [, columns [, values]])`: the relation named gets a hint
 * that carries its skewed columns and values, which [[com.nortevik.sql.optimizer.SkewJoinRewrite]]
 * reads on the joins it takes part in. The columns are a name or a tuple of names (none: the
 * relation's join keys); the values, for one column, a value or a tuple of values and, for several
 * columns, a tuple of one value each or a tuple of such tuples (none: every value is skewed).
 * Without parameters (`df.hint("skew")`), the hint's own plan is the skewed relation. A hint whose
 * parameters do not read so is left to be dropped as an unknown hint.
 */
object ResolveSkewHints extends Rule[LogicalPlan] {

  private val HINT_NAME = "SKEW"

  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperatorsUp {
    case h: UnresolvedHint if h.name.toUpperCase(Locale.ROOT) == HINT_NAME &&
        skewHint(h.parameters).isDefined =>
      val (relations, skew) = skewHint(h.parameters).get
      ResolveRangeJoinHints.hintRelations(h.child, relations,
        () => HintInfoEdge.skewHint(skew))
  }

  /** The relations named (none: the hint's own plan) and the skew hint, if the parameters read. */
  private def skewHint(parameters: Seq[Any]): Option[(Seq[Seq[String]], SkewHint)] =
    parameters match {
      case Seq() => Some((Nil, SkewHint(Nil, Nil)))
      case Seq(relation, rest @ _*) if rest.size <= 2 =>
        for {
          name <- ResolveRangeJoinHints.relationName(relation)
          columns <- rest.headOption.map(columnNames).getOrElse(Some(Nil))
          values <- rest.lift(1).map(skewedValues(_, columns.size)).getOrElse(Some(Nil))
        } yield (Seq(name), SkewHint(columns, values))
      case _ => None
    }

  private def columnNames(parameter: Any): Option[Seq[String]] = {
    val names = (parameter match {
      case s: CreateNamedStruct => s.valExprs
      case other => Seq(other)
    }).map {
      case Literal(name, StringType) if name != null => Some(name.toString)
      case UnresolvedAttribute(nameParts) => Some(nameParts.last)
      case _ => None
    }
    if (names.forall(_.isDefined)) Some(names.map(_.get)) else None
  }

  /** The rows of skewed values of `numColumns` columns that a hint parameter gives. */
  private def skewedValues(parameter: Any, numColumns: Int): Option[Seq[Seq[Expression]]] = {
    def row(e: Expression): Option[Seq[Expression]] = e match {
      case s: CreateNamedStruct if s.valExprs.forall(_.foldable) => Some(s.valExprs)
      case _ => None
    }
    val rows = parameter match {
      case s: CreateNamedStruct if numColumns == 1 && s.valExprs.forall(_.foldable) =>
        Some(s.valExprs.map(Seq(_)))
      case e: Expression if numColumns == 1 && e.foldable => Some(Seq(Seq(e)))
      case s: CreateNamedStruct if s.valExprs.forall(_.isInstanceOf[CreateNamedStruct]) =>
        val parsed = s.valExprs.map(row)
        if (parsed.forall(_.isDefined)) Some(parsed.map(_.get)) else None
      case e: Expression => row(e).map(Seq(_))
      case _ => None
    }
    rows.filter(_.forall(_.size == numColumns))
  }
}
