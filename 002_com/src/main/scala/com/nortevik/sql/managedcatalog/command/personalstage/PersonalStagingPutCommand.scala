/*
 * Answers a put request with a single row holding the operation name, a presigned URL, its headers
 * and the local file name, refusing when the target exists and overwrite is off.
 */
package com.nortevik.sql.managedcatalog.command.personalstage

import com.nortevik.sql.managedcatalog.ManagedCatalogErrors
import com.nortevik.sql.managedcatalog.{PutStagingOperation, StagingOperation}
import com.nortevik.sql.managedcatalog.command.personalstage.PersonalStagingAccessCommand.LOCAL_FILE
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.StringType

case class PersonalStagingPutCommand(
    localFile: String,
    stagingPath: String,
    overwrite: Boolean)
  extends PersonalStagingAccessCommand {
  override protected val operation: StagingOperation = PutStagingOperation

  override def output: Seq[Attribute] = {
    // The local file column goes after the inherited columns, matching the last value in the row
    // that run builds.
    super.output :+
      AttributeReference(LOCAL_FILE, StringType)()
  }

  override def run(sparkSession: SparkSession): Seq[Row] = {
    // Overwriting skips the existence lookup entirely, because of the short circuit.
    if (!overwrite && checkExistence(sparkSession)) {
      throw ManagedCatalogErrors.fileInStagingPathAlreadyExists(stagingPath)
    } else {
      val putPresignedUrl = getPresignedUrl(sparkSession, operation)
      Row(operation.toString, putPresignedUrl.url, putPresignedUrl.headers, localFile) :: Nil
    }
  }
}
