package com.nortevik.sql.transaction.tahoe.stats

import scala.concurrent.duration.Duration

import com.nortevik.spark.util.FrameProfiler
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.spark.SparkException
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.QueryPlanningTracker
import org.apache.spark.sql.catalyst.QueryPlanningTrackerEdge.QueryPlanningTrackerUnionEdgeOps
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.rules.Rule
import org.apache.spark.sql.execution.SQLExecution
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}

import java.util.concurrent.ExecutionException

object PrepareDeltaScanEdge {
  // Shared thread pool used to prepare delta scans, created on first use.
  private[this] var executionService: java.util.concurrent.ExecutorService = _

  /**
   * Synchronized so concurrent callers share one pool; the pool size is read only on the first
   * call, and later conf changes have no effect.
   */
  def getOrCreateExecutionContext(conf: SQLConf): java.util.concurrent.ExecutorService = synchronized {
    if (executionService == null) {
      val threadPoolSize = conf.getConf(DeltaSQLConf.PREPARE_DELTA_SCAN_THREAD_POOL_SIZE)
      executionService =
          scala.concurrent.ExecutionContext.fromExecutorService(
            ThreadUtils.newDaemonCachedThreadPool("delta-scan-preparation", threadPoolSize))
    }
    executionService
  }
}

/**
 * Before query planning, we prepare any scans over delta tables by pushing
 * delta log operations to the `TahoeFileIndex`. Here, we perform this preparation
 * in parallel, by computing the scan of each distinct `DeltaTableScan` on a shared
 * thread pool, and then initialize the `TahoeFileIndex` with the result.
 */
trait PrepareDeltaScanEdge extends Rule[LogicalPlan] with PrepareDeltaScanBase {
  self: PrepareDeltaScan =>

  /**
   * Read once when the rule is constructed, so later changes to the session conf do not switch
   * this instance between modes.
   */
  private val parallelPrepareDeltaScanEnabled = {
    val confVal = spark.conf.get(DeltaSQLConf.PARALLEL_PREPARE_DELTA_SCAN_ENABLED)
    if (confVal) {
      logDebug("Using Parallel PrepareDeltaScan")
    }
    confVal
  }

  override protected def prepareDeltaScan(plan: LogicalPlan): LogicalPlan = {
    if (!parallelPrepareDeltaScanEnabled) {
      // If parallel PrepareDeltaScan is not enabled, call the base sequential implementation.
      return super.prepareDeltaScan(plan)
    }

    prepareDeltaScanParallel(plan)
  }

  /**
   * Returns the (potentially mapped) plan used to lookup the delta scan.
   */
  private def toLookupKey(
      plan: LogicalPlan,
      delta: LogicalRelation,
      duplicatedRelations: Set[BaseRelation]): LogicalPlan = {
    // If a relation is present in multiple locations within the plan (i.e. self-join)
    // then the plan itself can't be used to lookup the filters since the plan is not
    // unique. Use the canonicalized plan in this case.
    if (duplicatedRelations.contains(delta.relation)) plan.canonicalized else plan
  }

  /**
   * Returns the prepared `DeltaScan` for each `DeltaTableScan` in the query.
   *
   * @param plan the plan to process
   * @param duplicatedRelations base relations which occur multiple times within the plan.
   * @return a mapping from lookup key to the prepared delta scan
   */
  private def gatherDeltaScans(
      plan: LogicalPlan,
      duplicatedRelations: Set[BaseRelation]): Map[LogicalPlan, DeltaScan] = {

    val deltaScans = collection.mutable.HashMap.empty[LogicalPlan, () => DeltaScan]
    val ec = PrepareDeltaScanEdge.getOrCreateExecutionContext(spark.sessionState.conf)

    // Walks the plan top-down, stopping descent at nodes matched by `pf`.
    def visit(p: LogicalPlan, pf: PartialFunction[LogicalPlan, Unit]): Unit = {
      // Descent stops at a matched node, so a DeltaTableScan nested inside another matched one is
      // not collected separately.
      pf.applyOrElse(p, (p: LogicalPlan) => p.children.foreach(child => visit(child, pf)))
    }

    val collectDeltaScans: PartialFunction[LogicalPlan, Unit] = {
      case DeltaTableScan(planWithRemovedProjections, filters, fileIndex, limit, delta) =>
        // getOrElseUpdate stores only the first lambda per key, so each distinct scan is computed
        // once; nothing runs here, because the lambda is deferred until the futures are created.
        deltaScans.getOrElseUpdate(
          // If planWithRemovedProjections has multiple possible matches
          // in the query plan, then we use the canonicalized version to
          // generate the key for `deltaScans`.
          toLookupKey(planWithRemovedProjections, delta, duplicatedRelations),
          () => filesForScan(getDeltaScanGenerator(fileIndex), limit, filters, delta)
        )
    }

    FrameProfiler.record("PrepareDeltaScan", "collectDeltaScans") {
      // Visit main query and all subqueries
      (plan +: plan.subqueriesAll).foreach { p => visit(p, collectDeltaScans) }
    }

    // No delta scans means no tasks are submitted and the plan rewrite finds nothing to replace.
    if (deltaScans.isEmpty) return Map.empty

     // Run all file listings in parallel
    FrameProfiler.record("PrepareDeltaScan", "filterDeltaFiles") {
      // A single scan runs on the calling thread, which skips thread-local propagation and pool
      // hand-off; its tracker is still merged as a child phase, like the parallel path does.
      if (deltaScans.size == 1) {
        val localQueryPlanningTracker = new QueryPlanningTracker()
        val preparedDeltaScan =
          QueryPlanningTracker.withTracker(localQueryPlanningTracker) {
            Map(deltaScans.keys.head -> deltaScans.values.head.apply())
          }
        QueryPlanningTracker.get.foreach {
          _.union(localQueryPlanningTracker, childPhaseOnly = true)
        }
        preparedDeltaScan
      } else {
        val deltaScanFutures = deltaScans.map { case (p, toDeltaScanLambda) =>
          // Here we are already in the scope of the active SparkSession of the main thread.
          // Propagate it and all other thread local properties to the threads
          // on the execution context manually.
          (p, SQLExecution.withThreadLocalCaptured(SparkSession.active, ec) {
              // QueryPlanningTracker is thread-local, so each pooled task records into its own
              // tracker; these are merged into the main thread's tracker only after every future
              // has completed.
              val localQueryPlanningTracker = new QueryPlanningTracker()
              val deltaScan =
                QueryPlanningTracker.withTracker(localQueryPlanningTracker) {
                  toDeltaScanLambda()
                }
              (deltaScan, localQueryPlanningTracker)
            })
          }

        try {
          val preparedDeltaScansWithTracker = deltaScanFutures.map { case (p, future) =>
            // There is no timeout, so planning blocks until the slowest listing finishes or fails.
            p -> ThreadUtils.awaitResult(future, Duration.Inf)
          }.toMap

          QueryPlanningTracker.get.foreach { mainQueryPlanningTracker =>
            preparedDeltaScansWithTracker.foreach {  case (p, (deltaScan, tracker)) =>
              mainQueryPlanningTracker.union(tracker, childPhaseOnly = true)
            }
          }
          preparedDeltaScansWithTracker.map {  case (k,(v,tracker)) => k -> v }
        } catch {
          case e: SparkException if e.getCause.isInstanceOf[ExecutionException] =>
            // Skip the SparkException and ExecutionException wrappers and surface
            // the actual failure cause.
            throw e.getCause.getCause
        }
      }
    }
  }

  /**
   * Return the set of base relations which occur multiple
   * times within the query.
   */
  private def getDuplicatedBaseRelations(plan: LogicalPlan): Set[BaseRelation] = {
    val baseRelations = plan.collectWithSubqueries {
      case l: LogicalRelation => l.relation
    }
    // Example: relations [A, B, A] give {A}, so only A's scans are keyed by their canonicalized
    // plan.
    baseRelations.groupBy(r => r).mapValues(_.size).filter(_._2 > 1).map(_._1).toSet
  }

  /**
   * Like the base prepareDeltaScan, however delta scans are collected first and
   * then computed in parallel.
   */
  private def prepareDeltaScanParallel(plan: LogicalPlan): LogicalPlan = {
    val duplicatedRelations = getDuplicatedBaseRelations(plan)
    val deltaScans = gatherDeltaScans(plan, duplicatedRelations)
    // Rewrite the plan so we can pass the file actions we look up earlier into the scan.
    plan.transformDownWithSubqueries {
      case scan @ DeltaTableScan(planWithRemovedProjections, filters, fileIndex, limit, delta) =>
        // This must use the same key function as gatherDeltaScans, or the map lookup throws for a
        // scan that was collected under a different key.
        val deltaScan = deltaScans(
          toLookupKey(planWithRemovedProjections, delta, duplicatedRelations))
        val preparedIndex = getPreparedIndex(deltaScan, fileIndex)
        optimizeGeneratedColumns(scan, preparedIndex, filters, limit, delta)
    }
  }
}
