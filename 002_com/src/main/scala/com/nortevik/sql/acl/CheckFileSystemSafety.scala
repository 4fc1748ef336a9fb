package com.nortevik.sql.acl

import org.apache.hadoop.conf.Configuration
import org.apache.spark.SparkConf
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.sql.catalyst.catalog.SessionCatalog
import org.apache.spark.sql.catalyst.plans.QueryPlanEdge._
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.internal.SQLConf

import com.nortevik.spark.DatabricksSparkConf

/**
 * Check rule for clusters that only allow trusted file systems: every file relation the plan reads
 * must sit on a file system whose class is listed in
 * `DatabricksSparkConf.PythonSecurity.TRUSTED_FILESYSTEMS`, else a SecurityException is thrown.
 * The Hadoop conf is built anew for each check.
 */
class CheckFileSystemSafety(
    catalog: SessionCatalog,
    sparkConf: SparkConf,
    conf: SQLConf,
    hadoopConf: () => Configuration,
    scimClient: ScimClient) extends (LogicalPlan => Unit) {

  override def apply(plan: LogicalPlan): Unit = {
    val trusted = sparkConf.get(DatabricksSparkConf.PythonSecurity.TRUSTED_FILESYSTEMS).toSet
    plan.foreachWithSubqueries {
      case LogicalRelation(fs: HadoopFsRelation, _, _, _) =>
        val newConf = hadoopConf()
        fs.location.rootPaths.foreach { path =>
          val fsClass = path.getFileSystem(newConf).getClass.getCanonicalName
          if (!trusted.contains(fsClass)) {
            throw new SecurityException(
              s"File system $fsClass of path $path is not trusted on this cluster.")
          }
        }
      case _ =>
    }
  }
}
