// Stand-in for the private Spark fork, which added to ShuffleExchangeLike
// `withNewOutputPartitioning`, the same shuffle with another output partitioning (e.g. a planned
// number of partitions). Stock Spark 3.4's ShuffleExchangeExec takes it as a constructor field;
// callers import `org.apache.spark.sql.execution.exchange.ShuffleExchangeLikeEdge._`.
package org.apache.spark.sql.execution.exchange

import org.apache.spark.sql.catalyst.plans.physical.Partitioning

object ShuffleExchangeLikeEdge {
  implicit class ShuffleExchangeLikeEdgeOps(shuffle: ShuffleExchangeLike) {
    def withNewOutputPartitioning(newPartitioning: Partitioning): ShuffleExchangeLike =
      shuffle match {
        case s: ShuffleExchangeExec => s.copy(outputPartitioning = newPartitioning)
        case other => throw new UnsupportedOperationException(
          s"${other.nodeName} cannot change its output partitioning")
      }
  }
}

/**
 * The fork's `ShuffleExchangeLike.shuffleId`: the id of the shuffle the exchange writes, which
 * stock Spark 3.4 keeps in the shuffle dependency of its ShuffleExchangeExec.
 */
object ShuffleExchangeLikeShuffleIdEdge {
  implicit class ShuffleExchangeLikeShuffleIdEdgeOps(shuffle: ShuffleExchangeLike) {
    def shuffleId: Int = shuffle match {
      case s: ShuffleExchangeExec => s.shuffleDependency.shuffleId
      case s: com.nortevik.photon.PhotonShuffleExchangeExec => s.shuffleId
      case other => throw new UnsupportedOperationException(
        s"${other.nodeName} has no shuffle id")
    }
  }
}
