/*
 * Each test takes the shared session from getOrCreate and checks one piece of wiring. The pieces
 * are the driver's coordinator endpoint and cleanup listener, the read_files and cloud_files table
 * functions, the optimizer's removal of the foreachBatch fast-path node, the planner running a
 * prebuilt physical plan, and the load monitor's capacity. Because every test reuses that session,
 * a test that sets a conf unsets it in a finally block so later tests start from the defaults.
 */
package org.apache.spark.sql.execution.streaming.state

import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.SparkEnv
import org.apache.spark.sql.{AnalysisException, DatasetEdge, Row}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, Project}
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.util.RpcUtils

import com.nortevik.spark.sql.execution.SparkEBJCleanupListener
import com.nortevik.sql.{DatabricksSQLConf, DatabricksTestSession}
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.streaming.perf.{AlreadyPlanned, OptimizedForeachBatchFastpath}
import com.nortevik.sql.streaming.state.{COMMITTED, MicroBatchId, MicroBatchStateCommitProgress,
  StatefulOperatorMetadata, StateStoreAsyncCommitResult, StateStoreProviderAsyncCommitWrapper}

/**
 * The streaming pieces run in sessions built by the start: the state store coordinator and the
 * cleanup listener it sets up, the cloud-files table function, the foreachBatch fast path and the
 * already-planned strategy of the session state, and the task-slot admission of the shared state.
 */
class StreamingSessionJoinsSuite {

  @Test
  def theStartsCoordinatorTracksTheAsyncCommitsOfABatch(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val env = SparkEnv.get
    // The endpoint the start set up under the stock coordinator's name.
    val coordinator = RpcUtils.makeDriverRef("StateStoreCoordinator", env.conf, env.rpcEnv)
    // The assertion expects exactly one listener, even though every test in the class calls
    // getOrCreate.
    assertEquals(1, spark.sparkContext.listenerBus
      .findListenersByClass[SparkEBJCleanupListener]().size)
    val runId = UUID.randomUUID()
    val batch = MicroBatchId(5, runId)
    val events = new LinkedBlockingQueue[AsyncStateCommitCompleteEvent]()
    // Tracking starts for batch 5 of this run with one operator's metadata; the listener lambda
    // puts each completion event on the queue, so the test thread can block until one arrives.
    coordinator.send(StartAsyncStateCommitTracker(batch,
      Array(StatefulOperatorMetadata("agg", 2, 2)),
      (event => events.put(event)): AsyncStateCommitListener))
    (0 until 2).foreach { partition =>
      // Partitions 0 and 1 of operator 0, under the same run id as the tracked batch, each send a
      // successful result carrying a rows metric of 2.
      StateStoreProviderAsyncCommitWrapper.sendAsyncCommitResult(
        StateStoreProviderId(StateStoreId("/tmp/joins/state", 0, partition), runId),
        StateStoreAsyncCommitResult(true, 5, Map("rows" -> 2L), None))
    }
    // poll returns null if no event arrives within 10 seconds, which assertNotNull turns into a
    // failure.
    val event = events.poll(10, TimeUnit.SECONDS)
    assertNotNull(event)
    assertTrue(event.successful)
    // The operator's rows metric is the sum over its partitions: 2 + 2 = 4.
    assertEquals(4L, event.operatorCommitInfo.head.commitMetrics.get("rows").longValue())
    // askSync blocks for the coordinator's reply, which holds the batch's progress once its event
    // has been delivered.
    val progress = coordinator.askSync[Option[MicroBatchStateCommitProgress]](
      GetAsyncStateCommitProgress(batch))
    assertEquals(COMMITTED, progress.get.microBatchStateCommitStatus)
    coordinator.send(StopAsyncStateCommitTracker(batch))
  }

  @Test
  def readFilesRunsInTheSessionsSql(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("joins-read-files")
    Files.write(dir.resolve("a.json"), """{"x":7}""".getBytes(StandardCharsets.UTF_8))
    val rows = spark.sql(s"SELECT x FROM read_files('${dir.toUri}', map('format', 'json'))")
      .collect().toSeq
    // JSON inference reads the integer 7 as a long, hence Row(7L) rather than Row(7).
    assertEquals(Seq(Row(7L)), rows)
  }

  @Test
  def cloudFilesFunctionsReachTheirRuleByName(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val dir = Files.createTempDirectory("joins-cloud-files")
    Files.write(dir.resolve("a.json"), """{"x":3,"y":"z"}""".getBytes(StandardCharsets.UTF_8))
    // The snapshot reads x as a long and y as a string, and yields a third column that is null for
    // this file.
    assertEquals(Seq(Row(3L, "z", null)),
      spark.sql(s"SELECT * FROM cloud_files_snapshot('${dir.toUri}')").collect().toSeq)
    // Streaming cloud_files is left alone while its SQL API is off.
    assertThrows(classOf[AnalysisException],
      () => spark.sql(s"SELECT * FROM cloud_files('${dir.toUri}', 'json')"))
  }

  @Test
  def theFastpathMarkerIsDroppedByTheSessionsOptimizer(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val keys = Seq(DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_ENABLED.key,
      DatabricksSQLConf.STREAMING_OPTIMIZED_FOREACHBATCH_FASTPATH_ENABLED.key)
    // Both the optimized foreachBatch flag and its fast-path flag are on while optimizing; the
    // finally block unsets them because the session is shared.
    keys.foreach(spark.conf.set(_, "true"))
    try {
      val relation = LocalRelation(AttributeReference("a", IntegerType)())
      // With the marker under a Project, collectFirst searches the whole optimized tree, so the
      // test passes only if no marker is left anywhere.
      val plan = Project(relation.output,
        OptimizedForeachBatchFastpath(relation, UUID.randomUUID(), 1))
      val optimized = spark.sessionState.optimizer.execute(plan)
      assertTrue(optimized.collectFirst { case f: OptimizedForeachBatchFastpath => f }.isEmpty,
        optimized.toString)
    } finally {
      keys.foreach(spark.conf.unset)
    }
  }

  @Test
  def alreadyPlannedRunsThroughTheSessionsPlanner(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    val physical = spark.range(4).queryExecution.sparkPlan
    // The prebuilt physical plan of range(4) is wrapped with new instances of its output
    // attributes; ofRows then plans and runs the node, which must yield 0 to 3.
    val node = AlreadyPlanned(physical, physical.output.map(_.newInstance()), UUID.randomUUID(), 0,
      spark.range(4).queryExecution.logical)
    assertEquals(Seq(0L, 1L, 2L, 3L),
      DatasetEdge.ofRows(spark, node).collect().map(_.getLong(0)).toSeq)
  }

  @Test
  def taskSlotAdmissionCountsTheSessionsTaskSlots(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    // The TaskSlot strategy applies to this test only and is unset in finally.
    spark.conf.set(DatabricksSQLConf.QUERY_REJECTION_STRATEGY.key, "TaskSlot")
    try {
      val monitor = spark.sharedState.clusterLoadMonitor
      // local[2] has two task slots, and the default ratio is 1.0.
      assertEquals(2, monitor.maxClusterCapacity(spark))
    } finally {
      spark.conf.unset(DatabricksSQLConf.QUERY_REJECTION_STRATEGY.key)
    }
  }
}
