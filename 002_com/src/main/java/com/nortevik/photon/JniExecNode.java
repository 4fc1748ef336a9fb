/*
 * Holds a handle to a native execution plan built from a serialized protobuf and drives it through
 * its lifecycle: create, open, then hasNext and next (or the shuffle-output pair) until exhausted,
 * then close. create passes the caller's brokers, the shared BroadcastRelationManager and the
 * RefHolder to JniApi.createPlan, then hands the new node to the memory consumer. close deletes
 * the native plan and zeroes the handle. After that, later close calls do nothing, hasNext returns
 * false and open throws.
 */
package com.nortevik.photon;

import com.nortevik.aether.experimental.NativeFileListingBroker;
import com.nortevik.aether.experimental.NativeFileReaderFactory;
import com.nortevik.aether.experimental.NativeShuffleOutput;

/**
 * A JNI wrapper for ExecNode in Photon.
 * **/
public class JniExecNode {

  private long nativePlanRoot;
  /**
   * Captured in close just before the native plan is deleted, so the getters return 0 until close
   * has run.
   */
  private long peakMemUsage;
  private long peakUntrackedMemUsage;

  private JniExecNode(long nativePlanRoot) {
    assert(nativePlanRoot != 0);
    this.nativePlanRoot = nativePlanRoot;
  }

  /**
   * Creates a JniExecNode that wraps an ExecNode in Photon from a byte array, which is serialized
   * from a protobuf message.
   * **/
  public static JniExecNode create(
      byte[] execNodePbData,
      byte[] options,
      NativeTaskContext nativeTaskContext,
      NativeMemoryConsumer nmc,
      NativePlanInputData nativePlanInputData,
      NativeDataWriter nativeDataWriter,
      NativeFileReaderFactory nativeFileReaderFactory,
      NativeFileListingBroker nativeFileListingBroker,
      NativeShuffleBroker nativeShuffleBroker,
      NativeShuffleBroker otherNativeShuffleBroker,
      NativeSpillBroker nativeSpillBroker,
      RefHolder refHolder,
      String dbrVersion) {
    long nativePlanRoot = JniApi.createPlan(
        execNodePbData,
        options,
        nativeTaskContext,
        nmc,
        nativePlanInputData,
        nativeDataWriter,
        nativeFileReaderFactory,
        nativeFileListingBroker,
        nativeShuffleBroker,
        otherNativeShuffleBroker,
        nativeSpillBroker,
        BroadcastRelationManager.getInstance(),
        refHolder,
        dbrVersion);
    JniExecNode jniExecNode = new JniExecNode(nativePlanRoot);
    nmc.setJniExecNode(jniExecNode);
    return jniExecNode;
  }

  /**
   * Opens the plan for data production.
   */
  public void open() {
    // A zero handle means close has already deleted the native plan.
    if (this.nativePlanRoot == 0) {
      throw new IllegalStateException("Cannot (re)open a closed JniExecNode.");
    }
    JniApi.open(this.nativePlanRoot);
  }

  public boolean hasNext() {
    // Short-circuits, so a closed node reports no more data without calling into native code.
    return this.nativePlanRoot != 0 && JniApi.hasNext(this.nativePlanRoot);
  }

  public long next() {
    assert(this.nativePlanRoot != 0);
    return JniApi.getNext(this.nativePlanRoot);
  }

  public boolean hasNextShuffleOutputForAether() {
    return this.nativePlanRoot != 0 && JniApi.hasNextShuffleOutputForAether(this.nativePlanRoot);
  }

  public NativeShuffleOutput nextShuffleOutputForAether() {
    assert(this.nativePlanRoot != 0);
    return JniApi.getNextShuffleOutputForAether(this.nativePlanRoot);
  }

  public void close() {
    if (this.nativePlanRoot != 0) {
      JniApi.close(this.nativePlanRoot);
      // Peak usage is read after the plan is closed but before deletePlan frees it.
      this.peakMemUsage = JniApi.peakMemUsage(this.nativePlanRoot);
      this.peakUntrackedMemUsage = JniApi.peakUntrackedMemUsage(this.nativePlanRoot);
      JniApi.deletePlan(this.nativePlanRoot);
      // Zeroing the handle makes close idempotent and guards open, hasNext and the asserted calls.
      this.nativePlanRoot = 0;
    }
  }

  /**
   * Asks the native plan to release up to the given amount of memory and returns the amount
   * actually released.
   * **/
  public long spill(long size) {
    assert(this.nativePlanRoot != 0);
    assert(size > 0);
    return JniApi.spill(this.nativePlanRoot, size);
  }

  public long getPeakMemUsage() {
    return peakMemUsage;
  }

  public long getPeakUntrackedMemUsage() {
    return peakUntrackedMemUsage;
  }
}
