/*
 * Runs SHOW ALL CONFIGS on the driver of a local session and checks the rows. Each row has a key,
 * a value and where the setting came from. The app name is given as set, the driver's extra
 * classpath is hashed, and a password key does not show its set value. A registered SQL key is
 * listed though unset, and a cluster-wide dump with no executors lists only driver rows.
 */
package org.apache.spark.sql.execution.command

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.launcher.SparkLauncher
import org.apache.spark.sql.{Row, SparkSession}

/** SHOW ALL CONFIGS on the driver: SparkConf, registered keys, hashed classpaths, redaction. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShowAllConfigsCommandSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    // The classpath and password entries are set here so the tests can check how their values are
    // shown.
    spark = SparkSession.builder()
      .master("local[2]")
      .appName("ShowAllConfigsCommandSuite")
      .config("spark.ui.enabled", "false")
      .config(SparkLauncher.DRIVER_EXTRA_CLASSPATH, "/opt/lib/a.jar")
      .config("spark.my.password", "hunter2")
      .getOrCreate()
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  @Test
  def dumpsDriverConfigs(): Unit = {
    val rows = ShowAllConfigsCommand(None).run(spark)
    // Keyed by the first column, the config key, so each check below looks up one row.
    val byKey = rows.map(r => r.getString(0) -> r).toMap

    assertEquals(Row("spark.app.name", "ShowAllConfigsCommandSuite", "driver"),
      byKey("spark.app.name"))
    assertTrue(byKey(SparkLauncher.DRIVER_EXTRA_CLASSPATH).getString(1).startsWith("HASHED_VALUE:"))
    assertNotEquals("hunter2", byKey("spark.my.password").getString(1))
    // A registered SQL key with a default is listed though nobody set it.
    assertTrue(byKey.contains("spark.sql.shuffle.partitions"))
    assertTrue(rows.forall(_.getString(2) == "driver"))
  }

  @Test
  def aClusterWideDumpWithoutExecutorsListsTheDriver(): Unit = {
    // local[2] runs its tasks inside the driver, so the cluster-wide dump has no executor rows to
    // add.
    val rows = ShowAllConfigsCommand(None, clusterWideDump = true).run(spark)
    assertTrue(rows.exists(_.getString(0) == "spark.app.name"))
    assertTrue(rows.forall(_.getString(2) == "driver"))
  }
}
