/*
 * Decides whether an incoming SQL statement is accepted or rejected, based on cluster load and a
 * runtime cost category for the query. Load is measured either by an atomic count of top-level
 * queries or by a task-slot calculator, and the strategy is re-read from the session config on
 * every call; both calculators share the submitted-queries map. checkForRejection gets a category,
 * either mapped from a cost the caller provided or predicted on a bounded thread pool with a
 * timeout, and then accepts, rejects, or falls back to a plain capacity check. Queries accepted
 * through that capacity check stay in the map until queryExecutionCompleted removes them. The
 * companion object keeps one moving average of the map size, shared by all instances and sampled
 * on a scheduled thread that the first enabled check starts.
 */
package com.nortevik.sql

import java.util.Locale
import java.util.concurrent.{CompletableFuture, ConcurrentHashMap, ExecutorService, RejectedExecutionException, TimeoutException, TimeUnit}
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.util.Try

import com.nortevik.{QueryAmountBasedClusterCapacityCalculator, TaskSlotBasedClusterCapacityCalculator}
import com.nortevik.sql.DatabricksStaticSQLConf._
import com.nortevik.sql.RejectionStrategy.RejectionStrategy
import com.nortevik.unity.UCSManager

import org.apache.spark.SparkContext
import org.apache.spark.SparkConfEdge.SparkConfEdgeOps
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

/**
 * The prediction service and the submitted-queries map can be injected, and the map is shared with
 * both capacity calculators. Entries are keyed by job group and are added only by
 * checkClusterCapacity.
 */
class ClusterLoadMonitor(
    sparkContext: SparkContext,
    queryRuntimePrediction: QueryRuntimePrediction = new QueryRuntimePrediction(),
    submittedQueriesMap: ConcurrentHashMap[String, SubmittedQueryInfo] =
      new ConcurrentHashMap[String, SubmittedQueryInfo]()) extends Logging {

  private val conf = sparkContext.getConf

  /**
   * Counts only statements without a parent execution. Under the Query strategy,
   * currentClusterLoad reports this value directly instead of asking the calculator.
   */
  protected val activeQueriesCounter = new AtomicInteger(0)
  /**
   * Lazy, so the pool and its bounded queue are created only when the first prediction is actually
   * submitted. A full queue makes supplyAsync throw RejectedExecutionException, which
   * getRuntimeCategory handles.
   */
  private lazy val costEstimationExecutor = ThreadUtils.newDaemonCachedThreadPool(
    "query-rejection-cost-estimation",
    conf.get(QUERY_REJECTION_COST_ESTIMATION_THREADPOOL_SIZE),
    queueSize = conf.get(QUERY_REJECTION_COST_ESTIMATION_THREADPOOL_QUEUE_SIZE))

  /**
   * Wraps the pool as an ExecutionContextExecutorService so it can be passed to
   * CompletableFuture.supplyAsync as its executor.
   */
  private lazy val costEstimationEc: ExecutorService =
    ExecutionContext.fromExecutorService(costEstimationExecutor)

  /**
   * The strategy is read on every call, so a session-level config change takes effect on the next
   * check. A string that matches no strategy throws IllegalArgumentException from
   * findRejectionStrategy.
   */
  private def rejectionStrategy(session: SparkSession): RejectionStrategy = {
    val strategy = session.conf.get(DatabricksSQLConf.QUERY_REJECTION_STRATEGY)
    val rs = ClusterLoadMonitor.findRejectionStrategy(strategy)
    logDebug(s"Using strategy $rs for query rejection")
    rs
  }

  private val queryAmountBasedClusterCapacityCalculator =
    new QueryAmountBasedClusterCapacityCalculator(submittedQueriesMap)
  /**
   * Lazy, so the SparkContext-based calculator is built only if some session selects the TaskSlot
   * strategy.
   */
  private lazy val taskSlotBasedClusterCapacityCalculator =
    new TaskSlotBasedClusterCapacityCalculator(submittedQueriesMap, sparkContext)

  private def capacityCalculator(session: SparkSession) = rejectionStrategy(session) match {
    case RejectionStrategy.Query => queryAmountBasedClusterCapacityCalculator
    case RejectionStrategy.TaskSlot =>
      taskSlotBasedClusterCapacityCalculator
  }

  /**
   * Subqueries carry a parent ID and are skipped, so the counter tracks only top-level statements.
   */
  def querySubmitted(executionId: Long, parentQueryExecutionId: Option[String]): Unit = {
    // We ignore subqueries in query counting-based query rejection.
    if (parentQueryExecutionId.isEmpty) {
      val current = activeQueriesCounter.incrementAndGet()
      logInfo(s"Added query with execution ID:$executionId. Current active queries:$current")
    }
  }

  def queryFinished(executionId: Long, parentQueryExecutionId: Option[String]): Unit = {
    if (parentQueryExecutionId.isEmpty) {
      val current = activeQueriesCounter.decrementAndGet()
      logInfo(s"Removed query with execution ID:$executionId. Current active queries:$current")
      // A finish without a matching submit would drive the count below zero. For example, 0
      // becomes -1, the event is logged, and the counter is incremented back to 0.
      if (current < 0) {
        logError(s"Active query count is negative: $current. Last finished query - executionId: " +
          s"$executionId, parentQueryExecutionId: ${parentQueryExecutionId.getOrElse("null")}")
        activeQueriesCounter.incrementAndGet()
      }
    }
  }

  /**
   * The Query strategy bypasses the calculator and reads the local counter. TaskSlot delegates to
   * the calculator's own load measure.
   */
  def currentClusterLoad(sparkSession: SparkSession): Int = rejectionStrategy(sparkSession) match {
    case RejectionStrategy.Query => activeQueriesCounter.get()
    case RejectionStrategy.TaskSlot =>
      capacityCalculator(sparkSession).currentLoad(sparkSession)
  }

  def maxClusterCapacity(sparkSession: SparkSession): Int =
    capacityCalculator(sparkSession).maxClusterCapacity(sparkSession)

  /**
   * Returns the raw top-level query count whatever strategy is configured.
   */
  def currentClusterActiveQueryCount: Int = activeQueriesCounter.get()

  private def currentClusterLoadLogMessage(
      sparkSession: SparkSession, currentLoad: Int): String = {
    val loadMessageHint = rejectionStrategy(sparkSession) match {
      case RejectionStrategy.Query => "submitted and running queries"
      case RejectionStrategy.TaskSlot =>
        "running and pending tasks"
    }
    s"Current cluster load ($loadMessageHint): $currentLoad"
  }

  /**
   * computeIfPresent updates the entry atomically and returns null when the key is absent. In that
   * case nothing is inserted and only an error is logged.
   */
  def queryExecutionStarted(statementId: String): Unit = {
    val value = submittedQueriesMap
      .computeIfPresent(statementId, (_, v) => v.copy(started = true))
    if (Option(value).isEmpty) {
      logError(s"Query '$statementId' started but is not present in the set of submitted queries: "
        + s"$submittedQueriesMap")
    }
  }

  /**
   * Removes the map entry that checkClusterCapacity added on acceptance, which frees the capacity
   * it held. Each early return below matches a path in tryExecuteQuery that accepted without
   * recording an entry.
   */
  def queryExecutionCompleted(
      sparkSession: SparkSession,
      jobGroup: String,
      runtimeCategoryResultOpt: Option[RuntimeCategoryResult]): Unit = {
    val queryRejectionEnabled = sparkSession.conf.get(DatabricksSQLConf.QUERY_REJECTION_ENABLED)
    if (!queryRejectionEnabled) {
      return
    }
    if (runtimeCategoryResultOpt.isEmpty) {
      logWarning(
        "runtimeCategoryResult is empty when queryRejection is enabled and query is not " +
          "rejected when queryExecutionCompleted is called")
      return
    }
    val runtimeCategoryResult = runtimeCategoryResultOpt.get

    // tryExecuteQuery accepts a query with an estimation error without putting it into the map, so
    // there is nothing to remove.
    if (runtimeCategoryResult.hasError) {
      logInfo(
        s"Query '$jobGroup' completed: did not decrement the counter because of error during the " +
          "cost estimation",
        runtimeCategoryResult.getError)
      return
    }

    val doNotRejectVeryShortQueries =
      sparkSession.conf.get(DatabricksSQLConf.QUERY_REJECTION_ALLOW_VERY_SHORT_QUERIES_ENABLED)
    val shadowModeEnabled =
      sparkSession.conf.get(DatabricksSQLConf.QUERY_REJECTION_SHADOW_MODE_ENABLED)
    // Outside shadow mode, a VeryShortQuery with allowVeryShortQueries on is accepted without a
    // map entry. In shadow mode, every accepted query passed through checkClusterCapacity and must
    // be removed.
    if (!shadowModeEnabled && doNotRejectVeryShortQueries &&
      runtimeCategoryResult.runtimeCategory.contains(VeryShortQuery)) {

      logInfo(
        s"Query '$jobGroup' completed: did not decrement the counter because it was " +
          "a VeryShort query and allowVeryShortQueries=true")
      return
    }
    // remove returns null when the job group was never recorded or was already removed.
    val elem = submittedQueriesMap.remove(jobGroup)
    if (elem eq null) {
      logError(s"Query '$jobGroup' is not present in the set of submitted queries: "
        + s"$submittedQueriesMap")
    } else {
      logInfo(s"Query '$jobGroup' completed.")
    }
  }

  /**
   * This is the value that the scheduled moving-average task samples each period.
   */
  def submittedQueriesCount: Int = submittedQueriesMap.size()

  /**
   * Points to the shared companion-object average. It is volatile because it is written by threads
   * running checkForRejection and read by getMovingAverageClusterLoad.
   */
  @volatile private var movingAverage: MovingAverage = _

  /**
   * Copies into an immutable Scala Map, so callers get a snapshot that later changes do not
   * affect.
   */
  private[nortevik] def getSubmittedQueryMap = submittedQueriesMap.asScala.toMap

  /**
   * Returns RejectionDisabled without touching any state when rejection is off. Otherwise it makes
   * sure the moving-average sampler is running before the decision.
   */
  def checkForRejection(
      sparkSession: SparkSession,
      statementId: String,
      query: String,
      jobGroup: String,
      rejectHighCostQueries: Boolean,
      estimatedCost: Option[Double]): ClusterCapacityCheck = {
    val queryRejectionEnabled = sparkSession.conf.get(DatabricksSQLConf.QUERY_REJECTION_ENABLED)
    if (!queryRejectionEnabled) return RejectionDisabled

    // Starts the moving average thread if it hasn't been started already
    movingAverage = ClusterLoadMonitor.getOrCreateMovingAverage(sparkSession, this)

    tryExecuteQuery(
      sparkSession, statementId, query, estimatedCost, rejectHighCostQueries, jobGroup)
  }

  /**
   * Convenience overload that uses the statement ID as the job group, so the map key equals the
   * statement ID.
   */
  private[sql] def checkForRejection(
      sparkSession: SparkSession,
      statementId: String,
      query: String,
      rejectHighCostQueries: Boolean = false,
      estimatedCost: Option[Double] = None): ClusterCapacityCheck = {
    checkForRejection(
      sparkSession, statementId, query, statementId, rejectHighCostQueries, estimatedCost)
  }

  /**
   * Matches by exact equality, so only the three literal values get their own category. For
   * example, 0.25 logs a warning and becomes ShortQuery.
   */
  private def getRuntimeCategoryFromProvidedCost(cost: Double): QueryRuntimeCategory = {
    cost match {
      case 0.0 => VeryShortQuery
      case 0.5 => ShortQuery
      case 1.0 => LongQuery
      case _ =>
        logWarning(
          s"Unknown estimated cost value sent with the request: $cost. Expected values are 0.0, " +
          "0.5 or 1.0, falling back to ShortQuery (default)")
        ShortQuery
    }
  }

  /**
   * Calls the QueryRuntimePrediction service to get cost estimate of the query if the estimateCost
   * field is not set in the request. Otherwise, it maps the incoming value to a
   * QueryRuntimeCategory and returns the result, without calling QueryRuntimePrediction service.
   * If the estimation times out or the thread pool rejects it, the query is treated as a LongQuery.
   */
  private[sql] def getRuntimeCategory(
      sparkSession: SparkSession,
      estimatedCost: Option[Double],
      query: String,
      statementId: String,
      hasCapacity: Boolean,
      jobGroup: String): RuntimeCategoryResult = {
    // A cost provided by the caller skips prediction entirely and always yields a defined
    // category.
    if (estimatedCost.isDefined) {
      return RuntimeCategoryResult.fromRuntimeCategory(
        runtimeCategory = Some(getRuntimeCategoryFromProvidedCost(estimatedCost.get)),
        None,
        statementId,
        rationale = QueryCostRationale.PROVIDED,
        jobGroup)
    }
    // Passed to the fallback results below so that they can record the elapsed time.
    val startTime = System.currentTimeMillis()
    val timeout = sparkSession.conf.get(QUERY_REJECTION_COST_ESTIMATION_TIMEOUT_MS).millis
    // Never completed. Its cancelled flag is set only on timeout, and the worker task reads it for
    // usage logging to show the caller stopped waiting.
    val timeoutFuture = new CompletableFuture[RuntimeCategoryResult]
    // Captured on the calling thread and run on the worker thread inside the task.
    val ucsHandle = UCSManager.capture()
    // Try catches a RejectedExecutionException that supplyAsync throws synchronously when the pool
    // cannot take the task. The result is then a Failure that goes straight into recover.
    val result = Try(CompletableFuture.supplyAsync(
      () => ucsHandle.runWithAndClose {
        val categoryResult = queryRuntimePrediction.getRuntimeCategory(
          sparkSession, query, hasCapacity, statementId, jobGroup)
        QueryRejectionUsageLogging.logQueryCostEstimationTask(categoryResult,
          timeoutFuture.isCancelled, costEstimationExecutor.getActiveCount,
          costEstimationExecutor.getQueue.size())
        categoryResult
      }, costEstimationEc))
    result
      .map(fut => ThreadUtils.awaitResult(fut, timeout))
      .recover {
        // cancel(false) does not interrupt a prediction that is already running; it only completes
        // the future as cancelled. A timed-out query is treated as LongQuery.
        case _: TimeoutException =>
          logInfo(s"Query cost estimation for $statementId timed out after $timeout")
          result.foreach(_.cancel(false))
          timeoutFuture.cancel(false)
          RuntimeCategoryResult.fromRuntimeCategory(
            Some(LongQuery),
            None,
            statementId,
            QueryCostRationale.TIMEOUT,
            jobGroup,
            startTime)
        case _: RejectedExecutionException =>
          logInfo(s"Query cost estimation for $statementId is rejected by thread pool")
          // If the submission itself failed, the task never ran, so the captured handle is run and
          // closed here on the caller's thread.
          if (result.isFailure) ucsHandle.runWithAndClose(())
          result.foreach(_.cancel(false))
          RuntimeCategoryResult.fromRuntimeCategory(
            Some(LongQuery),
            None,
            statementId,
            QueryCostRationale.POOL_EXHAUSTED,
            jobGroup,
            startTime)
        // Rethrowing inside recover leaves the Try failed, and the final .get propagates the
        // exception to the caller.
        case e =>
          logWarning(s"Query cost estimation for $statementId threw exception", e)
          throw e
      }
      .get
  }

  /**
   * Overload that uses the statement ID as the job group.
   */
  private[sql] def getRuntimeCategory(
      sparkSession: SparkSession,
      estimatedCost: Option[Double],
      query: String,
      statementId: String,
      hasCapacity: Boolean): RuntimeCategoryResult = {
    getRuntimeCategory(sparkSession, estimatedCost, query, statementId, hasCapacity, statementId)
  }

  /**
   * If both query rejection features are disabled, only the cluster capacity is checked.
   * Otherwise the estimated cost of the query decides:
   *  (a) A VeryShortQuery is accepted when allowVeryShortQueries is enabled.
   *  (b) A LongQuery is rejected when rejecting high cost queries is enabled and requested and
   *      the cluster is under high load.
   * All other categorized queries are checked against the cluster capacity.
   */
  private def tryExecuteQuery(
      sparkSession: SparkSession,
      statementId: String,
      query: String,
      estimatedCost: Option[Double],
      rejectHighCostQueries: Boolean,
      jobGroup: String): ClusterCapacityCheck = {
    // All three switches are read from the session on each call, so they can differ per session.
    val allowVeryShortQueriesEnabled = sparkSession.conf
      .get(DatabricksSQLConf.QUERY_REJECTION_ALLOW_VERY_SHORT_QUERIES_ENABLED)
    val rejectHighCostQueriesEnabled = sparkSession.conf
      .get(DatabricksSQLConf.QUERY_REJECTION_REJECT_HIGH_COST_QUERIES_ENABLED)
    val shadowModeEnabled = sparkSession.conf
      .get(DatabricksSQLConf.QUERY_REJECTION_SHADOW_MODE_ENABLED)

    val requiredCapacity = capacityCalculator(sparkSession).requiredCapacity

    // both query rejection features are disabled
    if (!allowVeryShortQueriesEnabled && !rejectHighCostQueriesEnabled) {
      // With both features off, no prediction is made; the capacity check runs with an empty
      // category and DISABLED rationale.
      return checkClusterCapacity(
        sparkSession,
        statementId,
        RuntimeCategoryResult.fromRuntimeCategory(
          runtimeCategory = None,
          queryExecution = None,
          statementId = statementId,
          rationale = QueryCostRationale.DISABLED,
          jobGroup),
        requiredCapacity)
    }
    // Capacity is checked before prediction so the predictor can be told whether the cluster has
    // room. The max and load values are reused only in the None case below.
    val (hasCapacity, maxCapacity, currentLoad) =
      clusterHasCapacity(requiredCapacity, sparkSession)
    // get query cost either from QueryRuntimePrediction service or from the estimatedCost that was
    // sent with the request
    val runtimeCategoryResult = getRuntimeCategory(
      sparkSession, estimatedCost, query, statementId, hasCapacity, jobGroup)

    // Errors fail open: the query is accepted without a map entry, and queryExecutionCompleted
    // likewise skips it.
    if (runtimeCategoryResult.hasError) {
      logInfo(s"Query '$statementId' accepted: there was error while estimating the cost of " +
        "the query.")
      return QueryAccepted(runtimeCategoryResult)
    } else if (shadowModeEnabled) {
      // Shadow mode computes the category but decides on capacity alone, so every accepted query
      // is recorded in the map.
      return checkClusterCapacity(
        sparkSession, statementId, runtimeCategoryResult, requiredCapacity)
    }

    runtimeCategoryResult.runtimeCategory match {
      // Accepted without recording, so the query does not count toward map-based load or the
      // moving average.
      case Some(VeryShortQuery) if allowVeryShortQueriesEnabled =>
        logInfo(s"Query '$statementId' accepted: VeryShortQuery when allowVeryShortQueries=true.")
        QueryAccepted(runtimeCategoryResult)
      case Some(ShortQuery) =>
        checkClusterCapacity(sparkSession, statementId, runtimeCategoryResult, requiredCapacity)
      // When allowVeryShortQueriesEnabled=false, we treat VeryShort queries like short running
      // queries.
      case Some(VeryShortQuery) =>
        checkClusterCapacity(sparkSession, statementId, runtimeCategoryResult, requiredCapacity)
      // Rejects outright only when the feature is on, the caller asked for it, and the calculator
      // reports high load. Any other LongQuery falls through to the ordinary capacity check.
      case Some(LongQuery) if rejectHighCostQueriesEnabled && rejectHighCostQueries
        && capacityCalculator(sparkSession).shouldRejectHighCostQueryUnderHighLoad(sparkSession) =>
        logInfo(s"Query '$statementId' rejected: Long query when rejectHighCostQueries=true")
        QueryRejected(
          runtimeCategoryResult,
          capacityCalculator(sparkSession).maxClusterCapacity(sparkSession),
          capacityCalculator(sparkSession).currentLoad(sparkSession))
      case Some(LongQuery) =>
        checkClusterCapacity(sparkSession, statementId, runtimeCategoryResult, requiredCapacity)
      // Only the predictor can produce an empty category, because provided costs and both
      // fallbacks always set one. The rejection reports the capacity figures taken before
      // estimation.
      case None =>
        logInfo(s"QueryRejected: Cluster was busy to estimate the cost of the query, " +
          "and was not a very short query")
        QueryRejected(runtimeCategoryResult, maxCapacity, currentLoad)
    }
  }

  private def clusterHasCapacity(
      requiredCapacity: Int,
      sparkSession: SparkSession): (Boolean, Int, Int) =
    capacityCalculator(sparkSession).hasCapacity(requiredCapacity, sparkSession)

  /**
   * Capacity is checked again here, so the decision uses the load at decision time. Only an
   * accepted query is put into the map, under its job group. A duplicate key overwrites the old
   * entry and logs an error.
   */
  private def checkClusterCapacity(
      sparkSession: SparkSession,
      statementId: String,
      runtimeCategoryResult: RuntimeCategoryResult,
      requiredCapacity: Int): ClusterCapacityCheck = {
    val (hasCapacity, maxCapacity, currentLoad) =
      clusterHasCapacity(requiredCapacity, sparkSession)
    if (!hasCapacity) {
      logInfo(s"Query '$statementId' rejected: not enough capacity " +
        s"(currentLoad=$currentLoad, maxCapacity=$maxCapacity)")
      QueryRejected(runtimeCategoryResult, maxCapacity, currentLoad)
    } else {
      val jobGroup = runtimeCategoryResult.jobGroup

      val previousEntry = submittedQueriesMap.put(jobGroup, SubmittedQueryInfo(
        timestamp = System.currentTimeMillis(),
        runtimeCategory = runtimeCategoryResult.runtimeCategory))
      if (previousEntry != null) {
        logError(s"Query '$jobGroup' is already in the submitted map: $submittedQueriesMap")
      } else {
        logInfo(s"Query '$jobGroup' accepted: " +
          s"${currentClusterLoadLogMessage(sparkSession, currentLoad)}")
      }
      QueryAccepted(runtimeCategoryResult)
    }
  }

  /**
   * Remembers the last logged average, so a log line is written only when the value changes.
   */
  @volatile private var previousMovingAverage = 0.0
  /**
   * Returns 0.0 until an enabled checkForRejection call has attached the shared average.
   */
  def getMovingAverageClusterLoad: Double = {
    val _movingAverage = movingAverage
    if (_movingAverage == null) return 0.0
    val average = _movingAverage.getAverage
    if (previousMovingAverage != average) {
      logInfo(
        s"Current moving average for cluster load is $average for a window of " +
          s"${_movingAverage.sampleSize} samples")
      previousMovingAverage = average
    }
    average
  }
}

/**
 * Shared state here is guarded by the object's monitor, and both methods that touch it are
 * synchronized.
 */
object ClusterLoadMonitor {
  private var movingAverage: MovingAverage = _
  private var movingAverageExecutor: ExecutorService = _
  /**
   * Only the first call creates the average and its thread. Later callers, including other monitor
   * instances, get the same object, which keeps sampling the submittedQueriesCount of the monitor
   * that created it.
   */
  def getOrCreateMovingAverage(
      sparkSession: SparkSession,
      clusterLoadMonitor: ClusterLoadMonitor): MovingAverage = synchronized {
    val _movingAverage = movingAverage
    if (_movingAverage == null) {
      val movingAverageExecutorService = ThreadUtils
        .newDaemonSingleThreadScheduledExecutor("cluster-load-moving-average-thread")
      movingAverageExecutor = movingAverageExecutorService
      val windowSecs = sparkSession.conf.get(CLUSTER_LOAD_MOVING_AVERAGE_WINDOW_SIZE).toInt
      val periodSecs = sparkSession.conf.get(CLUSTER_LOAD_MOVING_AVERAGE_PERIODIC_SCHEDULE).toInt
      // The sample count is the window divided by the period, rounded up. For example, a 60-second
      // window with a 5-second period gives 12 samples, and with a 7-second period ceil(8.57)
      // gives 9.
      val newMovingAverage = new MovingAverage(Math.ceil(1.0 * windowSecs / periodSecs).toInt)
      movingAverage = newMovingAverage
      // An initial delay of 0 takes the first sample immediately, then one every periodSecs
      // seconds.
      movingAverageExecutorService.scheduleAtFixedRate(
        () => newMovingAverage.add(clusterLoadMonitor.submittedQueriesCount),
        0L, periodSecs, TimeUnit.SECONDS)
    }
    movingAverage
  }

  /**
   * shutdown lets a sample that is in progress finish but stops later runs. The next
   * getOrCreateMovingAverage call builds a fresh average and thread.
   */
  def clearMovingAverage(): Unit = synchronized {
    movingAverage = null
    if (movingAverageExecutor != null) {
      movingAverageExecutor.shutdown()
      movingAverageExecutor = null
    }
  }

  /**
   * The size labels up to M map to 4, and L and larger map to 10.
   */
  val instanceSizeToCapacityMap = Map(
    "2XS" -> 4,
    "XS" -> 4,
    "S" -> 4,
    "M" -> 4,
    "L" -> 10,
    "XL" -> 10,
    "2XL" -> 10,
    "3XL" -> 10,
    "4XL" -> 10
  )

  /**
   * Compares lower-cased with Locale.ROOT against each value's toString, so the lookup ignores
   * case and does not depend on the default locale. An unknown name throws
   * IllegalArgumentException.
   */
  def findRejectionStrategy(s: String): RejectionStrategy = {
    val lowerCasedStrategy = s.toLowerCase(Locale.ROOT)
    RejectionStrategy.values.find(_.toString.toLowerCase(Locale.ROOT) == lowerCasedStrategy) match {
      case Some(strategy) => strategy
      case None => throw new IllegalArgumentException(s"Unsupported rejection strategy: $s")
    }
  }
}
