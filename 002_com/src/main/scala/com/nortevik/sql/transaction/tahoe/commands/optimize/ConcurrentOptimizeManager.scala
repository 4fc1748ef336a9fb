package com.nortevik.sql.transaction.tahoe.commands.optimize

import scala.collection.mutable

/**
 * The OPTIMIZE runs under way in this JVM, by table path, so that a run can tell whether another
 * one on the same table conflicts with it (see [[OptimizeMode.conflictsWith]]).
 */
private[optimize] object ConcurrentOptimizeManager {

  private val executions = mutable.HashMap[String, Seq[ConcurrentOptimizeContext]]()

  /**
   * Registers the run `context` on `tablePath` unless a run registered there conflicts with it.
   * Returns whether it was registered and, when not, the transaction ids of the conflicting runs.
   */
  def tryRegisterExecution(
      tablePath: String,
      context: ConcurrentOptimizeContext): (Boolean, Seq[String]) = synchronized {
    val conflicts = getConflictingOperations(tablePath, context)
    if (conflicts.isEmpty) {
      executions(tablePath) = executions.getOrElse(tablePath, Nil) :+ context
      (true, Nil)
    } else {
      (false, conflicts.map(_.transactionId))
    }
  }

  /** Removes the run `context` from the runs under way on `tablePath`. */
  def deregisterExecution(tablePath: String, context: ConcurrentOptimizeContext): Unit =
    synchronized {
      val remaining = executions.getOrElse(tablePath, Nil).filterNot(_ == context)
      if (remaining.isEmpty) executions.remove(tablePath) else executions(tablePath) = remaining
    }

  /** The runs under way on `tablePath`, other than `context`'s, that `context` conflicts with. */
  def getConflictingOperations(
      tablePath: String,
      context: ConcurrentOptimizeContext): Seq[ConcurrentOptimizeContext] = synchronized {
    executions.getOrElse(tablePath, Nil).filter { other =>
      other.transactionId != context.transactionId &&
        context.optimizeMode.conflictsWith(other.optimizeMode)
    }
  }
}
