package com.nortevik.aether.experimental;

/**
 * Represents shuffle output produced by photon
 */
public class NativeShuffleOutput {
  // partition lengths
  public long[] partitionLengths;
  // name of file containing partition rows
  public byte[] filename;
}
