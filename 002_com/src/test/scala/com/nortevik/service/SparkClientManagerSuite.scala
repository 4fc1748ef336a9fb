/*
 * Checks how the client manager caches clients. A session addressed to localhost gets a
 * LocalSparkClient, which is reused while the settings stay the same; a new client is built after
 * the token changes or for another session. A remote address is validated before any client is
 * built, and an unreachable address fails with a connection exception. A single local session
 * serves every test and is stopped after the manager is reset.
 */
package com.nortevik.service

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.sql.SparkSession

/**
 * Clients are cached by session and connection settings.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SparkClientManagerSuite {
  /**
   * Shared by all tests through the per-class lifecycle. It is set in start and stopped in stop.
   */
  private var spark: SparkSession = _

  @BeforeAll
  def start(): Unit = {
    spark = SparkSession.builder()
      .master("local[1]")
      .appName("SparkClientManagerSuite")
      .config("spark.ui.enabled", "false")
      .getOrCreate()
  }

  @AfterAll
  def stop(): Unit = {
    SparkClientManager.resetForTesting()
    spark.stop()
  }

  @Test
  def aLocalhostAddressGivesOneLocalClientPerSettings(): Unit = {
    val session = spark.newSession()
    session.conf.set("spark.databricks.service.address", "localhost")
    val client = SparkClientManager.getForSession(session)
    assertTrue(client.isInstanceOf[LocalSparkClient])
    assertSame(client, SparkClientManager.getForSession(session))

    session.conf.set("spark.databricks.service.token", "other")
    assertNotSame(client, SparkClientManager.getForSession(session))
    // A second session with the same address still gets its own client, so the cache is keyed by
    // session as well as by settings.
    assertNotSame(client, SparkClientManager.getForSession(spark.newSession()
      .tap(_.conf.set("spark.databricks.service.address", "localhost"))))
  }

  @Test
  def aRemoteAddressIsValidatedFirst(): Unit = {
    val session = spark.newSession()
    // Nothing listens on port 1 of loopback, so validation fails and the message names the address
    // as invalid.
    session.conf.set("spark.databricks.service.address", "http://127.0.0.1:1")
    val e = assertThrows(classOf[SparkServiceConnectionException],
      () => SparkClientManager.getForSession(session))
    assertTrue(e.getMessage.contains("Invalid shard address"), e.getMessage)
  }

  /**
   * Lets a freshly built session be configured inline and still be passed on as the argument.
   */
  private implicit class Tap[T](t: T) {
    def tap(f: T => Unit): T = { f(t); t }
  }
}
