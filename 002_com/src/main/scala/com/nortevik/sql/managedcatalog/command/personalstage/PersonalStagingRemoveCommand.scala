package com.nortevik.sql.managedcatalog.command.personalstage

import com.nortevik.sql.managedcatalog.{RemoveStagingOperation, StagingOperation}
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession

/**
 * A command that returns a presigned URL for removing a path in the personal staging location.
 */
case class PersonalStagingRemoveCommand(stagingPath: String)
  extends PersonalStagingAccessCommand {
  override protected val operation: StagingOperation = RemoveStagingOperation

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val presignedUrl = getPresignedUrl(sparkSession, operation)
    // Three fields, matching the inherited output with no LOCAL_FILE column; no existence check is
    // made before removal.
    Row(operation.toString, presignedUrl.url, presignedUrl.headers) :: Nil
  }
}
