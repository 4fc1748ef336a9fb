// Stand-in for the private Spark fork's EventLoop, which takes a capacity for its queue of events
// and adds `tryPost`, a post that gives up instead of waiting when the queue is full. Stock Spark
// 3.4's EventLoop has an unbounded queue that a subclass cannot reach, so this is an event loop of
// its own with the same members (start, stop, post, onReceive, onError, onStart, onStop) over a
// bounded queue. Callers import `org.apache.spark.util.{EventLoopEdge => EventLoop}`.
package org.apache.spark.util

import java.util.concurrent.{BlockingQueue, LinkedBlockingQueue}
import java.util.concurrent.atomic.AtomicBoolean

import scala.util.control.NonFatal

import org.apache.spark.internal.Logging

abstract class EventLoopEdge[E](name: String, maxCapacity: Int = Int.MaxValue) extends Logging {

  private val eventQueue: BlockingQueue[E] = new LinkedBlockingQueue[E](maxCapacity)

  private val stopped = new AtomicBoolean(false)

  private[spark] val eventThread = new Thread(name) {
    setDaemon(true)

    override def run(): Unit = {
      try {
        while (!stopped.get) {
          val event = eventQueue.take()
          try {
            onReceive(event)
          } catch {
            case NonFatal(e) =>
              try {
                onError(e)
              } catch {
                case NonFatal(e) => logError("Unexpected error in " + name, e)
              }
          }
        }
      } catch {
        case _: InterruptedException => // exit even if eventQueue is not empty
        case NonFatal(e) => logError("Unexpected error in " + name, e)
      }
    }
  }

  def start(): Unit = {
    if (stopped.get) {
      throw new IllegalStateException(name + " has already been stopped")
    }
    onStart()
    eventThread.start()
  }

  def stop(): Unit = {
    if (stopped.compareAndSet(false, true)) {
      eventThread.interrupt()
      if (Thread.currentThread() != eventThread) {
        eventThread.join()
      }
      onStop()
    }
  }

  /** Puts the event in the queue, waiting while the queue is full. */
  def post(event: E): Unit = {
    if (!stopped.get) {
      eventQueue.put(event)
    }
  }

  /**
   * Puts the event in the queue if there is room, without waiting. Returns whether the event was
   * queued.
   */
  def tryPost(event: E): Boolean = !stopped.get && eventQueue.offer(event)

  def isActive: Boolean = eventThread.isAlive

  protected def onStart(): Unit = {}

  protected def onStop(): Unit = {}

  protected def onReceive(event: E): Unit

  protected def onError(e: Throwable): Unit
}
