package com.nortevik.sql.transaction.tahoe.util

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}

/**
 * Named points in a command where a test can hold the command's thread: once a test enabled the
 * barrier of a name, a thread that reaches the point waits there until the test releases it.
 * Points whose barrier is not enabled are passed without waiting.
 */
object TestBarrier {

  private val barriers = new ConcurrentHashMap[String, CountDownLatch]()

  /** Holds the threads that reach the point `name` from now on, until [[release]]. */
  def enable(name: String): Unit = barriers.putIfAbsent(name, new CountDownLatch(1))

  /** Lets the threads held at the point `name` go on, and disables its barrier. */
  def release(name: String): Unit = Option(barriers.remove(name)).foreach(_.countDown())

  /** Waits at the point `name` while its barrier is enabled. */
  def waitIfEnabled(name: String): Unit = Option(barriers.get(name)).foreach(_.await())
}
