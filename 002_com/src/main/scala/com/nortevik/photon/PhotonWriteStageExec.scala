package com.nortevik.photon

import java.util.Date

import org.apache.spark.TaskContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.catalog.BucketSpec
import org.apache.spark.sql.catalyst.catalog.CatalogTypes.TablePartitionSpec
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeSet}
import org.apache.spark.sql.connector.write.WriterCommitMessage
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.execution.datasources.{FileFormat, WriteFilesExec, WriteFilesSpec,
  WriteRowsToFilesExec}

/**
 * The stage of a Photon write: runs the Photon plan of the file writer below it as one native
 * plan per task. It has no output; what the tasks wrote is reported by the native data writer.
 */
case class PhotonWriteStageExec(override val child: PhotonParquetWriterExec)
    extends SparkPlan
    with PhotonUnaryExec {

  /**
   * Each task sets up its task in the write's committer and hands it to the native data writer,
   * through which the native plan writes the files; the task's result is the writer's commit.
   */
  override protected def doExecuteWrite(
      writeFilesSpec: WriteFilesSpec): RDD[WriterCommitMessage] = {
    val description = writeFilesSpec.description
    val committer = writeFilesSpec.committer
    val jobIdInstant = new Date().getTime
    val stageDuration = metrics("stageDuration")
    executePhoton { (jniPlanRoot, _, dataWriter, _) =>
      val taskAttemptContext = WriteRowsToFilesExec.createTaskAttemptContext(
        TaskContext.get(), jobIdInstant, description.serializableHadoopConf.value)
      committer.setupTask(taskAttemptContext)
      dataWriter.initialize(description, taskAttemptContext, committer)
      try {
        timeit(stageDuration) {
          jniPlanRoot.open()
          while (jniPlanRoot.hasNext) {
            jniPlanRoot.next()
          }
        }
        Iterator.single[WriterCommitMessage](dataWriter.commit())
      } catch {
        case t: Throwable =>
          dataWriter.abort()
          throw t
      }
    }
  }

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonWriteStageExec =
    copy(child = newChild.asInstanceOf[PhotonParquetWriterExec])
}

/**
 * Spark's write of files whose files the Photon write stage below it writes. Spark's file writer
 * runs the write through the first [[WriteFilesExec]] of its plan, so this one is a
 * [[WriteFilesExec]] (of the same arguments, for the plan's copies) that hands the write to its
 * stage; it is columnar, so no transition comes between the two.
 */
class PhotonWriteFilesExec(
    child: SparkPlan,
    fileFormat: FileFormat,
    partitionColumns: Seq[Attribute],
    bucketSpec: Option[BucketSpec],
    options: Map[String, String],
    staticPartitions: TablePartitionSpec)
  extends WriteFilesExec(
    child, fileFormat, partitionColumns, bucketSpec, options, staticPartitions) {

  override def supportsColumnar: Boolean = true

  // The stage below reads the columns it writes; this node reads none.
  @transient override lazy val references: AttributeSet = AttributeSet.empty

  // The body reads the arguments through the write's members, which they are passed on to.
  override protected def doExecuteWrite(
      writeFilesSpec: WriteFilesSpec): RDD[WriterCommitMessage] =
    children.head.executeWrite(writeFilesSpec)

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonWriteFilesExec =
    PhotonWriteFilesExec(newChild, this)
}

object PhotonWriteFilesExec {

  /** The write of `write`'s arguments with `child` in its place. */
  def apply(child: SparkPlan, write: WriteFilesExec): PhotonWriteFilesExec =
    new PhotonWriteFilesExec(child, write.fileFormat, write.partitionColumns, write.bucketSpec,
      write.options, write.staticPartitions)
}
