// Stand-in for the private Spark fork's public InputFileBlockHolder (private[spark] in stock
// Spark): the task thread's current input file. Callers import
// `org.apache.spark.rdd.{InputFileBlockHolderEdge => InputFileBlockHolder}`.
package org.apache.spark.rdd

object InputFileBlockHolderEdge {
  def unset(): Unit = InputFileBlockHolder.unset()
}
