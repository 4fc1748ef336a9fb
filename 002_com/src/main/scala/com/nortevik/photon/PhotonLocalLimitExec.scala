/*
 * Same shape as the global limit node but marked LocalLimitLike; replacing the child copies it and
 * keeps the limit.
 */
package com.nortevik.photon

import org.apache.spark.sql.execution.{LocalLimitLike, SparkPlan}

case class PhotonLocalLimitExec(limit: Int, child: SparkPlan) extends PhotonBaseLimitExec
  with LocalLimitLike {

  protected override def withNewChildInternal(newChild: SparkPlan): PhotonLocalLimitExec =
    copy(child = newChild)
}
