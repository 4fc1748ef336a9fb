/*
 * Builds a warning for a streaming query with a state operator that holds too many rows per
 * shuffle partition, and says to declare a watermark. The message calls the companion's finder
 * with the stored threshold and names the first matching operator. If no operator matches, the
 * message leaves out the operator details.
 */
package org.apache.spark.debugger

import org.apache.spark.sql.streaming.{StateOperatorProgress, StreamingQueryProgress}

case class StreamingQueryUnboundedStateOperators(
    progress: StreamingQueryProgress,
    unboundedStateSizePerPartitionThreshold: Long)
  extends Symptom {

  override def getMessage(componentString: String): String = {
    val prettyIdString = Option(progress.name).map(_ + " ").getOrElse("") +
      s"[id = ${progress.id}, runId = ${progress.runId}]"
    s"Streaming Query $prettyIdString didn't declare a watermark but had an " +
      s"operator that stores huge states" +
      StreamingQueryUnboundedStateOperators.findUnboundedStateOperators(
        progress, unboundedStateSizePerPartitionThreshold)
        .map { unboundedStateOperator =>
          // Only the first operator that matches is described, even if several cross the
          // threshold.
          s" (operator name: ${unboundedStateOperator.operatorName}," +
          s" total row size: ${unboundedStateOperator.numRowsTotal}," +
          s" shuffle partitions: ${unboundedStateOperator.numShufflePartitions})"
        }.getOrElse("") +
      ". You may declare a watermark in the query to keep the states in a proper size."
  }
}

object StreamingQueryUnboundedStateOperators {

  def findUnboundedStateOperators(
      progress: StreamingQueryProgress,
      unboundedStateSizePerPartitionThreshold: Long): Option[StateOperatorProgress] = {
    // Reports are checked in the order given, and the search stops at the first match.
    progress.stateOperators.find { stateOperatorProgress =>
      // Integer division drops the remainder. With 1000 rows over 200 partitions the result is 5,
      // which meets a threshold of 5. With 999 rows the result is 4, which does not.
      stateOperatorProgress.numRowsTotal / stateOperatorProgress.numShufflePartitions >=
        unboundedStateSizePerPartitionThreshold
    }
  }
}
