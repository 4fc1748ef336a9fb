/*
 * Gives native code the current file path, start offset and length from Spark's
 * InputFileBlockHolder through static methods. Each thread keeps one NativeFileBlock in a
 * ThreadLocal, holding an off-heap copy of the path bytes. Every getter first refreshes that block
 * and rewrites it only when the path reference, offset or length has changed. The pointer returned
 * by getInputFilePath stays valid only until a later refresh reallocates the buffer or close frees
 * it.
 */
package com.nortevik.photon;

import java.util.Objects;

import org.apache.spark.rdd.InputFileBlockHolder;
import org.apache.spark.unsafe.Platform;
import org.apache.spark.unsafe.array.ByteArrayMethods;
import org.apache.spark.unsafe.types.UTF8String;

/**
 * Wrapper around copy of Spark file input block position
 * for use in Photon.  Spark's implementation provides static
 * access per thread to get the file information for the current
 * block. We translate it here to a form accessible by the Photon
 * execution engine.
 */
public class NativeInputFileBlockHolderWrapper {

  /**
   * inputFilePathNativeSize is the buffer's capacity, while inputFilePathBytes.length is the
   * number of bytes in use; -1 marks an offset or length that was never set.
   */
  private static class NativeFileBlock {
    UTF8String filePath;
    long startOffset = -1L;
    long length = -1;
    byte[] inputFilePathBytes;
    long inputFilePathNativePtr;
    long inputFilePathNativeSize;

    /**
     * Resets only when a buffer exists; a block that was never set is left as it is.
     */
    void close() {
      if (inputFilePathNativePtr != 0) {
        Platform.freeMemory(inputFilePathNativePtr);
        filePath = null;
        inputFilePathBytes = null;
        inputFilePathNativePtr = 0L;
        inputFilePathNativeSize = 0L;
        startOffset = -1;
        length = -1;
      }
    }

    /**
     * If finalization runs, it frees a buffer that close never released.
     */
    @Override
    protected void finalize() throws Throwable {
      close();
    }

    /**
     * The buffer is reused while it is large enough. A 20-byte path in an empty block allocates
     * nextPowerOf2(21)=32 bytes, a later 31-byte path fits, and a 33-byte path frees it and
     * allocates 64. The spare byte is never written.
     */
    void set(UTF8String filePath, long startOffset, long length) {
      this.filePath = filePath;
      byte[] inputFilePathBytes = filePath.getBytes();
      long inputFilePathLength = inputFilePathBytes.length;

      if (inputFilePathNativePtr == 0L || inputFilePathNativeSize < inputFilePathLength) {
        // free memory if already allocated
        if (inputFilePathNativePtr != 0L) {
          Platform.freeMemory(inputFilePathNativePtr);
        }
        // reserve one byte more than the path length
        inputFilePathNativeSize = ByteArrayMethods.nextPowerOf2(inputFilePathLength + 1);
        inputFilePathNativePtr = Platform.allocateMemory(inputFilePathNativeSize);
      }

      // Keeps the array so getInputFilePath reports the path's length and not the buffer's
      // capacity.
      this.inputFilePathBytes = inputFilePathBytes;
      Platform.copyMemory(inputFilePathBytes, Platform.BYTE_ARRAY_OFFSET, null,
        inputFilePathNativePtr, inputFilePathLength);
      this.length = length;
      this.startOffset = startOffset;
    }
  }

  /**
   * Each thread gets its own empty block on first access, and again after remove.
   */
  private static ThreadLocal<NativeFileBlock> nativeFileBlock =
    ThreadLocal.withInitial(() -> new NativeFileBlock());

  private static NativeFileBlock refreshInputBlock() {
    // Throws NullPointerException when Spark has no input file path set for this thread.
    final UTF8String currentFilePath  = Objects.requireNonNull(InputFileBlockHolder.getInputFilePath());
    final long length = InputFileBlockHolder.getLength();
    final long startOffset = InputFileBlockHolder.getStartOffset();

    final NativeFileBlock nativeFileBlockHolder = Objects.requireNonNull(nativeFileBlock.get());
    // Paths are compared by reference, so an equal path held in a new UTF8String object still gets
    // copied again.
    if (currentFilePath != nativeFileBlockHolder.filePath ||
      length != nativeFileBlockHolder.length ||
      startOffset != nativeFileBlockHolder.startOffset) {
      nativeFileBlockHolder.set(currentFilePath, startOffset, length);
    }
    return nativeFileBlockHolder;
  }

  private NativeInputFileBlockHolderWrapper() {
    // private constructor to prevent instantiation
  }

  /**
   * Writes the pointer and the byte length to two native addresses; the copied bytes carry no
   * terminator, so callers must use the length.
   */
  public static void getInputFilePath(long inputFilePathPtrAddr, long inputFileBytesLengthAddr) {
    final NativeFileBlock nativeFileBlockHolder = refreshInputBlock();
    Platform.putLong(null, inputFilePathPtrAddr, nativeFileBlockHolder.inputFilePathNativePtr);
    Platform.putLong(null, inputFileBytesLengthAddr, nativeFileBlockHolder.inputFilePathBytes.length);
  }

  public static long getStartOffset() {
    final NativeFileBlock nativeFileBlockHolder = refreshInputBlock();
    return nativeFileBlockHolder.startOffset;
  }

  public static long getLength() {
    final NativeFileBlock nativeFileBlockHolder = refreshInputBlock();
    return nativeFileBlockHolder.length;
  }

  /**
   * Close out the java-off-heap memory associated with this thread.
   */
  public static void close() {
    // get creates an empty block if none exists, and closing that block does nothing; remove makes
    // the next access start fresh.
    nativeFileBlock.get().close();
    nativeFileBlock.remove();
  }
}
