package com.nortevik.photon

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.PhotonExprCompiler.toProtos
import com.nortevik.sql.DatabricksSQLConf.PHOTON_SCAN_DICTIONARY_FILTERING_ENABLED
import com.nortevik.sql.DatabricksSQLConf.PHOTON_SCAN_DICTIONARY_FILTERING_PREDICATE_EVALUATION_COST_LIMIT
import com.nortevik.sql.DatabricksSQLConf.PHOTON_SCAN_FILTER_PUSHDOWN_ENABLED
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions.And
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeMap
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.expressions.AttributeSet
import org.apache.spark.sql.catalyst.expressions.EqualTo
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.GetStructField
import org.apache.spark.sql.catalyst.expressions.GreaterThan
import org.apache.spark.sql.catalyst.expressions.GreaterThanOrEqual
import org.apache.spark.sql.catalyst.expressions.In
import org.apache.spark.sql.catalyst.expressions.InSet
import org.apache.spark.sql.catalyst.expressions.LeafExpression
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.catalyst.expressions.LessThan
import org.apache.spark.sql.catalyst.expressions.LessThanOrEqual
import org.apache.spark.sql.catalyst.expressions.Not
import org.apache.spark.sql.catalyst.expressions.Or
import org.apache.spark.sql.catalyst.expressions.Unevaluable
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.DataType

object DictionaryFilterCompiler extends Logging {

  /**
   * A predicate is dictionary-filter-capable if it involving dictionary-encoded column and only
   * contains supported operations. See `tryRewrite` for the operation support matrix.
   */
  def tryCreate(
      exprs: Seq[Expression],
      attrToIdxMap: AttributeMap[Int]): Seq[(Expression, proto.DictionaryFilter)] = {
    if (!dictionaryFilteringEnabled) return Nil

    // Explicitly init JNI before compiling any expressions.
    JniApi.init()

    // We need to limit the total # of predicate evaluation we can do on dictionaries.
    val exprsWithinCostBudget = attrToIdxMap.flatMap {
      // Only predicates that reference exactly this one attribute are considered. A predicate over
      // two attributes never becomes a dictionary filter.
      case (attr, _) =>
        val attrAsSet = AttributeSet(attr)
        // The budget is per attribute. It restarts at zero for each entry of 'attrToIdxMap', so
        // the limit is not shared across columns.
        var totalCost = 0
        exprs
          .filter(_.references == attrAsSet)
          .map(expr => expr -> tryRewrite(expr, attr))
          .filter(_._2.nonEmpty)
          .map(a => a._1 -> a._2.get)
          .map {
            case (expr, dictFilter) =>
              (expr, dictFilter, computePredicateEvaluationCost(dictFilter.expr))
          }
          .sortBy(_._3)
          .takeWhile {
            // Costs are sorted ascending, so the cheapest predicates are kept first, and the
            // budget stops at the first one that overflows it. Example: with a limit of 10 and
            // costs 1, 3, 8, the running totals are 1, 4, 12, so only the first two are kept.
            case (_, _, cost) =>
              totalCost += cost
              totalCost <= predicateEvalCostLimit
          }
    }.toSeq

    // Construct one dictionary filter per 'dictAttr'.
    val distinctDictAttrs = exprsWithinCostBudget.map(_._2).map(_.dictAttr).distinct
    distinctDictAttrs.flatMap { d =>
      val exprsReferencingAttr = exprsWithinCostBudget.filter(_._2.dictAttr == d)
      if (exprsReferencingAttr.nonEmpty) {
        // The original predicates are ANDed together to match the single combined dictionary
        // filter, and the cost recorded is the sum of their individual costs.
        val (exprs, dictionaryFilters, cost) = exprsReferencingAttr.unzip3
        val conjunctDictionaryFilter = DictionaryFilter(
          dictionaryFilters.map(_.expr).reduce(And(_, _)),
          d)
        Some(exprs.reduce(And(_, _)) -> dictionaryFilterToPhotonExpr(
          conjunctDictionaryFilter,
          attrToIdxMap,
          cost.sum))
      } else None
    }.filter(_._2.nonEmpty).map(a => a._1 -> a._2.get)
  }

  /**
   * Translate to Photon Expr along with a dictionary column reference to apply the dictionary over.
   * The input dictionary filter uses a placeholder 'DictionaryAttributeReference' to refer to the
   * dictionary column. The output dictionary filter uses a Photon internal column reference,
   * thus we need to know the current mapping from Spark attribute to Photon internal references.
   */
  private def dictionaryFilterToPhotonExpr(
      dictFilter: DictionaryFilter,
      attrToIdxMap: AttributeMap[Int],
      evaluationCost: Int): Option[proto.DictionaryFilter] = {
    // Rewrite dictionary attribute to be more user-friendly.
    val dictAttr = AttributeReference("dict", dictFilter.dictAttr.dataType)()
    // The placeholder is swapped for a real attribute so that the expression compiler can resolve
    // it through a one-attribute context.
    val rewrittenExpr = dictFilter.expr.transformUp {
      case _: DictionaryAttributeReference => dictAttr
    }
    val exprCtx = ExprContext.fromAttributes(Seq(dictAttr))
    val (failed, succeeded) = toProtos(Seq(rewrittenExpr), exprCtx)
    // Exactly one expression is compiled, so any failure or extra output is rejected. A None here
    // is dropped by the caller, and that column gets no dictionary filter.
    if (failed.nonEmpty || succeeded.size > 1) {
      // Should never happen, but capture it just in case.
      logError(
        s"Failed to compile dictionary filter: " +
        s"${failed.map(_.toString()).mkString("[", ", ", "]")}. " +
        "This is a bug in Photon. Please disable dictionary filtering for Photon scan " +
        "by setting 'spark.databricks.photon.scan.dictionaryFiltering.enabled' to false and try " +
        "again."
      )
      return None
    }

    succeeded.headOption.map { expr =>
      val protoDictionaryFilterBuilder = proto.DictionaryFilter
        .newBuilder()
        .setExpr(expr)
      // The column path is translated through 'attrToIdxMap' into Photon's internal column
      // reference.
      protoDictionaryFilterBuilder.setColumnPath(dictFilter.dictAttr.columnPath.toProto(attrToIdxMap))
      protoDictionaryFilterBuilder.setEvaluationCost(evaluationCost)
      protoDictionaryFilterBuilder.build()
    }
  }

  /**
   * Checks if dictionary filtering is enabled.
   */
  private def dictionaryFilteringEnabled: Boolean = {
    // Turning off scan filter pushdown also turns off dictionary filtering, even when dictionary
    // filtering itself is enabled.
    SQLConf.get.getConf(PHOTON_SCAN_FILTER_PUSHDOWN_ENABLED) &&
    SQLConf.get.getConf(PHOTON_SCAN_DICTIONARY_FILTERING_ENABLED)
  }

  /**
   * Returns the # of predicate evaluations that dictionary filter is allowed to make.
   *
   * This is used to limit the total # of predicate evaluations when evaluating on the dictionary
   * to avoid performance regression.
   */
  private def predicateEvalCostLimit: Int = {
    SQLConf.get.getConf(PHOTON_SCAN_DICTIONARY_FILTERING_PREDICATE_EVALUATION_COST_LIMIT)
  }

  /**
   * `collect` visits every node, so an IN node and its placeholder child are both counted, while
   * literals cost nothing. Example: `dict > 2 AND dict IN (1, 3, 5)` costs 1 + (2 + 1) = 4.
   */
  private def computePredicateEvaluationCost(expr: Expression): Int = expr.collect {
    // IN-list
    case i: In => i.list.size - 1
    case i: InSet => i.hset.size - 1
    // Other binary operands such as BinaryComparison are arguably cheaper to evaluate than
    // `dictAttr` which requires a dictionary element (var-length binary) lookup, thus assigned
    // the same cost as `dictAttr`.
    case _: DictionaryAttributeReference => 1
  }.sum

  /**
   * Maximum size of IN-list we will consider for pushdown to dictionary filter.
   */
  val inListThreshold = 8

  /**
   * Checks if input expression can be rewritten as a dictionary filter with respect to given
   * attribute. If so, return the rewritten dictionary filter. If not, return nothing.
   *
   * Boolean logical operators (AND/OR/NOT), comparisons (<, <=, >, >=) and equality (=) are
   * pushed through dictionaries but only limited IN-list is allowed to avoid explosion of OR
   * with equality.
   */
  private def tryRewrite(expr: Expression, attr: Attribute): Option[DictionaryFilter] = {
    // The push down caller already ensures that 'expr' has only one single attribute that the
    // dictionary filter will later be applied over.
    if (expr.references != AttributeSet(attr)) return None

    // Any one unsupported node anywhere in the tree rejects the whole predicate. IN-lists are
    // allowed up to 'inListThreshold' entries, inclusive.
    val hasUnsupportedExpr = expr.exists {
      case And(_, _) | Or(_, _) | Not(_) => false
      case LessThan(_, _) | LessThanOrEqual(_, _) | GreaterThan(_, _) | GreaterThanOrEqual(_, _) =>
        false
      case EqualTo(_, _) => false
      case i: In if i.inSetConvertible && i.list.size <= inListThreshold => false
      case i: InSet if i.hset.size <= inListThreshold => false
      case l: Literal => false
      case a: Attribute => false
      case a: GetStructField => false
      case _ => true
    }
    if (hasUnsupportedExpr) {
      return None
    }

    // Get distinct column paths within 'expr', e.g: [a, b.c, b.d.e]
    val distinctColPaths = collectDistinctColumnPathsReferenced(expr)
    // A predicate can reference a single attribute but still touch two struct fields of it, such
    // as 'b.c' and 'b.d'. That gives two paths and is rejected, since a filter applies to one
    // dictionary only.
    if (distinctColPaths.size != 1) {
      return None
    }

    // Rewrite 'expr' as a filter over a new placeholder called 'dictAttr', which stands for the
    // single column path to look up in the dictionary. For example, consider 'expr' being the
    // following, where 'a' is a top-level column:
    //   a > 2 AND a IN (1, 3, 5)
    //
    // A logical representation of 'dictionaryFilter' will be:
    //   dict > 2 AND dict IN (1, 3, 5)
    //
    // IMPORTANT: There's a one-to-many relationship between SkippingEligibleColumns -> Literals.
    // Eg. Filter only makes sense for a specific column, but the column may appear in multiple
    // parts of the expression.
    val columnPath = distinctColPaths.head
    val dictAttr = DictionaryAttributeReference(columnPath.dataType, columnPath)
    // Because the rewrite runs top-down, a struct-field chain is replaced as a whole by the leaf
    // placeholder, so its inner attribute is never visited again.
    val rewrittenExpr = expr.transformDown {
      case _ @SkippingEligibleColumn(_) => dictAttr
    }
    Some(DictionaryFilter(rewrittenExpr, dictAttr))
  }

  /**
   * Collect distinct 'ColumnPath's referenced within 'expr'.
   */
  private def collectDistinctColumnPathsReferenced(expr: Expression): Set[ColumnPath] = {
    // Recursion stops at the first eligible column, so the fields nested inside a matched path are
    // not counted as separate paths.
    def collectColumnPaths(e: Expression, paths: Seq[ColumnPath] = Nil): Seq[ColumnPath] = e match {
      case SkippingEligibleColumn(path) => paths :+ path
      case other => other.children.flatMap(child => collectColumnPaths(child))
    }

    collectColumnPaths(expr).toSet
  }

  /**
   * Place-holder for dictionary attribute
   */
  private case class DictionaryAttributeReference(
      override val dataType: DataType,
      columnPath: ColumnPath)
      extends LeafExpression
      with Unevaluable {
    override def nullable: Boolean = false
  }

  /**
   * Internal representation of a dictionary filter
   *
   * @param expr the actual filter which had its attribute replaced with a
   *             'DictionaryAttributeReference'.
   * @param dictAttr 'DictionaryAttributeReference' found within 'expr'.
   */
  private case class DictionaryFilter(expr: Expression, dictAttr: DictionaryAttributeReference)
}
