// Stand-in for the private Spark fork, which added StorageLevels.OFF_HEAP_ONLY_DESER: blocks kept
// in memory as objects that hold native (off-heap) memory, never on disk. Stock Spark allows no
// deserialized off-heap level, so the stand-in is the in-memory deserialized level.
package org.apache.spark.api.java;

import org.apache.spark.storage.StorageLevel;

public class StorageLevelsEdge {
  public static final StorageLevel OFF_HEAP_ONLY_DESER = StorageLevel.MEMORY_ONLY();
}
