package com.nortevik.sql

import java.util

/**
 * Keeps a moving average over the last n values added to it.
 * If less than n values have been added, then the average is over all available values.
 */
class MovingAverage(val sampleSize: Int) {
  private var sum = 0
  private val deque = new java.util.ArrayDeque[Int](sampleSize)

  def add(elem: Int): Unit = synchronized {
    if (sampleSize > 0) {
      if (deque.size == sampleSize) {
        // Drop the oldest value first so at most sampleSize values count: with size 3, adding
        // 1,2,3,4 gives sum 9 and average 3.0.
        sum -= deque.removeFirst()
      }
      deque.add(elem)
      sum += elem
    }
  }

  def getAverage: Double = synchronized {
    val size = deque.size
    return if (size == 0) 0 else sum.toDouble / size
  }

  def clear(): Unit = synchronized {
    sum = 0
    deque.clear()
  }
}
