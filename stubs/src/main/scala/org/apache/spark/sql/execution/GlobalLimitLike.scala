// Stand-in for the private Spark fork's GlobalLimitLike: the mark of the global limit operators of
// every engine (stock Spark 3.4 has only GlobalLimitExec). Like GlobalLimitExec, it needs all rows
// in one partition.
package org.apache.spark.sql.execution

import org.apache.spark.sql.catalyst.plans.physical.{AllTuples, Distribution}

trait GlobalLimitLike extends LimitExec {
  override def requiredChildDistribution: Seq[Distribution] = AllTuples :: Nil
}
