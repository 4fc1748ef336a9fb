package com.nortevik.photon

import com.nortevik.photon.{proto => pb}
import scala.collection.mutable
import scala.runtime.NonLocalReturnControl

import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.types._

object PhotonExprCompiler extends PredicateHelper {

  /**
   * Adjusts a decimal literal's type for divide. This is used to avoid wasting digits in divide
   * due to higher precision different in the decimal literal vs the column.
   * Returns a tuple of (left, right) expressions potentially with adjusted literal.
   */
  private def adjustDecimalLiteralTypeForDivide(
      left: Expression,
      right: Expression,
      resultType: DecimalType): (Expression, Expression) = {
    (left, right) match {
      // When both sides are decimal literals, only the right one is adjusted, because this case
      // matches first.
      case (l, Literal(dataR: Decimal, typeR: DecimalType)) =>
        // Stripping trailing zeros gives the smallest precision; e.g. 100 becomes 1E+2, precision
        // 1, scale -2.
        val javaBigDecimal = dataR.toJavaBigDecimal.stripTrailingZeros
        var newPrecision = javaBigDecimal.precision
        var newScale = javaBigDecimal.scale
        // E.g. 0.000123 has precision 3 but scale 6, so precision rises to 6.
        if (newScale > newPrecision) {
          // for cases like 0.000123, set the precision to scale
          newPrecision = newScale
        }

        // Scale and precision grow together until scale is non-negative and the result scale plus
        // it reaches the left scale; 1E+2 ends at precision 3, scale 0. The left side must be
        // DecimalType or the cast throws.
        while(newScale < 0 || resultType.scale + newScale < l.dataType.asInstanceOf[DecimalType].scale) {
          newPrecision = newPrecision + 1
          newScale = newScale + 1
        }

        (l, Literal(Decimal(javaBigDecimal, newPrecision, newScale),
          DecimalType(newPrecision, newScale)))
      case (Literal(dataL: Decimal, typeL: DecimalType), r) =>
        val javaBigDecimal = dataL.toJavaBigDecimal.stripTrailingZeros
        var newPrecision = javaBigDecimal.precision
        var newScale = javaBigDecimal.scale
        if (newScale > newPrecision) {
          // for cases like 0.000123, set the precision to scale
          newPrecision = newScale
        }

        while(newScale < 0 || resultType.scale + r.dataType.asInstanceOf[DecimalType].scale < newScale) {
          newPrecision = newPrecision + 1
          newScale = newScale + 1
        }

        (Literal(Decimal(javaBigDecimal, newPrecision, newScale),
          DecimalType(newPrecision, newScale)), r)

      case (l, r) =>
        // Neither side is a decimal literal: leave both unchanged.
        (l, r)
    }
  }

  def splitConjunctivePredicatesPhoton(condition: Expression)
    : Seq[(Expression, Seq[Expression])] = {

    // Flatten And and Between predicates, keeping Between predicate as is.
    // Between predicates are paired with the flattened conjuncts of their And equivalent.
    val result = mutable.ArrayBuffer[(Expression, Seq[Expression])]()
    val stack = mutable.Stack[Expression](condition)

    while (stack.nonEmpty) {
      stack.pop() match {
        case b @ Between(_, _, _, newConjuncts) =>
          result += ((b, newConjuncts.flatMap(anonfunSplitConjunctivePredicatesPhoton1)))
        // Pushing the first operand last pops it first, so conjuncts keep their left-to-right
        // order.
        case And(r, l) =>
          stack.push(l)
          stack.push(r)
        case e =>
          result += ((e, e :: Nil))
      }
    }
    result
  }

  override def splitConjunctivePredicates(condition: Expression): Seq[Expression] = {
    splitConjunctivePredicatesPhoton(condition).map(anonfunSplitConjunctivePredicates1)
  }

  def tryToProtos(
      expressions: Seq[Expression]
  )(
      implicit exprCtx: ExprContext
  ): Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[pb.Expr]] = {
    // Key that lets the per-expression step return early with a Left result.
    val nonLocalReturnKey1 = new Object
    try {
      val protos = mutable.Buffer.empty[pb.Expr]
      expressions.foreach(catalystExpression =>
        anonfunTryToProtos1(exprCtx, nonLocalReturnKey1, protos, catalystExpression))
      Right(protos)
    } catch {
      // Only the return carrying this call's key is caught; any other propagates.
      case ex: NonLocalReturnControl[_] if ex.key eq nonLocalReturnKey1 =>
        ex.value.asInstanceOf[Either[Seq[(Expression, PhotonExprExplainCtx)], Seq[pb.Expr]]]
    }
  }

  /**
   * An array counts as its element and a map as key plus value, so map<string,array<int>> gives 2;
   * an empty struct gives 0.
   */
  def numLeafFields(t: DataType): Int = {
    t match {
      case StructType(fields) => fields.map(field => anonfunNumLeafFields1(field)).sum
      case ArrayType(et, _) => numLeafFields(et)
      case MapType(kt, vt, _) => numLeafFields(kt) + numLeafFields(vt)
      case _ => 1
    }
  }

}
