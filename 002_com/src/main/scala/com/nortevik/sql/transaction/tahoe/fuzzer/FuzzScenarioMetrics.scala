/*
 * Holds one fuzz scenario's results: operation counts by type and outcome, rollbacks per commit,
 * phase timings in milliseconds, and the isolation level as text.
 */
package com.nortevik.sql.transaction.tahoe.fuzzer

case class FuzzScenarioMetrics(
    totalOperations: Int,
    succeededOperations: Int,
    allOperationTypeToCount: Map[String, Int],
    succeededOperationTypeToCount: Map[String, Int],
    failedOperationTypeToCount: Map[String, Int],
    numRollbacksPerCommit: Seq[Int],
    totalTimeTakenMs: Long,
    setupTablesTimeTakenMs: Long,
    parallelExecutionTimeTakenMs: Long,
    sequentialExecutionTimeTakenMs: Long,
    resultComparisonTimeTakenMs: Long,
    isolationLevel: String)
