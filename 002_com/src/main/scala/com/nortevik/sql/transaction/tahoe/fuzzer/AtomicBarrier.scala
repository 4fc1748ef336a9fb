package com.nortevik.sql.transaction.tahoe.fuzzer

import java.util.concurrent.CountDownLatch

/** A barrier that holds the threads waiting on it until it is unblocked, once. */
class AtomicBarrier {
  private val latch = new CountDownLatch(1)

  /** Lets every waiting and later thread through. */
  def unblock(): Unit = latch.countDown()

  /** Waits until the barrier is unblocked. */
  def waitToUnblock(): Unit = latch.await()
}
