/*
 * Limit node over one child plan, marked GlobalLimitLike; replacing the child copies it and keeps
 * the limit.
 */
package com.nortevik.photon

import org.apache.spark.sql.execution.{GlobalLimitLike, SparkPlan}

case class PhotonGlobalLimitExec(limit: Int, child: SparkPlan) extends PhotonBaseLimitExec
  with GlobalLimitLike {

  protected override def withNewChildInternal(newChild: SparkPlan): PhotonGlobalLimitExec =
    copy(child = newChild)
}
