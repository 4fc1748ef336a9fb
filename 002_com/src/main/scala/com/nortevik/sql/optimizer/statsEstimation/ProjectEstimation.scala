package com.nortevik.sql.optimizer.statsEstimation

import com.nortevik.photon.PhotonProjectExec

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap, NamedExpression}
import org.apache.spark.sql.catalyst.plans.logical.{Project, Statistics}
import org.apache.spark.sql.catalyst.plans.logical.statsEstimation.{
  EstimationUtils => CatalystEstimationUtils, ProjectEstimation => LogicalProjectEstimation}
import org.apache.spark.sql.execution.ProjectExec
import org.apache.spark.sql.execution.SparkPlanEdge._

/**
 * Estimates the statistics of projections: the child's row count, with the column stats of the
 * output attributes and of the aliases of child attributes or of literals. None without a child
 * row count.
 */
object ProjectEstimation {

  def estimate(project: Project): Option[Statistics] = LogicalProjectEstimation.estimate(project)

  def estimate(project: ProjectExec): Option[Statistics] =
    estimate(project.output, project.child.stats, project.projectList)

  def estimate(project: PhotonProjectExec): Option[Statistics] =
    estimate(project.output, project.child.stats, project.projectList)

  /** The statistics of `projectList`, with the attributes `output`, over rows of `childStats`. */
  def estimate(
      output: Seq[Attribute],
      childStats: Statistics,
      projectList: Seq[NamedExpression]): Option[Statistics] = {
    childStats.rowCount.map { rowCount =>
      val aliasStats = CatalystEstimationUtils.getAliasStats(
        projectList, childStats.attributeStats, rowCount)
      val outputAttrStats = CatalystEstimationUtils.getOutputMap(
        AttributeMap(childStats.attributeStats.toSeq ++ aliasStats), output)
      childStats.copy(
        sizeInBytes = EstimationUtils.getOutputSize(output, rowCount, outputAttrStats),
        attributeStats = outputAttrStats)
    }
  }
}
