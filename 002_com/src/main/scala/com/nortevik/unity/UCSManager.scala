package com.nortevik.unity

/**
 * Manages credential scopes: the scope in which catalog and storage access of a command is
 * registered. Each thread runs in at most one scope. Work handed to another thread keeps its
 * scope by capturing a handle first and running under it there.
 */
object UCSManager {

  /**
   * A handle on a credential scope. [[runWithAndClose]] runs a block in the scope and closes the
   * handle after the block, whether it returns or throws.
   */
  class Handle private[UCSManager] (val scopeId: Long) {

    @volatile private var closed = false

    def isClosed: Boolean = closed

    /** Runs `body` in this handle's scope, then restores the thread's scope and closes. */
    def runWithAndClose[T](body: => T): T = {
      val previous = currentScope.get()
      currentScope.set(Some(this))
      try {
        body
      } finally {
        currentScope.set(previous)
        closed = true
      }
    }
  }

  private val nextScopeId = new java.util.concurrent.atomic.AtomicLong(0)

  private val currentScope = new ThreadLocal[Option[Handle]] {
    override def initialValue(): Option[Handle] = None
  }

  /** A handle on a new scope, apart from the thread's current one. */
  def create(): Handle = new Handle(nextScopeId.incrementAndGet())

  /**
   * A handle on the current thread's scope, to run work in it on another thread. A thread
   * outside any scope gets a handle on a new one.
   */
  def capture(): Handle = {
    new Handle(currentScope.get().map(_.scopeId).getOrElse(nextScopeId.incrementAndGet()))
  }
}
