// Stand-in for the private Spark fork, which made RDD.mapPartitionsInternal public. Stock Spark 3.4
// keeps it private[spark]; callers outside Spark's packages import `org.apache.spark.rdd.RDDEdge._`.
// The same for the fork's RDD.zipPartitionsInternal (zipPartitions without closure cleaning).
// It also stands in for the fork's RDD._restoreCheckpointRDD: an RDD rebuilt on the server takes
// back the checkpoint it had on the client, so it reads from that checkpoint.
package org.apache.spark.rdd

import scala.reflect.ClassTag

object RDDEdge {
  implicit class RDDEdgeOps[T](rdd: RDD[T]) {
    def mapPartitionsInternal[U: ClassTag](
        f: Iterator[T] => Iterator[U],
        preservesPartitioning: Boolean = false): RDD[U] =
      rdd.mapPartitionsInternal(f, preservesPartitioning)

    def _restoreCheckpointRDD(checkpointRDD: CheckpointRDD[T]): Unit = {
      rdd.checkpointData =
        Some(new RestoredRDDCheckpointData(rdd, checkpointRDD)(rdd.elementClassTag))
    }

    def zipPartitionsInternal[B: ClassTag, V: ClassTag](rdd2: RDD[B])(
        f: (Iterator[T], Iterator[B]) => Iterator[V]): RDD[V] =
      new ZippedPartitionsRDD2(rdd.sparkContext, f, rdd, rdd2, false)(
        rdd.elementClassTag, implicitly[ClassTag[B]], implicitly[ClassTag[V]])
  }

  /** Checkpoint data that is already checkpointed, to the given checkpoint RDD. */
  private class RestoredRDDCheckpointData[T: ClassTag](
      rdd: RDD[T], restored: CheckpointRDD[T]) extends RDDCheckpointData[T](rdd) {
    cpState = CheckpointState.Checkpointed

    override def checkpointRDD: Option[CheckpointRDD[T]] = Some(restored)

    override protected def doCheckpoint(): CheckpointRDD[T] = restored
  }
}
