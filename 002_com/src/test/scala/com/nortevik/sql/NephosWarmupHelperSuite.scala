/*
 * Checks the executor warm-up and the timing messages that NephosWarmupHelper logs around each
 * step. Its messages are captured through a log4j appender attached for each test. The tests check
 * three things: starting a session logs the start and end of the warm-up; at DEBUG,
 * logDebugWithTimestamp logs a start and a finished line around a step even when the step throws;
 * and below DEBUG it runs the step once and logs nothing.
 */
package com.nortevik.sql

import scala.collection.mutable.ArrayBuffer

import org.apache.logging.log4j.{Level, LogManager}
import org.apache.logging.log4j.core.{LogEvent, Logger}
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.DatabricksSparkSession

/**
 * The warm-up of each executor that the start runs, and the timing messages around its steps.
 */
class NephosWarmupHelperSuite {

  /** Runs `body` with the helper's log messages of `level` and above collected. */
  private def withMessages[T](level: Level)(body: ArrayBuffer[String] => T): T = {
    // The appender may be called from other threads, so writes and the reads in the tests lock the
    // buffer itself.
    val messages = ArrayBuffer.empty[String]
    val appender = new AbstractAppender("warmup", null, null, true, Property.EMPTY_ARRAY) {
      override def append(event: LogEvent): Unit = messages.synchronized {
        messages += event.getMessage.getFormattedMessage
      }
    }
    appender.start()
    // The logger is named after the object's class, without the trailing $ that Scala objects
    // carry.
    val logger = LogManager.getLogger(NephosWarmupHelper.getClass.getName.stripSuffix("$"))
      .asInstanceOf[Logger]
    // The earlier level is kept so the finally block can restore it for later tests.
    val oldLevel = logger.getLevel
    logger.addAppender(appender)
    logger.setLevel(level)
    try body(messages) finally {
      logger.removeAppender(appender)
      logger.setLevel(oldLevel)
    }
  }

  @Test
  def theExecutorOfASessionIsWarmedUpWhenItStarts(): Unit = withMessages(Level.INFO) { messages =>
    // Stops any running context, so the session and its warm-up start here, while the appender is
    // listening.
    SparkContext.getActive.foreach(_.stop())
    val spark = DatabricksSparkSession.getOrCreate(
      new SparkConf().setMaster("local[1]").set("spark.ui.enabled", "false"))
    try {
      assertEquals(3L, spark.range(3).count())
      assertEquals(Seq("Starting executor warm-up process", "Finished executor warm-up process"),
        messages.synchronized(messages.filter(_.contains("warm-up")).toList))
    } finally {
      spark.stop()
    }
  }

  @Test
  def aFailingStepIsStillLoggedAsFinishedWhenDebugging(): Unit = withMessages(Level.DEBUG) {
    messages =>
      // The step's exception must pass through unchanged, with its own message.
      val error = assertThrows(classOf[IllegalStateException],
        () => NephosWarmupHelper.logDebugWithTimestamp[Unit]("step") {
          throw new IllegalStateException("failed step")
        })
      assertEquals("failed step", error.getMessage)
      val logged = messages.toList
      assertEquals(2, logged.size)
      // Each line ends with the phase and the step name, after whatever precedes the comma.
      assertTrue(logged.head.endsWith(", start step"), logged.head)
      assertTrue(logged(1).endsWith(", finished step"), logged(1))
  }

  @Test
  def withoutDebugTheStepRunsOnceAndNothingIsLogged(): Unit = withMessages(Level.INFO) {
    messages =>
      var runs = 0
      // The step's result, 7, is returned as-is, and the step runs exactly once.
      assertEquals(7, NephosWarmupHelper.logDebugWithTimestamp("step") { runs += 1; 7 })
      assertEquals(1, runs)
      assertTrue(messages.isEmpty)
  }
}
