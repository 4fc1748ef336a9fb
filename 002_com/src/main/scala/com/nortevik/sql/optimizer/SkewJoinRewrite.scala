package com.nortevik.sql.optimizer

import scala.util.Random

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Alias, And, AttributeReference, Cast, EqualTo,
  Expression, If, Literal, Multiply, Or, Rand}
import org.apache.spark.sql.catalyst.expressions.Explode
import org.apache.spark.sql.catalyst.planning.ExtractEquiJoinKeys
import org.apache.spark.sql.catalyst.plans.{ExistenceJoin, Inner, JoinType, LeftAnti, LeftOuter,
  LeftSemi, RightOuter}
import org.apache.spark.sql.catalyst.plans.logical.{Generate, Join, LogicalPlan, Project}
import org.apache.spark.sql.catalyst.plans.logical.HintInfoEdge._
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.{ArrayType, IntegerType}

/**
 * Splits the skewed keys of a join whose side carries a skew hint (see
 * [[com.nortevik.sql.analyzer.ResolveSkewHints]]). Each row of the skewed side whose join keys
 * are among the hint's skewed values gets a random salt below the session's number of shuffle
 * partitions, each row of the other side with such keys is repeated once for every salt, and the
 * join matches the salts as well as its keys: the rows of a skewed key are spread over that many
 * partitions instead of one. All other rows have salt 0. As the other side's rows are repeated,
 * that side must not be one whose unmatched rows the join keeps; joins where it is, and joins
 * without equality keys, are left as they are.
 */
class SkewJoinRewrite(session: SparkSession) extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformUp {
    case join: Join =>
      val leftSkew = join.hint.leftHint.flatMap(_.skew).filter(_ => saltsLeft(join.joinType))
      val rightSkew = join.hint.rightHint.flatMap(_.skew).filter(_ => saltsRight(join.joinType))
      leftSkew.flatMap(rewrite(join, _, skewedLeft = true))
        .orElse(rightSkew.flatMap(rewrite(join, _, skewedLeft = false)))
        .getOrElse(join)
  }

  /** Whether the right side may be repeated, the left one being skewed. */
  private def saltsLeft(joinType: JoinType): Boolean = joinType match {
    case Inner | LeftOuter | LeftSemi | LeftAnti | ExistenceJoin(_) => true
    case _ => false
  }

  /** Whether the left side may be repeated, the right one being skewed. */
  private def saltsRight(joinType: JoinType): Boolean = joinType match {
    case Inner | RightOuter => true
    case _ => false
  }

  private def rewrite(join: Join, skew: SkewHint, skewedLeft: Boolean): Option[LogicalPlan] =
    join match {
      case ExtractEquiJoinKeys(_, leftKeys, rightKeys, _, _, _, _, _) =>
        val keyPairs =
          if (skewedLeft) leftKeys.zip(rightKeys) else rightKeys.zip(leftKeys)
        // The pairs of (skewed side, other side) keys of the hint's columns, or all of them.
        val skewedPairs = if (skew.columns.isEmpty) {
          keyPairs.map(Some(_))
        } else {
          skew.columns.map { column =>
            keyPairs.find { case (key, _) =>
              key.references.size == 1 && conf.resolver(key.references.head.name, column)
            }
          }
        }
        if (skewedPairs.forall(_.isDefined)) {
          val (skewedKeys, otherKeys) = skewedPairs.map(_.get).unzip
          Some(salt(join, skew, skewedLeft, skewedKeys, otherKeys))
        } else {
          None
        }
      case _ => None
    }

  private def salt(
      join: Join,
      skew: SkewHint,
      skewedLeft: Boolean,
      skewedKeys: Seq[Expression],
      otherKeys: Seq[Expression]): LogicalPlan = {
    val numSalts = session.sessionState.conf.numShufflePartitions
    val name = SkewJoinRewrite.GENERATED_KEY_PREFIX + "salt"
    // Whether keys are among the skewed values; with no values given, all keys are.
    def isSkewed(keys: Seq[Expression]): Expression = if (skew.values.isEmpty) {
      Literal.TrueLiteral
    } else {
      skew.values.map { values =>
        keys.zip(values).map { case (key, value) =>
          val cast = Cast(value, key.dataType, Some(conf.sessionLocalTimeZone))
          EqualTo(key, Literal.create(cast.eval(), key.dataType)): Expression
        }.reduce(And)
      }.reduce(Or)
    }
    val (skewedSide, otherSide) =
      if (skewedLeft) (join.left, join.right) else (join.right, join.left)
    val skewedSalt = Alias(
      If(isSkewed(skewedKeys),
        Cast(Multiply(Rand(Literal(Random.nextLong())), Literal(numSalts.toDouble)), IntegerType),
        Literal(0)),
      name)()
    val salted = Project(skewedSide.output :+ skewedSalt, skewedSide)
    val saltType = ArrayType(IntegerType, containsNull = false)
    val otherSalt = AttributeReference(name, IntegerType, nullable = false)()
    val repeated = Generate(
      Explode(If(isSkewed(otherKeys),
        Literal.create(0 until numSalts, saltType),
        Literal.create(Seq(0), saltType))),
      unrequiredChildIndex = Nil,
      outer = false,
      qualifier = None,
      generatorOutput = Seq(otherSalt),
      child = otherSide)
    val saltsMatch = EqualTo(skewedSalt.toAttribute, otherSalt)
    // The skew hint is spent: the rewritten join keeps the rest of the side's hint.
    val hint = if (skewedLeft) {
      join.hint.copyEdge(leftHint = join.hint.leftHint.map(_.copyEdge()))
    } else {
      join.hint.copyEdge(rightHint = join.hint.rightHint.map(_.copyEdge()))
    }
    val (left, right) = if (skewedLeft) (salted, repeated) else (repeated, salted)
    val condition = join.condition.map(And(saltsMatch, _)).getOrElse(saltsMatch)
    Project(join.output, join.copy(left = left, right = right, condition = Some(condition),
      hint = hint))
  }
}

object SkewJoinRewrite {

  /** The name prefix of the key columns that the skew join rewrite adds to a join's sides. */
  val GENERATED_KEY_PREFIX = "__skew_join_key_"
}
