package com.nortevik.sql.transaction.tahoe.fuzzer

import com.nortevik.sql.transaction.tahoe.TransactionExecutionObserver

/**
 * The lock of the phase `name` of a transaction: the transaction enters the phase once
 * `entryBarrier` is unblocked, and passes `exitBarrier` when it leaves the phase, for the thread
 * that waits for the phase to end. The exit barrier never holds the transaction.
 */
case class TransactionExecutionPhaseLock(
    name: String,
    entryBarrier: AtomicBarrier,
    exitBarrier: AtomicBarrier) {
  exitBarrier.unblock()

  /** Waits until the phase may begin, and enters it. */
  def enter(): Unit = entryBarrier.passThrough()

  /** Leaves the phase. */
  def leave(): Unit = exitBarrier.passThrough()

  /** Whether the transaction left the phase. */
  def hasLeft: Boolean = exitBarrier.hasPassed

  /** Lets the transaction into the phase and marks the phase as left. */
  def release(): Unit = {
    entryBarrier.unblock()
    entryBarrier.passThrough()
    leave()
  }
}

/** The locks of the phases of an optimistic transaction, in the order it goes through them. */
case class OptimisticTransactionPhases(
    initialPhase: TransactionExecutionPhaseLock,
    preparePhase: TransactionExecutionPhaseLock,
    commitPhase: TransactionExecutionPhaseLock) {
  def all: Seq[TransactionExecutionPhaseLock] = Seq(initialPhase, preparePhase, commitPhase)
}

/**
 * Holds the transaction of the thread it observes at the start of each of its phases until
 * another thread unblocks the phase, and tells that thread when the phase ends: the INIT phase
 * covers the start of the transaction, PREPARE the preparation of its commit, COMMIT the writing
 * of its commit. A transaction that aborts, or whose thread gives up on it, lets the phases it
 * has left pass at once.
 */
class PhaseLockingTransactionExecutionObserver(phases: OptimisticTransactionPhases)
  extends TransactionExecutionObserver {

  @volatile private var aborted = false
  @volatile private var skipped = false

  override def startingTransaction[T](f: => T): T = {
    phases.initialPhase.enter()
    try f finally phases.initialPhase.leave()
  }

  override def preparingCommit(): Unit = phases.preparePhase.enter()

  override def beginDoCommit(): Unit = {
    phases.preparePhase.leave()
    phases.commitPhase.enter()
  }

  override def transactionCommitted(): Unit = phases.commitPhase.leave()

  override def transactionAborted(): Unit = {
    aborted = true
    phases.all.filterNot(_.hasLeft).foreach(_.release())
  }

  /** Whether the transaction aborted. */
  def hasTransactionAborted(): Boolean = aborted

  /** Whether [[unblockAll]] let the transaction's phases pass before it committed or aborted. */
  def hasTransactionSkipped(): Boolean = skipped

  /** Whether the transaction left all its phases. */
  def allPhasesHavePassed(): Boolean = phases.all.forall(_.hasLeft)

  /** Lets every phase that the transaction has not left pass. */
  def unblockAll(): Unit = {
    if (!aborted && !allPhasesHavePassed()) skipped = true
    phases.all.filterNot(_.hasLeft).foreach(_.release())
  }
}
