package com.nortevik.sql.transaction.tahoe.fuzzer

import java.io.File
import java.util.ConcurrentModificationException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.MILLISECONDS

import scala.collection.mutable
import scala.collection.mutable.ListBuffer
import scala.util.Random
import scala.util.control.NonFatal

import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.CommitInfo
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.PlannedOperation
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.SUPPORTED_ISOLATION_LEVELS
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.TransactionResult
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.TransactionResult.Aborted
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.TransactionResult.CommitSkipped
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.TransactionResult.Committed
import com.nortevik.sql.transaction.tahoe.fuzzer.FuzzScenario.TransactionResult.Error
import com.nortevik.sql.transaction.tahoe.fuzzer.Workload.PreparedOperation
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.util.FileNames
import com.nortevik.sql.transaction.tahoe.util.{Utils => DeltaUtils}
import com.nortevik.sql.util.SQLConfUtils
import org.apache.spark.internal.Logging
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.apache.spark.util.{ThreadUtilsEdge => ThreadUtils}
import org.apache.spark.util.{UtilsEdge => SparkUtils}
import org.apache.spark.sql.types.StructTypeEdge._

/**
 * Represents a single Fuzz testcase. For a given isolation level, it runs a provided
 * workload both sequentially and in parallel and validates that the final table
 * states are the same.
 *
 * To generate a random scenario use methods on the companion object.
 *
 * It is expected that any failure in this test is not flaky and can be reproduced with the
 * seed and the scenario information in the log.
 *
 * Unlike traditional integration tests, it is less useful to simply look at the result data
 * and more useful to look at the failure stack and the order in which the operations ran.
 *
 * "Correctness" is asserted using commit-by-commit result comparison. Here's how it works.
 * - Let "P" be a set of concurrent transactions (that ran concurrently in the parallel execution).
 * - Let "S" be the serial order of transactions in P such that "FinalTableState(S) ==
 * FinalTableState(P)" under the snapshot isolation property. In case of no valid orderings,
 * we throw an error. Note: only committed transactions are part of S or P.
 * - Let "Commit(i)" denote the table state after the ith commit. "Commit(0)" will be the initial
 * state of the table. "Commit(1)" will be the first write to the table.
 * - Note that it is trivially true that "FinalTableState(S) == FinalTableState(P)".
 * - Using commit-by-commit result comparison we assert a stricter condition and find order "S"
 * such that "Commit(i)" of "S" is equivalent to "Commit(i)" of "P", for all "i".
 * - This is stricter but a stronger assertion than the first condition above.
 */
class FuzzScenario(
    val spark: SparkSession,
    val workload: Workload,
    val generatedData: Array[Row],
    val rand: scala.util.Random,
    val isolationLevel: IsolationLevel,
    val debug: Boolean = false) extends Logging with DeltaLogging {

  // SnapshotIsolation is not in the supported list, so scenarios reject it.
  require(
    SUPPORTED_ISOLATION_LEVELS.contains(isolationLevel),
    s"FuzzScenario only supports ${SUPPORTED_ISOLATION_LEVELS.mkString(",")} isolation levels")

  /**
   * The recorder collects plans, details and timings from each step for the metrics event.
   */
  var recorder = new FuzzScenarioTestRecorder(isolationLevel)

  private var executed = false
  /**
   * Each scenario is single-use because its temp tables, prepared operations and recorder are tied
   * to one run.
   */
  private def checkAndSetExecuted(): Unit = {
    require(!executed, "Cannot rerun an already executed FuzzScenario.")
    executed = true
  }

  /** Run the testcase. This will set up the tables, run the workload, validate serializability */
  def run(): Unit = withPeriodicThreadDumps {
    // Workload configs apply to the setup, both executions and the validation.
    SQLConfUtils.withSQLConf(workload.configSettings.toSeq: _*) {
      checkAndSetExecuted()

      val startTime = System.currentTimeMillis()
      val targetTablePathForParallel = SparkUtils.createTempDir().getCanonicalFile.toString
      val targetTablePathForSequential = SparkUtils.createTempDir().getCanonicalFile.toString
      setupTables(Seq(targetTablePathForParallel, targetTablePathForSequential))

      logInfo(s"Testing for `$isolationLevel` isolation level")

      // This is read after setupTables, so the setup write and the ALTER TABLE commits are
      // excluded from the operations' versions.
      val initialCommitVersion =
        FuzzScenario.getLastCommitVersion(spark, targetTablePathForParallel)

      // Prepare the operations by executing any non-transactional actions like creating the tables
      // or read the loaded table and return a PreparedOperation that returns the transaction
      // when executed.
      val preparedOperations = workload.operations.map(_.prepare(spark))
      // At least two operations are needed for any concurrency to exist.
      require(preparedOperations.size > 1)

      try {
        // ========= RUN OPERATIONS IN PARALLEL =========
        val committedOperations =
          runParallel(targetTablePathForParallel, preparedOperations)

        val committedOperationsDetails = getCommittedOperationDetails(
            committedOperations, initialCommitVersion, targetTablePathForParallel)
        assert(committedOperations.nonEmpty, "At least one operation should have been able to " +
          "commit.")
        // ========= RUN THE SUCCESSFUL OPERATIONS SERIALLY =========
        if (committedOperations.size > 1) {
          validateSerializability(
            targetTablePathForSequential, targetTablePathForParallel, committedOperationsDetails)
        } else {
          logWarning(s"Only a single operation managed to commit. Skipping trivial sequential " +
            s"execution.")
        }
        recorder.totalTimeTakenMs = System.currentTimeMillis() - startTime
        recordMetrics()
      } catch {
        // The elapsed time and the failure are recorded before rethrowing, so failed scenarios
        // still emit metrics.
        case NonFatal(e) =>
          recorder.totalTimeTakenMs = System.currentTimeMillis() - startTime
          recordMetrics(exception = Some(e))
          throw e
      } finally {
        // In debug mode, tables and prepared resources are kept so they can be inspected after a
        // failure.
        if (!debug) {
          SparkUtils.deleteRecursively(new File(targetTablePathForParallel))
          SparkUtils.deleteRecursively(new File(targetTablePathForSequential))
          preparedOperations.foreach(_.cleanup(spark))
        }
      }
    }
  }

  private def recordMetrics(exception: Option[Throwable] = None): Unit = {
    val metrics = Map(
      "metrics" -> recorder.getMetrics(),
      "exception" -> exception.map(_.getMessage)
    )
    recordDeltaEvent(null, "delta.fuzzer.fuzzScenarioMetric", data = metrics)
  }

  /**
   * Runs the workload in parallel.
   * First plans a sequence of phases simulation a specific interleaving of the different operations
   * Then our sequence is enforced by using a ordered sequence of [[TransactionExecutionPhaseLock]].
   * Returns the operations that were successfully committed.
   */
  private def runParallel(
      targetTablePath: String,
      preparedOperations: List[PreparedOperation]): List[PreparedOperation] = {
    // The txnId is the operation's position in preparedOperations, and later lookups index by it.
    val planningPhases = preparedOperations
      .zipWithIndex
      .map { case (operation, txnId) =>
        (txnId, operation, PhasePlanner.newOptimisticTransactionPhaseSequence(txnId))
      }

    // ========= PLAN THE SEQUENCE TO RUN THE OPERATIONS =========
    val phasePlanner = PhasePlanner(planningPhases.map(_._3))
    val plannedPhaseSequence = phasePlanner.randomSequence(rand)

    // The plan is recorded before execution, so it appears in the metrics even if execution fails.
    recorder.allOperations = preparedOperations
    recorder.plannedPhaseSequence = plannedPhaseSequence

    logInfo(s"Planned the following sequence:\n" +
      s"${plannedPhaseSequence.map(_.uniqueName).mkString("\n")}")

    val (phaseLockingOperations, phaseLocks) = FuzzScenario.createPhaseLockingOperations(
      planningPhases.map {case (txnId, operation, _) => (txnId, operation)},
      plannedPhaseSequence)

    logInfo(s"Beginning parallel execution")

    val (results, runDuration) = DeltaUtils.timedMs {
      // ========= RUN THE OPERATIONS =========
      val executor =
        // One thread per operation is needed. A transaction blocked on a barrier holds its thread,
        // and with fewer threads the transaction due next could never start, so the driver loop
        // would wait forever.
        ThreadUtils.newDaemonFixedThreadPool(phaseLockingOperations.size, "fuzzScenario")
      try {
        val resultFutures = phaseLockingOperations.map { operation =>
          val future = executor.submit(new Callable[TransactionResult]() {
            override def call(): TransactionResult = {
              try {
                logInfo(s"Running operation $operation")
                operation.execute(spark, targetTablePath)
                logInfo(s"Operation $operation succeeded")
                if (operation.observer.hasTransactionAborted()) {
                  // The operation failed to start the txn at the initial phase,
                  // don't try to unblock it.
                  logInfo(s"Operation $operation aborted")
                  TransactionResult.Aborted(operation.txnId)
                } else if (operation.observer.hasTransactionSkipped()) {
                  TransactionResult.CommitSkipped(operation.txnId)
                } else if (operation.observer.allPhasesHavePassed()) {
                  TransactionResult.Committed(operation.txnId)
                } else {
                  // If the txn thread didn't throw a ConcurrentModificationException or didn't abort,
                  // than it should have successfully passed all the phases.
                  // This is important because if the txn thread is blocked on its next phase then
                  // we will be end up in a deadlock because we might be waiting on the future.
                  operation.observer.unblockAll()
                  logWarning(s"Operation was skipped: $operation")
                  TransactionResult.CommitSkipped(operation.txnId)
                }
              } catch {
                case _: ConcurrentModificationException =>
                  // The transaction aborted before reaching the action to commit.
                  logInfo(s"Operation $operation aborted")
                  TransactionResult.Aborted(operation.txnId)

                // A conflict found during the commit attempt surfaces wrapped in an
                // ExecutionException, so its cause is checked to still count it as an abort rather
                // than an error.
                case e: ExecutionException if e.getCause.isInstanceOf[ConcurrentModificationException] =>
                  // The transaction aborted after reaching the action to commit and actually
                  // attempting to commit.
                  logInfo(s"Operation $operation aborted")
                  TransactionResult.Aborted(operation.txnId)

                case e: Throwable =>
                  logError(s"Operation $operation failed with: $e")
                  // As in the skipped branch, any remaining phases of the failed transaction are
                  // released so the driver loop does not wait on barriers it will never pass.
                  operation.observer.unblockAll()
                  TransactionResult.Error(operation.txnId, e)
              }
            }
          })
          future
        }

        // ========= ENFORCE THE PLANNED SEQUENCE USING THE LOCKS =========
        // Note: We don't have to wait for the phase to be entered because the default state for
        // the entry barrier is locked and exit barrier is unlocked.
        for ((_, phaseLock) <- phaseLocks) {
          logDebug(s"Unblocking phase ${phaseLock.name}")
          // Let the txn enter the phase
          phaseLock.entryBarrier.unblock()

          // Wait for the txn to pass the current phase before moving on to the next one
          phaseLock.exitBarrier.waitToPass()
          logDebug(s"Passed phase ${phaseLock.name}")
        }

        // Get a list of the transaction results after the execution.
        resultFutures.map(_.get())
      } finally {
        // Make sure we don't leak threads. We should shutdown all executors in all cases.
        executor.shutdownNow()
        // shutdownNow interrupts any blocked worker, and the wait has no practical timeout, so no
        // worker outlives this method.
        executor.awaitTermination(Long.MaxValue, MILLISECONDS)
      }
    }

    val succeededTxns = mutable.HashSet[Int]()
    var numAbortedTxns = 0
    var numSkippedTxns = 0

    results.foreach {
      case Committed(txnId) => succeededTxns += txnId
      case Aborted(_) => numAbortedTxns += 1
      case Error(txnId, ex) =>
        // TODO: Handle retries.
        val operation = phaseLockingOperations(txnId)
        require(operation.txnId == txnId)
        // The first Error in result order aborts the whole scenario, and the counts for later
        // results are never logged.
        throw new RuntimeException((s"Operation failed:\n" +
          s"             |Operation: $operation\n" +
          s"             |Exception: ${ex.getMessage}\n             |").stripMargin, ex)
      case CommitSkipped(_) => numSkippedTxns += 1
    }

    recorder.parallelExecutionTimeTakenMs = runDuration
    logInfo(s"Completed parallel execution in $runDuration ms. Succeeded: ${succeededTxns.size} " +
      s"/ Aborted: $numAbortedTxns / Skipped: $numSkippedTxns")

    // Get the operations that were successfully committed in the order they were committed
    val commitPhasesOrdered = plannedPhaseSequence.filter(_.name == "COMMIT")
    val successfulCommitPhasesOrdered =
      commitPhasesOrdered.filter(phase => succeededTxns.contains(phase.txnId))
    successfulCommitPhasesOrdered.map(phase => preparedOperations(phase.txnId))
  }

  /** Run the operations sequentially in the same order as serialized order. */
  private def runSequential(
      targetTablePath: String,
      preparedOperations: List[PreparedOperation]): Unit = {
    logInfo(s"Planned the following sequence:\n${preparedOperations.mkString("\n")}")
    logInfo(s"Beginning sequential execution")
    val (_, runDuration) = DeltaUtils.timedMs {
      preparedOperations.foreach(_.execute(spark, targetTablePath))
    }
    recorder.sequentialExecutionTimeTakenMs = runDuration
    logInfo(s"Completed sequential execution of ${preparedOperations.size} operations" +
      s" in $runDuration ms.")
  }

  /**
   * Validate that the result of the parallel runs are serializable.
   * First re-orders the transactions in the serialized order, if it exists.
   * Then asserts that the result of the parallel transactions is equal to the result of the
   * sequential runs.
   */
  private def validateSerializability(
      tablePathForSequential: String,
      tablePathForParallel: String,
      committedOperationDetails: List[CommittedOperationDetails]): Unit = {
    // Get the order of transactions to run serially
    val serializedCommittedOperations: List[CommittedOperationDetails] =
      findSerializableOrder(committedOperationDetails)

    // ========= RUN THE SUCCESSFUL OPERATIONS SERIALLY IN THE REPRODUCED SERIALIZABLE ORDER =========
    runSequential(
      tablePathForSequential,
      serializedCommittedOperations.map(_.preparedOperation))

    // assert serializability
    val (_, runDuration) = DeltaUtils.timedMs {
      try {
        // Under WriteSerializable, intermediate commits may legitimately differ from the serial
        // run, so only the final contents are compared.
        if (isolationLevel == WriteSerializable) {
          // for write serializability, just assert that final table contents are same
          assertWriteSerializability(tablePathForSequential, tablePathForParallel)
        } else {
          // for serializability, assert that results after every commit is same
          assertSerializability(tablePathForSequential, tablePathForParallel)
        }
      } catch {
        // Only assertion failures print debug info. Other exceptions propagate without it.
        case e: AssertionError =>
          printDebugInfo(
            tablePathForSequential,
            tablePathForParallel,
            committedOperationDetails,
            serializedCommittedOperations)
          throw e
      }
    }
    recorder.resultComparisonTimeTakenMs = runDuration
  }

  /**
   * Returns a serial order of [[CommittedOperationDetails]]
   * The logic for determining an order is as follows:
   *
   * <strong>For Serializability:</strong> The ideal serialized order is the same
   * `commitInfo.version` order. This is because we use the transaction version to confirm that
   * our serialization order was successful.
   *
   * <strong>For WriteSerializability:</strong> We try to find an ordering where
   * - A blind append will go before any non blind append which have a greater read version.
   * - The ordering of non blind appends is just the version order.
   * - Snapshot isolation commits are just before anything that got committed after it (i.e. in
   * version order).
   *
   * The caller of this method should validate that the result table of running sequentially in this
   * order is the same as the result table of the parallel execution.
   *
   * Returns the optimal order in which to run the transactions. Returned operations should be
   * executed sequentially serially to reproduce the initial table.
   */
  private def findSerializableOrder(
      committedOperationDetails: List[CommittedOperationDetails]): List[CommittedOperationDetails] =
    isolationLevel match {
      // The input is already in commit-version order, so under Serializable no reordering is
      // needed.
      case Serializable =>
        committedOperationDetails

      case _ =>
        // Inserts the operation before the first element matching the condition, else appends it.
        def insertWhere[T](
            operationsList: ListBuffer[T], operationToInsert: T, condition: T => Boolean): Unit = {
          val index = operationsList.indexWhere(condition)
          if (index >= 0) {
            operationsList.insert(index, operationToInsert)
          } else {
            operationsList.append(operationToInsert)
          }
        }

        val (blindAppends, nonBlindAppends) =
          // isBlindAppend is unwrapped with get, so a CommitInfo without it throws here.
          committedOperationDetails.partition(_.commitInfo.isBlindAppend.get)

        var operationsList = ListBuffer.empty[CommittedOperationDetails]
        // Non-blind appends keep their commit-version order, and the blind appends are fitted in
        // around them.
        operationsList.appendAll(nonBlindAppends.sortBy(_.commitInfo.getVersion))

        // Try to fit in all the blindAppends to the right position.
        val blindAppendsSorted = blindAppends.sortBy(_.commitInfo.getVersion)

        def getInsertIndexForBlindAppend(blindAppendOperation: CommittedOperationDetails) =
          (operationDetails: CommittedOperationDetails) => {
            // A blind append moves ahead of the first later non-blind, non-OPTIMIZE operation that
            // read at or after the blind append's version. For example, a blind append at version
            // 4 goes before a MERGE that read version 4 or 5. If no such operation exists, it
            // stays at the end.
            operationDetails.commitInfo.readVersion.get >= blindAppendOperation.commitInfo.getVersion &&
            !operationDetails.commitInfo.isBlindAppend.get &&
            operationDetails.commitInfo.operation != DeltaOperations.OPTIMIZE_OPERATION_NAME
          }

        // Blind appends are inserted in version order. Each insert can shift later indexes, so
        // every predicate is evaluated on the current list.
        blindAppendsSorted.foreach { blindAppendOperation =>
          insertWhere(
            operationsList, blindAppendOperation, getInsertIndexForBlindAppend(blindAppendOperation))
        }

        // Try to fit the SI transaction right before anything that can conflict with the
        // transaction. If none is found, keep it at the end.
        val (snapshotIsolationNonMaintenanceOperations, rest) = operationsList.partition {
          opDetails => opDetails.commitInfo.isolationLevel.contains(SnapshotIsolation.toString) &&
            !opDetails.commitInfo.isBlindAppend.get &&
            opDetails.commitInfo.operation != DeltaOperations.OPTIMIZE_OPERATION_NAME
        }
        operationsList = rest

        def getInsertIndexForSnapshotIsolationTxn(siOperation: CommittedOperationDetails) = {
          (operationDetails: CommittedOperationDetails) =>
            // An SI transaction lands before the first non-SI, non-OPTIMIZE operation committed
            // after the SI transaction's read version. For example, if it read version 3, it goes
            // before the first such operation at version 4 or later. Otherwise it goes at the end.
            operationDetails.commitInfo.getVersion > siOperation.commitInfo.readVersion.get &&
            !operationDetails.commitInfo.isolationLevel.contains(
              SnapshotIsolation.toString) &&
            operationDetails.commitInfo.operation != DeltaOperations.OPTIMIZE_OPERATION_NAME
        }

        // SI operations are inserted in version order, so among themselves they keep commit order
        // when they share an insert point.
        snapshotIsolationNonMaintenanceOperations.sortBy(_.commitInfo.getVersion).foreach {
          siOperation =>
            insertWhere(
              operationsList,
              siOperation,
              getInsertIndexForSnapshotIsolationTxn(siOperation))
        }

        // Return the final list
        operationsList.toList
    }

  /**
   * Assert that after every commit, the table content is the same for both tables.
   * i.e. verify that result of every commit of the parallel run is equivalent to a serialized run.
   */
  private def assertSerializability(
      tablePathForSequential: String,
      tablePathForParallel: String): Unit = {
    FuzzScenario.validateCommitByCommitResult(
      spark,
      tablePathForSequential,
      tablePathForParallel)
  }

  /** Assert that the final contents of the tables are the same. */
  private def assertWriteSerializability(
      tablePathForSequential: String,
      tablePathForParallel: String): Unit = {
    val parallelDF = spark.read.format("delta").load(tablePathForParallel)
    val sequentialDF = spark.read.format("delta").load(tablePathForSequential)
    FuzzScenario.assertSameData(
      parallelDF, sequentialDF, s"Error while validating final commit result")
  }

  private def printDebugInfo(
      tablePathForSequential: String,
      tablePathForParallel: String,
      committedOperationDetails: List[CommittedOperationDetails],
      reorderedCommittedOperationDetails: List[CommittedOperationDetails]): Unit = {
    println(s"IsolationLevel: $isolationLevel")

    println(s"tablePathForSequential: $tablePathForSequential")
    println(s"tablePathForParallel: $tablePathForParallel")
    println(s"********** History for parallel execution **********")
    // Shows up to 100 history rows without truncating the columns.
    spark.sql(s"DESCRIBE HISTORY delta.`$tablePathForParallel`").show(100, false)
    println(s"********** History for sequential execution **********")
    spark.sql(s"DESCRIBE HISTORY delta.`$tablePathForSequential`").show(100, false)

    println(s"********** Commit operation details **********")
    committedOperationDetails.foreach(d => println(d.toString))
    println(s"********** Reordered Commit operations **********")
    reorderedCommittedOperationDetails.foreach(d => println(d.toString))
  }

  /** Sets up the table for the workload. First loads the generated data. */
  private def setupTables(paths: Seq[String]): Unit = {
    val (_, runDuration) = DeltaUtils.timedMs {
      paths.foreach { path =>
        workload.writeData(spark, generatedData, path)
        spark.sql(
          s"ALTER TABLE tahoe.`$path` SET TBLPROPERTIES " +
            s"('${DeltaConfigs.ISOLATION_LEVEL.key}' = '$isolationLevel')")
      }
    }
    recorder.setupTablesTimeTakenMs = runDuration
  }

  private def getCommittedOperationDetails(
      committedOperations: List[PreparedOperation],
      initialVersion: Long,
      tablePath: String): List[CommittedOperationDetails] = {
    val deltaLog = DeltaLog.forTable(spark, tablePath)
    val hadoopConf = deltaLog.newDeltaHadoopConf()
    val committedOperationDetails = committedOperations.zipWithIndex.map {
      case (committedOperation, index) =>
        // Version numbers are derived, not read: committed operations arrive in planned COMMIT
        // order, and each is assumed to write exactly one commit right after the previous one. For
        // example, with initialVersion 2 and three committed operations, indexes 0, 1 and 2 map to
        // versions 3, 4 and 5. An extra commit from a retry or another writer would shift every
        // later mapping.
        val commitVersion = index + initialVersion + 1
        val actions = deltaLog.store
          .read(FileNames.deltaFile(deltaLog.logPath, commitVersion), hadoopConf)
          .map(com.nortevik.sql.transaction.tahoe.actions.Action.fromJson)
        // The version is taken from the log file name. Sorting by getVersion in
        // findSerializableOrder depends on it being set.
        val commitInfo = actions.collectFirst { case ci: CommitInfo => ci }
          .map(ci => ci.copy(version = Some(commitVersion)))
        // A commit file without a CommitInfo means the derived version-to-operation mapping cannot
        // be trusted.
        assert(commitInfo.nonEmpty, s"CommitInfo not found for Commit $commitVersion.")
        CommittedOperationDetails(committedOperation, commitInfo.get)
    }
    recorder.committedOperationDetails = committedOperationDetails
    committedOperationDetails
  }

  private def withPeriodicThreadDumps(f: => Unit): Unit = {
    if (SparkUtils.isTesting) {
      val threadDumpThread = new Thread("periodic-thread-dump") {
        // As a daemon, this thread never keeps the JVM alive.
        setDaemon(true)
        override def run(): Unit = {
          var iter = 0
          while (true) {
            // A thread dump is logged every ten minutes while the scenario runs, to help diagnose
            // hangs.
            Thread.sleep(600 * 1000)
            logInfo(s"${"*" * 20} Logging thread dump. (Iteration - $iter) ${"*" * 20}")
            SparkUtils.logThreadDump()
            iter += 1
          }
        }
      }

      threadDumpThread.start()
      SparkUtils.tryWithSafeFinally(f) {
        // The interrupt breaks the sleep with an InterruptedException, which ends run(). join then
        // waits for the thread to finish.
        threadDumpThread.interrupt()
        threadDumpThread.join()
      }
    } else {
      f
    }
  }
}

object FuzzScenario extends Logging {
  /**
   * Run a randomly generated FuzzScenario for a given seed.
   * If isolationLevel is passed, the FuzzScenario will use that isolation level with all tables.
   */
  def runSingleScenario(
      spark: SparkSession,
      rand: scala.util.Random,
      isolationLevel: Option[IsolationLevel] = None,
      debug: Boolean = false): FuzzScenario = {
    val scenario = generateScenario(spark, rand, isolationLevel, debug)
    logInfo(s"${"#"*20}Scenario Description${"#"*20}\n${scenario.toString}\n${"#"*40}")
    scenario.run()
    scenario
  }

  /**
   * Generate and run random FuzzScenario `numberOfScenarios` times.
   */
  def exploreRandomScenarios(
      spark: SparkSession,
      numberOfScenarios: Int,
      isolationLevel: Option[IsolationLevel] = None,
      debug: Boolean = false): Unit = {
    val rand = new scala.util.Random()
    for (i <- 1 to numberOfScenarios) {
      // Each scenario gets its own logged seed, so a failure can be replayed with
      // runSingleScenario and new Random(seed).
      val seed = rand.nextLong()
      logWarning(s"Exploring scenario $i/$numberOfScenarios with seed=$seed")
      val scenarioRand = new Random(seed)
      runSingleScenario(spark, scenarioRand, isolationLevel, debug)
    }
  }

  def generateScenario(
      spark: SparkSession,
      rand: scala.util.Random,
      isolationLevel: Option[IsolationLevel] = None,
      debug: Boolean = false): FuzzScenario = {
    val workload = Workload.generateWorkload(rand)
    val isolationLevelToTest = isolationLevel.getOrElse(chooseIsolationLevelToTest(rand))
    FuzzScenario.fromWorkload(spark, workload, rand, isolationLevelToTest, debug)
  }

  def fromWorkload(
      spark: SparkSession,
      workload: Workload,
      rand: scala.util.Random,
      isolationLevel: IsolationLevel,
      debug: Boolean = false): FuzzScenario = {
    val generatedData = Data.generateData(rand)
    new FuzzScenario(spark, workload, generatedData, rand, isolationLevel, debug)
  }

  /**
   * Build a map of operation.txnId -> [[PhaseLockingTransactionExecutionObserver]].
   * Each observer contains [[TransactionExecutionPhaseLock]]s which co-ordinate with the
   * plannedSequence and executes the operations according to it.
   */
  private[fuzzer] def createPhaseLockingOperations(
      operations: List[(Int, PreparedOperation)],
      plannedSequence: List[PlanningPhase]):
  (List[PlannedOperation], List[(PlanningPhase, TransactionExecutionPhaseLock)]) = {
    val lockingPhases =
      plannedSequence.map(phase =>
        phase -> TransactionExecutionPhaseLock(
          phase.uniqueName, new AtomicBarrier, new AtomicBarrier))

    // Sorting by txnId makes the array index equal the txnId. This holds because runParallel
    // assigns ids 0 to n-1 through zipWithIndex.
    val preparedOperationsArray = operations.sortBy(_._1).map(_._2).toArray
    val plannedOperationsArray = new Array[PlannedOperation](preparedOperationsArray.size)
    lockingPhases
      .groupBy { case (phase, _) => phase.txnId }
      .foreach { case (txnId, lockingPhaseTxnGroup) =>
        // Every transaction must have exactly the INIT, PREPARE and COMMIT phases. A missing label
        // would make the find(...).get below throw.
        require(lockingPhaseTxnGroup.size == 3) // one for each phase
        def getPhaseLockWithLabel(label: String): TransactionExecutionPhaseLock = {
          lockingPhaseTxnGroup.find(_._1.name == label).get._2
        }

        val initialPhaseLock = getPhaseLockWithLabel("INIT")
        val preparePhaseLock = getPhaseLockWithLabel("PREPARE")
        val commitPhaseLock = getPhaseLockWithLabel("COMMIT")
        val txnPhases = OptimisticTransactionPhases(
          initialPhaseLock, preparePhaseLock, commitPhaseLock)

        val operation = preparedOperationsArray(txnId)
        plannedOperationsArray(txnId) = PlannedOperation(
          txnId, operation, new PhaseLockingTransactionExecutionObserver(txnPhases))
      }
    (plannedOperationsArray.toList, lockingPhases)
  }

  private[fuzzer] final case class PlannedOperation(
      txnId: Int,
      operation: PreparedOperation,
      observer: PhaseLockingTransactionExecutionObserver) {
    def execute(spark: SparkSession, tablePath: String): Unit = {
      // The observer is attached around this call only, so no transaction may already be active on
      // the calling thread.
      assert(OptimisticTransaction.getActive().isEmpty)
      TransactionExecutionObserver.withObserver(observer) {
        operation.execute(spark, tablePath)
      }
    }
  }

  /** Result of executing an operation.
   *
   * The operation can commit, throw an exception, or abort by throwing a
   * ConcurrentModificationException when it detects a conflict.
   *
   * An operation is skipped if it didn't commit without having aborted or failed.
   */
  sealed trait TransactionResult
  object TransactionResult {
    final case class Committed(txnId: Int) extends TransactionResult
    final case class Aborted(txnId: Int) extends TransactionResult
    final case class Error(txnId: Int, exception: Throwable) extends TransactionResult
    final case class CommitSkipped(txnId: Int) extends TransactionResult
  }

  val SUPPORTED_ISOLATION_LEVELS = Array[IsolationLevel](
    Serializable,
    WriteSerializable
    // TODO: SnapshotIsolation
  )

  /** Helper method to check the state of the table at every commit.
   * It uses time travel to query the old state of the table.
   */
  private[fuzzer] def validateCommitByCommitResult(
      spark: SparkSession,
      tablePath1: String,
      tablePath2: String): Unit = {
    // assert that the last versions of the tables are the same
    val lastCommitInPath1 = getLastCommitVersion(spark, tablePath1)
    val lastCommitInPath2 = getLastCommitVersion(spark, tablePath2)
    // Both tables went through the same setup, so equal last versions mean the same number of
    // operations committed.
    assert(lastCommitInPath1 == lastCommitInPath2)

    // assert that the table state after every commit is the same in both tables
    for (commitVersion <- 1L to lastCommitInPath2) {
      val df1 = spark.read.format("delta").option("versionAsOf", commitVersion).load(tablePath1)
      val df2 = spark.read.format("delta").option("versionAsOf", commitVersion).load(tablePath2)

      assertSameData(
        df1, df2, s"Error while validating commit $commitVersion/$lastCommitInPath1")
    }
  }

  private def getLastCommitVersion(spark: SparkSession, tablePath: String): Long = {
    val currentTs = System.currentTimeMillis()
    DeltaLog.forTable(spark, tablePath).update(checkIfUpdatedSinceTS = Some(currentTs)).version
  }

  /** Select an isolation level for testing.
   * TODO: Have a smarter strategy for selecting isolation levels. For example, for default
   * configs, have a bias towards Serializable.
   */
  private def chooseIsolationLevelToTest(rand: Random): IsolationLevel = {
    Helpers.randomValue(SUPPORTED_ISOLATION_LEVELS, rand)
  }

  def assertSameData(
      df1: DataFrame,
      df2: DataFrame,
      additionalMessage: String = ""): Unit = {
    // Schemas are compared as nullable, so nullability differences between the two reads do not
    // cause a failure.
    require(
      df1.schema.asNullable == Data.DATA_SCHEMA.asNullable,
      s"Schema was ${df1.schema.asNullable}, but expected ${Data.DATA_SCHEMA.asNullable}")
    require(
      df2.schema.asNullable == Data.DATA_SCHEMA.asNullable,
      s"Schema was ${df2.schema.asNullable}, but expected ${Data.DATA_SCHEMA.asNullable}")

    // Sorting both sides makes the comparison independent of the order in which files are read.
    val df1Ordered = df1.orderBy("partition_id", "data_value")
    val df2Ordered = df2.orderBy("partition_id", "data_value")

    val df1Data = df1Ordered.collect().toSeq
    val df2Data = df2Ordered.collect().toSeq

    val rowsData =
      s"""
        |DF1:
        |${df1Data.mkString("\n")}
        |DF2:
        |${df2Data.mkString("\n")}
        |""".stripMargin

    assert(df1Data == df2Data, s"The DataFrames had different contents. $rowsData $additionalMessage")
  }
}
