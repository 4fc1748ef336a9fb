/*
 * Defines Spark SQL commands that read or rename the current metastore through the managed catalog
 * held in the session's shared state. Both extend a sealed trait that makes them leaf runnable
 * commands, so they run directly with no child plans. The describe command fetches one metastore
 * summary and turns each field into a name/value string row. The rename command passes the new
 * name to the catalog and returns no rows.
 */
package com.nortevik.sql.managedcatalog.command

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.IgnoreCachedData
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.StringType

/**
 * Sealed, so every metastore command must be declared in this file.
 */
sealed trait MetastoreCommand extends LogicalPlan with LeafRunnableCommand with IgnoreCachedData {
}

/**
 * The command for describing the current metastore.
 * which displays the detailed information of the metastore.
 */
case class DescribeMetastoreCommand() extends MetastoreCommand {

  /**
   * Both columns are non-nullable strings, which fits because append turns every value into text.
   */
  override def output: Seq[Attribute] = Seq(
    AttributeReference("info_name", StringType, nullable = false)(),
    AttributeReference("info_value", StringType, nullable = false)()
  )

  /**
   * Converts any value with toString, so the numeric token lifetime 3600 becomes the text "3600".
   */
  private def append[T](buffer: ArrayBuffer[Row], key: String, value: T): Unit = {
    buffer += Row(key, value.toString)
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val result: ArrayBuffer[Row] = ArrayBuffer[Row]()
    // A single catalog call supplies all fields, and the rows follow the fixed order of the append
    // calls below.
    val metastoreSummary = sparkSession.sharedState.managedCatalog.getMetastoreSummary
    append(result, "Metastore ID", metastoreSummary.metastoreId)
    append(result, "Metastore Name", metastoreSummary.name)
    // Optional fields fall back to an empty string, so the non-nullable info_value column gets
    // text instead of null.
    append(result, "Owner", metastoreSummary.owner.getOrElse(""))
    append(result, "Storage Root", metastoreSummary.storageRoot.getOrElse(""))
    append(result, "Storage Root Credential ID", metastoreSummary.storageRootCredentialId.map(_.toString).getOrElse(""))
    append(result, "Storage Root Credential Name",  metastoreSummary.storageRootCredentialName.getOrElse(""))
    append(result, "Delta Sharing Scope", metastoreSummary.deltaSharingScope.map(_.name).getOrElse(""))
    // Unlike the other optional fields, an unset lifetime falls back to 0, so it shows as "0"
    // rather than empty.
    append(result, "Delta Sharing Recipient Token Lifetime in Seconds", metastoreSummary.deltaSharingRecipientTokenLifetimeInSeconds.getOrElse(0))
    append(result, "Delta Sharing Organization Name", metastoreSummary.deltaSharingOrganizationName.getOrElse(""))
    append(result, "Privileged Model Version", metastoreSummary.privilegedModelVersion.getOrElse(""))
    append(result, "Cloud", metastoreSummary.cloud)
    append(result, "Region", metastoreSummary.region)
    append(result, "Global Metastore ID", metastoreSummary.globalMetastoreId)
    append(result, "Created By", metastoreSummary.createdBy.getOrElse(""))
    append(result, "Created At", metastoreSummary.createdAt.getOrElse(""))
    append(result, "Updated By", metastoreSummary.updatedBy.getOrElse(""))
    append(result, "Updated At", metastoreSummary.updatedAt.getOrElse(""))

    result
  }
}

/**
 * The command for updating metastore's name
 */
case class AlterMetastoreNameCommand(newMetastoreName: String) extends MetastoreCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // The name is wrapped in Some before the catalog update, and no output rows are returned.
    sparkSession.sharedState.managedCatalog.updateMetastore(Some(newMetastoreName))
    Seq.empty[Row]
  }
}
