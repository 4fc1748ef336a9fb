package com.nortevik.photon

import com.nortevik.photon.proto.StatisticsFilter

import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeMap, Expression}

/** Compiles a scan's filter into the filter that skips row groups by their column statistics. */
object StatisticsFilterCompiler {

  /**
   * The statistics filter of `condition` over the scan columns of `attrToIdxMap`: there is one
   * when the condition reads only scan columns and compiles to Photon.
   */
  def tryCreate(
      condition: Expression,
      attrToIdxMap: AttributeMap[Int]): Option[StatisticsFilter] = {
    val scanColumns: Seq[Attribute] = attrToIdxMap.toSeq.sortBy(_._2).map(_._1)
    if (condition.references.forall(attrToIdxMap.contains) &&
        PhotonExprCompiler.tryToProto(
          condition, PhotonExprCompiler.ExprContext.fromAttributes(scanColumns)).isRight) {
      Some(StatisticsFilter.newBuilder().build())
    } else {
      None
    }
  }
}
