/*
 * Holds a sequence of runtime classes as a value visible only within qrc.
 */
package org.apache.spark.sql.execution.qrc

private[qrc] case class PlanDigestFailure(missedTypes: Seq[Class[_]])
