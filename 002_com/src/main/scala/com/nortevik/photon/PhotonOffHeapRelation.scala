package com.nortevik.photon

/**
 * This contains the off heap objects which wraps the Photon broadcast hashed relation/broadcast
 * buffered relation description in C++ land.
 *
 * @param broadcastId the id of the broadcast on the Spark side.
 * @param sparkPlanId the id of the Spark plan which uses the off heap Photon data.
 * @param ptr C Ptr to description about the broadcast data
 * @param size the size of the broadcast data
 */
abstract class PhotonOffHeapRelation(
    val broadcastId: Long,
    val sparkPlanId: Long,
    ptr: Long,
    size: Long)
    extends PhotonOffHeapData(sparkPlanId, ptr, size) {

  /**
   * Unique per broadcast and plan pair; for example, broadcast 3 used by plan 7 gives
   * "broadcast_3_photon_7".
   */
  override def name: String = s"broadcast_${broadcastId}_photon_$sparkPlanId"
}
