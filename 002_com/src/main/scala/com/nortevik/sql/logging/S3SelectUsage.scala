/*
 * Builds an optional usage record for S3 Select scans in one query. The optimized logical plan is
 * searched for file relations whose format class name ends in "S3SelectFileFormat". Only if at
 * least one is found are the physical plan nodes described as "Format: S3SELECT" walked to total
 * their file-size and bytes-read metrics. With no such relation the result is None.
 */
package com.nortevik.sql.logging

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

import org.apache.spark.sql.execution.QueryExecution
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}

case class S3SelectUsage(
    @JsonDeserialize(contentAs = classOf[Long])
    bytesRead: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    fileBytes: Option[Long],
    @JsonDeserialize(contentAs = classOf[Long])
    numScans: Option[Long])

object S3SelectUsage {
  def apply(qe: QueryExecution, planWithMetrics: SparkPlanWithMetrics): Option[S3SelectUsage] = {
    val numS3SelectScans = qe.optimizedPlan.collect {
      case LogicalRelation(fs: HadoopFsRelation, _, _, _) if (fs.fileFormat match {
        case f if f.getClass.getName.endsWith("S3SelectFileFormat") => true
        case _ => false
      }) => 1
    }.sum
    var s3SelectRead = 0L
    var s3SelectFileSize = 0L
    if (numS3SelectScans > 0) {
      planWithMetrics.foreach { node =>
        if (node.description.getOrElse("").contains("Format: S3SELECT")) {
          s3SelectFileSize +=
            node.metrics.get("filesSize").map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
          s3SelectRead +=
            node.metrics.get("filesystemBytesRead").map(_.taskValues.filter(_ > 0).sum).getOrElse(0L)
        }
      }
    }
    if (numS3SelectScans > 0) {
      Some(S3SelectUsage(Some(s3SelectRead), Some(s3SelectFileSize), Some(numS3SelectScans.toLong)))
    } else {
      None
    }
  }
}
