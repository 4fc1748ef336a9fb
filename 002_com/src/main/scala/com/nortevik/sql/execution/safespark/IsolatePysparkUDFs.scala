/*
 * Rewrites every PythonUDF in a logical plan into an ExternalUDFExpression that wraps a pickled
 * copy of the function and keeps its argument expressions. The rule runs only when the isolation
 * setting is on. An eval type it cannot isolate makes the rewrite throw rather than leave a Python
 * UDF in the plan.
 */
package com.nortevik.sql.execution.safespark

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksStaticSQLConf.ISOLATED_PYSPARK_UDF_ENABLED
import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.PickledPythonUserDefinedFunction
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.api.python.{PythonEvalTypeEdge => PythonEvalType}
import org.apache.spark.sql.catalyst.expressions.{PredicateHelper, PythonUDF}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreePattern.PYTHON_UDF
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._

/**
 * Optimizer rule to replace PythonUDF with ExternalUDFExpression to enable isolated execution
 */
object IsolatePysparkUDFs extends DatabricksEdgeRule[LogicalPlan] with PredicateHelper {
  override def isEnabled: Boolean = {
    conf.getConf(ISOLATED_PYSPARK_UDF_ENABLED)
  }

  /**
   * Plain batched UDFs are always accepted, both scalar Pandas variants need the separate Pandas
   * setting, and every other eval type is rejected.
   */
  private def isSupportedPysparkEvalType(udf: PythonUDF): Boolean = udf.evalType match {
    case PythonEvalType.SQL_BATCHED_UDF => true
    case PythonEvalType.SQL_SCALAR_PANDAS_UDF =>
      conf.getConf(DatabricksSQLConf.ISOLATED_PANDAS_UDF_ENABLED)
    case PythonEvalType.SQL_SCALAR_PANDAS_ITER_UDF =>
      conf.getConf(DatabricksSQLConf.ISOLATED_PANDAS_UDF_ENABLED)
    case _ => false
  }

  override def rewrite(plan: LogicalPlan): LogicalPlan = {
    // Pruning skips subtrees with no PYTHON_UDF pattern, and the bottom-up walk rewrites UDFs
    // nested in arguments before their parent.
    val res = plan.transformAllExpressionsUpWithPruning(_.containsPattern(PYTHON_UDF)) {
      case p: PythonUDF if isSupportedPysparkEvalType(p) =>
        ExternalUDFExpression(PickledPythonUserDefinedFunction(p), p.children)
      case p: PythonUDF =>
        throw new UnsupportedOperationException(
          s"Pyspark UDF $p of eval type ${PythonEvalType.toString(p.evalType)} is not supported with isolation.")
    }
    assert(!res.containsPattern(PYTHON_UDF), s"Python UDFs must be fully isolated. $res")
    res
  }
}
