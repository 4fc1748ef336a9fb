package com.nortevik.sql.io.memcache

import java.io.File
import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import org.apache.commons.io.FileUtils
import org.apache.hadoop.fs.Path
import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.spark.internal.io.FileNameSpec
import org.apache.spark.sql.execution.datasources.SQLHadoopMapReduceCommitProtocol
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The memcache format keeps written rows as column batches in the JVM, reads them back as such,
 * and forgets them on cleanup; the program's sessions find it by its short name, as the services
 * file registers it. Its entries are keyed by the path each writer is given, so the files are
 * written in place, as the runtime's own commit protocol does.
 */
class MemCacheFileFormatSuite {

  @Test
  def writesAndReadsBackTheCachedBatches(): Unit = {
    val dir = Files.createTempDirectory("memcache").toFile
    val spark = DatabricksTestSession.startWithWarehouse("local[1]", "MemCacheFileFormatSuite",
      "spark.sql.sources.commitProtocolClass" -> classOf[InPlaceCommitProtocol].getName)
    try {
      val path = new File(dir, "t").getPath
      val format = "memcache"
      spark.range(0, 100).selectExpr("id", "id * 2 AS twice").coalesce(1)
        .write.format(format).option("batchSize", "16").save(path)
      assertFalse(MemCacheFileFormat.cached.isEmpty)

      val read = spark.read.format(format).load(path)
      assertEquals(100L, read.count())
      assertEquals(2L * 4950, read.selectExpr("sum(twice)").head.getLong(0))

      MemCacheFileFormat.cleanup()
      assertTrue(MemCacheFileFormat.cached.isEmpty)
    } finally {
      spark.stop()
      FileUtils.deleteDirectory(dir)
    }
  }
}

/** Gives each task its final file path, so that nothing is renamed on commit. */
class InPlaceCommitProtocol(jobId: String, path: String, dynamicPartitionOverwrite: Boolean)
  extends SQLHadoopMapReduceCommitProtocol(jobId, path, dynamicPartitionOverwrite) {

  override def newTaskTempFile(
      taskContext: TaskAttemptContext,
      dir: Option[String],
      spec: FileNameSpec): String = {
    val split = taskContext.getTaskAttemptID.getTaskID.getId
    new Path(path, f"${spec.prefix}part-$split%05d-$jobId${spec.suffix}").toString
  }
}
