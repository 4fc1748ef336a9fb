/*
 * Converts Spark plan Statistics into a plain, serializable copy, keeping only column stats keyed
 * by attribute references; sanitized gives a copy whose keys and column stats are replaced by
 * their sanitized forms.
 */
package com.nortevik.sql.util

import com.fasterxml.jackson.annotation.JsonIgnore

import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.Statistics

case class QPLStatistics(
  sizeInBytes: Long,
  rowCount: Option[Long],
  attributeStats: Seq[(QPLAttributeReference, QPLColumnStat)],
  isRuntime: Boolean
) {
  def this(s: Statistics) = {
    this(
      s.sizeInBytes.longValue,
      s.rowCount.map(_.longValue),
      s.attributeStats.flatMap {
        case (k, v) => k match {
          case a: AttributeReference =>
            Some((new QPLAttributeReference(a), new QPLColumnStat(v)))
          // Keys that are not attribute references are dropped, so attributeStats may hold fewer
          // entries than the source.
          case _ =>
            None
        }
      }.toSeq,
      s.isRuntime
    )
  }

  /**
   * Jackson leaves this out of JSON; it is computed once, on first access.
   */
  @JsonIgnore
  lazy val sanitized: QPLStatistics = copy(
    attributeStats = attributeStats.map(s => (s._1.sanitized, s._2.sanitized)))
}
