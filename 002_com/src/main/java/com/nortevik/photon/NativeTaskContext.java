package com.nortevik.photon;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.Nullable;

import org.apache.spark.TaskContext;
import org.apache.spark.TaskKilledException;
import org.apache.spark.executor.InputMetrics;
import org.apache.spark.executor.TempShuffleReadMetrics;
import org.apache.spark.rdd.InputFileBlockHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridges native task callbacks to the Spark TaskContext for cancellation checks, metrics and
 * input file information.
 */
public class NativeTaskContext {
  // NOTE: This is thread-safe.
  private static final ConcurrentHashMap<String, BlockingQueue<Integer>> testDriverSyncMap =
      new ConcurrentHashMap<>();

  private static final Logger logger = LoggerFactory.getLogger(NativeTaskContext.class);
  private final TaskContext taskContext;

  // Lazily created on first use.
  private TempShuffleReadMetrics readMetrics;
  // A CancellationPoint to an operator to test cancellation at
  @Nullable
  private final CancellationPoint testCancellationPoint;

  public static BlockingQueue<Integer> getCancellationEventQueue(String testName) {
    // There is one capacity-1 queue per test name, shared across threads. A second offer made
    // before the test takes the first event fails instead of blocking.
    return testDriverSyncMap.computeIfAbsent(testName, k -> new LinkedBlockingQueue<>(1));
  }

  /**
   * Drops the queues of every test, not just one.
   */
  public static void clearInstrumentationMap() {
    testDriverSyncMap.clear();
  }

  public NativeTaskContext(TaskContext taskContext,
      @Nullable CancellationPoint testCancellationPoint) {
    this.taskContext = taskContext;
    this.testCancellationPoint = testCancellationPoint;
  }

  private boolean isTesting() {
    return this.testCancellationPoint != null;
  }

  private InputMetrics getTaskInputMetrics() {
    return taskContext.taskMetrics().inputMetrics();
  }

  /**
   * Created once per instance and reused, so all shuffle-read increments land in the same
   * temporary metrics object.
   */
  private TempShuffleReadMetrics getShuffleReadMetrics() {
    if (readMetrics == null) {
      readMetrics = taskContext.taskMetrics().createTempShuffleReadMetrics();
    }
    return readMetrics;
  }

  @SuppressWarnings("unused")
  // NOTE: This callback may either block the Photon task thread
  // or check if a task is canceled or killed depending on whether or not the passed in operator ID
  // corresponds to the cancellation point that is being tested for, if any.
  public void killTaskIfInterrupted(int sparkPlanId, int siteNumber) throws TaskKilledException {
    if (isTesting()) {
      testKillTaskIfInterrupted(sparkPlanId, siteNumber);
    } else {
      checkForCancellation(sparkPlanId);
    }
  }

  private void testKillTaskIfInterrupted(int sparkPlanId, int siteNumber)
      throws TaskKilledException {
    assert (testCancellationPoint != null);

    final int testCancellationSparkPlanId = testCancellationPoint.sparkPlanId();
    final int testCancellationSiteNumber = testCancellationPoint.site().getNumber();
    final BlockingQueue<Integer> queue = getCancellationEventQueue(testCancellationPoint.testName());

    // Only the configured plan id and site number block here. Every other call made in test mode
    // returns without checking for cancellation.
    if (sparkPlanId == testCancellationSparkPlanId && testCancellationSiteNumber == siteNumber) {
      // Post a blocking event to the queue to let the test know that the task is waiting for a
      // cancellation event from the test.
      if (!queue.offer(0)) {
        logger.debug("Task did not post blocking event to queue");
      }
      // Once we post the blocking event, we block here until the task is killed.
      logger.info("Task is waiting for cancellation event");
      // The loop ends only when checkForCancellation throws TaskKilledException, polling every 100
      // ms.
      while (true) {
        try {
          checkForCancellation(sparkPlanId);
          Thread.sleep(100);
        } catch (InterruptedException e) {
          // Interrupts are ignored; keep polling until the task is killed.
        }
      }
    }
  }

  private void checkForCancellation(int sparkPlanId) {
    // With a null TaskContext the check does nothing.
    if (taskContext != null) {
      try {
        taskContext.killTaskIfInterrupted();
      } catch (TaskKilledException e) {
        // The task details are logged before the same exception is rethrown to the caller.
        logger.info("Task killed from Photon: "
          + "sparkPlanId= " + sparkPlanId + " "
          + "reason= '" + taskContext.getKillReason().get() + "' "
          + "taskAttempt=" + taskContext.taskAttemptId() + " "
          + "stageId=" + taskContext.stageId() + " "
          + "stageAttempt=" + taskContext.stageAttemptNumber()
        );
        throw e;
      }
    }
  }

  @SuppressWarnings("unused")
  public void incrementTaskMetricRecordsRead(long n) {
    getTaskInputMetrics().incRecordsRead(n);
  }

  @SuppressWarnings("unused")
  public void incrementTaskShuffleWriteMetrics(long shuffleRecordsWritten, long shuffleBytesWritten) {
    taskContext.taskMetrics().shuffleWriteMetrics().incRecordsWritten(shuffleRecordsWritten);
    taskContext.taskMetrics().shuffleWriteMetrics().incBytesWritten(shuffleBytesWritten);
  }

  @SuppressWarnings("unused")
  public void incrementTaskMetricShuffleRecordsRead(long n) {
    getShuffleReadMetrics().incRecordsRead(n);
  }

  @SuppressWarnings("unused")
  public void incrementTaskMetricDiskBytesSpilled(long n) {
    taskContext.taskMetrics().incDiskBytesSpilled(n);
  }

  @SuppressWarnings("unused")
  public void setInputFileBlockHolder(String filePath, long start, long length) {
    InputFileBlockHolder.set(filePath, start, length);
  }
}
