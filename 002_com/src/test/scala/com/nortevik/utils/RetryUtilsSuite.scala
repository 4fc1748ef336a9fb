/*
 * Tests RetryUtils.runWithExponentialBackoffRetry on a body that throws IOException for its first
 * calls and then returns 42. Calls are counted in a one-element array that the closure mutates.
 * The tests cover success after retries, with the sleep time measured, and the rethrow once
 * maxRetries is spent. They also cover a failure that shouldRetry rejects, which gets no retry.
 */
package com.nortevik.utils

import java.io.IOException

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Retry with exponential backoff: retried failures, the retry limit, and errors that shouldRetry
 * turns down.
 */
class RetryUtilsSuite {

  /**
   * The counter is bumped before the check, so with failures = 2, calls one and two throw "attempt
   * 1" and "attempt 2" and call three returns 42.
   */
  private def failingTimes(failures: Int, attempts: Array[Int]): Int = {
    attempts(0) += 1
    if (attempts(0) <= failures) throw new IOException(s"attempt ${attempts(0)}")
    42
  }

  @Test
  def retriesUntilTheFunctionSucceeds(): Unit = {
    val attempts = Array(0)
    val start = System.nanoTime()
    val result = RetryUtils.runWithExponentialBackoffRetry(
      maxRetries = 3, maxRetryInterval = 1000, shouldRetry = _ => true) {
      failingTimes(2, attempts)
    }
    val elapsedMs = (System.nanoTime() - start) / 1000000
    assertEquals(42, result)
    assertEquals(3, attempts(0))
    // Sleeps of 100 then 200 ms before the second and third attempts.
    assertTrue(elapsedMs >= 300, s"elapsed $elapsedMs ms")
  }

  @Test
  def rethrowsOnceTheRetriesAreSpent(): Unit = {
    val attempts = Array(0)
    val e = assertThrows(classOf[IOException], () =>
      RetryUtils.runWithExponentialBackoffRetry(
        maxRetries = 1, maxRetryInterval = 1000, shouldRetry = _ => true, initialRetryInterval = 1) {
        failingTimes(2, attempts)
      })
    // With maxRetries = 1 there are exactly two calls, so the last failure, from call two, is
    // rethrown.
    assertEquals("attempt 2", e.getMessage)
    assertEquals(2, attempts(0))
  }

  @Test
  def errorsThatShouldRetryRejectsAreNotRetried(): Unit = {
    val attempts = Array(0)
    assertThrows(classOf[IOException], () =>
      RetryUtils.runWithExponentialBackoffRetry(
        maxRetries = 3, maxRetryInterval = 1000, shouldRetry = _ => false) {
        failingTimes(2, attempts)
      })
    assertEquals(1, attempts(0))
  }
}
