package com.nortevik.sql.transaction.directory

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.{JobContext, TaskAttemptContext}

import org.apache.spark.internal.Logging
import org.apache.spark.internal.io.FileCommitProtocol
import org.apache.spark.internal.io.FileCommitProtocol.TaskCommitMessage
import org.apache.spark.util.threads.CapturedSparkThreadLocals

/**
 * A commit protocol that writes the files of a job straight into the output directory, each
 * named with the job's transaction id, and commits them all at once with a commit marker,
 * `_committed_<txnId>`, that lists them. While the job runs, its start marker, `_started_<txnId>`,
 * tells that the transaction is alive: the [[StartMarkerRefresher]] of the JVM re-touches it at a
 * fixed interval until the job commits or aborts. A session writes through it when
 * `spark.sql.sources.commitProtocolClass` names it.
 */
class DirectoryAtomicCommitProtocol(
    jobId: String,
    path: String,
    dynamicPartitionOverwrite: Boolean)
  extends FileCommitProtocol with Serializable with Logging {

  def this(jobId: String, path: String) = this(jobId, path, false)

  /** The transaction of the job; the names of its files and markers carry it. */
  val txnId: String = UUID.randomUUID().toString.replace("-", "")

  /** The configuration of the job, once it is set up (on the driver). */
  @transient var conf: Option[Configuration] = None

  /** The start markers that the job wrote, with the thread state they are refreshed under. */
  @transient lazy val newStartMarkers = new ConcurrentHashMap[Path, CapturedSparkThreadLocals]()

  /** The files that the task of this instance wrote (on an executor). */
  @transient private lazy val addedFiles = ArrayBuffer[Path]()

  private def startMarker: Path = new Path(path, s"_started_$txnId")

  private def commitMarker: Path = new Path(path, s"_committed_$txnId")

  override def setupJob(jobContext: JobContext): Unit = {
    conf = Some(jobContext.getConfiguration)
    val fs = startMarker.getFileSystem(jobContext.getConfiguration)
    fs.mkdirs(new Path(path))
    DirectoryAtomicCommitProtocolUtils.createOrOverwriteEmptyFile(fs, startMarker)
    newStartMarkers.put(startMarker, CapturedSparkThreadLocals())
    DirectoryAtomicCommitProtocol.startMarkerRefresher.register(this)
  }

  override def commitJob(jobContext: JobContext, taskCommits: Seq[TaskCommitMessage]): Unit = {
    val files = taskCommits.flatMap(_.obj.asInstanceOf[Seq[String]])
    val fs = commitMarker.getFileSystem(jobContext.getConfiguration)
    val out = fs.create(commitMarker, false)
    try {
      out.write(JsonUtils.toJson(Map("added" -> files)).getBytes("UTF-8"))
    } finally {
      out.close()
    }
    endJob(jobContext)
  }

  /** The files of an aborted job stay uncommitted: no commit marker lists them. */
  override def abortJob(jobContext: JobContext): Unit = endJob(jobContext)

  private def endJob(jobContext: JobContext): Unit = {
    DirectoryAtomicCommitProtocol.startMarkerRefresher.unregister(this)
    newStartMarkers.clear()
    startMarker.getFileSystem(jobContext.getConfiguration).delete(startMarker, false)
  }

  override def setupTask(taskContext: TaskAttemptContext): Unit = addedFiles.clear()

  override def newTaskTempFile(
      taskContext: TaskAttemptContext,
      dir: Option[String],
      ext: String): String = {
    val parent = dir.map(new Path(path, _)).getOrElse(new Path(path))
    newFile(taskContext, parent, ext)
  }

  override def newTaskTempFileAbsPath(
      taskContext: TaskAttemptContext,
      absoluteDir: String,
      ext: String): String = newFile(taskContext, new Path(absoluteDir), ext)

  private def newFile(taskContext: TaskAttemptContext, dir: Path, ext: String): String = {
    val split = taskContext.getTaskAttemptID.getTaskID.getId
    val file = new Path(dir, f"part-$split%05d-tid-$txnId-${UUID.randomUUID()}$ext")
    addedFiles += file
    file.toString
  }

  override def commitTask(taskContext: TaskAttemptContext): TaskCommitMessage =
    new TaskCommitMessage(addedFiles.map(_.toString).toList)

  override def abortTask(taskContext: TaskAttemptContext): Unit = {
    addedFiles.foreach(f => f.getFileSystem(taskContext.getConfiguration).delete(f, false))
    addedFiles.clear()
  }
}

object DirectoryAtomicCommitProtocol {

  /** The refresher of the start markers of the JVM's running jobs, refreshing in background. */
  lazy val startMarkerRefresher: StartMarkerRefresher = {
    val refresher = new StartMarkerRefresher()
    refresher.enableBackgroundRefresh()
    refresher
  }
}
