/*
 * Walks an analyzed Spark plan, subqueries included, recording each relation as a TableInfo sized
 * in whole megabytes. It also finds catalog tables whose size equals the configured default, and
 * detects command nodes.
 */
package com.nortevik.sql

import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.trees.TreePattern.COMMAND
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.BaseRelation

import org.apache.spark.sql.catalyst.TableIdentifier

object QueryRuntimePredictionUtils {

  def getAnalysisTablesInfo(analyzedPlan: LogicalPlan): Seq[TableInfo] = {
    val MB = 1024 * 1024
    analyzedPlan.collectWithSubqueries {
      case l: LogicalRelation =>
        l.relation match {
          case fsRelation: HadoopFsRelation =>
            // Integer division truncates, so 1.5 MB becomes 1 and anything under 1 MB becomes 0.
            TableInfo(l.catalogTable.map(_.identifier), fsRelation.location.sizeInBytes / MB)
          case otherRelation: BaseRelation =>
            TableInfo(l.catalogTable.map(_.identifier), otherRelation.sizeInBytes / MB)
        }
    }
  }

  def getUnanalyzedTableIdentifiers(analyzedPlan: LogicalPlan): Set[TableIdentifier] = {
    val MB = 1024 * 1024
    // A size equal to the default is treated as unanalyzed. Relations without a catalog table drop
    // out, and the set removes duplicates.
    val defaultSizeInMBs = SQLConf.get.defaultSizeInBytes / MB
    getAnalysisTablesInfo(analyzedPlan)
      .filter(_.sizeInMB == defaultSizeInMBs)
      .flatMap(_.tableIdentifier)
      .toSet
  }

  def isCommand(analyzedPlan: LogicalPlan): Boolean = {
    analyzedPlan.containsPattern(COMMAND)
  }
}
