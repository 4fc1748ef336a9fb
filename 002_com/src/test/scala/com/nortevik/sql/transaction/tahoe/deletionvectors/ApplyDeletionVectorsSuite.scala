package com.nortevik.sql.transaction.tahoe.deletionvectors

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.{DeltaLog, DeltaOperations}
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, Metadata, Protocol}
import com.nortevik.sql.transaction.tahoe.storage.dv.DeletionVectorStoreEdge
import com.nortevik.sql.transaction.tahoe.util.BitmapFilter
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{SaveMode, SparkSession}

/**
 * Reads of a table whose files carry deletion vectors, in a session of the runtime: the rows the
 * deletion vectors mark deleted are left out, and the deletion vectors are read through the
 * caches when the cache setting is on.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ApplyDeletionVectorsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "ApplyDeletionVectorsSuite",
      "spark.databricks.delta.deletionVectors.memCache.maxSizePerCore" -> "1048576",
      "spark.databricks.delta.deletionVectors.diskCache.maxSize" -> "1048576")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /**
   * A table of ids 0 to 9 in two files, ids 0 to 4 and 5 to 9, whose first file has a deletion
   * vector, written to a file, marking its rows 0 and 1 (ids 0 and 1) deleted.
   */
  private def tableWithDeletionVector(): (DeltaLog, AddFile) = {
    val dir = Files.createTempDirectory("dvread").toFile.getPath
    val deltaLog = DeltaLog.forTable(spark, dir)
    val txn = deltaLog.startTransaction()
    val metadata = Metadata(schemaString = spark.range(1).schema.json,
      configuration = Map("delta.enableDeletionVectors" -> "true"))
    txn.updateMetadata(metadata)
    val files = txn.writeFiles(spark.range(0, 10, 1, 2).toDF())
    txn.commit(Protocol(3, 7) +: metadata +: files, DeltaOperations.Write(SaveMode.Append))

    val first = files.minBy(_.path)
    val store = DeletionVectorStoreEdge.createInstance(deltaLog.newDeltaHadoopConf())
    val (writer, id) = BitmapFilter.createWriter(store, store.pathWithFileSystem(deltaLog.dataPath))
    val dv = try {
      val bitmap = RoaringBitmapArray(0L, 1L)
      BitmapFilter.storeSerializedBitmap(writer, id,
        bitmap.serializeAsByteArray(RoaringBitmapArrayFormat.Portable), bitmap.cardinality, "")
    } finally writer.close()
    val (withDv, removed) = first.removeRows(spark, dv, updateStats = true)
    deltaLog.startTransaction().commit(Seq(removed, withDv), DeltaOperations.Delete(Nil))
    (deltaLog, withDv)
  }

  private def ids(deltaLog: DeltaLog): Seq[Long] =
    spark.read.format("delta").load(deltaLog.dataPath.toString).collect().map(_.getLong(0))
      .toSeq.sorted

  @Test
  def rowsMarkedDeletedAreLeftOutOfReadsAndRewrites(): Unit = {
    val (deltaLog, _) = tableWithDeletionVector()
    assertEquals(2L to 9L, ids(deltaLog))
    // DELETE rewrites the file with the deletion vector from the rows it reads.
    spark.sql(s"DELETE FROM delta.`${deltaLog.dataPath}` WHERE id = 3")
    assertEquals((2L to 9L).filter(_ != 3L), ids(deltaLog))
  }

  @Test
  def aSecondReadOfADeletionVectorComesFromTheCache(): Unit = {
    val (deltaLog, withDv) = tableWithDeletionVector()
    spark.conf.set("spark.databricks.io.cache.enabled", "true")
    try {
      assertEquals(2L to 9L, ids(deltaLog))
      val dvFile = withDv.deletionVector.absolutePath(deltaLog.dataPath)
      assertTrue(dvFile.getFileSystem(deltaLog.newDeltaHadoopConf()).delete(dvFile, false))
      assertEquals(2L to 9L, ids(deltaLog))
    } finally {
      spark.conf.unset("spark.databricks.io.cache.enabled")
    }
  }
}
