package com.nortevik.photon;

import java.io.File;
import java.util.LinkedList;

import org.apache.spark.SparkEnv;
import org.apache.spark.shuffle.sort.SpillInfoEdge;
import org.apache.spark.storage.TempShuffleBlockId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

/**
 * NativeShuffleBroker provides create/commit/cleanup operations for shuffle data and index files on
 * disk; it also caches an array of partition lengths resulting from a native shuffle write
 * operation.
 *
 * This class is NOT thread-safe.
 */

public class NativeShuffleBroker {
  /**
   * The spill list starts empty and no checksum is recorded; the final block, data file and
   * partition lengths stay null until setPartitionsEmpty, createFinalShuffleBlock or
   * commitSingleSpillFile sets them.
   */
  public NativeShuffleBroker(int numPartitions) {
    this.numPartitions = numPartitions;
    spillBlocks = new LinkedList<Tuple2<TempShuffleBlockId, File>>();
    hasChecksumHash = false;
  }

  // Mark all partitions as empty by setting all partition lengths to zero.
  public void setPartitionsEmpty() {
    // Valid only before any final block exists. The all-zero array lets getResult return a result
    // whose data file and block id are null; for example, numPartitions = 4 gives {0, 0, 0, 0}.
    assert(shuffleBlockId == null);
    assert(shuffleDataFile == null);
    assert(partitionLengths == null);
    partitionLengths = new long[numPartitions];
  }

  /**
   * Create a temporary "shuffle block" in the same way that the Scala shuffle writer does, and
   * return the path of the resultant zero-length temporary file.
   */
  public String createFinalShuffleBlock() {
    assert(shuffleBlockId == null);
    assert(shuffleDataFile == null);
    assert(partitionLengths == null);

    // The final block is not added to spillBlocks, so cleanupResources never deletes it.
    Tuple2<TempShuffleBlockId, File> tuple =
      SparkEnv.get().blockManager().diskBlockManager().createTempShuffleBlock();
    shuffleBlockId = tuple._1;
    shuffleDataFile = tuple._2;
    return shuffleDataFile.getAbsolutePath();
  }

  /**
   * Create a temporary data block to contain data spilled from the native shuffle writer.
   */
  public String createTempShuffleBlock() {
    // Every spill block is tracked here until commitSingleSpillFile promotes it or
    // cleanupResources deletes it.
    Tuple2<TempShuffleBlockId, File> tuple =
      SparkEnv.get().blockManager().diskBlockManager().createTempShuffleBlock();
    spillBlocks.add(tuple);
    return tuple._2.getAbsolutePath();
  }

  /**
   * Commit a data file that's spilled from the native shuffle writer.
   */
  public void commitSingleSpillFile() {
    assert(shuffleBlockId == null);
    assert(shuffleDataFile == null);
    assert(partitionLengths == null);
    // Exactly one spill must exist. It becomes the final output and is dropped from the list so
    // that cleanupResources will not delete the committed file.
    assert(spillBlocks.size() == 1);
    shuffleBlockId = spillBlocks.get(0)._1;
    shuffleDataFile = spillBlocks.get(0)._2;
    spillBlocks.clear();
  }

  // Callback to set the output partition lengths for the native shuffle write operation.
  public void setPartitionLengths(long[] partitionLengths) {
    // Requires a final block from createFinalShuffleBlock or commitSingleSpillFile, and may be
    // called only once.
    assert(shuffleBlockId != null);
    assert(shuffleDataFile != null);
    assert(this.partitionLengths == null);
    this.partitionLengths = partitionLengths;
  }

  public void setChecksumHash(long checksumHash) {
    // The checksum may be set at most once.
    assert(!hasChecksumHash);
    hasChecksumHash = true;
    this.checksumHash = checksumHash;
  }

  /**
   * Returns null until partition lengths are set; the checksum is passed on only when
   * setChecksumHash was called.
   */
  public SpillInfoEdge getResult() {
    if (partitionLengths != null) {
      if (hasChecksumHash) {
        return new SpillInfoEdge(partitionLengths, shuffleDataFile, shuffleBlockId, checksumHash);
      } else {
        return new SpillInfoEdge(partitionLengths, shuffleDataFile, shuffleBlockId);
      }
    }

    // partition lengths were not set
    return null;
  }

  public void cleanupResources() {
    // Only files still in spillBlocks are deleted. A failed delete is logged, not thrown, and the
    // list is cleared either way.
    for (Tuple2<TempShuffleBlockId, File> t : spillBlocks) {
      File f = t._2;
      if (f.exists() && !f.delete()) {
        logger.error("Unable to delete spill file {}", f.getPath());
      }
    }
    spillBlocks.clear();
  }

  private static final Logger logger =
      LoggerFactory.getLogger(NativeShuffleBroker.class);
  private int numPartitions;
  private boolean hasChecksumHash;
  private long checksumHash;

  // a BlockId holds a uniquified abstract name and a host file path
  private TempShuffleBlockId shuffleBlockId = null;
  private File shuffleDataFile = null;
  private long[] partitionLengths = null;

  private LinkedList<Tuple2<TempShuffleBlockId, File>> spillBlocks;
}
