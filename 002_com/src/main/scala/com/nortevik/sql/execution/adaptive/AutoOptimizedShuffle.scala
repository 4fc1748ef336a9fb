package com.nortevik.sql.execution.adaptive

import scala.collection.mutable

import com.nortevik.photon.PhotonUnionExecNode
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.optimizer.DatabricksEdgeRule

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.physical._
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.adaptive.AdaptiveSparkPlanHelper
import org.apache.spark.sql.execution.exchange._
import org.apache.spark.sql.execution.exchange.ShuffleExchangeLikeEdge._
import org.apache.spark.sql.internal.SQLConfEdge.SQLConfAutoOptimizedShuffleEdgeOps

/**
 * A rule that optimizes partition numbers in runtime. It detects ShuffleExchange nodes within
 * AQE plan segments, and find out a number that could evenly distribute data among tasks.
 *
 * The whole process consists of these steps:
 * - Estimate the data volume and the preset partition number of each plan segment with
 * [[ShuffleSizeVisitor]].
 * - Segments connected by a reused shuffle share the same partition number, or the same max
 * data size if none of them has a preset partition number.
 * - Derive the partition number of each adjustable segment from its max data size divided by
 * the preshuffle partition size, bounded by the min and max partition numbers.
 * - Rewrite the shuffles with the new partition numbers.
 */
case class AutoOptimizedShuffle(session: SparkSession, initialPlan: SparkPlan)
  extends DatabricksEdgeRule[SparkPlan] with AdaptiveSparkPlanHelper {

  /**
   * The configured minimum, or the default parallelism when it is unset. It is never below the
   * context's default minimum partitions.
   */
  private val minPartitionNum = math.max(
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_MIN_PARTITION_NUMBER)
      .getOrElse(session.sparkContext.defaultParallelism),
    session.sparkContext.defaultMinPartitions
  )
  /**
   * This bound is applied after the minimum in step 1, so it wins when the two conflict.
   */
  private val maxPartitionNum =
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_MAX_PARTITION_NUMBER)

  private val preshuffleSize =
    conf.getConf(DatabricksSQLConf.AdaptiveExecution.AUTO_OPTIMIZE_SHUFFLE_PRESHUFFLE_PARTITION_SIZE)

  /**
   * Built once, on the first rewrite, and kept for later calls. The unchangeable shuffle set,
   * skipRootSegment and the visitor's scan size cache all come from that first call.
   */
  private var shuffleSizeVisitor : ShuffleSizeVisitor = _

  private def initialize(plan: SparkPlan): Unit = {
    // We have to initialize these variables the first time AutoOptimizedShuffle runs. At that time,
    // we have the opportunity to examine what kind of nodes a plan segment can have
    if (shuffleSizeVisitor == null) {
      // Origins are read from initialPlan, not from the plan currently being rewritten.
      val origins = initialPlan.collect {
        case e: ShuffleExchangeLike =>
          e.shuffleOrigin
      }

      // If there are origins not supported by AutoOptimizedShuffle, we start collecting stats
      // from the leaf nodes. This is to avoid affecting operations that could have runtime
      // embedded data volume change, namely partial aggregate, sample, etc.
      val skipRootSegment = origins.exists(ori => !AutoOptimizedShuffle.isShuffleOriginSupported(ori))

      shuffleSizeVisitor = ShuffleSizeVisitor(conf, getUnchangeableShuffles(plan), skipRootSegment)
    }
  }

  override def isEnabled: Boolean = {
    conf.isAutoOptimizedShuffleEnabled
  }

  override def rewrite(plan: SparkPlan): SparkPlan = {
    initialize(plan)

    // save data volume info on all ShuffleExchangeLike nodes, as well as the info of the root
    // node within each plan segment.
    val segmentMap: mutable.HashMap[Int, (Option[Int], BigInt)] = mutable.HashMap.empty
    // Keys are the plan ids of each segment's root node; values are (partition number, max size).
    // None means adjustable, Some(-1) means leave as is, Some(n) means a preset n.
    shuffleSizeVisitor.root(plan, segmentMap)

    // Step 0, Aggregate reused nodes
    // There are only small number of reuse shuffles in most cases, thus this is not expensive.
    val shuffleReuseMap: mutable.HashMap[SparkPlan, mutable.HashSet[Int]] = mutable.HashMap.empty
    // Keyed by canonicalized shuffle, so one shuffle found in several segments collects all their
    // ids. A shuffle seen once still yields a one-element set.
    findShuffleReuse(plan, plan.id, shuffleReuseMap)

    val segmentConnections: mutable.HashMap[Int, mutable.ArrayBuffer[Int]] = mutable.HashMap.empty
    shuffleReuseMap.values.foreach { segmentIds =>
      // Every id is linked to and from one arbitrary member of its set. So every appended id is
      // also a key, and the lookup in traverseAll cannot miss.
      val head = segmentIds.head
      segmentIds.foreach { other =>
        // all segments that connect to seg-2 should connect to seg-1
        segmentConnections.getOrElseUpdate(head, mutable.ArrayBuffer.empty)
          .append(other)

        // seg-2 should connect back, though it's not strictly necessary
        segmentConnections.getOrElseUpdate(other, mutable.ArrayBuffer.empty)
          .append(head)
      }
    }
    val segmentReuses: mutable.ArrayBuffer[mutable.ArrayBuffer[(Int, Option[Int], BigInt)]] =
      mutable.ArrayBuffer.empty

    val visitedSegments = mutable.HashSet.empty[Int]
    // depth first traverse
    def traverseAll(
        id: Int,
        connected: Seq[Int],
        closure: mutable.ArrayBuffer[(Int, Option[Int], BigInt)]): Unit = {
      if (!visitedSegments.contains(id)) {
        visitedSegments.add(id)

        // Throws if the visitor recorded no segment with this id, so both walks must cut segments
        // at the same nodes.
        val (partNum, maxSize) = segmentMap(id)
        closure.append((id, partNum, maxSize))

        // This id shadows the outer one. Recursion reaches every segment linked through any shared
        // shuffle.
        connected.foreach { id =>
          traverseAll(id, segmentConnections(id), closure)
        }
      }
    }

    // Create the reuse closure first
    segmentConnections.foreach { case (id, reused) =>
      if (!visitedSegments.contains(id)) {
        val closure = mutable.ArrayBuffer.empty[(Int, Option[Int], BigInt)]
        segmentReuses.append(closure)

        traverseAll(id, reused, closure)
      }
    }

    // Set the max input size for segments within one reuse closure
    segmentReuses.foreach { buffer =>
      // Includes Some(-1). Numbers [-1, 200] give 200 to each None segment in the closure. If all
      // are -1, None segments become -1 and stay unchanged.
      val partNums = buffer.flatMap(_._2)
      if (partNums.nonEmpty) {
        val newPartNum = Some(partNums.max)
        buffer.foreach { case (id, partNum, maxSize) =>
          if (partNum.isEmpty) {
            segmentMap.put(id, (newPartNum, maxSize))
          }
        }
      } else {
        // With no preset numbers, all segments take the largest size and so derive the same count:
        // sizes of 1 GB and 4 GB both become 4 GB.
        val newMaxSize = buffer.map(_._3).max
        buffer.foreach { case (id, partNum, _) =>
          segmentMap.put(id, (partNum, newMaxSize))
        }
      }
    }

    // Step 1, derive the partition number of each segment from its max data size, respecting
    // the min/max partitions.
    val shuffleNumMap: mutable.HashMap[Int, Int] = mutable.HashMap.empty
    segmentMap.foreach { case (id, (partNum, maxSize)) =>
      // Zero or negative presets, and sizes of 0 from unknown stats, get no entry here, so those
      // shuffles keep their partitioning.
      if (partNum.isDefined) {
        // partition number is not adjustable
        if (partNum.get > 0) {
          // keep the preset partition number
          shuffleNumMap.put(id, partNum.get)
        }
      } else {
        // partition number is not set, adjust
        if (maxSize > BigInt(0)) {
          // Integer division: 10,737,418,240 bytes over a 134,217,728-byte preshuffle size gives
          // 80, raised to 200 if minPartitionNum is 200.
          val num = maxSize / preshuffleSize
          val adjustedNum = math.min(math.max(num.intValue, minPartitionNum), maxPartitionNum)

          shuffleNumMap.put(id, adjustedNum)
        }
      }
    }

    // Starts from plan.id, the same key the visitor used for the root segment.
    rewriteShuffles(plan, plan.id, shuffleNumMap)
  }

  private def findShuffleReuse(
      plan: SparkPlan,
      currentSegmentId: Int,
      shuffleReuseMap: mutable.HashMap[SparkPlan, mutable.HashSet[Int]]) : Unit = {
    // Boundaries must match ShuffleSizeVisitor: a new segment starts at the child of each exchange
    // and at each union child.
    plan match {
      case shuffle: ShuffleExchangeLike =>
        // record the shuffle
        val ids = shuffleReuseMap.getOrElseUpdate(shuffle.canonicalized, mutable.HashSet.empty)
        ids.add(currentSegmentId)
        findShuffleReuse(shuffle.child, shuffle.child.id, shuffleReuseMap)

      case exchange: Exchange =>
        findShuffleReuse(exchange.child, exchange.child.id, shuffleReuseMap)

      case u: UnionExec =>
        u.children.foreach { c =>
          findShuffleReuse(c, c.id, shuffleReuseMap)
        }

      case u: PhotonUnionExecNode =>
        u.children.foreach { c =>
          findShuffleReuse(c, c.id, shuffleReuseMap)
        }

      case _ =>
        plan.children.foreach { c =>
          findShuffleReuse(c, currentSegmentId, shuffleReuseMap)
        }
    }
  }

  // Step 2, rewrite each shuffle with the calculated partition number
  private def rewriteShuffles(
      plan: SparkPlan,
      currentSegmentId: Int,
      shuffleNumMap: collection.Map[Int, Int]): SparkPlan = {
    plan match {
      case shuffle: ShuffleExchangeLike =>
        val newChild = rewriteShuffles(shuffle.child, shuffle.child.id, shuffleNumMap)
        val partitioning = shuffle.outputPartitioning
        // The number comes from the segment holding the shuffle, not from its child's segment.
        val newPartitioning = shuffleNumMap.get(currentSegmentId) match {
          case Some(shuffleNum) =>
            partitioning match {
              case h: HashPartitioning =>
                new HashPartitioning(h.expressions, shuffleNum)
              case r: RangePartitioning =>
                new RangePartitioning(r.ordering, shuffleNum)
              case other => other // this should not happen
            }
          case _ =>
            partitioning
        }
        // Partitionings other than hash and range come back unchanged, so only a real change
        // replaces the output partitioning.
        if (newPartitioning != partitioning) {
          shuffle
            .withNewChildren(Seq(newChild))
            .asInstanceOf[ShuffleExchangeLike]
            .withNewOutputPartitioning(newPartitioning)
        } else {
          shuffle.withNewChildren(Seq(newChild))
        }

      case exchange: Exchange =>
        val newChild = rewriteShuffles(exchange.child, exchange.child.id, shuffleNumMap)
        exchange.withNewChildren(Seq(newChild))

      case u: UnionExec =>
        u.withNewChildren(u.children.map { c =>
          rewriteShuffles(c, c.id, shuffleNumMap)
        })

      case u: PhotonUnionExecNode =>
        u.withNewChildren(u.children.map { c =>
          rewriteShuffles(c, c.id, shuffleNumMap)
        })

      case other =>
        other.withNewChildren(other.children.map { c =>
          rewriteShuffles(c, currentSegmentId, shuffleNumMap)
        })
    }
  }

  // Find out all shuffle nodes that are both in the main query and in a subquery.
  private def getUnchangeableShuffles(mainQuery: SparkPlan): Set[SparkPlan] = {
    // Find all shuffles in mainQuery, then find the shuffles that are in subqueries. Two sets
    // intersect are the shuffles that we should keep partition number unchanged.
    def addShuffleToSet(plan: SparkPlan, set: mutable.HashSet[SparkPlan]): Unit = {
      foreach(plan) {
        case s: ShuffleExchangeLike =>
          // Canonicalized forms let the same shuffle in the main query and in a subquery compare
          // equal.
          set.add(s.canonicalized)

        case _ =>
      }
    }

    val mainQueryShuffles = mutable.HashSet.empty[SparkPlan]
    addShuffleToSet(mainQuery, mainQueryShuffles)

    // subqueriesAll returns all subqueries at any level of nesting.
    val subqueryShuffles = mutable.HashSet.empty[SparkPlan]
    mainQuery.subqueriesAll.foreach(subQuery => addShuffleToSet(subQuery, subqueryShuffles))

    // Return the shuffles that are in both main query and subqueries
    mainQueryShuffles.intersect(subqueryShuffles).toSet
  }
}

object AutoOptimizedShuffle {
  /**
   * Returns whether a shuffle can have its partition number adjusted by
   * AutoOptimizeShuffle automatically.
   */
  def isShuffleOriginSupported(shuffleOrigin: ShuffleOrigin): Boolean = shuffleOrigin match {
    // Any other origin in the initial plan freezes the root segment.
    case ENSURE_REQUIREMENTS | REPARTITION_BY_COL => true
    case _ => false
  }

  /**
   * Returns whether a shuffle's partitioning type can be handled by
   * AutoOptimizeShuffle.
   */
  def isPartitioningSupported(partitioning: Partitioning): Boolean = partitioning match {
    case _: HashPartitioning => true
    case _: RangePartitioning => true
    case _ => false
  }
}
