package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksSQLConf._
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.execution.{ProjectExec, SortExec, SparkPlan}
import org.apache.spark.sql.execution.joins.SortMergeJoinExec
import org.apache.spark.sql.types.{IntegerType, LongType}

object SortByHash extends DatabricksEdgeRule[SparkPlan] {
  val NEW_KEY_NAME = "__hash_prefix"

  override def isEnabled: Boolean = conf.getConf(SORT_BY_HASH_ENABLED)

  private def isApplicable(keys: Seq[Expression], order: Seq[SortOrder]): Boolean = {
    // For single col join keys, we don't add an additional hash column
    if (keys.length == 1) {
      return false
    }

    if (keys.length != order.length) {
      return false
    }

    // skip keys that already contain the hash column
    if (keys.collect { case attr: Attribute if attr.name == NEW_KEY_NAME => attr}.nonEmpty) {
      return false
    }

    // All keys must be simple ascending sort orders
    keys.zip(order).forall { case (key, sortOrder) =>
        key == sortOrder.child && sortOrder.isAscending
    }
  }

  private def areOrderReqsSatisfied(newPlan: SparkPlan): Boolean = {
    newPlan.find { node =>
      node.children.zip(node.requiredChildOrdering).exists {
        case (child, reqOrd) =>
          !SortOrder.orderingSatisfies(child.outputOrdering, reqOrd)
      }
    }.isEmpty
  }

  /**
   * Construct an expression that puts rows in an order consistent to the sort prefix of the first
   * key but which incorporates all of the keys into the row order, based on the murmur hash of
   * the keys.
   *
   * Resulting construct in plain sql:
   * if (prefix < 0, prefix,
   *   if (prefix < maxint32, prefix << 32 | cast(abs(murmur3hash(keys)) as long),
   *     prefix))
   *
   * It is easier to reason about this construct in reverse.
   * 1. We leave the prefix untouched in case it is negative.
   * 2. We leave the prefix untouched in case it is not below the int32 positive maximum.
   * 3. Otherwise, shift the prefix into the upper 32 bits and combine it with the murmur hash of
   *   the keys. This allows us to first order by the prefix and then break ties in a consistent
   *   manner across the two sides of the join.
   */
  private[sql] def makeHashExpr(keys: Seq[Expression]):Expression = {
    val hash = Cast(Abs(new Murmur3Hash(keys)), LongType)
    val prefix = SortPrefix(SortOrder(keys.head, Ascending))
    val maxInt32 = Literal.create(Integer.MAX_VALUE.toLong, LongType)
    val shift = Literal.create(32, IntegerType)
    val zero = Literal.create(0L, LongType)

    // Prefix 3 becomes 3 << 32 = 12884901888, OR'd with the hash in the low bits.
    If(LessThan(prefix, zero), prefix,
      If(LessThan(prefix, maxInt32), BitwiseOr(ShiftLeft(prefix, shift), hash), prefix)
    )
  }

  private def rewriteSort(sort: SortExec): (Attribute, SortExec) = {
    // add the new key into the child project
    val alias = Alias(makeHashExpr(sort.sortOrder.map(_.child)), NEW_KEY_NAME)()

    val newChild = sort.child match {
      case project: ProjectExec =>
        project.copy(projectList = project.projectList :+ alias)
      case other =>
        ProjectExec(
          other.output :+ alias,
          other
        )
    }
    // The hash column sorts first to match the join keys, which get the new key prepended in the
    // same position.
    val newOrder = SortOrder(alias.toAttribute, Ascending) +: sort.sortOrder
    alias.toAttribute -> sort.copy(child = newChild, sortOrder = newOrder)
  }

  private def pruneNewKeyFromOutput(plan: SparkPlan, keys: Seq[Attribute]): SparkPlan = {
    val exprIds = keys.map(_.exprId)
    // Match by exprId rather than name, since both sides' columns are named NEW_KEY_NAME.
    val output = plan.output.filter(a => !exprIds.contains(a.exprId))
    ProjectExec(output, plan)
  }

  override def rewrite(plan: SparkPlan): SparkPlan = {
    val newPlan = plan.transform {
      case join: SortMergeJoinExec =>
        (join.left, join.right) match {
          case (leftSort: SortExec, rightSort: SortExec)
            if isApplicable(join.leftKeys, leftSort.sortOrder)
              && isApplicable(join.rightKeys, rightSort.sortOrder) =>
            val (newKeyLeft, newLeft) = rewriteSort(leftSort)
            val (newKeyRight, newRight) = rewriteSort(rightSort)
            // Both sides gain one key at the front, so left and right keys stay equal in number
            // and aligned pairwise.
            val newJoin = join.copy(
              leftKeys = newKeyLeft +: join.leftKeys,
              rightKeys = newKeyRight +: join.rightKeys,
              left = newLeft,
              right = newRight
            )
            // Both hash columns exist only to order and match rows; projecting them away keeps the
            // join's visible output unchanged.
            pruneNewKeyFromOutput(newJoin, Seq(newKeyLeft, newKeyRight))
          case _ =>
            join
        }
    }
    // The prepended hash key changes what each rewritten sort produces, so if any node's required
    // child ordering is no longer met, the whole rewrite is dropped and the input plan is
    // returned.
    if (areOrderReqsSatisfied(newPlan)) newPlan else plan
  }
}
