package com.nortevik.sql.optimizer

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.catalyst.expressions.{Alias, Attribute, ExprId, Expression, NamedExpression, PythonUDF, WindowExpression}
import org.apache.spark.sql.catalyst.plans.logical.{Project, Window, LogicalPlan}
import org.apache.spark.sql.catalyst.plans.logical.WindowEdge.WindowEdgeOps
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.trees.TreePattern.{PYTHON_UDF, WINDOW}

/**
 * Moves window expressions that are nested inside Python UDFs in a Window's project list into
 * the Window itself, and evaluates the Python UDFs in a Project placed on top of it.
 */
object ExtractPythonUDFFromWindow extends Rule[LogicalPlan] {

  /**
   * Check if the expression has a Python UDF with a WindowExpression as a child
   */
  private def containsPythonUDFOverWindowExpression(e: Expression): Boolean = {
    e.find {
      case p: PythonUDF => p.find(_.isInstanceOf[WindowExpression]).isDefined
      case _ => false
    }.isDefined
  }

  override def apply(plan: LogicalPlan): LogicalPlan = {
    plan.transformWithPruning(_.containsAllPatterns(PYTHON_UDF, WINDOW)) {
      case w: Window if w.projectList.exists(containsPythonUDFOverWindowExpression) =>
        val windowProjectExprIds = scala.collection.mutable.Set.empty[ExprId]

        val windowProjectList = ArrayBuffer.empty[NamedExpression]

        def rewriteWindowExpression(e: Expression): Expression = e.transformDown {
          case w: WindowExpression =>
            // Names come from the buffer size, which also counts pushed attributes. If one
            // attribute was added first, the first window alias becomes w_1.
            val attr = Alias(w, s"w_${windowProjectList.size}")()
            windowProjectList += attr
            attr.toAttribute

          // To support projection on top of Window,
          // all referenced attributes are explicitly pushed down.
          case a: Attribute if !windowProjectExprIds.contains(a.exprId) =>
            windowProjectList += a
            windowProjectExprIds += a.exprId
            a
        }

        val pythonUdfProjectList =
          w.projectList.map { ne =>
            if (containsPythonUDFOverWindowExpression(ne)) {
              // The cast holds because only WindowExpression and Attribute nodes are matched, and
              // attributes come back unchanged.
              rewriteWindowExpression(ne).asInstanceOf[NamedExpression]
            } else {
              // Entries already pushed by earlier rewrites are not added again.
              if (!windowProjectExprIds.contains(ne.exprId)) {
                windowProjectList += ne
                windowProjectExprIds += ne.exprId
              }
              ne.toAttribute
            }
          }

        // The Window computes the w_N columns and passes attributes through. The Project evaluates
        // the Python UDFs over them and keeps the original output.
        Project(pythonUdfProjectList,
          w.copy(windowExpressions = windowProjectList.filterNot(_.isInstanceOf[Attribute])))
    }
  }
}
