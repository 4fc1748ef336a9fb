package com.nortevik.photon

import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.TaskAttemptContext

import org.apache.spark.internal.io.FileCommitProtocol
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtils
import org.apache.spark.sql.catalyst.catalog.ExternalCatalogUtilsEdge._
import org.apache.spark.sql.catalyst.expressions.{AttributeSeq, UnsafeProjection}
import org.apache.spark.sql.execution.datasources.{ExecutedWriteSummary, PartitioningUtils}
import org.apache.spark.sql.execution.datasources.{WriteJobDescription, WriteTaskResult, WriteTaskStatsTracker}
import org.apache.spark.sql.execution.datasources.WriteTaskStatsTrackerEdge._
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * This class abstracts file writes and metrics collection to be done in the native side.
 *
 * The functions to be called from the native side are: initialize, startNewPartition,
 * openNewFile, closeCurrentFile and commit.
 */
class NativeDataWriter {

  private val startTimeMs: Long = System.currentTimeMillis

  private var description: WriteJobDescription = _
  private var committer: FileCommitProtocol = _
  private var taskAttemptContext: TaskAttemptContext = _
  private var fileCounter: Int = 0
  private var currentFileStream: Option[NativeOutputStream] = None
  private var currentFilePath: Option[Path] = None

  private var partitioning: Option[Partitioning] = None
  private var currentPartitionDirectory: Option[String] = None
  private val updatedPartitions = collection.mutable.Set[String]()

  private var statsTrackers: Seq[WriteTaskStatsTracker] = _

  object DeltaStatistics {
    /**
     * Maps a column type to the types of its Delta statistics columns.
     */
    def flattenDeltaStatisticsSchema(dataType: DataType): Seq[DataType] = dataType match {
      // Each of these types maps to three stats columns: two of the column's own type and one
      // LongType.
      case _: NumericType | StringType | DateType | TimestampType =>
        Seq(dataType, dataType, LongType)
      // Struct fields are flattened recursively, so a nested field adds columns in place rather
      // than adding a struct column.
      case StructType(fields) =>
        fields.flatMap(f => flattenDeltaStatisticsSchema(f.dataType))
      case _: ArrayType | _: MapType | _: BooleanType | BinaryType => Seq(LongType)
      case _: UserDefinedType[_] => Seq(LongType)
      // An unsupported type fails when the schema is built, which is the first closeCurrentFile of
      // the writer.
      case _ => throw new IllegalArgumentException(
        s"The Photon Parquet writer does not support $dataType type yet."
      )
    }

    private val schema: Seq[DataType] =
      // The object is created lazily on first use, so this reads description only then.
      // closeCurrentFile checks initialization before that first use, so description is set by
      // then. The leading LongType is followed by each data column's stats types. For example,
      // columns (a INT, b STRING) give Long, Int, Int, Long, String, String, Long, which is seven
      // vectors.
      LongType +: description.dataColumns.flatMap(c => flattenDeltaStatisticsSchema(c.dataType))

    private val converter = new FromNativeColumnBatchConverter()
    /**
     * One batch is reused for every file. The row returned by toInternalRow is backed by it and
     * holds valid values only until the next call.
     */
    private val batch = new ColumnarBatch(schema.map(new PhotonColumnVector(_)).toArray)

    def toInternalRow(deltaStatsPtr: Long): InternalRow = {
      converter.fromNative(deltaStatsPtr, batch)
      // Both zero rows and more than one row are rejected.
      if (batch.numRows() != 1) {
        throw new IllegalArgumentException(
          "Expected a single row in the Delta statistics batch."
        )
      }

      batch.getRow(0)
    }
  }

  private case class Partitioning(description: WriteJobDescription) {
    // Callers must construct this only for partitioned writes. initialize guards this with
    // partitionColumns.nonEmpty.
    if (description.partitionColumns.isEmpty) {
      throw new IllegalStateException("Not partitioned.")
    }

    private val schema = AttributeSeq(description.partitionColumns).toStructType
    private val valuesBatch = new ColumnarBatch(
      schema.map(t => new PhotonColumnVector(t.dataType)).toArray
    )
    private val nativeBatchConverter = new FromNativeColumnBatchConverter()

    private val pathProjection = {
      val partitionColumns = description.partitionColumns
      val timezone = description.timeZoneId
      val partitionPathExpression = ExternalCatalogUtils.generatePartitionPathExpression(
        partitionColumns.map(c => c.name -> c),
        timezone
      )

      // This yields a single string column holding the partition directory fragment built from all
      // partition columns. Timestamp values are rendered in the job's time zone.
      UnsafeProjection.create(Seq(partitionPathExpression), partitionColumns)
    }

    def getPartitionValuesAsInternalRow(partitionValuesPtr: Long): InternalRow = {
      nativeBatchConverter.fromNative(
        partitionValuesPtr,
        valuesBatch
      )
      // An empty batch is rejected. If there are extra rows, only the first is used.
      if (valuesBatch.numRows() <= 0) {
        throw new IllegalStateException("Partition values batch is empty.")
      }

      valuesBatch.getRow(0)
    }

    def getPath(partitionValues: InternalRow): String = {
      val unsafePartitionValues = pathProjection.apply(partitionValues)
      unsafePartitionValues.getString(0)
    }
  }

  /**
   * Initializes the native writer after the constructor has been called.
   */
  def initialize(
      description: WriteJobDescription,
      taskAttemptContext: TaskAttemptContext,
      committer: FileCommitProtocol): Unit = {
    // initialize may run only once. A second call fails, even with the same arguments.
    if (this.description != null || this.taskAttemptContext != null || this.committer != null) {
      throw new IllegalStateException("NativeDataWriter was already initialized.")
    }
    this.description = description
    this.taskAttemptContext = taskAttemptContext
    this.committer = committer
    this.statsTrackers = description.statsTrackers.map(_.newTaskInstance())

    // Initialize the partitioning only on non-empty partitioned writes. Setting this to a
    // defined value also denotes that it's a dynamic partitioned write.
    if (description.partitionColumns.nonEmpty) {
      partitioning = Some(new Partitioning(description))
    }

    // This fails if any of the three arguments was null.
    checkInitialized()
  }

  /**
   * Opens and starts writing a new partition.
   *
   * @param partitionValuesPtr A pointer to a single-row ColumnarBatch with the partition values.
   */
  def startNewPartition(partitionValuesPtr: Long): Unit = {
    checkInitialized()
    partitioning match {
      case Some(p: Partitioning) =>
        val partitionValuesRow = p.getPartitionValuesAsInternalRow(partitionValuesPtr)
        val partitionDirectory = p.getPath(partitionValuesRow)
        // The set records each directory once, even if the same partition is started again.
        updatedPartitions.add(partitionDirectory)
        currentPartitionDirectory = Some(partitionDirectory)
        // File numbering restarts in every partition.
        fileCounter = 0

        // The row is copied because valuesBatch is overwritten by the next startNewPartition.
        statsTrackers.foreach(_.newPartition(partitionValuesRow.copy()))
      case _ =>
        throw new IllegalStateException(
          "startNewPartition was called on a non-partitioned writer.")
    }
  }

  /**
   * Opens a new file, that could be a new partition or a bucket in a bucketed write.
   * The statistics tracker will be notified about this new file.
   *
   * @return The NativeOutputStream to write the new file's data.
   */
  def openNewFile(): NativeOutputStream = {
    checkInitialized()
    // A partitioned write needs startNewPartition before its first file. An unpartitioned write
    // never has a directory, so it uses the None branch below.
    if (partitioning.isDefined && currentPartitionDirectory.isEmpty) {
      throw new IllegalStateException(
        "Trying to create a file in a dynamically partitioned write before starting a partition."
      )
    }

    // A counter of 7 gives ".c007" followed by the writer's extension. Values above 999 simply
    // grow to four digits.
    val ext = f".c$fileCounter%03d" +
      description.outputWriterFactory.getFileExtension(taskAttemptContext)

    val currentPath: String = currentPartitionDirectory match {
      case None =>
        committer.newTaskTempFile(taskAttemptContext, None, ext)
      case Some(dir) =>
        // The directory fragment is parsed back into a spec so that custom locations can be looked
        // up by partition values.
        val partSpec = PartitioningUtils.parsePathFragment(dir)
        description.customPartitionLocations.get(partSpec) match {
          case None =>
            committer.newTaskTempFile(taskAttemptContext, Some(dir), ext)
          case Some(customDir) =>
            // A custom location bypasses the staging directory layout and gets an absolute path
            // from the committer.
            committer.newTaskTempFileAbsPath(taskAttemptContext, customDir, ext)
        }
    }

    val file = new Path(currentPath)
    currentFilePath = Some(file)
    val fs = file.getFileSystem(taskAttemptContext.getConfiguration)
    // Passing false for overwrite makes creation fail if the file already exists.
    val outputStream = fs.create(file, false)
    val nativeOutputStream = new NativeOutputStream(outputStream)
    currentFileStream = Some(nativeOutputStream)

    // The counter is incremented only after the file was created, so a failed create does not skip
    // a number.
    fileCounter += 1

    statsTrackers.foreach(_.newFile(currentPath))
    nativeOutputStream
  }

  /**
   * Closes the current open file and updates the statistics tracker with the Delta statistics
   * of the file. It also verifies that the state of the NativeDataWriter and the native
   * side are in sync during this process.
   *
   * @param numBytes The number of bytes written to the current file, as seen by the native side.
   * @param numRows The number of rows written to the current file, as seen by the native side.
   * @param deltaStatsPtr A pointer to a single-row batch with the Delta statistics of the file.
   */
  def closeCurrentFile(
      numBytes: Long,
      numRows: Long,
      deltaStatsPtr: Long): Unit = {
    checkInitialized()
    if (currentFileStream.isEmpty || currentFilePath.isEmpty) {
      throw new IllegalStateException("No file was opened by the native side.")
    }
    // The native side must close the stream before calling this.
    if (!currentFileStream.get.isClosed) {
      throw new IllegalStateException("The stream was not yet closed by the native side.")
    }
    // currentFilePath is kept, so getCurrentFile still names the last file after it is closed.
    currentFileStream = None

    val deltaStatsRow = DeltaStatistics.toInternalRow(deltaStatsPtr)
    statsTrackers.foreach(_.newRows(deltaStatsRow))

    // TODO. Validate that the number of rows and bytes between the Photon and Spark sides match.
    // For now the Spark side assumes that the values from the Photon side are correct.
  }

  /**
   * Commits the writes performed by this native data writer, and returns the write summary.
   *
   * @return A summary of the changes written by this writer.
   */
  def commit(): WriteTaskResult = {
    checkInitialized()
    // The commit duration is measured and passed to each tracker's final stats.
    val (commitMsg, commitTime) = Utils.timeTakenMs(committer.commitTask(taskAttemptContext))

    val summary = ExecutedWriteSummary(
      updatedPartitions = updatedPartitions.toSet,
      stats = statsTrackers.map(_.getFinalStats(commitTime))
    )

    WriteTaskResult(commitMsg, summary)
  }

  /**
   * Aborts the writes of this task through the commit protocol.
   */
  def abort(): Unit = {
    checkInitialized()
    committer.abortTask(taskAttemptContext)
  }

  /**
   * Returns the name of the current underlying Parquet file that was written
   * to.
   */
  def getCurrentFile: String = currentFilePath match {
      case Some(value) =>
        value.getName

      // This situation should be avoided. It happens when getCurrentFile() on
      // Spark is called before opening a file.
      case None =>
        throw new IllegalStateException("File path not set. NativeDataWriter should call " +
          "`openNewFile()` first")
    }

  private def checkInitialized(): Unit = {
    if (description == null) {
      throw new IllegalStateException(
        "NativeDataWriter was not initialized correctly. Missing WriteJobDescription.")
    }
    if (taskAttemptContext == null) {
      throw new IllegalStateException(
        "NativeDataWriter was not initialized correctly. Missing TaskAttemptContext.")
    }
    if (committer == null) {
      throw new IllegalStateException(
        "NativeDataWriter was not initialized correctly. Missing FileCommitProtocol.")
    }
  }
}
