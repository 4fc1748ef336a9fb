package com.nortevik.sql.acl

object CheckPermissions {
  private val trustedContext = new ThreadLocal[Boolean] {
    override def initialValue: Boolean = false
  }

  /** True inside a [[trusted]] block on this thread: the runtime's own queries are not checked. */
  def isTrusted: Boolean = trustedContext.get()

  /**
   * Runs the block as trusted on this thread. The prior value is restored afterwards, so a nested
   * block leaves the outer one still trusted.
   */
  def trusted[T](block: => T): T = {
    val prev = trustedContext.get()
    trustedContext.set(true)
    try {
      block
    } finally {
      trustedContext.set(prev)
    }
  }

  /** Runs the runtime's own work on a table (its log, checkpoints and samples) as trusted. */
  def trusted_2[T](block: => T): T = trusted(block)
}
