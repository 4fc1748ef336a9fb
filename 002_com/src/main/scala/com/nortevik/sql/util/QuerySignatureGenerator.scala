package com.nortevik.sql.util

import scala.util.control.NonFatal

import com.nortevik.sql.logging.QueryProfile
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{CommandResult, LogicalPlan}
import org.apache.spark.sql.catalyst.trees.TreePattern.COMMAND
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * This object provides a utility function for generating redacted and unredacted signatures for a
 * query, which can be used to determine if two analyzed LogicalPlans in a structured query are
 * similar. The unredacted signature is obtained by taking the hash of analyzed query's canonical
 * form. The redacted signature is the hash of query's canonical form with literals replaced with
 * null values and commutative operations sorted.
 */
object QuerySignatureGenerator extends Logging {

  /**
   * Redact all the literals in the query by replacing the literals with null values
   */
  private def replaceLiteralsWithNull(plan: LogicalPlan): LogicalPlan = {
    plan.transformAllExpressionsWithSubqueries {
      case e: Literal =>
        // The data type is kept, so x = 1 and x = 2 share a signature while a literal of another
        // type gives a different one.
        Literal(null, e.dataType)
      case other => other
    }
  }

  /**
   * Utility function for obtaining a sequence of operands of a commutative expression.
   */
  private def gatherCommutative(
      e: Expression,
      f: PartialFunction[Expression, Seq[Expression]]): Seq[Expression] = e match {
    // Flattens nested chains of the same operator, so (a + b) + c yields Seq(a, b, c) and all
    // three sort together.
    case c if f.isDefinedAt(c) => f(c).flatMap(gatherCommutative(_, f))
    case other => other :: Nil
  }

  /**
   * Returns true when e1 must sort before e2, so higher hashes come first.
   */
  private def expressionComparator(e1: Expression, e2: Expression): Boolean = {
    // We are using a combination of a hash value of an expression and the string
    // representation of an expression in a sort function to help us achieve
    // deterministic ordering.
    if (e1.hashCode() > e2.hashCode()) {
      true
    } else if (e1.hashCode() < e2.hashCode()) {
      false
    } else {
      // When both hashes still tie, neither expression ranks first, and the stable sortWith keeps
      // their current order.
      e1.toString.hashCode > e2.toString.hashCode
    }
  }

  /**
   * Sort the commutative operation.
   */
  private def normalizeCommutativeExpressions(plan: LogicalPlan): LogicalPlan = {
    plan.transformWithSubqueries { case q =>
      // Children are rewritten first, so each operand is already normalized before it is hashed
      // for sorting.
      q.transformExpressionsUp {
        // Collect all commutative operations and sort them, so that the following two queries
        // are recognized to be the same:
        // SELECT a + b
        // SELECT b + a
        case EqualTo(l, r) if expressionComparator(l, r) =>
          EqualTo(r, l)
        case EqualNullSafe(l, r) if expressionComparator(l, r) =>
          EqualNullSafe(r, l)
        case GreaterThan(l, r) if expressionComparator(l, r) =>
          // Swapping the operands and flipping the operator keeps the meaning, so a > b and b < a
          // end up as the same node.
          LessThan(r, l)
        case LessThan(l, r) if expressionComparator(l, r) =>
          GreaterThan(r, l)
        case GreaterThanOrEqual(l, r) if expressionComparator(l, r) =>
          LessThanOrEqual(r, l)
        case LessThanOrEqual(l, r) if expressionComparator(l, r) =>
          GreaterThanOrEqual(r, l)
        case a: And =>
          // The match guarantees at least two operands, so reduce never sees an empty sequence.
          gatherCommutative(a, { case And(l, r) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(And)
        case o: Or =>
          gatherCommutative(o, { case Or(l, r) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(Or)
        case a: BitwiseAnd =>
          gatherCommutative(a, { case BitwiseAnd(l, r) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(BitwiseAnd)
        case o: BitwiseOr =>
          gatherCommutative(o, { case BitwiseOr(l, r) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(BitwiseOr)
        case x: BitwiseXor =>
          gatherCommutative(x, { case BitwiseXor(l, r) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(BitwiseXor)
        case a: Add =>
          gatherCommutative(a, { case Add(l, r, _) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(Add(_, _))
        case m: Multiply =>
          gatherCommutative(m, { case Multiply(l, r, _) => Seq(l, r) })
            .sortWith(expressionComparator)
            .reduce(Multiply(_, _))
        case l: Least =>
          Least(
            gatherCommutative(l, { case Least(exprs) => exprs })
              .sortWith(expressionComparator))
        case g: Greatest =>
          Greatest(
            gatherCommutative(g, { case Greatest(exprs) => exprs })
              .sortWith(expressionComparator))
        case p: PlanExpression[LogicalPlan @unchecked] if p.plan.isInstanceOf[LogicalPlan] =>
          p.withNewPlan(normalizeCommutativeExpressions(p.plan))
        case other => other
      }
    }
  }

  def getQuerySignatures(analyzedPlan: LogicalPlan): Option[QueryProfile.QuerySignatures] = {
    // Do not generate signatures for CommandResult plans or plans containing commands
    // Do not generate signatures if the plan is not resolved
    if (analyzedPlan.isInstanceOf[CommandResult] || analyzedPlan.containsPattern(COMMAND) ||
      !analyzedPlan.resolved) {
      None
    } else {
      try {
        // Both hashes come from the canonical form, so the redacted hash differs from the raw one
        // only in literals and operand order.
        val canonicalizedPlan = analyzedPlan.canonicalized
        val redactedCanonicalizedPlan =
          normalizeCommutativeExpressions(replaceLiteralsWithNull(canonicalizedPlan))
        Option(
          QueryProfile.QuerySignatures(
            literalSensitiveAnalyzedPlanHash = canonicalizedPlan.hashCode(),
            literalInsensitiveAnalyzedPlanHash = redactedCanonicalizedPlan.hashCode()))
      } catch {
        // Any non-fatal error yields no signature instead of failing the query.
        case NonFatal(e) =>
          logWarning("Encountered an error while generating QuerySignatures", e)
          None
      }
    }
  }
}
