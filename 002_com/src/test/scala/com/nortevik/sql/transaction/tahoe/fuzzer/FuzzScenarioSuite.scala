/*
 * Drives the fuzzer's scenario code against a real Delta table. One test runs a random scenario
 * from a fixed seed and checks its recorder's metrics and planned phases. The other builds two
 * delete operations whose INIT, PREPARE and COMMIT phases are gated by locks, and it follows a
 * hand-written plan. Each operation runs in its own future, while the test thread opens each
 * lock's entry barrier and waits at its exit barrier before moving to the next lock. This steps
 * the phases one at a time.
 */
package com.nortevik.sql.transaction.tahoe.fuzzer

import java.nio.file.Files

import scala.concurrent.{Await, ExecutionContext, Future}
import scala.concurrent.duration.Duration
import scala.util.{Random, Try}

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeltaLog
import com.nortevik.sql.transaction.tahoe.fuzzer.PhasePlanner.{COMMIT, INIT, PREPARE}
import com.nortevik.sql.transaction.tahoe.fuzzer.Workload.{DataOrganization, DeleteOperation,
  SimpleCondition}
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.col

/**
 * Random workloads run on a table by concurrent transactions, stepped through their phases in a
 * planned order, and again one after the other, in a session of the runtime.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FuzzScenarioSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[2]", "FuzzScenarioSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def aSingleScenarioRunsInParallelAndSeriallyToTheSameTable(): Unit = {
    // Seed 1 makes the generated scenario the same on every run.
    val scenario = FuzzScenario.runSingleScenario(spark, new Random(1))

    val metrics = scenario.recorder.getMetrics()
    assertEquals(scenario.workload.operations.size, metrics.totalOperations)
    assertTrue(metrics.succeededOperations > 0)
    assertEquals(
      scenario.workload.operations.size * 3, scenario.recorder.plannedPhaseSequence.size)
    assertTrue(metrics.totalTimeTakenMs >= 0)
  }

  @Test
  def theLocksRunTheTransactionsInThePlannedInterleaving(): Unit = {
    val dir = Files.createTempDirectory("fuzzLocks").toFile.getPath
    Workload(DataOrganization.Unpartitioned, Nil, Map.empty)
      .writeData(spark, Data.generateData(new Random(2)), dir)
    // The version before the deletes, recorded so the end can check that only one commit followed.
    val initialVersion = DeltaLog.forTable(spark, dir).update().version
    // The condition matches every value in the data range, so each delete removes every file it
    // reads.
    val deleteAll = DeleteOperation(SimpleCondition(col("data_value").isin(Data.DATA_RANGE: _*)))
    // Both read the table before either commits: the second removes files the first removed.
    val plan = List(0 -> INIT, 1 -> INIT, 0 -> PREPARE, 0 -> COMMIT, 1 -> PREPARE, 1 -> COMMIT)
      .map { case (txnId, name) => PlanningPhase(txnId, name) }
    val (operations, locks) =
      FuzzScenario.createPhaseLockingOperations(List(0 -> deleteAll, 1 -> deleteAll), plan)

    implicit val executionContext: ExecutionContext = ExecutionContext.global
    // Try keeps a failing operation from failing its future, so Await below returns, and the abort
    // is read from the observer.
    val runs = operations.map(operation => Future(Try(operation.execute(spark, dir))))
    // unblock lets the waiting phase run, and waitToPass holds the test until that phase is done,
    // so no later phase can start early.
    locks.foreach { case (_, lock) =>
      lock.entryBarrier.unblock()
      lock.exitBarrier.waitToPass()
    }
    runs.foreach(Await.result(_, Duration.Inf))

    assertTrue(operations(0).observer.allPhasesHavePassed())
    assertFalse(operations(0).observer.hasTransactionAborted())
    // The second transaction read the table before the first committed and removes the same files,
    // so it aborts and only one new version is written.
    assertTrue(operations(1).observer.hasTransactionAborted())
    assertEquals(initialVersion + 1, DeltaLog.forTable(spark, dir).update().version)
  }
}
