// Stands in for the fork of Spark's BroadcastBinaryBlockId: the block of a buffered (binary)
// broadcast relation that one plan node stores on an executor.
package org.apache.spark.storage;

public class BroadcastBinaryBlockId extends BlockId {
  private final long nodeId;

  public BroadcastBinaryBlockId(long nodeId) {
    this.nodeId = nodeId;
  }

  public long nodeId() {
    return nodeId;
  }

  @Override
  public String name() {
    return "broadcastbinary_" + nodeId;
  }
}
