/*
 * Checks DirectoryAtomicCommitProtocol and StartMarkerRefresher against the local file system. A
 * job's setupJob leaves a _started_<txnId> marker. A refresher with the job registered touches
 * that marker on each refreshOnce and counts refreshes and failures in two metrics. commitJob
 * removes the marker and writes a _committed_<txnId> file listing the written parts. A full
 * session write through this protocol checks the end state: no start marker, one commit file, and
 * part names carrying the transaction id.
 */
package com.nortevik.sql.transaction.directory

import java.nio.file.Files

import com.nortevik.spark.metrics.DatabricksMetrics
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.hadoop.mapreduce.JobID
import org.apache.hadoop.mapreduce.task.JobContextImpl
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkConf
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}
import org.apache.spark.util.threads.CapturedSparkThreadLocals

/**
 * Directory commits of a session of the runtime, and the refresher that keeps the start markers
 * of their running jobs fresh.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StartMarkerRefresherSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Stops any session left over from elsewhere, so the call below creates this suite's session
    // with its own conf.
    SparkSession.getDefaultSession.orElse(SparkSession.getActiveSession).foreach(_.stop())
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("StartMarkerRefresherSuite")
      .set("spark.ui.enabled", "false"))
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private val hadoopConf = new Configuration()

  private def fs: FileSystem = FileSystem.getLocal(hadoopConf)

  private def newDir(): String = Files.createTempDirectory("dacp").toFile.getPath

  private def names(dir: String, prefix: String): Seq[String] =
    fs.listStatus(new Path(dir)).map(_.getPath.getName).filter(_.startsWith(prefix)).toSeq

  private def setUp(job: DirectoryAtomicCommitProtocol): JobContextImpl = {
    val context = new JobContextImpl(hadoopConf, new JobID("test", 1))
    job.setupJob(context)
    context
  }

  @Test
  def aSessionWritesThroughDirectoryCommits(): Unit = {
    val dir = newDir() + "/out"
    // The protocol class is set for this write only and unset in finally, so later tests use the
    // default protocol.
    spark.conf.set("spark.sql.sources.commitProtocolClass",
      classOf[DirectoryAtomicCommitProtocol].getName)
    try {
      spark.range(5).repartition(2).write.parquet(dir)
    } finally {
      spark.conf.unset("spark.sql.sources.commitProtocolClass")
    }
    assertEquals(Nil, names(dir, "_started_"))
    val committed = names(dir, "_committed_")
    assertEquals(1, committed.size)
    val txnId = committed.head.stripPrefix("_committed_")
    val parts = names(dir, "part-")
    assertEquals(2, parts.size)
    // The id taken from the commit file name must appear as -tid-<id>- in every part name.
    assertTrue(parts.forall(_.contains(s"-tid-$txnId-")), parts.toString)
    val listed = scala.io.Source.fromFile(s"$dir/${committed.head}").mkString
    parts.foreach(p => assertTrue(listed.contains(p), listed))
    // range(5) sums to 0+1+2+3+4 = 10, so each row was written once and read back.
    assertEquals(10L, spark.read.parquet(dir).selectExpr("sum(id)").head().getLong(0))
  }

  @Test
  def refreshesTheStartMarkersOfRegisteredJobs(): Unit = {
    val dir = newDir()
    val job = new DirectoryAtomicCommitProtocol("job", dir)
    val context = setUp(job)
    val marker = new Path(dir, s"_started_${job.txnId}")
    // Setting the modification time to 1000 ms lets the test see a refresh move it later; -1
    // leaves the access time unchanged.
    fs.setTimes(marker, 1000L, -1L)
    val refreshCount = DatabricksMetrics.METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_COUNT
    val refreshed = refreshCount.getCount

    val refresher = new StartMarkerRefresher()
    refresher.register(job)
    // One registered job gives one refreshed marker, and the marker stays empty.
    assertEquals(1, refresher.refreshOnce())
    assertTrue(fs.getFileStatus(marker).getModificationTime > 1000L)
    assertEquals(0L, fs.getFileStatus(marker).getLen)
    assertTrue(refreshCount.getCount > refreshed)

    refresher.unregister(job)
    // After unregister the job is skipped, so nothing is refreshed.
    assertEquals(0, refresher.refreshOnce())
    job.commitJob(context, Nil)
    // Committing deletes the start marker and writes the committed file.
    assertFalse(fs.exists(marker))
    assertTrue(fs.exists(new Path(dir, s"_committed_${job.txnId}")))
  }

  @Test
  def aFailedRefreshIsCounted(): Unit = {
    val job = new DirectoryAtomicCommitProtocol("job", newDir())
    setUp(job)
    // Only the refresher of this test refreshes the job.
    DirectoryAtomicCommitProtocol.startMarkerRefresher.unregister(job)
    // The job's markers are replaced by one path under the scheme nofs, which has no file system,
    // so touching it fails.
    job.newStartMarkers.clear()
    job.newStartMarkers.put(new Path("nofs:/nowhere/_started_x"), CapturedSparkThreadLocals())
    val errors = DatabricksMetrics.METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_ERRORS.getCount
    val refresher = new StartMarkerRefresher()
    refresher.register(job)
    // The failure refreshes no marker and adds exactly one to the error metric.
    assertEquals(0, refresher.refreshOnce())
    assertEquals(errors + 1,
      DatabricksMetrics.METRIC_DIRECTORY_COMMIT_MARKER_TIMESTAMP_REFRESH_ERRORS.getCount)
    job.abortJob(new JobContextImpl(hadoopConf, new JobID("test", 1)))
  }

  @Test
  def anEmptyFileIsCreatedOrOverwritten(): Unit = {
    val marker = new Path(newDir(), "m")
    DirectoryAtomicCommitProtocolUtils.createOrOverwriteEmptyFile(fs, marker)
    fs.setTimes(marker, 1000L, -1L)
    // Called again on an existing file, it leaves zero length and a modification time newer than
    // 1000 ms.
    DirectoryAtomicCommitProtocolUtils.createOrOverwriteEmptyFile(fs, marker)
    assertEquals(0L, fs.getFileStatus(marker).getLen)
    assertTrue(fs.getFileStatus(marker).getModificationTime > 1000L)
  }
}
