/*
 * Holds a pointer to a native broadcast buffered relation and releases it through JniApi when
 * freed.
 */
package com.nortevik.photon

class PhotonBufferedRelation(
    broadcastId: Long,
    sparkPlanId: Long,
    initialPtr: Long,
    initialSize: Long)
    extends PhotonOffHeapRelation(broadcastId, sparkPlanId, initialPtr, initialSize) {
  override protected def doFree(): Unit = {
    if (ptr != 0L) {
      JniApi.deleteBroadcastBufferedRelation(ptr)
      // Zeroing ptr makes any repeated doFree skip the native delete.
      ptr = 0L
    }
  }
}
