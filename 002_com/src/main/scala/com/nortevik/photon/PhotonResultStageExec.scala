package com.nortevik.photon

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.execution.SparkPlan
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.vectorized.{ColumnarBatch, ColumnVector}

/**
 * An exec that represents the result stage of a Photon query. It pulls native batches from the
 * Photon plan root and converts each of them into a single reused ColumnarBatch made of
 * PhotonColumnVectors.
 */
case class PhotonResultStageExec(override val child: PhotonizedNode)
    extends SparkPlan
    with PhotonUnaryExec {
  // The result stage must not end in a shuffle sink.
  assert(!child.isInstanceOf[PhotonShuffleExchangeSinkExec])

  override def vectorTypes: Option[Seq[String]] = {
    // Every column is declared a PhotonColumnVector, matching the vectors built for outputBatch.
    Option(Seq.fill(output.size)(classOf[PhotonColumnVector].getName))
  }

  override protected def doExecuteColumnar(): RDD[ColumnarBatch] = {
    val scanTime = metrics("stageDuration")
    executePhoton { (jniPlanRoot, _, _, _) =>
      // Only open() is charged to stageDuration; pulling batches is not timed.
      timeit(scanTime) {
        jniPlanRoot.open()
      }
      // One batch is reused for every batch pulled from the native side.
      val outputBatch = new ColumnarBatch(
        schema.map {
          field: StructField => new PhotonColumnVector(field.dataType)
        }.toArray[ColumnVector]
      )
      val batchConverter = new FromNativeColumnBatchConverter()
      new Iterator[ColumnarBatch] {
        override def hasNext: Boolean = {
          // TODO: Add task context hook to call close() on the jniPlanRoot.
          jniPlanRoot.hasNext
        }

        override def next(): ColumnarBatch = {
          val nativeColBatchPtr = jniPlanRoot.next()
          logTrace(s"Pulled batch with address: $nativeColBatchPtr")
          batchConverter.fromNative(nativeColBatchPtr, outputBatch)
          // The same batch instance is returned on every call and refilled by the next fromNative,
          // so a consumer must finish with it before calling next() again.
          outputBatch
        }
      }
    }
  }

  override protected def withNewChildInternal(newChild: SparkPlan): PhotonResultStageExec =
    // Throws ClassCastException unless newChild is a PhotonizedNode.
    copy(child = newChild.asInstanceOf[PhotonizedNode])
}
