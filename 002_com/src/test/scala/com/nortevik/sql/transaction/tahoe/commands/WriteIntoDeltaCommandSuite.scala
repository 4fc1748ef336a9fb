/*
 * This test writes a ten-row range plan to a temp directory as parquet by building
 * `WriteIntoDeltaCommand` by hand. The command takes the analyzed plan as its query and the
 * executed plan as the child passed to `run`, together with a Hadoop commit protocol and an output
 * spec for the directory. The test first checks that parquet metadata gives
 * `DeltaParquetFileFormat`, then reads the files back as plain parquet to count the rows.
 */
package com.nortevik.sql.transaction.tahoe.commands

import java.nio.file.Files
import java.util.UUID

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaParquetFileFormat}
import com.nortevik.sql.transaction.tahoe.actions.{Format, Metadata}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.internal.io.FileCommitProtocol
import org.apache.spark.sql.execution.datasources.FileFormatWriter.OutputSpec

/**
 * A plan's rows written as the table's data files through [[WriteIntoDeltaCommand]].
 */
class WriteIntoDeltaCommandSuite {

  @Test
  def writesTheChildPlanAsParquetDataFiles(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("write-into-delta").toFile
    val deltaLog = DeltaLog.forTable(spark, dir.getPath)
    val df = spark.range(10).toDF("id")
    val metadata = Metadata(format = Format("parquet"), schemaString = df.schema.json)
    assertTrue(deltaLog.fileFormat(metadata).isInstanceOf[DeltaParquetFileFormat])

    // The executed physical plan, whose output attributes also make up the output spec.
    val child = df.queryExecution.executedPlan
    val hadoopConf = spark.sessionState.newHadoopConf()
    // A random UUID serves as the job id of the commit protocol that writes into `dir`.
    val committer = FileCommitProtocol.instantiate(
      "org.apache.spark.sql.execution.datasources.SQLHadoopMapReduceCommitProtocol",
      UUID.randomUUID().toString, dir.getPath)
    val command = WriteIntoDeltaCommand(
      query = df.queryExecution.analyzed,
      outputColumnNames = Seq("id"),
      outputSpec = OutputSpec(dir.getPath, Map.empty, child.output),
      deltaLog = deltaLog,
      metadata = metadata,
      partitionColExprIds = Nil,
      committer = committer,
      options = Map.empty,
      hadoopConf = hadoopConf,
      statsTrackers = Nil,
      overridingConfs = Map.empty)

    // `run` returns no rows.
    assertEquals(Nil, command.run(spark, child))
    assertTrue(dir.listFiles().exists(_.getName.endsWith(".parquet")))
    // Read as plain parquet, not through the Delta log, so the check counts the data files alone.
    assertEquals(10L, spark.read.parquet(dir.getPath).count())
  }
}
