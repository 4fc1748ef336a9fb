/*
 * Per-thread flag, false by default; trusted sets it around a block and restores the earlier value
 * even when the block throws.
 */
package com.nortevik.sql.acl.fs

object CheckFilePermissions {
  private val trusted = new ThreadLocal[Boolean] {
    override def initialValue: Boolean = false
  }

  private[nortevik] def isTrusted: Boolean = trusted.get()

  private[nortevik] def trusted[T](block: => T): T = {
    val prev = trusted.get()
    trusted.set(true)
    try {
      block
    } finally {
      trusted.set(prev)
    }
  }
}
