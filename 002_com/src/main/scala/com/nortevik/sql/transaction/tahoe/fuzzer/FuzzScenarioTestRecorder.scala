/*
 * Collects a fuzz scenario's state as it runs and turns it into metrics. Callers set the public
 * vars directly: planned phases, every prepared operation, details of those that committed, and
 * phase timings. getMetrics derives its counts from the two operation lists and copies the
 * timings, so it belongs after they are filled.
 */
package com.nortevik.sql.transaction.tahoe.fuzzer

import com.nortevik.sql.transaction.tahoe.IsolationLevel
import com.nortevik.sql.transaction.tahoe.fuzzer.Workload.PreparedOperation

class FuzzScenarioTestRecorder(val isolationLevel: IsolationLevel) {
  var plannedPhaseSequence: List[PlanningPhase] = Nil
  var allOperations: List[PreparedOperation] = Nil
  var committedOperationDetails: List[CommittedOperationDetails] = Nil
  /**
   * -1 marks a timing not yet recorded, and it passes into the metrics unchanged.
   */
  var totalTimeTakenMs: Long = -1L
  var setupTablesTimeTakenMs: Long = -1L
  var parallelExecutionTimeTakenMs: Long = -1L
  var sequentialExecutionTimeTakenMs: Long = -1L
  var resultComparisonTimeTakenMs: Long = -1L
  def getMetrics(): FuzzScenarioMetrics = {
    val totalOperations: Int = allOperations.size
    val succeededOperations: Int = committedOperationDetails.size

    val allOperationTypeToCount: Map[String, Int] =
      allOperations.map(_.operationName).groupBy(k => k).mapValues(_.size)

    val succeededOperationTypeToCount: Map[String, Int] =
      committedOperationDetails.map(_.preparedOperation.operationName).groupBy(k => k)
        .mapValues(_.size)

    // Failures are derived, not recorded: planned count minus committed count per type. For
    // example, 5 writes with 3 committed gives 2, and a type with no commits keeps its full count.
    val failedOperationTypeToCount: Map[String, Int] = allOperationTypeToCount.map {
      case (k, v) =>
        (k, v - succeededOperationTypeToCount.getOrElse(k, 0))
    }

    val numRollbacksPerCommit: List[Int] =
      // One entry per committed operation, in list order; zero means that commit rolled nothing
      // back.
      committedOperationDetails.map(_.commitInfo.rolledBackCommitIds.length)
    FuzzScenarioMetrics(
      totalOperations = totalOperations,
      succeededOperations = succeededOperations,
      allOperationTypeToCount = allOperationTypeToCount,
      succeededOperationTypeToCount = succeededOperationTypeToCount,
      failedOperationTypeToCount = failedOperationTypeToCount,
      numRollbacksPerCommit = numRollbacksPerCommit,
      totalTimeTakenMs = totalTimeTakenMs,
      setupTablesTimeTakenMs = setupTablesTimeTakenMs,
      parallelExecutionTimeTakenMs = parallelExecutionTimeTakenMs,
      sequentialExecutionTimeTakenMs = sequentialExecutionTimeTakenMs,
      resultComparisonTimeTakenMs = resultComparisonTimeTakenMs,
      isolationLevel = isolationLevel.toString
    )
  }
}
