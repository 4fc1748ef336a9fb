/*
 * Tests Kd-tree clustering on Delta tables of a shared two-core local session. gridTable writes
 * 400 rows covering each (x, y) pair of a 20 by 20 grid exactly once. The tests cluster these
 * tables and use buildDecisionTreeExpression to see which leaf each row falls in. They check that
 * one constant column yields a single leaf and which column sets qualify for a Kd-tree. The last
 * test builds a tree by hand, round-trips it through the metadata serializer, tags files with
 * their leaf ids, commits them and classifies again.
 */
package com.nortevik.sql.io.skipping

import java.nio.file.Files

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import org.apache.hadoop.fs.Path
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.sql.functions.{col, countDistinct, spark_partition_id}

/**
 * Kd-tree clustering of incremental clustering, on Delta tables of a session of the runtime: the
 * rows of each leaf go to one partition, and the files a run writes are placed in the leaves of
 * the tree.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class KdTreeClusteringSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // Two cores, so the clustered rows can spread over more than one task.
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "KdTreeClusteringSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  /** A Delta table of 400 rows on a 20 x 20 grid of (x, y), written in `numFiles` files. */
  private def gridTable(numFiles: Int): String = {
    // For example, id 45 gives x 5 and y 2; repartition sets how many files the append writes.
    val dir = Files.createTempDirectory("kdtree").toFile.getPath
    spark.range(400).select((col("id") % 20).as("x"), (col("id") / 20).cast("long").as("y"))
      .repartition(numFiles).write.format("delta").mode(SaveMode.Append).save(dir)
    dir
  }

  private def table(dir: String): DataFrame = spark.read.format("delta").load(dir)

  @Test
  def eachLeafOfTheTreeGoesToAPartitionOfItsOwn(): Unit = {
    val dir = gridTable(numFiles = 2)
    val df = table(dir)
    // The root takes clusterTreeNodeId 0. The assertions below expect 4 partitions that each hold
    // exactly one leaf.
    val (clustered, tree) = KdTreeClustering.clusterDataframeByKdTreeClustering(
      DeltaLog.forTable(spark, dir), df, Seq("x", "y"), 4, Some(400L), clusterTreeNodeId = 0)

    assertEquals(0, tree.id)
    assertTrue(tree.isInstanceOf[KdTreeBinaryNode])
    // This expression evaluates, for each row, the id of the leaf that its x and y fall in, so the
    // partitioning can be checked from outside.
    val leafId = KdTreeClustering.buildDecisionTreeExpression(
      Seq(clustered("x"), clustered("y")), tree, KdTreeMetrics())
    val leavesByPartition = clustered
      .select(spark_partition_id().as("partition"), leafId.as("leaf"))
      .groupBy("partition").agg(countDistinct("leaf").as("leaves"))
      .collect()
    // There are 4 partitions holding rows, each with one distinct leaf, and the count of 400 shows
    // that no row was lost or duplicated.
    assertEquals(4, leavesByPartition.length)
    assertTrue(leavesByPartition.forall(_.getLong(1) == 1L))
    assertEquals(400L, clustered.count())
  }

  @Test
  def rowsThatNoColumnSeparatesMakeOneLeafOfAllThePartitions(): Unit = {
    val dir = Files.createTempDirectory("kdtree").toFile.getPath
    // x is 0 in every row, so no split value can separate the rows.
    spark.range(100).select((col("id") * 0).as("x")).write.format("delta").save(dir)
    val (_, tree) = KdTreeClustering.clusterDataframeByKdTreeClustering(
      DeltaLog.forTable(spark, dir), table(dir), Seq("x"), 3, None, clusterTreeNodeId = 5)

    tree match {
      case leaf: KdTreeLeafNode =>
        assertEquals(5, leaf.id)
        // The single leaf keeps id 5 and covers all 3 leaf ids, starting from 0.
        assertEquals(0, leaf.firstLeafId)
        assertEquals(3, leaf.leafIdCount)
      case other => fail(s"Expected one leaf, got $other")
    }
  }

  @Test
  def kdTreesClusterOnlyOrderedAtomicColumnsOfTheTable(): Unit = {
    val dir = Files.createTempDirectory("kdtree").toFile.getPath
    spark.sql("SELECT 1 AS i, 'a' AS s, array(1) AS a").write.format("delta").save(dir)
    val txn = DeltaLog.forTable(spark, dir).startTransaction()
    val conf = spark.sessionState.conf

    // "S" still matches column s under the session's case-insensitive name resolution. The array
    // column, an unknown name and an empty list are each refused.
    assertTrue(KdTreeClustering.shouldUseKdTree(Seq("i", "S"), txn, conf))
    assertFalse(KdTreeClustering.shouldUseKdTree(Seq("i", "a"), txn, conf))
    assertFalse(KdTreeClustering.shouldUseKdTree(Seq("missing"), txn, conf))
    assertFalse(KdTreeClustering.shouldUseKdTree(Nil, txn, conf))
  }

  @Test
  def filesArePlacedInTheLeavesOfTheTreeTheirRowsFallInto(): Unit = {
    // Two appends, one of x 0 to 9 and one of x 10 to 19, each coalesced to a single file.
    val dir = Files.createTempDirectory("kdtree").toFile.getPath
    // One file of the rows with x <= 9, one of the others.
    Seq(0L -> 10L, 10L -> 20L).foreach { case (start, end) =>
      spark.range(start, end).select(col("id").as("x")).coalesce(1)
        .write.format("delta").mode(SaveMode.Append).save(dir)
    }
    val log = DeltaLog.forTable(spark, dir)
    // Split on "9": files whose max x is 9 or less are expected in leaf 1 and the others in leaf 2
    // (see the check below). The serializer round trip must give back an equal tree.
    val tree = KdTreeBinaryNode(0, 0, "9",
      KdTreeLeafNode(1, 0)(10L), KdTreeLeafNode(2, 1)(10L))
    val stored = KdTreeMetadataSerializer.deserialize(KdTreeMetadataSerializer.serialize(tree))
    assertEquals(tree, stored)

    val classifier = new SimpleClassifier(log.startTransaction(), Seq("x"))
    // No file is tagged yet: they all are files of the root still to be clustered.
    val classified = classifier.classifyForOptimize(stored)
    assertEquals(2, classified.getIntersectingFilesCount)
    assertEquals(KdTreeNodeMetrics(0, 0L), classified.metrics)

    val files = log.update().allFiles.collect().toSeq
    val (_, tagged) = classifier.classifyAfterOptimize(classified, files, Nil)
    tagged.foreach { f =>
      val xs = spark.read.parquet(new Path(log.dataPath, f.path).toString)
        .collect().map(_.getLong(0))
      // The file with x 0 to 9 has max 9 and expects leaf "1"; the file with x 10 to 19 expects
      // "2".
      val expected = if (xs.max <= 9) "1" else "2"
      assertEquals(Some(expected), f.tag(AddFile.Tags.KD_TREE_NODE_ID))
    }
    assertEquals(Set(Some("1"), Some("2")), tagged.map(_.tag(AddFile.Tags.KD_TREE_NODE_ID)).toSet)

    // Once tagged, the files count in the metrics of their leaves.
    val txn = log.startTransaction()
    // The commit swaps the original files for their tagged copies, with dataChange false, as an
    // Optimize clustered on x.
    txn.commit(files.map(_.removeWithTimestamp(dataChange = false)) ++ tagged,
      com.nortevik.sql.transaction.tahoe.DeltaOperations.Optimize(Nil, Seq("x"), -1, false))
    // A new transaction sees the tagged files, so none is left at the root and each leaf counts
    // one file.
    val reclassified = new SimpleClassifier(log.startTransaction(), Seq("x"))
      .classifyForOptimize(KdTreeMetadataSerializer.deserialize(
        KdTreeMetadataSerializer.serialize(tree)))
    val leaves = reclassified.asInstanceOf[KdTreeBinaryNode]
    assertEquals(0, reclassified.getIntersectingFilesCount)
    assertEquals(1, leaves.leftChild.metrics.totalNumFiles)
    assertEquals(1, leaves.rightChild.metrics.totalNumFiles)
  }
}
