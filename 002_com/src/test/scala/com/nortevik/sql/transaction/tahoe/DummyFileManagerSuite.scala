package com.nortevik.sql.transaction.tahoe

import java.nio.file.Files

import com.nortevik.spark.util.CloudUtils
import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.{FileSystem, Path}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * The dummy files that the log writes on AWS, through [[DummyFileManager]].
 */
class DummyFileManagerSuite {

  /** The cloud is read from the SparkContext's conf, so each test runs on a context of its own. */
  private def awsSession(): SparkSession = DatabricksTestSession.startWithWarehouse(
    "local[1]", "DummyFileManagerSuite", CloudUtils.CLOUD_PROVIDER_KEY -> "AWS")

  @Test
  def writesMissingDummyFilesOnAwsOnce(): Unit = {
    val spark = awsSession()
    try {
      spark.conf.set(DeltaSQLConf.DUMMY_FILE_MANAGER_NUM_OF_FILES.key, "3")
      val dir = new Path(Files.createTempDirectory("dummy-files").toUri)
      val fs = FileSystem.getLocal(spark.sessionState.newHadoopConf())
      new DummyFileManager(spark, fs, dir).writeDummyFilesIfNecessary()
      val names = fs.listStatus(dir).map(_.getPath.getName).sorted.toSeq
      assertEquals(Seq(".dummy-0", ".dummy-1", ".dummy-2"), names)

      // With every file there, a new manager writes nothing, even after one is gone.
      val manager = new DummyFileManager(spark, fs, dir)
      fs.delete(new Path(dir, ".dummy-0"), false)
      manager.writeDummyFilesIfNecessary()
      assertFalse(fs.exists(new Path(dir, ".dummy-0")))
    } finally {
      spark.conf.unset(DeltaSQLConf.DUMMY_FILE_MANAGER_NUM_OF_FILES.key)
      spark.stop()
    }
  }

  @Test
  def commitsOnAwsWriteTheDummyFilesIntoTheLog(): Unit = {
    val spark = awsSession()
    try {
      spark.conf.set(DeltaSQLConf.DUMMY_FILE_MANAGER_NUM_OF_FILES.key, "2")
      val dir = Files.createTempDirectory("dummy-commit").toFile.getPath
      spark.range(3).write.format("delta").save(dir)
      val log = new Path(dir, "_delta_log")
      val fs = log.getFileSystem(spark.sessionState.newHadoopConf())
      assertTrue(fs.exists(new Path(log, ".dummy-0")))
      assertTrue(fs.exists(new Path(log, ".dummy-1")))
    } finally {
      spark.conf.unset(DeltaSQLConf.DUMMY_FILE_MANAGER_NUM_OF_FILES.key)
      spark.stop()
    }
  }
}
