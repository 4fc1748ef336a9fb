/*
 * Drives the client runner against a scripted server to check its polling and retries.
 * ScriptedRunner replaces the transport with a queue of answer thunks, using one per call, and
 * keeps every RPC it was handed. That lets tests count the calls and inspect their retry flags,
 * RPC ids and request bodies. The session is built once for the class, which the PER_CLASS
 * lifecycle allows with non-static setup. It sets maxRetries to 2, and the runner reads it through
 * sparkSession.
 */
package com.nortevik.service

import java.io.IOException
import java.util.concurrent.{ExecutionException, TimeoutException}

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.{SPARK_VERSION, SparkThrowable}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.requests._

/**
 * The client runner keeps polling for the result of a long-running RPC, and retries failed
 * requests up to the configured number of times.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SparkServiceRemoteFuncRunnerSuite {
  private var spark: SparkSession = _

  @BeforeAll
  def start(): Unit = {
    // With maxRetries 2 the runner makes at most three attempts on a failing call, the first plus
    // two retries, as the IOException test counts.
    spark = SparkSession.builder()
      .master("local[1]")
      .appName("SparkServiceRemoteFuncRunnerSuite")
      .config("spark.ui.enabled", "false")
      .config("spark.databricks.service.client.maxRetries", "2")
      .config("spark.databricks.service.client.retryMinDelay", "1")
      .getOrCreate()
  }

  @AfterAll
  def stop(): Unit = spark.stop()

  /** A runner whose server answers with `answers`, one per call. */
  private class ScriptedRunner(answers: Iterator[() => SparkServiceResponse])
    extends SparkServiceRemoteFuncRunner {
    var sent = Seq.empty[SparkServiceRPC]
    override protected val loggingInfo = ClientLoggingInfo("u", "h", "os", "token", "")
    override protected val defaultIdleTimeoutMillis = 1000L
    override protected def sparkSession: SparkSession = spark
    override protected def executeRPC0(
        rpc: SparkServiceRPC,
        idleTimeoutMillis: Option[Long],
        canStartCluster: Boolean): SparkServiceResponse = {
      // The RPC is recorded before its answer runs, so a thunk that throws still counts as a sent
      // call.
      sent :+= rpc
      answers.next()()
    }

    def run(): SparkServiceResponse = execute(() => buildRpc(), identity)
  }

  /**
   * Carries the running Spark version as the server version, so the runner's version check passes;
   * the third test sends 0.0 instead.
   */
  private def response = SparkServiceResponse(serverVersion = Some(SPARK_VERSION))

  @Test
  def pollsAgainUntilTheResultIsThere(): Unit = {
    val tryAgain = response.withTryAgainResponse(TryAgainResponse())
    val result = response.withSessionResponse(SessionOperation.Response())
    val clientTimeout: () => SparkServiceResponse =
      () => throw new ExecutionException(new TimeoutException("read timed out"))
    val runner = new ScriptedRunner(
      Iterator(clientTimeout, () => tryAgain, () => tryAgain, () => result))
    assertEquals(result, runner.run())
    assertEquals(4, runner.sent.size)
    // Only the first call is fresh. The three follow-ups after the timeout and the two try-again
    // answers are flagged as retries of the same RPC id, and they carry no request.
    assertEquals(Seq(false, true, true, true), runner.sent.map(_.getIsRetry))
    assertEquals(1, runner.sent.map(_.getRpcId).distinct.size)
    assertTrue(runner.sent.tail.forall(_.request.isEmpty))
  }

  @Test
  def rethrowsAnIOExceptionAfterTheLastRetry(): Unit = {
    val failure: () => SparkServiceResponse = () => throw new IOException("down")
    // Three failures match the three attempts; a fourth call would find the iterator empty.
    val runner = new ScriptedRunner(Iterator.fill(3)(failure))
    assertThrows(classOf[IOException], () => runner.run())
    assertEquals(3, runner.sent.size)
  }

  @Test
  def refusesAnIncompatibleServer(): Unit = {
    val runner = new ScriptedRunner(Iterator(() => SparkServiceResponse(Some("0.0"))))
    val e = assertThrows(classOf[Exception], () => runner.run())
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0267", e.asInstanceOf[SparkThrowable].getErrorClass)
  }
}
