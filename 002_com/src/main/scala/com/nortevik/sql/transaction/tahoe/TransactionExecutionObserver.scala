package com.nortevik.sql.transaction.tahoe

/**
 * Follows the phases of the transactions that a thread runs: it is told when a transaction
 * starts, when its commit is prepared and written, and whether it committed or aborted. The
 * observer of the current thread is [[TransactionExecutionObserver.threadObserver]]; by default it
 * does nothing.
 */
trait TransactionExecutionObserver {

  /** Wraps the start of a transaction: `f` builds it. */
  def startingTransaction[T](f: => T): T

  /** The transaction begins to prepare its commit. */
  def preparingCommit(): Unit

  /** The transaction begins to write its commit. */
  def beginDoCommit(): Unit

  /** The transaction committed. */
  def transactionCommitted(): Unit

  /** The transaction gave up without committing. */
  def transactionAborted(): Unit
}

/** The observer that does nothing. */
object NoOpTransactionExecutionObserver extends TransactionExecutionObserver {
  override def startingTransaction[T](f: => T): T = f
  override def preparingCommit(): Unit = ()
  override def beginDoCommit(): Unit = ()
  override def transactionCommitted(): Unit = ()
  override def transactionAborted(): Unit = ()
}

object TransactionExecutionObserver {

  /** The observer of the current thread; threads that a thread starts inherit it. */
  val threadObserver: InheritableThreadLocal[TransactionExecutionObserver] =
    new InheritableThreadLocal[TransactionExecutionObserver] {
      override def initialValue(): TransactionExecutionObserver = NoOpTransactionExecutionObserver
    }

  /** Runs `thunk` with `observer` as the observer of the current thread. */
  def withObserver[T](observer: TransactionExecutionObserver)(thunk: => T): T = {
    val previous = threadObserver.get()
    threadObserver.set(observer)
    try thunk finally threadObserver.set(previous)
  }
}
