package com.nortevik.sql.streaming.state

import java.util.UUID

import scala.collection.mutable

import com.nortevik.spark.util.DatabricksLogging
import com.nortevik.spark.util.MetricDefinitions.EVENT_STRUCTURED_STREAMING
import com.nortevik.spark.util.TagDefinitions.{TAG_OP_TYPE, TAG_OPERATOR_ID, TAG_STREAMING_QUERY_ID, TAG_STREAMING_RUN_ID}
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.util.JsonUtils

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.scheduler.TaskLocationEdge.ExecutorCacheTaskLocation
import org.apache.spark.sql.execution.streaming.state.StateStoreProviderId
import org.apache.spark.util.ClockEdge.{Clock, SystemClock}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps

/**
 * Manages location and assignment of a collection of StateStoreProviders to executors and
 * coordinates with the scheduler to co-locate tasks with the assigned provider. It handles
 * addition and removal of executors by reassigning providers as necessary and appropriate. It
 * explicitly rebalances the providers among the live executors periodically, to ensure equipartition
 * of the providers among the available executors.
 */
class StateStoreLocationManager(val conf: SparkConf) extends DatabricksLogging {
  import StateStoreLocationManager._

  private lazy val rebalancingMinPeriodMillis =
    conf.get(STREAMING_STATE_REBALANCING_MIN_PERIOD_SECONDS) * 1000
  private lazy val logQueryMetricsMinPeriodMillis =
    conf.get(STREAMING_STATE_LOG_QUERY_METRICS_MIN_PERIOD_SECONDS) * 1000

  private var lastRebalanceTimeMillis = 0L
  private var lastLogQueryMetricsTimeMillis = 0L
  /**
   * A negative min period disables rebalancing; 0 allows it on every batch.
   */
  private lazy val rebalancingEnabled = 0 <= rebalancingMinPeriodMillis

  private class Stats {
    case class QueryStats(
      initTimeMillis: Long = StateStoreLocationManager.nowMillis(),
      var executorsAdded: Int = 0,
      var executorsRemoved: Int = 0,
      var numExecutors: Int = 0,
      var numRebalances: Int = 0,
      var lastRebalanceLatencyMicros: Long = 0L) {
      case class OperatorStats(
          var numPartitions: Int = 0,
          var numPartitionMoves: Int = 0,
          var numPartitionRebalances: Int = 0,
          var numOperatorExecutors: Int = 0,
          var minExecutorPartitions: Int = 0,
          var maxExecutorPartitions: Int = 0)

      val operatorStats = mutable.HashMap.empty[Long, OperatorStats]

      def getOrCreateOperatorStats(operatorId: Long): OperatorStats =
        operatorStats.getOrElseUpdate(operatorId, OperatorStats())
    }

    private val queryStats = mutable.HashMap.empty[UUID, QueryStats]

    def updateAllQueryStats(fn: QueryStats => Unit): Unit = queryStats.values.foreach(fn)
    def getOrCreateQueryStats(runId: UUID): QueryStats =
      queryStats.getOrElseUpdate(runId, QueryStats())
    /**
     * Replaces rather than clears, so initTimeMillis restarts and numExecutors is 0 until
     * generateStats sets it again.
     */
    def resetQueryStats(runId: UUID): Unit = queryStats += runId -> QueryStats()
    def removeQueryStats(runId: UUID): Unit = queryStats.remove(runId)
  }

  private class ExecutorStores {
    val operatorStores: mutable.HashMap[QueryOperatorId, mutable.HashSet[StateStoreProviderId]] =
      new mutable.HashMap[QueryOperatorId, mutable.HashSet[StateStoreProviderId]]()

    private def getOperatorStores(operatorId: QueryOperatorId) =
      operatorStores.getOrElseUpdate(operatorId, new mutable.HashSet[StateStoreProviderId]())

    var totalStores = 0

    def addStore(storeId: StateStoreProviderId): Unit = {
      // totalStores changes only when the set really changes, so adding a duplicate or removing an
      // absent store leaves the count intact.
      if (getOperatorStores(new QueryOperatorId(storeId)).add(storeId)) {
        totalStores += 1
      }
    }
    def removeStore(storeId: StateStoreProviderId): Unit = {
      // Emptied per-operator sets stay in operatorStores; numOperatorStores reports 0 for them
      // just as for unknown operators.
      if (getOperatorStores(new QueryOperatorId(storeId)).remove(storeId)) {
        totalStores -= 1
      }
    }
    def removeStores(runId: UUID): Seq[StateStoreProviderId] = {
      val storesToRemove = operatorStores.filterKeys(_.runId == runId).values.flatten.toSeq
      storesToRemove.foreach(removeStore)
      storesToRemove
    }

    def stores: Seq[StateStoreProviderId] = operatorStores.values.flatMap(_.toSeq).toSeq
    def numStores: Int = totalStores
    def numOperatorStores(operatorId: QueryOperatorId): Int = operatorStores.get(operatorId).map(_.size).getOrElse(0)
    def rebalanceOperatorStores(
        operatorId: QueryOperatorId,
        dstExecutor: ExecutorStores,
        allowDstGreater: Boolean): Seq[StateStoreProviderId] = {
      val srcStores = getOperatorStores(operatorId)
      val dstStores = dstExecutor.getOperatorStores(operatorId)

      // Check min/max of operator stores in this executor vs the other executor
      if (srcStores.size <= dstStores.size) return Nil

      // Max number of stores to move (to make the majority of stores
      // in Src be +-1 of stores in Dst executor)
      val numToMove = (
        srcStores.size +
        (if (allowDstGreater) 1 else 0) -
        dstStores.size) / 2
      if (numToMove <= 0) return Nil

      val rebalancedStores = new mutable.ArrayBuffer[StateStoreProviderId]()
      for (_ <- 0 until numToMove) {
        // Which store moves depends only on hash set iteration order.
        val stateStore = srcStores.head
        removeStore(stateStore)
        dstExecutor.addStore(stateStore)
        rebalancedStores += stateStore
      }
      rebalancedStores
    }
  }

  /**
   * Holds the current and the reassigned location of a StateStoreProvider. The reassigned location,
   * if present, is assigned to the provider asynchronously, whenever the next task using it starts.
   */
  private class StoreLocation(
      private var currentLocation: ExecutorCacheTaskLocation,
      private var reassignedLocation: Option[ExecutorCacheTaskLocation] = None) {

    /** Get the target location, which may or may not yet be the current location */
    def getTarget: ExecutorCacheTaskLocation = reassignedLocation.getOrElse(currentLocation)

    /** Get the current location */
    def getCurrent: ExecutorCacheTaskLocation = currentLocation

    /** Whether the provider is yet to be reassigned to its target location */
    def isReassigned: Boolean = getCurrent != getTarget

    /** Whether the current location is the in given executor */
    def isCurrentlyOn(executorId: String): Boolean = currentLocation.executorId == executorId

    /** Whether the target or reassigned location is the in given executor */
    def isReassignedTo(executorId: String): Boolean = {
      // A reassignment is never recorded to the current executor, so this check only excludes that
      // impossible match.
      !isCurrentlyOn(executorId) &&
        reassignedLocation.map(_.executorId == executorId).getOrElse(false)
    }

    /** Set a new current location (reason can be {reassignment, creation, restart, etc.}) */
    def setCurrent(storeLocation: ExecutorCacheTaskLocation): Boolean = {
      val changed = currentLocation != storeLocation
      if (!changed) {
        // The current location may already be equal to the reassigned location,
        // in which case there is no pending reassignment left.
        if (reassignedLocation.getOrElse(storeLocation) == storeLocation) {
          reassignedLocation = None
        }
      } else {
        // Even if the new location is not the same as reassigned location,
        // the partition will be on this new current location, cancel pending reassignment
        reassignedLocation = None
      }
      currentLocation = storeLocation
      changed
    }

    /** Set a new reassigned location (reason can be {rebalancing}) */
    def setReassigned(storeLocation: ExecutorCacheTaskLocation): Boolean = {
      val changed = currentLocation != storeLocation
      // Reassigning to the current location clears any pending reassignment instead of recording a
      // no-op move.
      reassignedLocation = if (changed) Some(storeLocation) else None
      changed
    }
  }

  private val executorToStoresMap =
    new mutable.HashMap[ExecutorCacheTaskLocation, ExecutorStores]
  private val storeToLocationMap = new mutable.HashMap[StateStoreProviderId, StoreLocation]
  private val stats: Stats = new Stats()

  private var executorsChanged = false

  /** Add an executor so that providers can be assigned to it. */
  def addExecutor(host: String, executorId: String): Unit = synchronized {
    val executorLoc = ExecutorCacheTaskLocation(host, executorId)
    if (!executorToStoresMap.contains(executorLoc)) {
      logInfo(s"Adding executor $executorLoc")
      executorToStoresMap += executorLoc -> new ExecutorStores
      // Only queries that already have stats are counted; later queries start from zero.
      stats.updateAllQueryStats(_.executorsAdded += 1)
      executorsChanged = true
    }
  }

  /** Remove an executor and immediately reassign providers, if assigned to it, to others */
  def removeExecutor(executorId: String): Seq[StateStoreProviderId] = synchronized {
    logInfo(s"Removing executor: $executorId")
    // Keys include the host, so one executor id can match several entries; all of them are
    // removed.
    val executorStoresToRemove = executorToStoresMap.filterKeys(_.executorId == executorId)
    if (executorStoresToRemove.isEmpty) return Nil  // this executor has not been added

    // Immediately reassign state stores that have been:
    // (a) assigned to this executor
    // (b) just reassigned, asynchronously, to this executor but not started running yet
    val reassignedStores = storeToLocationMap.filter { case (_, storeLocation) =>
      storeLocation.isReassignedTo(executorId) ||
        (storeLocation.isCurrentlyOn(executorId)  && storeLocation.isReassigned)
    }

    // Reassign to new executor and update executor stores
    reassignedStores.foreach { case (stateStoreId, storeLocation) =>
      // This loop must run before storesToRemove is collected: stores pinned back onto the removed
      // executor are then dropped with its other stores.
      getExecutorStores(storeLocation.getTarget).removeStore(stateStoreId)
      getExecutorStores(storeLocation.getCurrent).addStore(stateStoreId)

      // Mark current executor as the reassigned executor, since we want
      // to place the state store on this executor until next rebalance
      storeLocation.setReassigned(storeLocation.getCurrent)
    }

    val executorsToRemove = executorStoresToRemove.keys.toSeq
    val storesToRemove = executorStoresToRemove.values.flatMap(_.stores).toSeq
    logInfo(s"Removed executors $executorsToRemove with state stores $storesToRemove")

    // Dropped stores have no preferred location until setStoreLocation is called for them again.
    storeToLocationMap --= storesToRemove
    executorToStoresMap --= executorsToRemove

    stats.updateAllQueryStats(_.executorsRemoved += executorsToRemove.size)
    storesToRemove.foreach { ss =>
      stats.getOrCreateQueryStats(ss.queryRunId)
        .getOrCreateOperatorStats(ss.storeId.operatorId.toLong)
        .numPartitionMoves += 1
    }
    executorsChanged = true

    storesToRemove
  }

  /**
   * Set the active location of a provider, or change its location when it gets reloaded
   * on another executor due to restart or being used by another task. This also cancels any
   * pending reassignments of the provider to a another executor due to rebalancing, since the
   * provider will now be loaded on another location and won't need to be "moved" to its reassigned
   * location.
   */
  def setStoreLocation(
      storeId: StateStoreProviderId,
      storeLocation: ExecutorCacheTaskLocation): Unit = synchronized {

    // On first sight the target equals storeLocation, so nothing is removed and the store is only
    // added.
    val currentStoreLocation = storeToLocationMap.getOrElseUpdate(
      storeId, new StoreLocation(storeLocation))

    // The store must leave the old target's count before setCurrent clears a pending reassignment,
    // because getTarget may change after that call.
    if (currentStoreLocation.getTarget != storeLocation) {
      getExecutorStores(currentStoreLocation.getTarget).removeStore(storeId)
    }
    currentStoreLocation.setCurrent(storeLocation)
    getExecutorStores(currentStoreLocation.getTarget).addStore(storeId)
  }

  /**
   * Get the location where to run a provider. This may be different from the current active
   * location. In the case of rebalancing, the new location may be first returned as the
   * preferred location before a task using it actually gets scheduled on
   * that location, causing the provider to actually load on that new location.
   */
  def getPreferredStoreLocation(
      storeId: StateStoreProviderId): Option[ExecutorCacheTaskLocation] = synchronized {
    storeToLocationMap.get(storeId).map(_.getTarget)
  }

  /**
   * Get the current location of a provider, that is, where the provider is currently loaded.
   * This may be different from the preferred location.
   */
  def getCurrentStoreLocation(
      storeId: StateStoreProviderId): Option[ExecutorCacheTaskLocation] = synchronized {
    storeToLocationMap.get(storeId).map(_.getCurrent)
  }

  /** Remove all providers for given queryRunId */
  def removeStoreLocations(runId: UUID): Seq[StateStoreProviderId] = synchronized {
    val storesToRemove = executorToStoresMap.values.flatMap(_.removeStores(runId)).toSeq
    storeToLocationMap --= storesToRemove
    stats.removeQueryStats(runId)
    storesToRemove
  }

  /** Method to be called at the start of every batch. */
  def onBatchStart(queryId: UUID, runId: UUID): Unit = synchronized {
    logDebug(s"onBatchStart queryId: $queryId, runId: $runId")
    maybeRebalanceStores()
    logStats(queryId, runId)
  }

  /** Method to be called to conditionally rebalance state stores */
  def maybeRebalanceStores(): Unit = synchronized {
    // lastRebalanceTimeMillis starts at 0, so with a wall clock the first call sees a large
    // elapsed time and rebalances.
    val elapsedSinceLastRebalanceMillis = nowMillis - lastRebalanceTimeMillis
    // An executor change forces a rebalance regardless of the min period.
    if (rebalancingEnabled &&
      (executorsChanged || rebalancingMinPeriodMillis <= elapsedSinceLastRebalanceMillis)) {
      logDebug(s"Rebalancing state stores. " +
        s"Elapsed since last: $elapsedSinceLastRebalanceMillis ms >= " +
        s"$rebalancingMinPeriodMillis rebalance min period.")
      doRebalanceStores()
    } else {
      logDebug(s"Not rebalancing state stores. " +
        s"Elapsed since last: $elapsedSinceLastRebalanceMillis ms < " +
        s"$rebalancingMinPeriodMillis rebalance min period.")

    }
  }

  /**
   * A greedy algorithm to incrementally change assignment of stores to executors by moving
   * only a few providers from the most loaded executors to the least loaded executors.
   *
   * Currently, it just tries to ensure that existing partitions are equi-partitioned among the
   * executors. Going forward, we can use a cost function, based on past memory usages of each
   * store, to equipartition the aggregate memory usages across executors.
   */
  def doRebalanceStores(): Unit = synchronized {
    val startNs = nowNanos

    // Remove not-active executors (possibly terminated without notification to state manager)
    val activeExecutorIds = SparkContext.getActive.map(_.getExecutorIds.toSet)
      .getOrElse(Set.empty)
    // With no active SparkContext, or no executors reported, pruning is skipped; an empty set
    // would otherwise remove every executor.
    if (activeExecutorIds.nonEmpty) {
      val removedExecutors = executorToStoresMap.keysIterator.map(_.executorId)
        .filter(!activeExecutorIds.contains(_)).toSeq
      removedExecutors.foreach { executorId =>
        logWarning(s"Removing executor not registered with SparkContext: $executorId")
        removeExecutor(executorId)
      }
    }

    val operatorIdsSet = storeToLocationMap.keys.map(new QueryOperatorId(_)).toSet
    // Returning here leaves executorsChanged and lastRebalanceTimeMillis untouched, so the next
    // batch tries again.
    if (operatorIdsSet.isEmpty) return

    var numReassigned = 0

    // For each operator, rebalance the stores per operator (among executors)
    // To ensure "state store instance" balance per operator
    // This runs O(N log M), for N partitions across M executors
    numReassigned += operatorIdsSet.toSeq.map(rebalanceOperatorStores).sum

    // Across all operators, rebalance the total stores (among executors)
    // To prevent rebalancing a given operator back-and-forth, only intra-operator
    // rebalancing is allowed in this phase.
    // To ensure "total state store instance elephants" balance among executors.
    // This runs O(N log M), for N partitions across M executors
    numReassigned += rebalanceTotalStores(operatorIdsSet)

    val endNs = nowNanos

    // TODO: Add rebalancing metrics (eg. moves, moves by operator, total store memory, etc)
    val durationMicros = (endNs - startNs) / 1000
    stats.updateAllQueryStats { query =>
      query.numRebalances += 1
      query.lastRebalanceLatencyMicros = durationMicros
    }

    // Cleared only after a completed rebalance, so executor changes keep forcing rebalances until
    // one runs.
    executorsChanged = false
    lastRebalanceTimeMillis = nowMillis
    logInfo(s"Rebalanced ${storeToLocationMap.size} state stores " +
      s"onto ${executorToStoresMap.size} executors in $durationMicros micros," +
      s" reassigned: $numReassigned stores")
  }

  private def generateStats(runId: UUID) = {
    val numExecutors = executorToStoresMap.size
    stats.updateAllQueryStats(_.numExecutors = numExecutors)
    storeToLocationMap
      .filter { case (storeId, _) => storeId.queryRunId == runId }
      .groupBy { case (storeId, _) => new QueryOperatorId(storeId) }
      .foreach { case (queryOperatorId, storesToLocation) =>
        val operatorStats = stats.getOrCreateQueryStats(queryOperatorId.runId)
          .getOrCreateOperatorStats(queryOperatorId.operatorId)
        operatorStats.numPartitions = storesToLocation.size
        val storesByExecutor = storesToLocation
          .groupBy { case (_, location) => location.getTarget}
          .map { case (executorId, stores) => executorId -> stores.size }
        operatorStats.numOperatorExecutors = storesByExecutor.size
        operatorStats.minExecutorPartitions =
          // An operator with no store on some executor has a minimum of 0 stores per executor.
          // Otherwise it is the smallest per-executor count.
          if (operatorStats.numOperatorExecutors < numExecutors) 0
          else storesByExecutor.values.min
        // Groups from groupBy are never empty, so min and max here are always defined.
        operatorStats.maxExecutorPartitions = storesByExecutor.values.max
      }
    stats
  }

  private def logStats(queryId: UUID, runId: UUID): Unit = {
    // A negative period disables metrics logging.
    val logQueryMetrics = 0 <= logQueryMetricsMinPeriodMillis &&
      logQueryMetricsMinPeriodMillis <= (nowMillis - lastLogQueryMetricsTimeMillis)
    if (!logQueryMetrics) return

    val stats = generateStats(runId)
    val queryStats = stats.getOrCreateQueryStats(runId)
    val statsDuration = nowMillis - queryStats.initTimeMillis
    recordEvent(
      EVENT_STRUCTURED_STREAMING,
      Map(
        TAG_OP_TYPE -> QUERY_STATS,
        TAG_STREAMING_QUERY_ID -> queryId.toString,
        TAG_STREAMING_RUN_ID -> runId.toString
      ),
      JsonUtils.toJson(Map(
        METRIC_STATS_DURATION_MILLIS -> statsDuration.toString,
        METRIC_NUM_EXECUTORS -> queryStats.numExecutors,
        METRIC_EXECUTORS_ADDED -> queryStats.executorsAdded,
        METRIC_EXECUTORS_REMOVED -> queryStats.executorsRemoved,
        METRIC_NUM_REBALANCES -> queryStats.numRebalances,
        METRIC_LAST_REBALANCE_LATECY_MICROS -> queryStats.lastRebalanceLatencyMicros,
        METRIC_NUM_STATEFUL_OPERATORS -> queryStats.operatorStats.size,
        METRIC_NUM_STATEFUL_PARTITIONS -> queryStats.operatorStats.values.map(_.numPartitions).sum,
        METRIC_NUM_PARTITION_MOVES -> queryStats.operatorStats.values.map(_.numPartitionMoves).sum,
        METRIC_NUM_PARTITION_REBALANCES -> queryStats.operatorStats.values.map(_.numPartitionRebalances).sum
      )),
      trimBlob = false
    )

    queryStats.operatorStats.foreach { case (operatorId, operatorStats) =>
      recordEvent(
        EVENT_STRUCTURED_STREAMING,
        Map(
          TAG_OP_TYPE -> OPERATOR_STATS,
          TAG_STREAMING_QUERY_ID -> queryId.toString,
          TAG_STREAMING_RUN_ID -> runId.toString,
          TAG_OPERATOR_ID -> operatorId.toString
        ),
        JsonUtils.toJson(Map(
          METRIC_STATS_DURATION_MILLIS -> statsDuration.toString,
          METRIC_NUM_OPERATOR_EXECUTORS -> operatorStats.numOperatorExecutors,
          METRIC_NUM_PARTITIONS -> operatorStats.numPartitions,
          METRIC_NUM_PARTITION_MOVES -> operatorStats.numPartitionMoves,
          METRIC_NUM_PARTITION_REBALANCES -> operatorStats.numPartitionRebalances,
          METRIC_MIN_EXECUTOR_PARTITIONS -> operatorStats.minExecutorPartitions,
          METRIC_MAX_EXECUTOR_PARTITIONS -> operatorStats.maxExecutorPartitions
        )),
        trimBlob = false)
    }
    // Counters restart after each emitted event, so reported counts and statsDuration cover only
    // the interval since the last log.
    stats.resetQueryStats(runId)
    lastLogQueryMetricsTimeMillis = nowMillis
  }

  private def rebalanceOperatorStores(operatorId: QueryOperatorId): Int = {
    // A PriorityQueue orders entries when they are inserted, so counts changed by a move count
    // only after the entry is dequeued and re-enqueued.
    val minOperatorCountHeap = mutable.PriorityQueue.empty(
      Ordering.by[(ExecutorCacheTaskLocation, ExecutorStores), Int](x =>
        -x._2.numOperatorStores(operatorId)))
    val maxOperatorCountHeap = mutable.PriorityQueue.empty(
      Ordering.by[(ExecutorCacheTaskLocation, ExecutorStores), Int](x =>
        x._2.numOperatorStores(operatorId)))

    minOperatorCountHeap ++= executorToStoresMap
    maxOperatorCountHeap ++= executorToStoresMap

    var numReassigned = 0
    var done = false
    while (!done) {
      // dequeue throws on an empty queue, so an executor entry must exist whenever any store is
      // tracked.
      val (minStoreLocation, minExecutorStores) = minOperatorCountHeap.dequeue()
      val (maxStoreLocation, maxExecutorStores) = maxOperatorCountHeap.dequeue()

      val rebalancedStateStores = rebalanceOperatorStores(
        maxExecutorStores, maxStoreLocation, minExecutorStores, minStoreLocation,
        operatorId, allowDstGreater = false)
      numReassigned += rebalancedStateStores.size

      // With a single executor, min and max are the same entry, nothing moves and the loop stops.
      if (rebalancedStateStores.isEmpty) {
        done = true
      } else {
        minOperatorCountHeap += minStoreLocation -> minExecutorStores
        maxOperatorCountHeap += maxStoreLocation -> maxExecutorStores
      }
    }
    numReassigned
  }

  private def rebalanceTotalStores(operatorIdsSet: Set[QueryOperatorId]): Int = {
    val minCountHeap = mutable.PriorityQueue.empty(
      Ordering.by[(ExecutorCacheTaskLocation, ExecutorStores), Int](-_._2.totalStores))
    val maxCountHeap = mutable.PriorityQueue.empty(
      Ordering.by[(ExecutorCacheTaskLocation, ExecutorStores), Int](_._2.totalStores))

    minCountHeap ++= executorToStoresMap
    maxCountHeap ++= executorToStoresMap
    var numReassigned = 0
    var done = false
    while (!done) {
      val (minStoreLocation, minExecutorStores) = minCountHeap.dequeue()
      val (maxStoreLocation, maxExecutorStores) = maxCountHeap.dequeue()
      // This is a def so it is re-evaluated after each operator's move. takeWhile then stops once
      // totals are within one of each other.
      def shouldRebalanceMaxToMin = minExecutorStores.totalStores < maxExecutorStores.totalStores - 1
      if (shouldRebalanceMaxToMin) {
        // allowDstGreater lets a store move even when this operator's counts differ by one.
        // Without it, totals could stay unbalanced while every operator already looks balanced.
        for (operatorId <- operatorIdsSet.iterator.takeWhile(_ => shouldRebalanceMaxToMin)) {
          val reassignedStores = rebalanceOperatorStores(
            maxExecutorStores, maxStoreLocation, minExecutorStores, minStoreLocation,
            operatorId, allowDstGreater = true)
          numReassigned += reassignedStores.size
        }
        // Totals more than one apart mean some operator has more stores on the source, so each
        // pass moves at least one store.
        minCountHeap += minStoreLocation -> minExecutorStores
        maxCountHeap += maxStoreLocation -> maxExecutorStores
      } else {
        done = true
      }
    }
    numReassigned
  }

  private def rebalanceOperatorStores(
      srcExecutor: ExecutorStores,
      srcExecutorId: ExecutorCacheTaskLocation,
      dstExecutor: ExecutorStores,
      dstExecutorId: ExecutorCacheTaskLocation,
      operatorId: QueryOperatorId,
      allowDstGreater: Boolean
  ): Seq[StateStoreProviderId] = {

    val rebalancedStores = srcExecutor.rebalanceOperatorStores(operatorId, dstExecutor, allowDstGreater)
    // Mark rebalanced stores as reassigned
    if (rebalancedStores.nonEmpty) {
      rebalancedStores.foreach { s =>
        // The move is recorded only as a target; the store loads there when the next task using it
        // is scheduled.
        storeToLocationMap(s).setReassigned(dstExecutorId)
        stats.getOrCreateQueryStats(s.queryRunId)
          .getOrCreateOperatorStats(s.storeId.operatorId.toLong)
          .numPartitionRebalances += 1
        logInfo(s"Rebalanced state store $s from $srcExecutorId to $dstExecutorId for $operatorId.")
      }
    }
    rebalancedStores
  }

  private def getExecutorStores(storeLocation: ExecutorCacheTaskLocation) =
    executorToStoresMap.getOrElseUpdate(storeLocation, new ExecutorStores)

  /** Get the number of stores in a manager from a given executor */
  def numExecutorStores(executorId: String): Long = {
    executorToStoresMap
      .filterKeys(_.executorId == executorId)
      .values
      .map(_.numStores)
      .sum
  }

  /** Get the number of stores of an operator in a manager from a given executor */
  def numExecutorOperatorStores(executorId: String, operatorId: QueryOperatorId): Long = {
    executorToStoresMap
      .filterKeys(_.executorId == executorId)
      .values
      .map(_.numOperatorStores(operatorId))
      .sum
  }

  /** Get the full map of store IDs to preferred locations of all state stores */
  def getPreferredStoreLocations(): Seq[(StateStoreProviderId, ExecutorCacheTaskLocation)] = {
    storeToLocationMap.map { case (stateStoreId, storeLocation) =>
      (stateStoreId, storeLocation.getTarget)
    }.toSeq
  }

}

object StateStoreLocationManager {
  private var clock: Clock = new SystemClock()

  def nowMillis(): Long = clock.getTimeMillis
  def nowNanos(): Long = clock.nanoTime

  def testOnlySetClock(clock: Clock): Unit = {
    // A null clock restores the system clock. The clock is shared by all instances.
    this.clock = if (clock != null) clock else new SystemClock()
  }

  val QUERY_STATS = "streaming.stateStoreManager.queryStats"
  val OPERATOR_STATS = "streaming.stateStoreManager.operatorStats"

  val METRIC_STATS_DURATION_MILLIS = "statsDurationMillis"
  val METRIC_NUM_EXECUTORS = "numExecutors"
  val METRIC_EXECUTORS_ADDED = "executorsAdded"
  val METRIC_EXECUTORS_REMOVED = "executorsRemoved"
  val METRIC_NUM_REBALANCES = "numRebalances"
  val METRIC_LAST_REBALANCE_LATECY_MICROS = "lastRebalanceLatencyMicros"
  val METRIC_NUM_STATEFUL_OPERATORS = "numStatefulOperators"
  val METRIC_NUM_STATEFUL_PARTITIONS = "numStatefulPartitions"
  val METRIC_NUM_PARTITION_MOVES = "numPartitionMoves"
  val METRIC_NUM_PARTITION_REBALANCES = "numPartitionRebalances"
  val METRIC_NUM_OPERATOR_EXECUTORS = "numOperatorExecutors"
  val METRIC_NUM_PARTITIONS = "numPartitions"
  val METRIC_MIN_EXECUTOR_PARTITIONS = "minExecutorPartitions"
  val METRIC_MAX_EXECUTOR_PARTITIONS = "maxExecutorPartitions"

  /**
   * The run id is part of the key, so the same operator in different runs is balanced and counted
   * separately.
   */
  case class QueryOperatorId(runId: UUID, operatorId: Long) {
    def this(storeId: StateStoreProviderId) =
      this(storeId.queryRunId, storeId.storeId.operatorId)
  }
}
