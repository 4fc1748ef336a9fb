/*
 * Calls a DML helper directly along its deletion vector path. Each test builds a fresh two-file
 * table, opens a transaction and hands the helper touched files described by inline row-index
 * bitmaps. A hand-written delete context supplies names, query tags and metric hooks, and its
 * metrics object is read after the helper runs. The tests check that a partly matched file yields
 * one deletion vector action and its metrics, and that a fully matched replacement candidate is
 * removed instead. They also check the reason given when the session conf or the table property
 * turns deletion vectors off.
 */
package com.nortevik.sql.transaction.tahoe.commands.rowindexsets

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, DeletionVectorDescriptor, Metadata,
  Protocol}
import com.nortevik.sql.transaction.tahoe.commands.rowindexsets.RowIndexSetCommandHelper.{DMLContext,
  DMLMutableMetrics}
import com.nortevik.sql.transaction.tahoe.deletionvectors.{RoaringBitmapArray,
  RoaringBitmapArrayFormat}
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.DVsDisabledReason
import com.nortevik.sql.util.QueryTag
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.internal.config.ConfigEntryEdge.ConfigEntry
import org.apache.spark.sql.{SaveMode, SparkSession}
import org.apache.spark.sql.execution.metric.{SQLMetric, SQLMetrics}

/**
 * The deletion vector steps of a DML command on row index sets: the files a DELETE touched get
 * deletion vectors of their matched rows, and the command's metrics count them.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RowIndexSetCommandHelperSuite {

  /**
   * Shared by all tests; the PER_CLASS lifecycle lets the BeforeAll and AfterAll methods set and
   * stop it.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "RowIndexSetCommandHelperSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** A table of ids 0 to 9 in two files, with deletion vectors enabled or not. */
  private def newTable(enableDeletionVectors: Boolean): (DeltaLog, Seq[AddFile]) = {
    // A new temp directory on each call keeps the tests from sharing a log.
    val deltaLog = DeltaLog.forTable(spark, Files.createTempDirectory("rowidx").toFile.getPath)
    val txn = deltaLog.startTransaction()
    val metadata = Metadata(
      schemaString = spark.range(1).schema.json,
      configuration = Map("delta.enableDeletionVectors" -> enableDeletionVectors.toString))
    txn.updateMetadata(metadata)
    // range(0, 10, 1, 2) splits ids 0 to 9 over two partitions, so each of the two files holds
    // five rows.
    val files = txn.writeFiles(spark.range(0, 10, 1, 2).toDF())
    // The first commit carries the protocol, the metadata and the written files together.
    txn.commit(Protocol(3, 7) +: metadata +: files, DeltaOperations.Write(SaveMode.Append))
    (deltaLog, files)
  }

  /** The context of a DELETE writing deletion vectors. */
  private class DeleteContext extends DMLContext {
    override val actionType: String = "delete"
    override val opType: String = "delta.dml.delete"
    override val cdcType: String = "delete"
    /**
     * Metric hooks: the matched-row count is dropped, copied rows go to a local SQL metric, and
     * there is no metric for time spent writing deletion vectors.
     */
    override val dmlMetrics: DMLMutableMetrics = new DMLMutableMetrics() {
      private val copiedRows = SQLMetrics.createMetric(spark.sparkContext, "copied rows")
      override def setNumMatchedRows(matchedRows: Long): Unit = ()
      override def numCopiedRowsSQLMetric: SQLMetric = copiedRows
      override def writeDeletionVectorsTimeMsMetric: Option[SQLMetric] = None
    }
    override val FINDING_TOUCHED_FILES_MSG: String = "Delete: finding touched files"
    /**
     * Set to true, so touched files are expected to come back as deletion vector actions, as the
     * first test asserts.
     */
    override val shouldWriteDeletionVectors: Boolean = true
    override val disableOwUnpartitionedConfig: ConfigEntry[Boolean] =
      DeltaSQLConf.DELETE_NO_COMPACTION
    override def rewritingFilesMsg(numFilesToRewrite: Long): String =
      s"Delete: rewriting $numFilesToRewrite files"
    override val findingFilesQPLTag: QueryTag.QueryTag = QueryTag.DELTA_DELETE_FIND_TOUCHED_FILES
    override val rewritingQPLTag: QueryTag.QueryTag = QueryTag.DELTA_DELETE_REWRITE_FILES
  }

  /**
   * Serializes the given row indexes in portable format and stores the bytes inline in the
   * descriptor with the bitmap's cardinality.
   */
  private def rowIndexSet(rows: Long*): DeletionVectorDescriptor = {
    val bitmap = RoaringBitmapArray(rows: _*)
    DeletionVectorDescriptor.inlineInLog(
      bitmap.serializeAsByteArray(RoaringBitmapArrayFormat.Portable), bitmap.cardinality)
  }

  @Test
  def touchedFileGetsDeletionVectorAndMetricsCountIt(): Unit = {
    val (deltaLog, files) = newTable(enableDeletionVectors = true)
    val txn = deltaLog.startTransaction()
    val context = new DeleteContext
    val helper = new RowIndexSetCommandHelper(spark, txn, context)
    // Rows 0 and 1 of the first file are marked, and the file is not a full-replacement candidate,
    // so it is expected to stay in place under a deletion vector.
    val touched = TouchedFileWithRowIndexSets(
      files.head.path, files.head, rowIndexSet(0L, 1L), 2L, None, None,
      isFullReplacementCandidate = false)

    val actions = helper.processUnmodifiedData(Seq(touched), targetPlan = null)
    assertEquals(Nil, actions.addFiles)
    assertEquals(Nil, actions.removeFiles)
    assertEquals(1, actions.dvActions.size)
    val action = actions.dvActions.head
    assertEquals(files.head.path, action.oldFile.path)
    assertEquals(2L, action.newFile.deletionVector.cardinality)
    // No rows are copied, because the file keeps its other rows under the deletion vector instead
    // of having them written out.
    assertEquals(Some(0L), context.dmlMetrics.numCopiedRows)

    // update folds the actions into the metrics object, which is then copied into the SQL metric
    // map built for persistent deletion vectors.
    context.dmlMetrics.update(actions, isPartitioned = false, shouldWriteDeletionVectors = true)
    val metrics =
      RowIndexSetCommandHelper.createPersistentDeletionVectorsMetrics(spark.sparkContext)
    context.dmlMetrics.addAllToSqlMetricsMap(metrics)
    // The file has five rows and two are marked deleted, so the logical-rows metric below is 5 - 2
    // = 3, and its byte metric is the file's size.
    assertEquals(1L, metrics("numDeletionVectorsAdded").value)
    assertEquals(2L, metrics("numDeletionVectorRowsAddedInNewDVs").value)
    assertEquals(files.head.size, metrics("numBytesOfFilesWithDeletionVectorsAdded").value)
    assertEquals(3L, metrics("numLogicalRowsInFilesWithDeletionVectorsAdded").value)
  }

  @Test
  def fileWhoseRowsAllMatchIsRemoved(): Unit = {
    val (deltaLog, files) = newTable(enableDeletionVectors = true)
    val txn = deltaLog.startTransaction()
    val helper = new RowIndexSetCommandHelper(spark, txn, new DeleteContext)
    // numPhysicalRecords comes from the written file's stats; marking every index from 0 until it
    // makes all rows match.
    val numRows = files.head.numPhysicalRecords.get
    val touched = TouchedFileWithRowIndexSets(
      files.head.path, files.head, rowIndexSet(0L until numRows: _*), numRows, None, None,
      isFullReplacementCandidate = true)

    val actions = helper.processUnmodifiedData(Seq(touched), targetPlan = null)
    // A fully matched replacement candidate is removed whole, with no deletion vector action.
    assertEquals(Seq(files.head.path), actions.removeFiles.map(_.path))
    assertEquals(Nil, actions.dvActions)
  }

  @Test
  def deletionVectorsDisabledByCommandConfOrTableProperty(): Unit = {
    val conf = DeltaSQLConf.DELETE_USE_PERSISTENT_DELETION_VECTORS
    val withDVs = newTable(enableDeletionVectors = true)._1.update()
    val withoutDVs = newTable(enableDeletionVectors = false)._1.update()
    try {
      // With the command conf off, the table whose property enables deletion vectors still gets
      // the command-level reason.
      spark.conf.set(conf.key, "false")
      assertEquals(Some(DVsDisabledReason.DVS_IN_DML_COMMAND_DISABLED),
        RowIndexSetCommandHelper.persistentDeletionVectorsDisabledReason(spark, withDVs, conf))
      spark.conf.set(conf.key, "true")
      // With the conf on, the table whose property is false gets the table-property reason, and
      // the enabled table gets no reason at all.
      assertEquals(Some(DVsDisabledReason.DV_TABLE_PROPERTY_DISABLED),
        RowIndexSetCommandHelper.persistentDeletionVectorsDisabledReason(spark, withoutDVs, conf))
      assertEquals(None,
        RowIndexSetCommandHelper.persistentDeletionVectorsDisabledReason(spark, withDVs, conf))
    } finally {
      // Unset in finally so the conf does not leak into later tests.
      spark.conf.unset(conf.key)
    }
  }
}
