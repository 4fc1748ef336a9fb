package com.nortevik.sql.execution.datasources

import com.nortevik.spark.util.{DatabricksLogging, MetricDefinitions, TagDefinitions}
import com.nortevik.sql.util.JsonUtils

/**
 * Records a task's failure to write a file: the path, the committer, writer and stats trackers in
 * use, the task attempt and the file extension, with the error.
 */
trait SparkFileWriteFailureMetric extends DatabricksLogging {

  def recordFileWriteFailure(
      path: String,
      committerClassName: String,
      writerClassName: String,
      statsTrackerClassNames: Seq[String],
      error: Throwable,
      taskAttemptId: Int,
      fileExtension: String): Unit = {
    recordEvent(
      MetricDefinitions.EVENT_FILE_WRITE_FAILURE,
      additionalTags = Map(
        TagDefinitions.TAG_ERROR -> error.getClass.getName,
        TagDefinitions.TAG_ERROR_MESSAGE -> String.valueOf(error.getMessage)),
      blob = JsonUtils.toJson(Map(
        "path" -> path,
        "committer" -> committerClassName,
        "writer" -> writerClassName,
        "statsTrackers" -> statsTrackerClassNames,
        "taskAttemptId" -> taskAttemptId,
        "fileExtension" -> fileExtension)))
  }
}
