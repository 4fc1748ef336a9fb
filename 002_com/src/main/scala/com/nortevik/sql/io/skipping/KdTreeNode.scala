package com.nortevik.sql.io.skipping

import com.nortevik.sql.transaction.tahoe.actions.AddFile

/** The files a kd-tree node holds: how many, and their total size in bytes. */
case class KdTreeNodeMetrics(totalNumFiles: Int = 0, totalSize: Long = 0L)

/**
 * A node of the kd-tree that clusters a table's rows on its clustering columns. Node ids are
 * numbered as in a heap: the children of node `n` are `2n + 1` and `2n + 2`, so the ids of a
 * subtree grown under a leaf never clash with the rest of the tree. A file tagged with a node's
 * id (`KD_TREE_NODE_ID`) belongs to that node; `metrics` counts those files, and the intersecting
 * files are files not yet clustered that the node takes in as well.
 */
sealed abstract class KdTreeNode {
  def id: Int

  var metrics: KdTreeNodeMetrics = KdTreeNodeMetrics()

  private var intersectingFiles: Option[Seq[AddFile]] = None

  def getIntersectingFiles: Option[Seq[AddFile]] = intersectingFiles

  def getIntersectingFilesCount: Int = intersectingFiles.map(_.size).getOrElse(0)

  def setIntersectingFiles(files: Seq[AddFile]): Unit = {
    intersectingFiles = Some(files)
  }

  def clearIntersectingFiles(): Unit = {
    intersectingFiles = None
  }

  /** This node with the metrics and intersecting files of `other`, which copies don't carry. */
  def copyMetadata(other: KdTreeNode): this.type = {
    metrics = other.metrics
    intersectingFiles = other.intersectingFiles
    this
  }
}

/**
 * A split on the clustering column `dimension`: rows whose value is null or at most
 * `splitValue` (the value as a string, cast to the column's type) go left, the others right.
 */
case class KdTreeBinaryNode(
    id: Int,
    dimension: Int,
    splitValue: String,
    leftChild: KdTreeNode,
    rightChild: KdTreeNode) extends KdTreeNode

/**
 * A three-way split on `dimension`: rows below `splitValue` go left, equal to it to the middle,
 * above it right.
 */
case class KdTreeTernaryNode(
    id: Int,
    dimension: Int,
    splitValue: String,
    leftChild: KdTreeNode,
    middleChild: KdTreeNode,
    rightChild: KdTreeNode) extends KdTreeNode

/**
 * A leaf: its rows go to the output partitions `firstLeafId` until `firstLeafId + leafIdCount`.
 * `samplesAccounted` is the number of sampled rows the leaf was built from.
 */
case class KdTreeLeafNode(
    id: Int,
    firstLeafId: Int,
    leafIdCount: Int = 1)(val samplesAccounted: Long) extends KdTreeNode

/**
 * A tree built or copied with leaf ids from `nextAvailableLeafId - numLeafs` on: the tree, the
 * number of leaf ids it took and the first id after them.
 */
case class BuildTreeResult(tree: KdTreeNode, numLeafs: Int, nextAvailableLeafId: Int)
