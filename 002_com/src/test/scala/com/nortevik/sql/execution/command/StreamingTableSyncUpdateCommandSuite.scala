/*
 * Tests StreamingTableSyncUpdateCommand against an in-memory managed catalog. The
 * DLT_SYNC_UPDATE_OBJECT_NAME conf names RecordingDLTUpdate, so the command's updates are recorded
 * in its `calls` and throw whatever is queued in its `failures`. RecordingDLTUpdate is a single
 * JVM-wide object, and the materialized-view flag lives in SparkEnv's conf rather than the session
 * conf. reset therefore clears the recorder and turns the flag back on before each test.
 */
package com.nortevik.sql.execution.command

import java.util.UUID

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.DLTUpdate
import com.nortevik.sql.DatabricksSQLConf.DLT_SYNC_UPDATE_OBJECT_NAME
import com.nortevik.sql.catalyst.plans.logical.CreateLiveTableCommand
import com.nortevik.sql.managedcatalog.{CatalogServiceManagedCatalog, InMemoryManagedCatalogClient}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps
import org.junit.jupiter.api.{AfterAll, BeforeAll, BeforeEach, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.SparkEnv
import org.apache.spark.sql.{AnalysisException, ManagedCatalogTestSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.util.UnknownFieldException

/** The pipelines runtime's update in these tests: records each call and fails as told. */
object RecordingDLTUpdate extends DLTUpdate {
  /**
   * Each command passed to apply adds its multi-part table name. With one command per run, the
   * size of this buffer is the number of attempts.
   */
  val calls = ArrayBuffer[Seq[String]]()
  /**
   * Each apply pops the head of this list and throws it. So a list of n throwables fails the next
   * n calls, and later calls succeed.
   */
  var failures: List[Throwable] = Nil

  override def apply(commands: Array[CreateLiveTableCommand]): Unit = {
    // The name is recorded before any throw, so failed attempts are counted too.
    calls ++= commands.map(_.tableName)
    failures match {
      case failure :: rest => failures = rest; throw failure
      // When the list is empty, apply returns normally and the update succeeds.
      case Nil =>
    }
  }
}

/**
 * CREATE [OR REFRESH] STREAMING TABLE run in a session: the command checks the statement and the
 * table in the managed catalog, then hands the table, qualified with the session's current
 * catalog, to the pipelines runtime's update,
 * which it retries while the update fails on the same unknown field fewer than three times.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class StreamingTableSyncUpdateCommandSuite {

  private var spark: SparkSession = _
  // The in-memory catalog service's objects are shared by the whole JVM.
  private val main = "main_" + UUID.randomUUID().toString.replace("-", "")
  /**
   * This key is read from SparkEnv's conf, not the session's. stopSession removes it before
   * stopping the session, while SparkEnv.get still returns this context's environment.
   */
  private val materializedViewKey = "spark.databricks.materializedView.enabled"

  @BeforeAll
  def startSession(): Unit = {
    val client = new InMemoryManagedCatalogClient
    // The catalog and its default schema must exist in the client before the session is built on
    // it.
    client.createCatalog(main, None, None, None, None)
    client.createSchema("default", main, None, None, Map.empty)
    spark = new ManagedCatalogTestSession(new CatalogServiceManagedCatalog(client))
    // Making the uniquely named catalog current is why the update receives a three-part name
    // starting with `main`.
    spark.sessionState.managedCatalogSessionCatalog.setCurrentCatalogWithoutCheck(main)
    // The class of a Scala object ends in "$". The suffix is dropped so the conf holds the
    // object's plain name.
    spark.conf.set(DLT_SYNC_UPDATE_OBJECT_NAME.key,
      RecordingDLTUpdate.getClass.getName.stripSuffix("$"))
  }

  @AfterAll
  def stopSession(): Unit = {
    SparkEnv.get.conf.remove(materializedViewKey)
    spark.stop()
  }

  @BeforeEach
  def reset(): Unit = {
    SparkEnv.get.conf.set(materializedViewKey, "true")
    RecordingDLTUpdate.calls.clear()
    RecordingDLTUpdate.failures = Nil
  }

  private def streamingQuery: LogicalPlan =
    // The rate source is a streaming source, so this plan is a valid streaming table query.
    spark.readStream.format("rate").load().queryExecution.logical

  private def create(
      query: Option[LogicalPlan],
      isTemporary: Boolean = false): StreamingTableSyncUpdateCommand =
    // The name has two parts, and the session's current catalog supplies the third.
    StreamingTableSyncUpdateCommand(CreateLiveTableCommand(Seq("default", "st"), query,
      None, Nil, Map.empty, None, None, Nil, isTemporary, isIncremental = true, orRefresh = false))

  private def errorClass(command: StreamingTableSyncUpdateCommand): String =
    // Returns the error class of the AnalysisException that run throws. The assertion fails if run
    // succeeds or throws another type.
    assertThrows(classOf[AnalysisException], () => command.run(spark)).getErrorClass

  @Test
  def aNewStreamingTableIsUpdatedByThePipelinesRuntime(): Unit = {
    create(Some(streamingQuery)).run(spark)
    assertEquals(Seq(Seq(main, "default", "st")), RecordingDLTUpdate.calls.toSeq)
  }

  @Test
  def theUpdateIsRetriedOnUnknownFieldsUpToThreeTimesInARow(): Unit = {
    // The field exception is the cause of the thrown one. After the last attempt, it is the
    // UnknownFieldException itself that reaches the caller.
    def unknown(blob: String) = new RuntimeException(new UnknownFieldException(blob))
    // The trace is: a fails (first in a row), a fails (second in a row), b fails (first for b),
    // then the fourth call succeeds. That gives 4 recorded calls.
    RecordingDLTUpdate.failures = List(unknown("a"), unknown("a"), unknown("b"))
    create(Some(streamingQuery)).run(spark)
    assertEquals(4, RecordingDLTUpdate.calls.size)

    RecordingDLTUpdate.calls.clear()
    // The third consecutive failure on the same field stops the retries, so only 3 calls are
    // recorded.
    RecordingDLTUpdate.failures = List(unknown("a"), unknown("a"), unknown("a"))
    assertThrows(classOf[UnknownFieldException], () => create(Some(streamingQuery)).run(spark))
    assertEquals(3, RecordingDLTUpdate.calls.size)
  }

  @Test
  def statementsAStreamingTableCannotRunAreRefused(): Unit = {
    assertEquals("STREAMING_TABLE_OPERATION_NOT_ALLOWED.UNSUPPORTED_OPERATION",
      errorClass(create(None)))
    assertEquals("STREAMING_TABLE_OPERATION_NOT_ALLOWED.UNSUPPORTED_OPERATION",
      errorClass(create(Some(streamingQuery), isTemporary = true)))
    // A batch query from range is refused because it is not streaming.
    assertEquals("STREAMING_TABLE_QUERY_INVALID",
      errorClass(create(Some(spark.range(1).queryExecution.logical))))
    SparkEnv.get.conf.set(materializedViewKey, "false")
    assertEquals("STREAMING_TABLE_NOT_SUPPORTED", errorClass(create(Some(streamingQuery))))
    // Every refusal happens before the update is called.
    assertTrue(RecordingDLTUpdate.calls.isEmpty)
  }
}
