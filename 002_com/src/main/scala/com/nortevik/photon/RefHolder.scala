package com.nortevik.photon

import scala.collection.mutable.ArrayBuffer

/**
 * Keeps JVM objects reachable while a native plan uses them: the broadcast relations a task reads
 * or builds are added here (see [[BroadcastRelationManager]]), so they are not collected before
 * the plan that points into their memory is gone. One holder lives as long as one native plan.
 */
class RefHolder {
  private val refs = ArrayBuffer.empty[AnyRef]

  def add(ref: AnyRef): Unit = synchronized {
    refs += ref
  }
}
