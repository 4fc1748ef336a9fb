// Stand-in for the private Spark fork's StorageLevel.OFF_HEAP_ONLY_DESER, for Scala callers: the
// level of StorageLevelsEdge. Callers import `org.apache.spark.storage.StorageLevelEdge._`.
package org.apache.spark.storage

import org.apache.spark.api.java.StorageLevelsEdge

object StorageLevelEdge {
  implicit class StorageLevelObjectEdgeOps(levels: StorageLevel.type) {
    def OFF_HEAP_ONLY_DESER: StorageLevel = StorageLevelsEdge.OFF_HEAP_ONLY_DESER
  }
}
