package com.nortevik.sql.io.skipping

import java.util.UUID

import com.nortevik.sql.transaction.tahoe.{DeltaLog, OptimisticTransaction}
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging

import org.apache.spark.sql.{Column, DataFrame, Row}
import org.apache.spark.sql.catalyst.expressions.Murmur3HashFunction
import org.apache.spark.sql.functions.{col, hash, lit, pmod, when}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types._

/**
 * What a kd-tree clustering run saw: the number of clustering columns, the rows of the data and
 * the row count the files' stats gave, if they gave one.
 */
case class KdTreeMetrics(
    numDimensions: Int = 0,
    totalRowCount: Long = 0L,
    estimatedRowCount: Option[Long] = None)

/**
 * Kd-tree clustering: a sample of the rows is split at the median of one clustering column after
 * the other until there is one leaf for each output partition; each row then goes to the
 * partition of the leaf its values fall into, so each partition holds rows that are close on all
 * the columns.
 */
object KdTreeClustering extends DeltaLogging {

  /** The node id of files that no node of the tree holds. */
  val INVALID_NODE_ID: Int = -1

  /** The rows sampled for each output partition to place the splits. */
  private val SAMPLES_PER_PARTITION = 1000

  /** The seed of the hash with which Spark's hash partitioning places a row. */
  private val HASH_PARTITIONING_SEED = 42

  /** A sampled row: the values of its clustering columns, and the same values as strings. */
  private case class Sample(values: Seq[Any], strings: Seq[String])

  /** Nulls first, then the column's own order. */
  private val valueOrdering: Ordering[Any] = new Ordering[Any] {
    override def compare(x: Any, y: Any): Int = (x, y) match {
      case (null, null) => 0
      case (null, _) => -1
      case (_, null) => 1
      case (a: Comparable[Any] @unchecked, b) => a.compareTo(b)
    }
  }

  private def isSupportedType(dataType: DataType): Boolean = dataType match {
    case _: NumericType | StringType | DateType | TimestampType | BooleanType => true
    case _ => false
  }

  /**
   * Whether the rows can be clustered on `clusteringColumns` with a kd-tree: there are some, and
   * each is a column of the table of an ordered atomic type.
   */
  def shouldUseKdTree(
      clusteringColumns: Seq[String],
      txn: OptimisticTransaction,
      sqlConf: SQLConf): Boolean = {
    val schema = txn.metadata.schema
    clusteringColumns.nonEmpty && clusteringColumns.forall { name =>
      schema.find(f => sqlConf.resolver(f.name, name)).exists(f => isSupportedType(f.dataType))
    }
  }

  /**
   * A kd-tree for the rows of `df` on `cols` with about `approxNumPartitions` leaves, its root
   * numbered 0, and the number of leaf ids it takes. `rowCount` is the number of rows of `df`.
   */
  def createKdTreeForDf(
      df: DataFrame,
      cols: Seq[Column],
      approxNumPartitions: Int,
      rowCount: Long,
      metrics: KdTreeMetrics): (KdTreeNode, Int) = {
    val result = buildTreeForDf(df, cols, approxNumPartitions, rowCount, rootId = 0)
    (result.tree, result.numLeafs)
  }

  private def buildTreeForDf(
      df: DataFrame,
      cols: Seq[Column],
      approxNumPartitions: Int,
      rowCount: Long,
      rootId: Int): BuildTreeResult = {
    val numSamples = math.max(1L, approxNumPartitions.toLong * SAMPLES_PER_PARTITION)
    val fraction = if (rowCount <= numSamples) 1.0 else numSamples.toDouble / rowCount
    val sampled = df.select(cols ++ cols.map(_.cast(StringType)): _*)
      .sample(withReplacement = false, fraction)
      .collect()
    val samples = sampled.toSeq.map { row: Row =>
      Sample(cols.indices.map(row.get), cols.indices.map(i => row.getString(cols.size + i)))
    }
    buildTree(samples, math.max(1, approxNumPartitions), cols.size, depth = 0, rootId, 0)
  }

  /**
   * The subtree numbered from `id` that splits `samples` into `numLeafs` leaves, taking leaf ids
   * from `nextLeafId` on. Each level splits on the next column that separates the samples; when
   * none does, one leaf takes all `numLeafs` ids.
   */
  private def buildTree(
      samples: Seq[Sample],
      numLeafs: Int,
      numDimensions: Int,
      depth: Int,
      id: Int,
      nextLeafId: Int): BuildTreeResult = {
    def leaf(leafIdCount: Int): BuildTreeResult = BuildTreeResult(
      KdTreeLeafNode(id, nextLeafId, leafIdCount)(samples.size),
      leafIdCount,
      nextLeafId + leafIdCount)

    if (numLeafs <= 1 || samples.size < 2) {
      leaf(numLeafs)
    } else {
      val numLeftLeafs = numLeafs / 2
      val splits = (0 until numDimensions).iterator.map { i =>
        val dimension = (depth + i) % numDimensions
        val sorted = samples.sortBy(_.values(dimension))(valueOrdering)
        val splitAt = math.max(0, (sorted.size.toLong * numLeftLeafs / numLeafs).toInt - 1)
        val split = sorted(splitAt)
        val (left, right) = sorted.partition { s =>
          valueOrdering.compare(s.values(dimension), split.values(dimension)) <= 0
        }
        (dimension, split.strings(dimension), left, right)
      }.find { case (_, _, _, right) => right.nonEmpty }
      splits match {
        case Some((dimension, splitValue, left, right)) =>
          val leftResult =
            buildTree(left, numLeftLeafs, numDimensions, depth + 1, 2 * id + 1, nextLeafId)
          val rightResult = buildTree(right, numLeafs - numLeftLeafs, numDimensions, depth + 1,
            2 * id + 2, leftResult.nextAvailableLeafId)
          BuildTreeResult(
            KdTreeBinaryNode(id, dimension, splitValue, leftResult.tree, rightResult.tree),
            leftResult.numLeafs + rightResult.numLeafs,
            rightResult.nextAvailableLeafId)
        case None =>
          leaf(numLeafs)
      }
    }
  }

  /** The column that takes a row down `tree` on `cols` to the value `leafValue` of its leaf. */
  private[skipping] def decisionTree(
      cols: Seq[Column],
      tree: KdTreeNode,
      leafValue: KdTreeLeafNode => Column): Column = tree match {
    case leaf: KdTreeLeafNode =>
      leafValue(leaf)
    case binary: KdTreeBinaryNode =>
      val c = cols(binary.dimension)
      val goesLeft = if (binary.splitValue == null) {
        c.isNull
      } else {
        c.isNull || c <= lit(binary.splitValue).cast(c.expr.dataType)
      }
      when(goesLeft, decisionTree(cols, binary.leftChild, leafValue))
        .otherwise(decisionTree(cols, binary.rightChild, leafValue))
    case _: KdTreeTernaryNode =>
      throw new Exception("KdTreeTernaryNode is not yet supported")
  }

  /**
   * The column of the leaf id of a row: the `firstLeafId` of its leaf, and for a leaf of several
   * ids one of them by the hash of the row's values.
   */
  def buildDecisionTreeExpression(
      cols: Seq[Column],
      tree: KdTreeNode,
      metrics: KdTreeMetrics): Column = decisionTree(cols, tree, { leaf =>
    if (leaf.leafIdCount <= 1) {
      lit(leaf.firstLeafId)
    } else {
      lit(leaf.firstLeafId) + pmod(hash(cols: _*), lit(leaf.leafIdCount))
    }
  })

  /**
   * For each partition `p` of `numPartitions`, a value that Spark's hash partitioning into
   * `numPartitions` partitions places in `p`, so that rows keyed by the value at their leaf id
   * land in one partition for each leaf.
   */
  def buildUniqueHashPartitioningValues(numPartitions: Int): Seq[Int] = {
    val values = new Array[Int](numPartitions)
    val found = new Array[Boolean](numPartitions)
    var numFound = 0
    var value = 0
    while (numFound < numPartitions) {
      val h = Murmur3HashFunction.hash(value, IntegerType, HASH_PARTITIONING_SEED).toInt
      val partition = ((h % numPartitions) + numPartitions) % numPartitions
      if (!found(partition)) {
        found(partition) = true
        values(partition) = value
        numFound += 1
      }
      value += 1
    }
    values.toSeq
  }

  /**
   * `df` clustered on `zOrderBy` by a new kd-tree of about `approxNumPartitions` leaves whose root
   * takes the id `clusterTreeNodeId`: one partition for each leaf id. Returns the clustered rows
   * and the tree.
   */
  def clusterDataframeByKdTreeClustering(
      deltaLog: DeltaLog,
      df: DataFrame,
      zOrderBy: Seq[String],
      approxNumPartitions: Int,
      estimatedRows: Option[Long],
      clusterTreeNodeId: Int): (DataFrame, KdTreeNode) = {
    val cols = zOrderBy.map(df(_))
    val rowCount = estimatedRows.getOrElse(df.count())
    val metrics = KdTreeMetrics(
      numDimensions = cols.size, totalRowCount = rowCount, estimatedRowCount = estimatedRows)
    val result = buildTreeForDf(df, cols, approxNumPartitions, rowCount, clusterTreeNodeId)
    val leafIdToPartitionValue = buildUniqueHashPartitioningValues(result.numLeafs).toArray
    val partitionValue =
      lit(leafIdToPartitionValue)(buildDecisionTreeExpression(cols, result.tree, metrics))
    val repartitionKeyColName = UUID.randomUUID() + "-rpKey1"
    recordDeltaEvent(deltaLog, "delta.mdc.kdTree.stats", data = metrics)
    val clusteredDF = df
      .withColumn(repartitionKeyColName, partitionValue)
      .repartition(result.numLeafs, col(repartitionKeyColName))
      .drop(repartitionKeyColName)
    (clusteredDF, result.tree)
  }
}
