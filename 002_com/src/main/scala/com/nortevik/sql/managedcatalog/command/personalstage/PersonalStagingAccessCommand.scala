/*
 * Provides a base for Spark commands that hand out presigned URLs for a personal staging path,
 * returning rows of operation, presigned URL and a headers map. Implementors supply the operation
 * and path. getPresignedUrl asks the shared managed catalog client for a URL scoped to that path.
 * checkExistence uses it to fetch a HEAD URL and send it through the shared HTTP client.
 */
package com.nortevik.sql.managedcatalog.command.personalstage

import java.net.URL

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.ManagedCatalogErrors
import com.nortevik.sql.managedcatalog.{HeadStagingOperation, StagingOperation, StagingPresignedUrl}

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{DataTypes, StringType}

trait PersonalStagingAccessCommand extends LogicalPlan with LeafRunnableCommand {
  protected val operation: StagingOperation
  protected val stagingPath: String

  /**
   * The operation and URL columns are non-nullable, while headers may be null.
   */
  override def output: Seq[Attribute] = Seq(
    AttributeReference(PersonalStagingAccessCommand.OPERATION, StringType, nullable = false)(),
    AttributeReference(PersonalStagingAccessCommand.PRESIGNED_URL, StringType, nullable = false)(),
    AttributeReference(
      PersonalStagingAccessCommand.HEADERS, DataTypes.createMapType(StringType, StringType))()
  )

  protected def getPresignedUrl(
      sparkSession: SparkSession,
      op: StagingOperation): StagingPresignedUrl = {
    // The op argument may differ from the operation field, as checkExistence's HEAD request shows.
    sparkSession.sharedState.managedCatalogClient.generateTemporaryStagingPresignedUrl(
      stagingPath, op)
  }

  // Does a head request on the file to see if it exists
  protected def checkExistence(sparkSession: SparkSession): Boolean = {
    val headPresignedUrl = getPresignedUrl(sparkSession, HeadStagingOperation)
    // The HEAD URL is fetched before this try, so errors from that call are not rewrapped below.
    try {
      val headResponseCode =
        sparkSession.sharedState.presignedUrlHttpClient.httpHead(
          new URL(headPresignedUrl.url), headPresignedUrl.headers).getStatusLine.getStatusCode
      // Only exactly 200 counts as present; a 404 or 204 returns false instead of throwing.
      headResponseCode == 200
    } catch {
      // Any failure, such as a malformed URL or network error, becomes an inaccessible-path error
      // naming stagingPath.
      case _: Throwable => throw ManagedCatalogErrors.stagingPathCurrentlyInaccessible(stagingPath)
    }
  }
}

object PersonalStagingAccessCommand extends Logging {
  val OPERATION = "operation"
  val LOCAL_FILE = "localFile"
  val PRESIGNED_URL = "presignedUrl"
  val HEADERS = "headers"
}
