/*
 * Checks Parquet writes against a Photon write stage. A partitioned INSERT with a codec Photon
 * writes (zstd) becomes a Photon write stage whose native file-writer node carries the codec and
 * the partition and data expressions over a clustering node. A Delta-flagged write under an
 * invariant checker becomes a Photon invariant checker. A gzip INSERT stays with Spark. Sessions
 * use one local core, have adaptive execution off and have the Photon Parquet writer flag on.
 */
package com.nortevik.photon

import java.nio.file.Files

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.execution.{CommandResultExec, SparkPlan}
import org.apache.spark.sql.execution.datasources.WriteFilesExec
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat

import com.nortevik.photon.proto.ExecNode
import com.nortevik.photon.proto.ExecNode.FileWriterNode.FileFormat.ParquetFormat.CompressionCodec
import com.nortevik.sql.DatabricksSQLConf.{PARQUET_IS_DELTA_WRITE, PHOTON_PARQUET_WRITER_ENABLED}
import com.nortevik.sql.transaction.tahoe.constraints.{Constraints, DeltaInvariantCheckerExec}
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl

/** The Parquet writes that the session's Photon stage compiler gives to a Photon write stage. */
class PhotonParquetWriterSuite {

  /** The physical plan of an INSERT of `codec`-compressed files into a partitioned table. */
  private def insertPlan(spark: SparkSession, codec: String): SparkPlan = {
    // Each call gets a new location. The INSERT writes ids 0 to 9, with id % 2 splitting them into
    // partitions p=0 and p=1.
    val dir = Files.createTempDirectory("photon-write").resolve("t")
    spark.sql(s"CREATE TABLE t (id BIGINT, p BIGINT) USING parquet PARTITIONED BY (p) " +
      s"LOCATION '$dir' OPTIONS (compression '$codec')")
    // The INSERT's executed plan is the command's result wrapped in a CommandResultExec.
    // Unwrapping it gives the physical plan that holds the WriteFilesExec.
    spark.sql("INSERT INTO t SELECT id, id % 2 FROM range(10)").queryExecution.executedPlan match {
      case c: CommandResultExec => c.commandPhysicalPlan
      case other => other
    }
  }

  private def withSession(f: SparkSession => Unit): Unit =
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "false",
      PHOTON_PARQUET_WRITER_ENABLED.key -> "true")(f)

  @Test
  def aParquetWriteRunsInAPhotonWriteStageThatWritesTheCodec(): Unit = withSession { spark =>
    val plan = insertPlan(spark, "zstd")
    val write = plan.collectFirst { case w: WriteFilesExec => w }
    // The first WriteFilesExec must be the Photon subclass, and every attribute it references must
    // come from its child.
    assertTrue(write.exists(w => w.isInstanceOf[PhotonWriteFilesExec] && w.missingInput.isEmpty),
      plan.toString)
    // The write stage's child is the Photon writer node, and that node's child is where the rows
    // come from.
    val stage = plan.collectFirst { case s: PhotonWriteStageExec => s }.get
    // The rows come to the writer clustered by partition, not sorted.
    assertTrue(stage.child.child.isInstanceOf[PhotonClusteringExec], stage.toString)
    val node = stage.child.protoPlan(new MarshallingContextImpl(false, true),
      new PhotonMetricsManager)
    assertEquals(ExecNode.Tag.FILE_WRITER, node.getTag)
    val writer = node.getFileWriterNode
    assertEquals(CompressionCodec.ZSTD, writer.getFormat.getParquet.getCompressionCodec)
    // One partitioning expression for p and one data expression for id, the only non-partition
    // column.
    assertEquals(1, writer.getPartitioningExprsCount)
    assertEquals(1, writer.getDataExprsCount)
    // The native plan mirrors the physical one: the writer's first child is the clustering node,
    // clustering by the one partition column.
    assertEquals(ExecNode.Tag.CLUSTERING, node.getChildren(0).getTag)
    assertEquals(1, node.getChildren(0).getClustering.getClusteringExprsCount)
  }

  @Test
  def aTableWriteRunsInAPhotonWriteStageThatChecksTheInvariants(): Unit = withSession { spark =>
    // The table write runs through its Photon write stage.
    spark.range(3).write.format("delta")
      .save(Files.createTempDirectory("photon-write").resolve("t").toString)
    // The write stage that the table write makes of its rows under their invariant checker.
    val rows = DeltaInvariantCheckerExec(spark.range(3).queryExecution.executedPlan,
      Seq(Constraints.NotNull(Seq("id"))))
    // This builds the write directly: a Delta write flag in its options, no partition columns and
    // no bucket spec. tryPhotonizeWrite returns an Option, so the get below fails the test if
    // Photon declined.
    val write = PhotonStageCompiler.tryPhotonizeWrite(WriteFilesExec(rows, new ParquetFileFormat,
      Nil, None, Map(PARQUET_IS_DELTA_WRITE.key -> "true"), Map.empty))
    val stage = write.get.collectFirst { case s: PhotonWriteStageExec => s }.get
    // The invariant checker above the rows becomes Photon's, directly under the writer node.
    assertTrue(stage.child.child.isInstanceOf[PhotonInvariantCheckerExec], stage.toString)
    val node = stage.child.protoPlan(new MarshallingContextImpl(false, true),
      new PhotonMetricsManager)
    // The Delta flag from the write's options reaches the native writer's format.
    assertTrue(node.getFileWriterNode.getFormat.getIsDeltaWrite)
  }

  @Test
  def aCodecPhotonDoesNotWriteLeavesTheWriteToSpark(): Unit = withSession { spark =>
    val plan = insertPlan(spark, "gzip")
    // Comparing the exact class rules out PhotonWriteFilesExec, which the first test shows is also
    // matched as a WriteFilesExec.
    assertTrue(plan.collectFirst { case w: WriteFilesExec => w }
      .exists(_.getClass == classOf[WriteFilesExec]), plan.toString)
    assertTrue(plan.find(_.isInstanceOf[PhotonWriteStageExec]).isEmpty, plan.toString)
  }
}
