package com.nortevik.photon

/**
 * The broadcast buffered binary on the Photon side.
 *
 * @param id the id of the broadcasted buffered data.
 * @param initialPtr the C Ptr to the buffered binary.
 * @param initialSize the size of the buffered binary.
 */
class PhotonBufferedBinary(
    id: Long,
    initialPtr: Long,
    initialSize: Long)
    extends PhotonOffHeapData(id, initialPtr, initialSize) {
  override protected def doFree(): Unit = {
    // A zero pointer means there is nothing to delete. Zeroing it after deletion keeps repeated
    // frees from deleting twice.
    if (ptr != 0L) {
      JniApi.deleteBroadcastBufferedBinary(ptr)
      ptr = 0L
    }
  }
}
