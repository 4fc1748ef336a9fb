package com.nortevik.sql.transaction.tahoe.fuzzer

import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.util.Random

/** The phase `name` (INIT, PREPARE or COMMIT) of the transaction `txnId` in a planned run. */
case class PlanningPhase(txnId: Int, name: String) {
  /** The name of the phase among the phases of all transactions, e.g. `txn-2-COMMIT`. */
  def uniqueName: String = s"txn-$txnId-$name"
}

/**
 * Plans the order in which the phases of concurrent transactions run: `phaseSequences` holds the
 * phases of each transaction, in the order the transaction goes through them.
 */
case class PhasePlanner(phaseSequences: List[List[PlanningPhase]]) {

  /**
   * A random interleaving of all the phases, in which the phases of each transaction keep their
   * order: each step takes the next phase of a transaction drawn from those with phases left.
   */
  def randomSequence(rand: Random): List[PlanningPhase] = {
    val remaining = ArrayBuffer(phaseSequences.filter(_.nonEmpty): _*)
    val sequence = ListBuffer.empty[PlanningPhase]
    while (remaining.nonEmpty) {
      val index = rand.nextInt(remaining.size)
      sequence += remaining(index).head
      if (remaining(index).tail.isEmpty) {
        remaining.remove(index)
      } else {
        remaining(index) = remaining(index).tail
      }
    }
    sequence.toList
  }
}

object PhasePlanner {
  final val INIT = "INIT"
  final val PREPARE = "PREPARE"
  final val COMMIT = "COMMIT"

  /**
   * The phases of an optimistic transaction: INIT, in which it starts and reads the snapshot;
   * PREPARE, in which it prepares its commit; COMMIT, in which it writes its commit.
   */
  def newOptimisticTransactionPhaseSequence(txnId: Int): List[PlanningPhase] =
    List(INIT, PREPARE, COMMIT).map(PlanningPhase(txnId, _))
}
