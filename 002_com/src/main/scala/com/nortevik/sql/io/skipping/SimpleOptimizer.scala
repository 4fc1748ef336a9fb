package com.nortevik.sql.io.skipping

import java.util.UUID

import com.nortevik.spark.util.TagDefinition
import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import com.nortevik.sql.transaction.tahoe.DeltaOperations.Optimize
import com.nortevik.sql.transaction.tahoe.actions.AddFile
import com.nortevik.sql.transaction.tahoe.commands.optimize._
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import com.nortevik.sql.transaction.tahoe.util.JsonUtils
import org.apache.spark.sql.functions
import org.apache.spark.sql.internal.SQLConf

/**
 * This [[Optimizer]] re-clusters every node that exceeds the thresholds for number of files/size
 * and pushes the files of that node down into its subtree.
 */
class SimpleOptimizer(txn: OptimisticTransaction,
                      sqlConf: SQLConf,
                      operation: Optimize,
                      maxFileSize: Long) extends Optimizer with DeltaLogging {
  override def execute(kdTree: KdTreeNode): Iterator[OptimizeBatch] = {
    val (optimizedTree, tasks) = executeInternal(kdTree)
    val operationWithMetadata = operation.copy(clusteringTree = Some(optimizedTree))
    // All tasks from the whole tree go into one batch, with the new tree attached to the
    // operation.
    Seq(OptimizeBatch(
      tasks,
      Map.empty[String, String],
      Map.empty[TagDefinition, String],
      operationWithMetadata)).iterator
  }

  /**
   * Recursively traverses the kd-tree and pushes down files if necessary.
   *
   * This will build a new copy of the tree with new instances of nodes so any given node instance
   * may not correspond 1:1 with the input but the resulting tree is the same.
   *
   * @return The optimized node and a list of files pushed down the tree that should be rewritten.
   */
  private def executeInternal(node: KdTreeNode): (KdTreeNode, Seq[OptimizeTask]) = node match {
    case binary: KdTreeBinaryNode =>
      // The parent's files are pushed down before its children are visited; the children are then
      // checked against their own metrics.
      val task = if (needToCluster(binary)) {
        Seq(pushDownFiles(binary))
      } else {
        Nil
      }

      val (leftChild, leftResult) = executeInternal(binary.leftChild)
      val (rightChild, rightResult) = executeInternal(binary.rightChild)

      val newNode = binary.copy(leftChild = leftChild, rightChild = rightChild)
        .copyMetadata(binary)
      (newNode, task ++ leftResult ++ rightResult)

    case leaf: KdTreeLeafNode =>
      if (needToCluster(leaf)) {
        val (newNode, task) = pushDownFiles(leaf)
        (newNode, Seq(task))
      } else {
        // samplesAccounted sits in a second parameter list, and copyMetadata carries state the
        // constructor does not copy.
        val newNode = leaf.copy()(samplesAccounted = leaf.samplesAccounted)
          .copyMetadata(leaf)
        (newNode, Nil)
      }

    // Ternary nodes are rejected outright rather than skipped.
    case _: KdTreeTernaryNode =>
      throw new Exception("KdTreeTernaryNode is not yet supported")
  }

  /** Returns the number of files in the node, including its intersecting files. */
  private def getNumFilesInNode(node: KdTreeNode): Int = {
    node.metrics.totalNumFiles + node.getIntersectingFilesCount
  }

  /** Returns the size of the node, including its intersecting files. */
  private def getTotalSizeOfNode(node: KdTreeNode): Long = {
    node.metrics.totalSize + node.getIntersectingFiles.map(_.map(f =>
      f.estLogicalFileSize.getOrElse(f.size)).sum).getOrElse(0L)
  }

  /**
   * Returns true if there are too many files in the node or the equivalent amount of data.
   */
  private def needToCluster(node: KdTreeNode): Boolean = {
    val fileCountThreshold = sqlConf.getConf(
      DeltaSQLConf.DELTA_INCREMENTAL_CLUSTERING_NODE_FILE_COUNT_THRESHOLD)
    val nodeSizeThreshold = sqlConf.getConf(
      DeltaSQLConf.DELTA_INCREMENTAL_CLUSTERING_NODE_SIZE_THRESHOLD)
    // The comparison is strict, so a node exactly at either threshold is left alone.
    getNumFilesInNode(node) > fileCountThreshold ||
      getTotalSizeOfNode(node) > nodeSizeThreshold
  }

  /** Returns a sequence of files from the current snapshot which belong to the node. */
  private def getFilesForNode(node: KdTreeNode): Seq[AddFile] = {
    // Files with no node id tag are compared as INVALID_NODE_ID and so are not matched by node id.
    // Matching files are collected to the driver.
    txn.snapshot.allFiles
      .filter(_.tag(AddFile.Tags.KD_TREE_NODE_ID)
          .getOrElse(KdTreeClustering.INVALID_NODE_ID.toString) == node.id.toString)
      .collect() ++ node.getIntersectingFiles.getOrElse(Nil)
  }

  /** This will assign records to leaf nodes based on the splitting conditions in this node. */
  private def pushDownFiles(binary: KdTreeBinaryNode): OptimizeTask = {
    val files = getFilesForNode(binary)
    // Must run after getFilesForNode, which reads the intersecting files; clearing them here keeps
    // them from being counted or rewritten again for this node.
    binary.clearIntersectingFiles()
    val df = txn.deltaLog.createDataFrame(txn.snapshot, files, actionTypeOpt = Some("optimize"))
    val cols = operation.zOrderBy.map(name => df.apply(name))
    val recordCountForFilesInThisBatch = files.map(_.numLogicalRecords)
    // Only when every file carries numLogicalRecords is the sum trusted. Otherwise df.count()
    // scans the data. An empty file list gives Some(0).
    val estimatedRows = if (recordCountForFilesInThisBatch.forall(_.nonEmpty)) {
      Some(recordCountForFilesInThisBatch.flatten.sum)
    } else {
      None
    }
    val rowCount = estimatedRows.getOrElse(df.count())
    val metrics = KdTreeMetrics(numDimensions = cols.size, totalRowCount = rowCount,
      estimatedRowCount = estimatedRows)
    // Replace leaf node ID to ensure they are densely packed from 0 to N where N is number of
    // leaf nodes.
    val newSubTreeResult = copyKdTreeWithCorrectLeafIds(binary)
    val decisionTreeExpression = KdTreeClustering.buildDecisionTreeExpression(
      cols, newSubTreeResult.tree, metrics)
    val kdTreeActualNumPartitions = newSubTreeResult.numLeafs
    val leafIdToPartitionValueMapping =
      KdTreeClustering.buildUniqueHashPartitioningValues(kdTreeActualNumPartitions).toArray
    // The decision tree expression yields a leaf id used as an index into this array, so leaf ids
    // must run densely from 0 to numLeafs - 1.
    val mdcCol = functions.lit(leafIdToPartitionValueMapping)(decisionTreeExpression)

    // A random column name cannot collide with an existing data column; it is dropped again once
    // the rows are partitioned.
    val repartitionKeyColName = UUID.randomUUID() + "-rpKey1"
    logDebug(s"KdTree metrics for current batch: ${JsonUtils.toJson(metrics)}")
    recordDeltaEvent(txn.deltaLog, "delta.mdc.kdTree.stats", data = metrics)

    val clusteredDF =
      df
        // Calculate the ZCubeID for each row
        .withColumn(repartitionKeyColName, mdcCol)
        .repartition(kdTreeActualNumPartitions, functions.col(repartitionKeyColName))
        .drop(repartitionKeyColName)

    IncrementalClusteringTask(clusteredDF, files)
  }

  /** Returns a copy of the subtree with new leaf IDs. IDs will be 0 to number of leaf nodes. */
  private def copyKdTreeWithCorrectLeafIds(
      node: KdTreeNode,
      nextAvailableLeafId: Int = 0): BuildTreeResult = node match {
      case leaf: KdTreeLeafNode =>
        // A leaf may span several ids. A leaf with leafIdCount 2 starting at 0 takes ids 0 and 1,
        // so its right sibling starts at 2.
        BuildTreeResult(
          tree = leaf.copy(firstLeafId = nextAvailableLeafId)(leaf.samplesAccounted),
          numLeafs = leaf.leafIdCount,
          nextAvailableLeafId = nextAvailableLeafId + leaf.leafIdCount)
      case binary: KdTreeBinaryNode =>
        // Ensure left node IDs are assigned before right node IDs for determinism.
        val leftResult = copyKdTreeWithCorrectLeafIds(binary.leftChild, nextAvailableLeafId)
        val rightResult = copyKdTreeWithCorrectLeafIds(binary.rightChild,
          leftResult.nextAvailableLeafId)

        BuildTreeResult(
          tree = binary.copy(leftChild = leftResult.tree, rightChild = rightResult.tree),
          numLeafs = leftResult.numLeafs + rightResult.numLeafs,
          nextAvailableLeafId = rightResult.nextAvailableLeafId)

      case _: KdTreeTernaryNode =>
        throw new Exception("KdTreeTernaryNode is not yet supported")
    }

  /**
   * Re-clusters the files of a leaf node into a new subtree that replaces the leaf.
   */
  private def pushDownFiles(leaf: KdTreeLeafNode): (KdTreeNode, OptimizeTask) = {
    val files = getFilesForNode(leaf)
    val totalSize = getTotalSizeOfNode(leaf)
    leaf.clearIntersectingFiles()
    val recordCountForFilesInThisBatch = files.map(_.numLogicalRecords)
    val estimatedRows = if (recordCountForFilesInThisBatch.forall(_.nonEmpty)) {
      Some(recordCountForFilesInThisBatch.flatten.sum)
    } else {
      None
    }
    val df = txn.deltaLog.createDataFrame(txn.snapshot, files, actionTypeOpt = Some("optimize"))
    // Long division truncates, so 2.5 GB at a 1 GB maxFileSize gives 2 partitions, and a node
    // smaller than maxFileSize gives 0, raised to 1.
    val approxNumPartitions = Math.max(1, totalSize / maxFileSize).toInt
    val (resultDF, subTree) = KdTreeClustering.clusterDataframeByKdTreeClustering(
      txn.snapshot.deltaLog, df, operation.zOrderBy, approxNumPartitions, estimatedRows,
      clusterTreeNodeId = leaf.id)
    (subTree.copyMetadata(leaf), IncrementalClusteringTask(resultDF, files))
  }
}
