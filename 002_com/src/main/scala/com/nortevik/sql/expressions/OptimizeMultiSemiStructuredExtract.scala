package com.nortevik.sql.expressions

import org.apache.spark.sql.catalyst.expressions.{
  Alias, Attribute, Expression, GetStructField, Literal, NamedExpression,
  SemiStructuredExtractGetJsonObject, SemiStructuredExtractMultiGetJsonObject}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.types.StringType
import org.apache.spark.unsafe.types.UTF8String

/**
 * Where a projection extracts several paths from the same column, the column's JSON is parsed
 * once: a projection below computes one [[SemiStructuredExtractMultiGetJsonObject]] of all the
 * paths, and each extraction reads its field of that struct.
 */
object OptimizeMultiSemiStructuredExtract extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan.transformUp {
    case project @ Project(projectList, child) =>
      val extractions = projectList.flatMap(_.collect {
        case Extract(column, path) => column -> path
      }).distinct
      // The columns with more than one distinct path, each with its paths in order of appearance.
      val pathsByColumn = extractions.map(_._1).distinct
        .map(column => column -> extractions.filter(_._1 == column).map(_._2))
        .filter(_._2.size > 1)
      if (pathsByColumn.isEmpty) {
        project
      } else {
        val merged = pathsByColumn.map { case (column, paths) =>
          (column, paths, Alias(SemiStructuredExtractMultiGetJsonObject(column, paths),
            s"${column.name}_extracted")())
        }
        val newProjectList = projectList.map(_.transformUp {
          case Extract(column, path) if merged.exists(_._1 == column) =>
            val (_, paths, alias) = merged.find(_._1 == column).get
            val index = paths.indexOf(path)
            GetStructField(alias.toAttribute, index, Some(s"_$index"))
        }.asInstanceOf[NamedExpression])
        Project(newProjectList, Project(child.output ++ merged.map(_._3), child))
      }
  }

  /** An extraction of a literal path of names and indexes from a column. */
  private object Extract {
    def unapply(e: Expression): Option[(Attribute, String)] = e match {
      case SemiStructuredExtractGetJsonObject(
          column: Attribute, Literal(path: UTF8String, StringType))
          if SemiStructuredExtractMultiGetJsonObject.canMerge(path.toString) =>
        Some(column -> path.toString)
      case _ => None
    }
  }
}
