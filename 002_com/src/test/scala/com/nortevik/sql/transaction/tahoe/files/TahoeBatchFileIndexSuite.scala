/*
 * Builds a table in two writes, keeps only the files the second write added, and reads through a
 * batch file index over just those files. The read shows that only the given files' rows come back
 * and that the index size is the sum of their sizes. The session is created and stopped within the
 * single test.
 */
package com.nortevik.sql.transaction.tahoe.files

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaParquetFileFormat}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkConf
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.execution.datasources.HadoopFsRelation

/**
 * Reads of a table through an index over a batch of its files.
 */
class TahoeBatchFileIndexSuite {

  @Test
  def readsOnlyTheGivenFiles(): Unit = {
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[1]")
      .setAppName("TahoeBatchFileIndexSuite")
      .set("spark.ui.enabled", "false"))
    try {
      val path = new File(Files.createTempDirectory("batch-index").toFile, "t").getPath
      spark.range(3).write.format("delta").save(path)
      val deltaLog = DeltaLog.forTable(spark, path)
      // Paths of the first write's files, used to pick out the files the append added.
      val firstFiles = deltaLog.update().allFiles.collect().map(_.path).toSet
      spark.range(3, 5).write.format("delta").mode("append").save(path)
      val snapshot = deltaLog.update()
      val appended = snapshot.allFiles.collect().toSeq.filterNot(f => firstFiles(f.path))

      val index = new TahoeBatchFileIndex(
        spark, "add", appended, deltaLog, deltaLog.dataPath, snapshot)
      // A relation built by hand over the index, with the snapshot's schema and a Parquet file
      // format made from its metadata.
      val relation = new HadoopFsRelation(
        index,
        partitionSchema = index.partitionSchema,
        dataSchema = snapshot.metadata.schema,
        bucketSpec = None,
        fileFormat = new DeltaParquetFileFormat(snapshot.metadata),
        options = Map.empty)(spark)
      val rows = spark.baseRelationToDataFrame(relation).collect().map(_.getLong(0))

      // Only ids 3 and 4 of the appended files come back; ids 0 to 2 of the first write are not
      // read.
      assertEquals(Set(3L, 4L), rows.toSet)
      assertEquals(appended.map(_.size).sum, index.sizeInBytes)
    } finally {
      spark.stop()
    }
  }
}
