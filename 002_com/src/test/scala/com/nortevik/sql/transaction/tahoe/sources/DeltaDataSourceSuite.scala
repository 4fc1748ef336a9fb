/*
 * Checks each batch save mode of the delta format against a read of the same path, and that a
 * streaming write keeps the partition columns it was given. Only writes that change the table add
 * a commit to its log. So the snapshot's version, 2 here, counts the save, the append and the
 * overwrite. It leaves out the ignored write and the rejected one.
 */
package com.nortevik.sql.transaction.tahoe.sources

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaAnalysisException, DeltaLog}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.streaming.Trigger

/**
 * Writes and reads of a table through the data source, each write a commit of the log.
 */
class DeltaDataSourceSuite {

  private val format = "delta"

  @Test
  def writesAndReadsThroughTheLog(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // The child "t" of a fresh temp directory does not exist yet, so the first save creates the
    // table there.
    val path = new File(Files.createTempDirectory("delta-source").toFile, "t").getPath
    def read(): Set[Long] =
      spark.read.format(format).load(path).collect().map(_.getLong(0)).toSet

    spark.range(3).write.format(format).save(path)
    assertEquals(Set(0L, 1L, 2L), read())
    spark.range(3, 5).write.format(format).mode("append").save(path)
    assertEquals(Set(0L, 1L, 2L, 3L, 4L), read())
    spark.range(10, 12).write.format(format).mode("overwrite").save(path)
    assertEquals(Set(10L, 11L), read())
    // The table already exists, so "ignore" writes nothing and the rows stay those of the
    // overwrite.
    spark.range(20, 21).write.format(format).mode("ignore").save(path)
    assertEquals(Set(10L, 11L), read())

    // With no mode given, a save to an existing table fails instead of adding a commit.
    val e = assertThrows(classOf[DeltaAnalysisException],
      () => spark.range(1).write.format(format).save(path))
    assertTrue(e.getMessage.contains("already exists"))
    val snapshot = DeltaLog.forTable(spark, path).update()
    // Version 0 is the first save, 1 the append and 2 the overwrite.
    assertEquals(2L, snapshot.version)
    assertEquals(Seq("id"), snapshot.schema.fieldNames.toSeq)

    val missing = new File(Files.createTempDirectory("delta-source").toFile, "none").getPath
    // A path with no log under it fails when the read is analysed, before any query runs.
    assertThrows(classOf[DeltaAnalysisException],
      () => spark.read.format(format).load(missing))
  }

  @Test
  def aStreamingWriteKeepsItsPartitionColumns(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("delta-sink").toFile
    val source = new File(dir, "source").getPath
    val sink = new File(dir, "sink").getPath
    // The column p is id % 2, so the source's four rows fall into p values 0 and 1.
    spark.range(4).selectExpr("id", "id % 2 AS p").write.format(format).save(source)
    // AvailableNow processes what is already in the source and then stops, so awaitTermination
    // returns once the sink holds all four rows.
    spark.readStream.format(format).load(source)
      .writeStream.format(format).partitionBy("p")
      .option("checkpointLocation", new File(dir, "checkpoint").getPath)
      .trigger(Trigger.AvailableNow()).start(sink).awaitTermination()
    assertEquals(Seq("p"), DeltaLog.forTable(spark, sink).update().metadata.partitionColumns)
  }
}
