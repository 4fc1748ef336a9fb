package com.nortevik.spark.warmup

import java.lang.management.ManagementFactory
import java.nio.file.Paths
import java.util.concurrent.{Callable, Executors, TimeUnit}

import scala.collection.JavaConverters._
import scala.io.Source

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The warm-up start, run as its own program the way the README starts it: with no branch conf to
 * load it runs the named suites on a default session, logs the time taken and keeps running.
 */
class SparkWarmUpApplicationSuite {

  @Test
  def theWarmUpStartRunsTheSuitesAndKeepsRunning(): Unit = {
    val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString
    val opens = ManagementFactory.getRuntimeMXBean.getInputArguments.asScala
      .filter(_.startsWith("--add-opens"))
    val command = Seq(java) ++ opens ++ Seq(
      "-cp", System.getProperty("java.class.path"),
      "-Dspark.master=local[1]",
      "-Dspark.ui.enabled=false",
      "-Dspark.driver.bindAddress=127.0.0.1",
      "-Dspark.driver.host=127.0.0.1",
      "-Dspark.databricks.aioa.warmup.independentQueriesSuite=basic",
      SparkWarmUpApplication.getClass.getName.stripSuffix("$"))
    val process = new ProcessBuilder(command: _*).redirectErrorStream(true).start()
    val reader = Executors.newSingleThreadExecutor()
    try {
      val lines = reader.submit(new Callable[Option[Seq[String]]] {
        override def call(): Option[Seq[String]] =
          Source.fromInputStream(process.getInputStream).getLines()
            .scanLeft(Seq.empty[String])(_ :+ _).find(_.exists(_.contains("Warm-up time:")))
      }).get(3, TimeUnit.MINUTES)
      assertTrue(lines.isDefined, "the warm-up ended without logging its time")
      assertTrue(lines.get.exists(_.contains("Failed to load spark-branch.conf")))
      assertTrue(process.isAlive)
    } finally {
      process.destroyForcibly()
      reader.shutdownNow()
    }
  }
}
