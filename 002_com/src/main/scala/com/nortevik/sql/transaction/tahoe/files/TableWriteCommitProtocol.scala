package com.nortevik.sql.transaction.tahoe.files

import java.util.UUID

import scala.collection.mutable.ArrayBuffer

import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.{JobContext, TaskAttemptContext}

import org.apache.spark.internal.io.FileCommitProtocol
import org.apache.spark.internal.io.FileCommitProtocol.TaskCommitMessage

/**
 * Writes the data files of a table under the table's directory, in the directory of their
 * partition when the table is partitioned, each under a new unique name, and gathers the names
 * of the files of the committed tasks in [[addedFiles]]. The files become part of the table only
 * when the transaction that adds them commits; files of failed tasks are deleted.
 */
class TableWriteCommitProtocol(jobId: String, path: String)
  extends FileCommitProtocol with Serializable {

  /** The files of the task, relative to the table's directory. */
  @transient private var taskFiles: ArrayBuffer[String] = _

  /** The partition of the data that the task writes. */
  @transient private var taskPartitionId: Int = _

  /** The files of the committed tasks, relative to the table's directory. */
  @transient var addedFiles: Seq[String] = Nil

  /** The partition of the written data that each of [[addedFiles]] holds rows of. */
  @transient var addedFilePartitionIds: Map[String, Int] = Map.empty

  override def setupJob(jobContext: JobContext): Unit = ()

  override def commitJob(jobContext: JobContext, taskCommits: Seq[TaskCommitMessage]): Unit = {
    val committed = taskCommits.map(_.obj.asInstanceOf[(Int, Seq[String])])
    addedFiles = committed.flatMap(_._2)
    addedFilePartitionIds = committed.flatMap { case (id, files) => files.map(_ -> id) }.toMap
  }

  override def abortJob(jobContext: JobContext): Unit = ()

  override def setupTask(taskContext: TaskAttemptContext): Unit = {
    taskFiles = new ArrayBuffer[String]
    taskPartitionId = taskContext.getTaskAttemptID.getTaskID.getId
  }

  override def newTaskTempFile(
      taskContext: TaskAttemptContext,
      dir: Option[String],
      ext: String): String = {
    val split = taskContext.getTaskAttemptID.getTaskID.getId
    val fileName = f"part-$split%05d-${UUID.randomUUID()}$ext"
    val relativePath = dir.map(d => new Path(d, fileName).toString).getOrElse(fileName)
    taskFiles += relativePath
    new Path(path, relativePath).toString
  }

  override def newTaskTempFileAbsPath(
      taskContext: TaskAttemptContext,
      absoluteDir: String,
      ext: String): String = {
    throw new UnsupportedOperationException(
      s"Files outside the table's directory are not written: $absoluteDir")
  }

  override def commitTask(taskContext: TaskAttemptContext): TaskCommitMessage =
    new TaskCommitMessage((taskPartitionId, taskFiles.toList))

  override def abortTask(taskContext: TaskAttemptContext): Unit = {
    val fs = new Path(path).getFileSystem(taskContext.getConfiguration)
    taskFiles.foreach(f => fs.delete(new Path(path, f), false))
  }
}
