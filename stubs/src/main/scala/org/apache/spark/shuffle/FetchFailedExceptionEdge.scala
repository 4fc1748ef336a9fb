// Stand-in for the private Spark fork, which let code outside Spark build a FetchFailedException
// (stock Spark 3.4 keeps its constructors private[spark]): a public factory of the same exception.
package org.apache.spark.shuffle

import org.apache.spark.storage.BlockManagerId

object FetchFailedExceptionEdge {
  def apply(
      bmAddress: BlockManagerId,
      shuffleId: Int,
      mapTaskId: Long,
      mapIndex: Int,
      reduceId: Int,
      cause: Throwable): FetchFailedException =
    new FetchFailedException(bmAddress, shuffleId, mapTaskId, mapIndex, reduceId, cause)
}
