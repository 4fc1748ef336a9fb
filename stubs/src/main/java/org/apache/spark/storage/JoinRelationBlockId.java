// Stands in for the fork of Spark's JoinRelationBlockId: the block of a join relation that an
// executor-side broadcast stores for one plan node.
package org.apache.spark.storage;

public class JoinRelationBlockId extends BlockId {
  private final long nodeId;

  public JoinRelationBlockId(long nodeId) {
    this.nodeId = nodeId;
  }

  public long nodeId() {
    return nodeId;
  }

  @Override
  public String name() {
    return "joinrelation_" + nodeId;
  }
}
