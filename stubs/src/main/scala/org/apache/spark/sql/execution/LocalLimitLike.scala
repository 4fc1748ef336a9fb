// Stand-in for the private Spark fork's LocalLimitLike: the mark of the limit operators of every
// engine that limit each partition alone (stock Spark 3.4 has only LocalLimitExec).
package org.apache.spark.sql.execution

trait LocalLimitLike extends LimitExec
