// Stand-in for a member that the private Spark fork added to the StreamingQueryListener object:
// the commit information of one stateful operator, sent with async state commit events. Callers
// import `StreamingQueryListenerEdge.StatefulOperatorCommitInfo`, or the object under the stock
// name where they write `StreamingQueryListener.StatefulOperatorCommitInfo`.
package org.apache.spark.sql.streaming

object StreamingQueryListenerEdge {

  /**
   * The commit information of one stateful operator of a micro-batch.
   *
   * @param operatorName the operator's name
   * @param numShufflePartitions the operator's number of shuffle partitions
   * @param numStateStoreInstances the number of state store instances of the operator
   * @param commitMetrics the custom metrics of the operator's state stores, summed by name
   */
  case class StatefulOperatorCommitInfo(
      operatorName: String,
      numShufflePartitions: Long,
      numStateStoreInstances: Long,
      commitMetrics: java.util.Map[String, java.lang.Long])
}
