package org.apache.spark.sql.execution.command

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.analysis.{AnalysisContext, ViewType}
import org.apache.spark.sql.catalyst.plans.logical.{AnalysisOnlyCommand, LogicalPlan}

/**
 * The form of [[CreateViewCommand]] that the SQL gateway runs when
 * `spark.databricks.sqlgateway.useCreateViewCommandWithResult` is set: a command of its own, with
 * the same fields, that creates the view as [[CreateViewCommand]] does and returns its result.
 * Only local temporary views are created through it.
 */
case class CreateViewCommandWithResult(
    name: TableIdentifier,
    userSpecifiedColumns: Seq[(String, Option[String])],
    comment: Option[String],
    properties: Map[String, String],
    originalText: Option[String],
    plan: LogicalPlan,
    allowExisting: Boolean,
    replace: Boolean,
    viewType: ViewType,
    isAnalyzed: Boolean = false,
    referredTempFunctions: Seq[String] = Seq.empty)
  extends RunnableCommand with AnalysisOnlyCommand {

  override protected def withNewChildrenInternal(
      newChildren: IndexedSeq[LogicalPlan]): CreateViewCommandWithResult = {
    assert(!isAnalyzed)
    copy(plan = newChildren.head)
  }

  override def childrenToAnalyze: Seq[LogicalPlan] = plan :: Nil

  def markAsAnalyzed(analysisContext: AnalysisContext): LogicalPlan = {
    copy(
      isAnalyzed = true,
      referredTempFunctions = analysisContext.referredTempFunctionNames.toSeq)
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    CreateViewCommand(name, userSpecifiedColumns, comment, properties, originalText, plan,
      allowExisting, replace, viewType, isAnalyzed, referredTempFunctions).run(sparkSession)
  }
}
