/*
 * Answers a personal-staging GET by fetching a presigned URL for the staging path and returning
 * one row with the operation name, URL, headers and local file.
 */
package com.nortevik.sql.managedcatalog.command.personalstage

import com.nortevik.sql.managedcatalog.{GetStagingOperation, StagingOperation}

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.types.StringType

case class PersonalStagingGetCommand(
    stagingPath: String,
    localFile: String)
  extends LogicalPlan with PersonalStagingAccessCommand {
  override protected val operation: StagingOperation = GetStagingOperation

  /**
   * Appends a string column after the inherited columns so that run's fourth row value, localFile,
   * has a matching output column.
   */
  override def output: Seq[Attribute] = super.output :+ AttributeReference(
    PersonalStagingAccessCommand.LOCAL_FILE,
    StringType)()

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val presignedUrl = getPresignedUrl(sparkSession, operation)
    List(Row(operation.toString, presignedUrl.url, presignedUrl.headers, localFile))
  }
}
