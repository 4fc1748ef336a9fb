package com.nortevik.sql.transaction.tahoe.deletionvectors

import com.nortevik.sql.transaction.tahoe.actions.DeletionVectorDescriptor
import com.nortevik.sql.transaction.tahoe.storage.dv.{DeletionVectorStoreEdge, DVReadCacheStatus,
  SerializedBitmap}
import org.apache.hadoop.fs.Path

/**
 * The bitmap of the deletion vector `dvDescriptor` of the table at `tablePath` (None for a
 * deletion vector held inline), read when it is loaded.
 */
case class StoredBitmap(dvDescriptor: DeletionVectorDescriptor, tablePath: Option[Path]) {

  /** The bitmap; an empty deletion vector is not read. */
  def load(dvStore: DeletionVectorStoreEdge): RoaringBitmapArray =
    if (cardinality == 0L) RoaringBitmapArray() else dvStore.read(dvDescriptor, tablePath.orNull)

  /** The serialized bitmap, as the store reads it. */
  def loadSerialized(dvStore: DeletionVectorStoreEdge): SerializedBitmap =
    if (cardinality == 0L) {
      StoredBitmap.EMPTY_SERIALIZED
    } else {
      dvStore.readSerialized(dvDescriptor, tablePath.orNull)
    }

  /** The size of the serialized bitmap. */
  def size: Long = dvDescriptor.sizeInBytes

  /** The number of rows the bitmap holds. */
  def cardinality: Long = dvDescriptor.cardinality

  /**
   * Tells deletion vectors apart: the storage type, the path or inline data and, if set, "@" and
   * the offset, as DeletionVectorDescriptor.uniqueIdExpression does for a column.
   */
  def getUniqueId: String =
    dvDescriptor.uniqueFileId + dvDescriptor.offset.map(o => s"@$o").getOrElse("")
}

object StoredBitmap {

  /** The bitmap that holds no row. */
  val EMPTY: StoredBitmap = StoredBitmap(DeletionVectorDescriptor.EMPTY, None)

  /** The serialized bitmap that holds no row. */
  val EMPTY_SERIALIZED: SerializedBitmap = SerializedBitmap(
    RoaringBitmapArray().serializeAsByteArray(RoaringBitmapArrayFormat.Portable),
    DVReadCacheStatus.CACHE_MISS,
    readTimeNs = 0L)

  /** The bitmap of `dvDescriptor`, a deletion vector of the table at `tablePath`. */
  def create(dvDescriptor: DeletionVectorDescriptor, tablePath: Path): StoredBitmap =
    StoredBitmap(dvDescriptor, Option(tablePath))
}
