// Stands in for the fork of Spark's SpillInfo (package-private in stock Spark): the partition
// lengths, file and block of one spilled shuffle output, with its checksum when there is one.
package org.apache.spark.shuffle.sort;

import java.io.File;

import org.apache.spark.storage.TempShuffleBlockId;

public final class SpillInfoEdge {
  public final long[] partitionLengths;
  public final File file;
  public final TempShuffleBlockId blockId;
  public final boolean hasChecksum;
  public final long checksum;

  public SpillInfoEdge(long[] partitionLengths, File file, TempShuffleBlockId blockId) {
    this(partitionLengths, file, blockId, false, 0L);
  }

  public SpillInfoEdge(
      long[] partitionLengths, File file, TempShuffleBlockId blockId, long checksum) {
    this(partitionLengths, file, blockId, true, checksum);
  }

  private SpillInfoEdge(
      long[] partitionLengths, File file, TempShuffleBlockId blockId, boolean hasChecksum,
      long checksum) {
    this.partitionLengths = partitionLengths;
    this.file = file;
    this.blockId = blockId;
    this.hasChecksum = hasChecksum;
    this.checksum = checksum;
  }
}
