package com.nortevik.sql.transaction.tahoe.commands

import com.nortevik.sql.transaction.tahoe.{DeletionVectorsTableFeature, DeltaConfigs, Snapshot}
import com.nortevik.sql.transaction.tahoe.actions.{Metadata, Protocol}

/** Whether a table's deletion vectors may be read and written. */
object DeletionVectorUtils {

  /** Whether the table's protocol supports deletion vectors, so its files may carry them. */
  def deletionVectorsReadable(snapshot: Snapshot): Boolean =
    snapshot.protocol.isFeatureSupported(DeletionVectorsTableFeature)

  /** Whether commands may add deletion vectors to the table of `snapshot`. */
  def deletionVectorsWritable(snapshot: Snapshot): Boolean =
    deletionVectorsWritable(snapshot.protocol, snapshot.metadata)

  /**
   * Whether commands may add deletion vectors to a table of `protocol` and `metadata`: the
   * protocol supports them and the table's property `delta.enableDeletionVectors` is on.
   */
  def deletionVectorsWritable(protocol: Protocol, metadata: Metadata): Boolean =
    protocol.isFeatureSupported(DeletionVectorsTableFeature) &&
      DeltaConfigs.ENABLE_DELETION_VECTORS_CREATION.fromMetaData(metadata)
}
