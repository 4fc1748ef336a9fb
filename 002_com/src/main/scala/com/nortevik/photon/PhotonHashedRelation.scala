/*
 * Holds a pointer to a native broadcast hashed relation and releases it through JniApi when freed.
 */
package com.nortevik.photon

class PhotonHashedRelation(
    broadcastId: Long,
    sparkPlanId: Long,
    initialPtr: Long,
    initialSize: Long)
    extends PhotonOffHeapRelation(broadcastId, sparkPlanId, initialPtr, initialSize) {
  override protected def doFree(): Unit = {
    if (ptr != 0L) {
      JniApi.deleteBroadcastHashedRelation(ptr)
      // With ptr reset to zero, a second doFree call finds nothing left to delete.
      ptr = 0L
    }
  }
}
