/*
 * Pulls external scalar UDF calls out of logical plan nodes and evaluates them in EvalExternalUDF
 * operators placed over the node's children, with each call replaced by a result attribute. The
 * rewrite skips correlated subqueries and visits only nodes that contain the UDF pattern. For each
 * node, evaluable calls are grouped under the one child that supplies all of their inputs. The
 * node is then processed again, so outer calls whose inner calls became attributes are extracted
 * in later rounds.
 */
package com.nortevik.sql.execution.safespark

import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.DatabricksStaticSQLConf.ISOLATED_PYSPARK_UDF_ENABLED
import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.plans.logical.EvalExternalUDF
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project, Subquery => LogicalSubquery}
import org.apache.spark.sql.catalyst.trees.TreePatternEdge.EXTERNAL_SCALAR_UDF

object ExtractExternalUDFs
  extends DatabricksEdgeRule[LogicalPlan]
  with PredicateHelper
  with Logging {

  override def isEnabled: Boolean = {
    conf.getConf(PYTHON_UDF_SQL_ENABLED) || conf.getConf(ISOLATED_PYSPARK_UDF_ENABLED)
  }

  private def isCorrelatedSubquery(plan: LogicalPlan) = {
    plan match {
      case p: LogicalSubquery => p.correlated
      case _ => false
    }
  }

  override def rewrite(plan: LogicalPlan): LogicalPlan = if (!isCorrelatedSubquery(plan)) {
    plan.transformWithPruning(_.containsPattern(EXTERNAL_SCALAR_UDF)) {
      // Existing EvalExternalUDF nodes are kept as they are, so the UDFs they hold are not
      // extracted a second time.
      case evalExternalUDF: EvalExternalUDF => evalExternalUDF
      case plan => extractUDFExpressionsIntoSeparateOperators(plan)
    }
  } else plan

  // Walks down a chain of single-argument nested UDFs; the innermost one must not
  // have any other UDF among its arguments.
  private def canEvaluate(e: ExternalUDFExpression): Boolean = {
    var leafUDF = e
    while (leafUDF.children.length == 1 && leafUDF.children.head.isInstanceOf[ExternalUDFExpression])
      leafUDF = leafUDF.children.head.asInstanceOf[ExternalUDFExpression]
    // For f(g(x)) the loop reaches g, which passes because x contains no UDF. For f(g(x), h(y))
    // the leaf is f, and it fails.
    leafUDF.children.forall(!_.exists(_.isInstanceOf[ExternalUDFExpression]))
  }

  private def collectEvaluableUDFsFromExpressions(
    expressions: Seq[Expression]): Seq[ExternalUDFExpression] = {
    expressions.flatMap(_.collect {
      case udf: ExternalUDFExpression if canEvaluate(udf) => udf
    })
  }

  private def extractUDFExpressionsIntoSeparateOperators(plan: LogicalPlan): LogicalPlan = {
    // ExpressionSet drops semantically equal duplicates.
    val udfs = ExpressionSet(collectEvaluableUDFsFromExpressions(plan.expressions)).filter {
      udf => udf.references.subsetOf(plan.inputSet)
    }.toSeq.asInstanceOf[Seq[ExternalUDFExpression]]
    if (udfs.isEmpty) return plan
    val udfToAttribute =
      new LinkedHashMapWithSemanticEquality[ExternalUDFExpression, Attribute]()
    val newChildren = plan.children.map { child =>
      val validUdfs = udfs.filter {
        udf => udf.references.subsetOf(child.outputSet)
      }
      if (validUdfs.nonEmpty) {
        val resultAttrs = validUdfs.zipWithIndex.map { case (u, i) =>
          // Indexes count per child, for example UDF_f_0 and UDF_f_1.
          AttributeReference(s"UDF_${u.function.name.funcName}_$i", u.dataType)()
        }
        val evaluation = EvalExternalUDF(validUdfs, resultAttrs, child)
        udfToAttribute ++= validUdfs.zip(evaluation.resultAttrs)
        evaluation
      } else {
        child
      }
    }
    (udfs.filterNot(udfToAttribute.contains)).foreach { udf =>
      throw new IllegalStateException(s"Invalid UDF $udf, requires attributes from more than one child.")
    }
    val rewritten = plan.withNewChildren(newChildren).transformExpressions {
      case u: ExternalUDFExpression => udfToAttribute.getOrElse(u, u)
    }
    // The recursion ends once a round finds no evaluable UDFs.
    val newPlan = extractUDFExpressionsIntoSeparateOperators(rewritten)
    // The result attributes added below can change the node's output, so a Project restores the
    // original columns.
    if (newPlan.output != plan.output) {
      Project(plan.output, newPlan)
    } else {
      newPlan
    }
  }
}
