/*
 * Keeps the map's entries in an in-memory java.util.HashMap, locking every operation on this
 * instance so calls from several threads never interleave, and rejecting null keys and values with
 * IllegalArgumentException.
 */
package com.nortevik.sql.util

import java.util

class InMemoryExternalMap[K, V] extends ExternalMap[K, V] {
  val map = new util.HashMap[K, V]()

  override def put(key: K, value: V): Unit = {
    synchronized {
      require(key != null)
      require(value != null)
      Option(map.put(key, value))
    }
  }

  override def get(key: K): V = {
    synchronized {
      require(key != null)
      // A key that is absent gives null rather than an exception.
      map.get(key)
    }
  }

  override def remove(key: K): Unit = {
    synchronized {
      require(key != null)
      map.remove(key)
    }
  }

  override def clear(): Unit = synchronized {
    map.clear()
  }

  override def containsKey(key: K): Boolean = {
    synchronized {
      require(key != null)
      map.containsKey(key)
    }
  }

  override def close(): Unit = {
    synchronized {
      map.clear()
    }
  }

  def size: Long = synchronized {
    map.size()
  }
}
