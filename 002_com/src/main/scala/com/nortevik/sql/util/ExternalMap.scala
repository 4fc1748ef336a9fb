package com.nortevik.sql.util

trait ExternalMap[K, V] {
  def put(key: K, value: V): Unit

  def get(key: K): V

  def remove(key: K): Unit

  def containsKey(key: K): Boolean

  def close(): Unit

  /**
   * Pairs go through put in iterator order, so a repeated key keeps its last value.
   */
  def putAll(elements: Iterator[(K, V)]): Unit = {
    elements.foreach(e => put(e._1, e._2))
  }

  /**
   * Removes all the element given the keys in the iterator
   * Note: implementation is SLOW and should be overloaded when possible
   */
  def removeAll(elements: Iterator[K]): Unit = {
    elements.foreach(key => remove(key))
  }
  
  def clear(): Unit
}
