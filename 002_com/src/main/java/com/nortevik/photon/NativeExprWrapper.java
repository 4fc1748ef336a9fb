/*
 * Shared base for the native expression wrappers: each instance takes the Photon properties from
 * JniApi at construction, and static helpers read one-byte null flags and 16-bit selection entries
 * from native memory.
 */
package com.nortevik.photon;

import com.nortevik.photon.proto.PhotonProperties;

import org.apache.spark.unsafe.Platform;

/**
 * This class provides the methods common to all native expression wrappers.
 */
abstract class NativeExprWrapper {
  protected PhotonProperties props;

  public NativeExprWrapper() {
    assert JniApi.isInitialized();
    this.props = JniApi.props();
  }

  protected static boolean isNullAt(final long inNullsPtr, final int i) {
    byte isNull = Platform.getByte(null, inNullsPtr + i);
    return isNull == (byte)1;
  }

  protected static int getRowIdx(final int i, final boolean useIdentity, final long selectionPtr) {
    if (useIdentity) {
      return i;
    } else {
      // Entry i sits 2*i bytes past selectionPtr, so i=3 reads offset 6.
      return Platform.getShort(null, selectionPtr + i * (long)2);
    }
  }
}
