package com.nortevik.photon;

import org.apache.spark.sql.vectorized.ColumnarBatch;

/**
 * Iterator that changes a Scala CloseableIterator[ColumnarBatch] into an iterator that
 * produces a native ColumnarBatch. This is essentially a converter from Spark ColumnarBatch to
 * native ColumnarBatch. It is used at input boundaries of Photon.
 *
 * To allow for resource freeing on the JVM side, this iterator accepts a CloseableIterator in the
 * constructor. This iterator passes through hasNext, and only adapts the next() call. When the
 * returned NativeColumnBatchIterator is closed, it also closes the CloseableIterator, allowing the
 * JVM side to free underlying resources.
 */
public class NativeColumnBatchIterator implements AutoCloseable {

  private final CloseableIterator<ColumnarBatch> scalaIter;
  private final ToNativeColumnBatchConverter batchConverter;
  /**
   * This stays zero until open is called, so next must not be called before open.
   */
  private long nativeColBatchPtr = 0;
  public NativeColumnBatchIterator(
    CloseableIterator<ColumnarBatch> scalaIter, ToNativeColumnBatchConverter batchConverter) {
    this.scalaIter = scalaIter;
    this.batchConverter = batchConverter;
  }

  public void open(long nativeColBatchPtr) {
    assert(nativeColBatchPtr != 0);
    this.nativeColBatchPtr = nativeColBatchPtr;
  }

  public boolean hasNext() {
    return scalaIter.hasNext();
  }

  public void next() {
    ColumnarBatch batch = scalaIter.next();
    // Each call refills the same native batch, which replaces the previous batch's contents.
    batchConverter.toNative(batch, this.nativeColBatchPtr);
  }

  @Override
  public void close() throws Exception {
    // The Scala iterator is closed before the converter, and the converter is not closed if that
    // close throws.
    scalaIter.close();
    this.batchConverter.close();
  }
}
