/*
 * A Spark MemoryConsumer that forwards spill requests to a native execution node, set after
 * construction, and carries an estimate of the bytes that cannot be spilled.
 */
package com.nortevik.photon;

import java.io.IOException;

import org.apache.spark.memory.MemoryConsumer;
import org.apache.spark.memory.MemoryMode;
import org.apache.spark.memory.TaskMemoryManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This consumer class serves a few purposes:
// 1. Enforce the spill protocol of Spark.
// 2. Report non-spillable memory accurately to Spark.
public class NativeMemoryConsumer extends MemoryConsumer {

  private static final Logger logger = LoggerFactory.getLogger(NativeMemoryConsumer.class);

  private JniExecNode jniExecNode;
  private long estimatedNonSpillableBytes;

  public NativeMemoryConsumer(TaskMemoryManager taskMemoryManager,
      long pageSize, MemoryMode mode, long estimatedNonSpillableBytes) {
    super(taskMemoryManager, pageSize, mode);
    this.estimatedNonSpillableBytes = estimatedNonSpillableBytes;
  }

  public void setJniExecNode(JniExecNode jniExecNode) {
    this.jniExecNode = jniExecNode;
  }

  @Override
  public long acquireMemory(long size) {
    return super.acquireMemory(size);
  }

  /**
   * With no node attached, nothing is spilled. When the node frees less than was asked, the
   * estimate is reset to all memory this consumer still holds, which is then taken as unspillable.
   */
  @Override
  public long spill(long size, MemoryConsumer trigger) throws IOException {
    if (jniExecNode == null) {
      return 0L;
    }
    long spilled = jniExecNode.spill(size);
    if (spilled < size) {
      estimatedNonSpillableBytes = getUsed();
    }
    return spilled;
  }

  public boolean isPhotonMemoryConsumer() {
    return true;
  }

  public long getEstimatedNonSpillableBytes() {
    return estimatedNonSpillableBytes;
  }

  /**
   * Reports consumption for the whole task from the task memory manager, not just this consumer's
   * share.
   */
  public long getMemoryConsumptionForThisTask() {
    return taskMemoryManager.getMemoryConsumptionForThisTask();
  }
}
