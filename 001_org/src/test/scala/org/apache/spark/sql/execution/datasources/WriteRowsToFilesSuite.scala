/*
 * Plans a hand-built write node in a session from the start. It then runs the exec node's
 * writeFiles under a new execution id with a Hadoop commit protocol, and reads the output back as
 * Parquet. The input has three rows, partitioned by a string column whose values are a, empty and
 * a. The test checks which partition directories are returned and created, and that the empty
 * value reads back as null.
 */
package org.apache.spark.sql.execution.datasources

import java.io.File
import java.nio.file.Files
import java.util.UUID

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat

/**
 * The "write rows to files" node planned by its strategy in the start's sessions: rows go to partition directories, and an
 * empty partition value becomes the default (null) partition.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class WriteRowsToFilesSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("WriteRowsToFilesSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def writesPartitionDirectoriesWithEmptyValuesAsNull(): Unit = {
    // A stable identifier is needed to import the session's implicits, which the var spark is not.
    val session = spark
    import session.implicits._
    val out = new File(Files.createTempDirectory("writeRows").toFile, "out").getPath
    val child = Seq((1, "a"), (2, ""), (3, "a")).toDF("i", "s").queryExecution.analyzed
    // Binds the child's two output attributes so they can be handed to the write node.
    val Seq(i, s) = child.output
    val write =
      WriteRowsToFiles(child, new ParquetFileFormat, Map.empty, out, Seq(s), Seq(i), None, Nil)

    val qe = spark.sessionState.executePlan(write)
    // The strategy has turned the logical node into its exec node; .get fails the test if it did
    // not.
    val exec = qe.executedPlan.collectFirst { case w: WriteRowsToFilesExec => w }.get
    val committer = new SQLHadoopMapReduceCommitProtocol(UUID.randomUUID().toString, out)
    // writeFiles runs inside a new execution id scope, as SQL jobs do, and returns the partition
    // directories written.
    val partitions = SQLExecution.withNewExecutionId(qe) {
      exec.writeFiles(committer, Nil, spark.sessionState.newHadoopConf())
    }

    // Rows a, empty and a give two partitions: s=a, and the default partition for the empty value.
    assertEquals(Set("s=a", "s=__HIVE_DEFAULT_PARTITION__"), partitions)
    assertTrue(new File(out, "s=__HIVE_DEFAULT_PARTITION__").isDirectory)
    val back = spark.read.parquet(out)
    assertEquals(3L, back.count())
    // Only the row with the empty value reads back as null.
    assertEquals(1L, back.filter("s is null").count())
  }
}
