package com.nortevik.sql.io.skipping

import com.nortevik.sql.transaction.tahoe.OptimisticTransaction
import com.nortevik.sql.transaction.tahoe.actions.{AddFile, RemoveFile}
import com.nortevik.sql.transaction.tahoe.util.DeltaFileOperations
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.functions.{input_file_name, lit, min}

/**
 * Places the files of the table read by `txn` in the nodes of its kd-tree on `zOrderBy`: a file
 * belongs to the node whose id it is tagged with (`KD_TREE_NODE_ID`).
 */
class SimpleClassifier(txn: OptimisticTransaction, zOrderBy: Seq[String]) {

  private def nodes(tree: KdTreeNode): Seq[KdTreeNode] = tree +: (tree match {
    case binary: KdTreeBinaryNode => nodes(binary.leftChild) ++ nodes(binary.rightChild)
    case ternary: KdTreeTernaryNode =>
      nodes(ternary.leftChild) ++ nodes(ternary.middleChild) ++ nodes(ternary.rightChild)
    case _: KdTreeLeafNode => Nil
  })

  /**
   * `tree` with the number and size of the files of each node set in its metrics. The files
   * tagged with no node of the tree were not clustered yet: they become the intersecting files
   * of the root.
   */
  def classifyForOptimize(tree: KdTreeNode): KdTreeNode = {
    val treeNodes = nodes(tree)
    val nodeIds = treeNodes.map(_.id).toSet
    val filesByNode = txn.snapshot.allFiles.collect().toSeq.groupBy { file =>
      file.tag(AddFile.Tags.KD_TREE_NODE_ID).map(_.toInt).filter(nodeIds)
        .getOrElse(KdTreeClustering.INVALID_NODE_ID)
    }
    treeNodes.foreach { node =>
      val files = filesByNode.getOrElse(node.id, Nil)
      node.metrics = KdTreeNodeMetrics(files.size, files.map(_.size).sum)
    }
    filesByNode.get(KdTreeClustering.INVALID_NODE_ID).foreach(tree.setIntersectingFiles)
    tree
  }

  /**
   * The files `added` by a clustering run, each tagged with the id of the leaf of `tree` that its
   * rows fall into, read from its first row. A file with no rows stays untagged.
   */
  def classifyAfterOptimize(
      tree: KdTreeNode,
      added: Seq[AddFile],
      removed: Seq[RemoveFile]): (KdTreeNode, Seq[AddFile]) = {
    if (added.isEmpty) return (tree, added)
    val deltaLog = txn.deltaLog
    val paths = added.map { f =>
      DeltaFileOperations.absolutePath(deltaLog.dataPath.toString, f.path).toString
    }
    val df = deltaLog.spark.read.schema(txn.metadata.dataSchema).parquet(paths: _*)
    val leafNodeId = KdTreeClustering.decisionTree(zOrderBy.map(df(_)), tree, l => lit(l.id))
    val nodeIdByFileName = df
      .select(input_file_name().as("file"), leafNodeId.as("node"))
      .groupBy("file")
      .agg(min("node"))
      .collect()
      .map(row => new Path(new java.net.URI(row.getString(0))).getName -> row.getInt(1))
      .toMap
    val tagged = added.map { f =>
      nodeIdByFileName.get(new Path(f.path).getName)
        .map(id => f.copyWithTag(AddFile.Tags.KD_TREE_NODE_ID, id.toString))
        .getOrElse(f)
    }
    (tree, tagged)
  }
}
