package com.nortevik.photon

import org.apache.spark.sql.execution.SparkPlan

/**
 * The stage of a Photon write: runs the Photon plan of the file writer below it as one native
 * plan per task. It has no output; what the tasks wrote is reported by the native data writer.
 */
case class PhotonWriteStageExec(override val child: PhotonParquetWriterExec)
    extends SparkPlan
    with PhotonUnaryExec {

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonWriteStageExec =
    copy(child = newChild.asInstanceOf[PhotonParquetWriterExec])
}
