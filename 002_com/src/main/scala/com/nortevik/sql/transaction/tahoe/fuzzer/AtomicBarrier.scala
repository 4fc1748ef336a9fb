package com.nortevik.sql.transaction.tahoe.fuzzer

import java.util.concurrent.CountDownLatch

/**
 * A barrier that holds the threads waiting on it until it is unblocked, once; it also tells
 * whether a thread passed through it, for the thread that waits for that.
 */
class AtomicBarrier {
  private val latch = new CountDownLatch(1)
  private val passedLatch = new CountDownLatch(1)

  /** Lets every waiting and later thread through. */
  def unblock(): Unit = latch.countDown()

  /** Waits until the barrier is unblocked. */
  def waitToUnblock(): Unit = latch.await()

  /** Waits until the barrier is unblocked, then passes through it. */
  def passThrough(): Unit = {
    waitToUnblock()
    passedLatch.countDown()
  }

  /** Waits until a thread passed through the barrier. */
  def waitToPass(): Unit = passedLatch.await()

  /** Whether a thread passed through the barrier. */
  def hasPassed: Boolean = passedLatch.getCount == 0
}
