/*
 * Runs a filtered scan through a file index opened on a transaction of a freshly written two-file
 * table, then checks what the index recorded. The test builds the relation over the index by hand
 * and queries it with a filter on id. It then reads back the files and data filters the index
 * stored, its input-file list and its size, and compares them with the transaction's snapshot.
 */
package com.nortevik.sql.transaction.tahoe.commands.merge

import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.DeltaLog
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, DatasetEdge, SparkSession}
import org.apache.spark.sql.execution.datasources.{HadoopFsRelation, LogicalRelation}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StructType

/**
 * The file index that a low-shuffle MERGE scans its target through, to learn which files the scan
 * read.
 */
class TahoeFileIndexStoringMatchedFilesSuite {

  /**
   * Builds or reuses a local session with two worker threads and the web UI off; the test never
   * stops it.
   */
  private def session(): SparkSession = DatabricksSparkSession.getOrCreate(new SparkConf()
    .setMaster("local[2]")
    .setAppName("TahoeFileIndexStoringMatchedFilesSuite")
    .set("spark.ui.enabled", "false"))

  @Test
  def aScanStoresTheFilesAndFiltersItMatched(): Unit = {
    val spark = session()
    val dir = Files.createTempDirectory("matched-files").toFile.getPath
    // repartition(2) spreads the ten ids over two files, which the input-file count at the end
    // expects.
    spark.range(10).repartition(2).write.format("delta").save(dir)
    val deltaLog = DeltaLog.forTable(spark, dir)
    val txn = deltaLog.startTransaction()
    val index = new TahoeFileIndexStoringMatchedFiles(
      spark, deltaLog, deltaLog.dataPath, txn, partitionFilters = Nil)
    // Nothing is recorded before a scan has run through the index.
    assertEquals(None, index.getLastMatchingFiles)

    // The partition schema is an empty StructType because the table was written without partition
    // columns.
    val relation = LogicalRelation(HadoopFsRelation(index, new StructType(),
      txn.snapshot.schema, None, deltaLog.fileFormat(txn.metadata), Map.empty)(spark))
    val rows = DatasetEdge.ofRows(spark, relation).filter(col("id") < 3).collect()

    assertEquals(Set(0L, 1L, 2L), rows.map(_.getLong(0)).toSet)
    // With no partition filters, the files recorded equal every file of the snapshot, even though
    // the query filters on id.
    assertEquals(Some(txn.snapshot.allFiles.collect().toSet),
      index.getLastMatchingFiles.map(_.toSet))
    assertTrue(index.getLastDataFilters.exists(_.references.exists(_.name == "id")),
      index.getLastDataFilters.toString)
    assertEquals(2, index.inputFiles.length)
    assertEquals(txn.snapshot.sizeInBytes, index.sizeInBytes)
  }
}
