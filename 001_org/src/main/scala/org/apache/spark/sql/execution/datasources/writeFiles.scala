/*
 * Defines a logical node that writes its child's rows to files under one output path, a rule that
 * turns empty strings in nullable string partition columns into nulls, and a strategy that plans
 * the node as WriteRowsToFilesExec. On the driver, AbstractWriteFilesExec.writeFiles sets up a
 * Hadoop job and its committer. It then runs one write task per child partition through
 * doWriteFiles, gathers each task's commit message, stats and updated partitions, and commits the
 * job. Any failure aborts the job. Each task builds its Hadoop task attempt context from the job's
 * start instant and picks a data writer based on emptiness, partitioning and bucketing.
 */
package org.apache.spark.sql.execution.datasources

import java.util.{Date, UUID}

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.execution.datasources.SparkFileWriteFailureMetric
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileAlreadyExistsException, Path}
import org.apache.hadoop.mapreduce._
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl

import org.apache.spark._
import org.apache.spark.internal.io.{FileCommitProtocol, SparkHadoopWriterUtils}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{Alias, Ascending, Attribute, AttributeMap, AttributeSet, EqualTo, Expression, If, SortOrder, StringLiteralEdge => StringLiteral}
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, Project, UnaryNode}
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.catalyst.util.{CaseInsensitiveMap, DateTimeUtils}
import org.apache.spark.sql.execution.{SQLExecution, SparkPlan, SparkStrategy, UnaryExecNode}
import org.apache.spark.sql.internal.SessionStateEdge.SessionStateEdgeOps
import org.apache.spark.sql.types.{StringType, StructType}
import org.apache.spark.util.{SerializableConfiguration, Utils}

// Note: this is not a FileFormatWriter, which is a specific way of planning/executing one or more
// Spark jobs that takes an input plan, and writes (possibly bucketed) data to files. This is not
// that; this is just a simple "write out the input data to a location using some file format" node,
// which will perhaps execute as part of some other job.
case class WriteRowsToFiles(
  child: LogicalPlan,
  fileFormat: FileFormat,
  options: Map[String, String],
  outputPath: String,
  partitionColumns: Seq[Attribute],
  dataColumns: Seq[Attribute],
  bucketIdExpression: Option[Expression],
  bucketSortingExpressions: Seq[Expression]
) extends UnaryNode {

  /**
   * A write node yields no rows, so its output is empty both here and in the physical node.
   */
  override def output: Seq[Attribute] = Seq.empty
  override protected def withNewChildInternal(newChild: LogicalPlan): WriteRowsToFiles =
    copy(child = newChild)
}

/**
 * Runs the whole write on the driver. Subclasses supply only doWriteFiles, which returns one
 * WriteTaskResult per task.
 */
abstract class AbstractWriteFilesExec extends SparkPlan with UnaryExecNode
  with SparkFileWriteFailureMetric {

  override def output: Seq[Attribute] = Seq.empty

  protected def outputPath: String
  protected def options: Map[String, String]

  protected def fileFormat: FileFormat
  protected def partitionColumns: Seq[Attribute]
  /**
   * Defaults to every child column, partition columns included, while dataColumns alone form
   * dataSchema.
   */
  protected def allColumns: Seq[Attribute] = child.output
  protected def dataColumns: Seq[Attribute]
  protected def bucketIdExpression: Option[Expression]
  protected def bucketSortingExpressions: Seq[Expression]

  def dataSchema: StructType = StructType.fromAttributes(dataColumns)

  /**
   * Builds a single ordering: partition columns, then the bucket id, then the bucket sort
   * expressions, all ascending. For partition p, bucket id b and sort s it gives [p ASC, b ASC, s
   * ASC], so rows of one partition and bucket reach a task together.
   */
  override def requiredChildOrdering: Seq[Seq[SortOrder]] = {
    // We want to make sure we respect the bucketed table's requirement of
    // sorting by bucket id if it exists
    val ordering = (partitionColumns ++ bucketIdExpression ++ bucketSortingExpressions).map { e =>
      SortOrder(e, Ascending)
    }
    List(ordering)
  }

  /**
   * Writes the child's output to the output path with the given committer, commits the job
   * and returns the updated partitions.
   */
  def writeFiles(
                           committer: FileCommitProtocol,
                           statsTrackers: Seq[WriteJobStatsTracker],
                           hadoopConf: Configuration): Set[String] = {
    // Fails unless a SQL execution id is set, so writeFiles must be called from inside a SQL
    // execution.
    SQLExecution.checkSQLExecutionId(session)

    // The options must be copied before Job.getInstance, because that call takes its own copy of
    // hadoopConf.
    session.sessionState.copyNonPathConfigurations(options, hadoopConf)
    // Used only to tag the log lines for this write.
    val jobId = UUID.randomUUID().toString

    val job = Job.getInstance(hadoopConf)
    job.setOutputKeyClass(classOf[Void])
    job.setOutputValueClass(classOf[InternalRow])
    FileOutputFormat.setOutputPath(job, new Path(outputPath))

    // Called outside the try, so if setup fails, abortJob is not called.
    committer.setupJob(job)

    try {
      // prepareWrite may change the job's configuration, so that configuration is wrapped for the
      // tasks only after it runs.
      val rdd = executeQuery {
        val caseInsensitiveOptions = CaseInsensitiveMap(options)
        val outputWriterFactory = fileFormat.prepareWrite(
          session,
          job,
          caseInsensitiveOptions,
          dataSchema)

        // The option key is matched case-insensitively and overrides the session setting, so
        // "maxrecordsperfile" -> "1000" gives 1000L. A non-numeric value throws inside the try and
        // aborts the job.
        val maxRecordsPerFile = caseInsensitiveOptions.get("maxRecordsPerFile").map(_.toLong)
          .getOrElse(conf.maxRecordsPerFile)
        val timeZoneId = caseInsensitiveOptions.get(DateTimeUtils.TIMEZONE_OPTION)
          .getOrElse(conf.sessionLocalTimeZone)

        // One instant per job, which every task reuses to build the same Hadoop job ID.
        doWriteFiles(new Date().getTime, committer, outputWriterFactory,
          new SerializableConfiguration(job.getConfiguration),
          statsTrackers, maxRecordsPerFile, timeZoneId)
      }

      val updatedPartitions = Set.newBuilder[String]
      val commitMsgs = Seq.newBuilder[FileCommitProtocol.TaskCommitMessage]
      val stats = Seq.newBuilder[Seq[WriteTaskStats]]

      // Each task returns its results as an array, and the handler merges them into the
      // driver-side builders as each partition finishes.
      sparkContext.runJob(
        rdd,
        (_: TaskContext, iter: Iterator[WriteTaskResult]) => iter.toArray,
        rdd.partitions.indices,
        (_: Int, result: Array[WriteTaskResult]) => {
          result.foreach { res =>
            updatedPartitions ++= res.summary.updatedPartitions
            stats += res.summary.stats
            commitMsgs += res.commitMsg
          }
        })

      // Commits with every task's message. The elapsed milliseconds are passed on to the stats
      // trackers.
      val (_, duration) = Utils.timeTakenMs {
        committer.commitJob(
          job,
          commitMsgs.result())
      }
      logInfo(s"Write Job $jobId committed.")

      // DBR Metric
      FileFormatWriter.processStats(statsTrackers, stats.result(), duration)
      logInfo(s"Finished processing stats for write job $jobId.")

      updatedPartitions.result()
    } catch { case cause: Throwable =>
      logError(s"Aborting job $jobId.", cause)
      committer.abortJob(job)
      throw new SparkException("Job aborted.", cause)
    }
  }

  /**
   * The description has an empty uuid and no custom partition locations. Every bucket id maps to
   * an empty file-name suffix, so all files go under outputPath.
   */
  protected def newWriteJobDescription(
                              outputWriterFactory: OutputWriterFactory,
                              serializableHadoopConf: SerializableConfiguration,
                              statsTrackers: Seq[WriteJobStatsTracker],
                              maxRecordsPerFile: Long,
                              timeZoneId: String): WriteJobDescription =
    new WriteJobDescription(
      uuid = "",
      serializableHadoopConf = serializableHadoopConf,
      outputWriterFactory = outputWriterFactory,
      allColumns = allColumns,
      dataColumns = dataColumns,
      partitionColumns = partitionColumns,
      bucketSpec = bucketIdExpression.map { bucketId =>
        WriterBucketSpec(bucketId, _ => "")
      },
      path = outputPath,
      customPartitionLocations = Map.empty,
      maxRecordsPerFile = maxRecordsPerFile,
      timeZoneId = timeZoneId,
      statsTrackers = statsTrackers
    )

  /**
   * Must return a lazily built RDD. writeFiles runs it and collects every WriteTaskResult.
   */
  protected def doWriteFiles(
                              jobIdInstant: Long,
                              committer: FileCommitProtocol,
                              outputWriterFactory: OutputWriterFactory,
                              serializableHadoopConf: SerializableConfiguration,
                              statsTrackers: Seq[WriteJobStatsTracker],
                              maxRecordsPerFile: Long,
                              timeZoneId: String): RDD[WriteTaskResult]

  /**
   * This node can only be run through writeFiles.
   */
  override protected def doExecute(): RDD[InternalRow] =
    throw new UnsupportedOperationException()
}

/**
 * For each nullable string partition column, adds a projection that replaces "" with null. The
 * write node is then rewired to the new alias attributes. If a partition column is already the
 * output of such an If alias in the child's Project, it is skipped. This makes a second pass leave
 * the plan unchanged.
 */
object NullOutEmptyPartitionColumns extends Rule[LogicalPlan] {
  override def apply(plan: LogicalPlan): LogicalPlan = plan.resolveOperators {
    case w: WriteRowsToFiles if w.partitionColumns.nonEmpty && w.child.resolved =>
      val nulledOutEmptyColumns = w.child match {
        case Project(projectList, _) =>
          AttributeSet(projectList.collect {
            case a@Alias(If(EqualTo(attr: Attribute, StringLiteral.EMPTY),
            StringLiteral.NULL, attr1: Attribute), _) if attr == attr1 =>
              a.toAttribute
          })
        case _ => AttributeSet.empty

      }
      val partitionColToNulledOutCol = AttributeMap(w.partitionColumns.collect {
        // Non-string or non-nullable partition columns are left as they are.
        case a if a.dataType == StringType && a.nullable && !nulledOutEmptyColumns.contains(a) =>
          val empty2Null = If(EqualTo(a, StringLiteral.EMPTY), StringLiteral.NULL, a)
          // The new Alias gets a fresh expression id, so every reference to the old attribute must
          // be rewritten below.
          a -> Alias(empty2Null, a.name)()
      })

      if (partitionColToNulledOutCol.nonEmpty) {
        // Keeps the child's column order and swaps in the alias only for the columns being nulled
        // out.
        val newChildOutput = w.child.output.map(a =>
          partitionColToNulledOutCol.get(a).getOrElse(a))
        val newChild = Project(newChildOutput, w.child)
        val newWrite = w.copy(
          child = newChild
        )
        // Rewrites only this node's own expressions: partition, data, bucket id and bucket sort
        // columns. The child keeps producing the original attributes.
        newWrite.transformExpressions {
          case a: Attribute => partitionColToNulledOutCol.get(a).map(
            _.toAttribute).getOrElse(a)
        }
      } else {
        w
      }
  }
}

object WriteRowsToFilesStrategy extends SparkStrategy {
  override def apply(plan: LogicalPlan): Seq[SparkPlan] = plan match {
    // The child is planned separately through planLater.
    case WriteRowsToFiles(child, format, options, path, partition, data, bucketId, sort) =>
      val exec = WriteRowsToFilesExec(planLater(child), format, options, path,
        partition, data, bucketId, sort)

      exec :: Nil

    case _ =>
      Nil
  }
}

object WriteRowsToFilesExec {

  /**
   * Create a new taskAttemptContext for the current Spark task, with the Hadoop task related
   * configurations set here.
   */
  def createTaskAttemptContext(
                                context: TaskContext,
                                jobIdInstant: Long,
                                hadoopConf: Configuration): TaskAttemptContext = {
    val stageId = context.stageId()
    val splitId = context.partitionId()
    val taskAttemptId = context.attemptNumber()

    val jobId = SparkHadoopWriterUtils.createJobID(new Date(jobIdInstant), stageId)
    val taskId = new TaskID(jobId, TaskType.MAP, splitId)
    val taskAttemptIdObj = new TaskAttemptID(taskId, taskAttemptId)

    hadoopConf.set("mapreduce.job.id", jobId.toString)
    hadoopConf.set("mapreduce.task.id", taskAttemptIdObj.getTaskID.toString)
    hadoopConf.set("mapreduce.task.attempt.id", taskAttemptIdObj.toString)
    hadoopConf.setBoolean("mapreduce.task.ismap", true)
    hadoopConf.setInt("mapreduce.task.partition", 0)

    new TaskAttemptContextImpl(hadoopConf, taskAttemptIdObj)
  }
}

case class WriteRowsToFilesExec(
  child: SparkPlan,
  fileFormat: FileFormat,
  options: Map[String, String],
  outputPath: String,
  partitionColumns: Seq[Attribute],
  dataColumns: Seq[Attribute],
  bucketIdExpression: Option[Expression],
  bucketSortingExpressions: Seq[Expression]
) extends AbstractWriteFilesExec with SparkFileWriteFailureMetric {

  /** Writes each partition of the child's output in its own task. */
  override protected def doWriteFiles(
                                       jobIdInstant: Long,
                                       committer: FileCommitProtocol,
                                       outputWriterFactory: OutputWriterFactory,
                                       serializableHadoopConf: SerializableConfiguration,
                                       statsTrackers: Seq[WriteJobStatsTracker],
                                       maxRecordsPerFile: Long,
                                       timeZoneId: String): RDD[WriteTaskResult] = {
    val rdd = child.execute()
    // If we are attempting to write a zero partition rdd, create a dummy single
    // partition rdd to make sure we at least set up one write task to write the metadata.
    val rddWithAtLeastOnePartition = if (partitionColumns.isEmpty && rdd.getNumPartitions == 0) {
      sparkContext.parallelize(Seq.empty[InternalRow], numSlices = 1)
    } else {
      rdd
    }
    // Runs once per partition as a write task, and each task yields exactly one WriteTaskResult.
    rddWithAtLeastOnePartition.mapPartitionsWithIndexInternal { (partitionId, iterator) =>
      val taskAttemptContext = WriteRowsToFilesExec
          .createTaskAttemptContext(TaskContext.get(), jobIdInstant,
            serializableHadoopConf.value)
      // The task must be set up with the committer before any writer opens a file.
      committer.setupTask(taskAttemptContext)

      val jobDescription = newWriteJobDescription(outputWriterFactory, serializableHadoopConf,
        statsTrackers, maxRecordsPerFile, timeZoneId)

      // Skip writing an empty partition file if this is a part of delta write or not the
      // first partition
      val hadoopConf = serializableHadoopConf.value
      // Only partition 0 of a write without PARQUET_IS_DELTA_WRITE writes a file when its input is
      // empty. Every other empty task gets an EmptyDirectoryDataWriter.
      val skipWritingEmptyFile = hadoopConf.getBoolean(
        DatabricksSQLConf.PARQUET_IS_DELTA_WRITE.key, false) || partitionId != 0

      val dataWriter =
        if (skipWritingEmptyFile && !iterator.hasNext) {
          new EmptyDirectoryDataWriter(jobDescription, taskAttemptContext, committer)
        }
        else if (partitionColumns.isEmpty && bucketIdExpression.isEmpty) {
          new SingleDirectoryDataWriter(jobDescription, taskAttemptContext, committer)
        } else {
          new DynamicPartitionDataSingleWriter(jobDescription, taskAttemptContext, committer)
        }

      try {
        // On failure the writer is aborted, and it is closed in every case. commit's result
        // becomes the task's single output.
        Utils.tryWithSafeFinallyAndFailureCallbacks(block = {
          // Execute the task to write rows out and commit the task.
          while (iterator.hasNext) {
            dataWriter.write(iterator.next())
          }
          Iterator.single(dataWriter.commit())
        })(catchBlock = {
          // If there is an error, abort the task
          dataWriter.abort()
        }, finallyBlock = {
          dataWriter.close()
        })
      } catch {
        case t: Throwable =>
          // DBR Metric
          recordFileWriteFailure(
            outputPath,
            committer.getClass.getName,
            dataWriter.getClass.getName,
            statsTrackers.map(_.getClass.getName),
            t,
            TaskContext.get.taskAttemptId().toInt & Integer.MAX_VALUE,
            outputWriterFactory.getFileExtension(taskAttemptContext))

          // Fatal errors are rethrown unwrapped. Existing output files become
          // TaskOutputFileAlreadyExistException, and any other error becomes a SparkException.
          if (Utils.isFatalError(t)) {
            throw t
          }

          throw t match {
            // Only wrap non fatal errors.
            case _: FileAlreadyExistsException => new TaskOutputFileAlreadyExistException(t)
            case _ => new SparkException("Task failed while writing rows.", t)
          }
      }
    }
  }

  override protected def withNewChildInternal(newChild: SparkPlan): WriteRowsToFilesExec =
    copy(child = newChild)
}
