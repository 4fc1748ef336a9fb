/*
 * Callback contract whose single onCommitComplete method receives an
 * AsyncStateCommitCompleteEvent.
 */
package org.apache.spark.sql.execution.streaming.state

import org.apache.spark.annotation.Evolving

@Evolving
trait AsyncStateCommitListener {
  def onCommitComplete(asyncCommitCompleteEvent: AsyncStateCommitCompleteEvent) : Unit
}
