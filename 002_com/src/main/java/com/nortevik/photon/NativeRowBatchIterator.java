package com.nortevik.photon;

import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;

import java.io.IOException;
import java.util.Iterator;

import org.apache.spark.sql.catalyst.expressions.UnsafeRow;
import org.apache.spark.unsafe.Platform;

/**
 * Copies UnsafeRows into a native buffer, at most 4096 rows per call.
 */
class NativeRowBatchIterator {

  // This iterator implementation is not re-entrant, i.e., if hasNext returns false once,
  // we bail out early for all subsequent calls.
  private boolean prevHasNext = true;
  private static final int BATCH_SIZE = 4096;
  PeekingIterator<UnsafeRow> rowIterator;
  NativeRowBatchIterator(Iterator<UnsafeRow> inputRows) {
    rowIterator = Iterators.peekingIterator(inputRows);
  }

  public boolean hasNext() {
    if (!prevHasNext) {
      return false;
    }
    prevHasNext = rowIterator.hasNext();
    return prevHasNext;
  }

  /**
   * Writes rows back to back from rowDataPtr, stores each row address as 8 bytes at rowAddrsPtr,
   * writes the total and largest row size, and returns the row count.
   */
  public long nextRowBatch(long batchSize, long rowDataPtr, long rowAddrsPtr,
      long totalSizePtr, long maxRowSizePtr, long requiredRowSizePtr) throws IOException {
    long totalSize = 0;
    long maxRowSize = 0;
    int totalRows = 0;

    while (totalRows < BATCH_SIZE && hasNext()) {
      // Peeking leaves a row that does not fit in place for the next call.
      UnsafeRow currentRow = rowIterator.peek();
      long currentRowSize = currentRow.getSizeInBytes();
      if (totalSize + currentRowSize <= batchSize) {
        // query-engine batch does not exceed threshold.
        currentRow = rowIterator.next();
        currentRow.writeToMemory(null, rowDataPtr + totalSize);
        Platform.putLong(null, rowAddrsPtr + totalRows * 8, rowDataPtr + totalSize);
        totalSize += currentRowSize;
        maxRowSize = maxRowSize > currentRowSize ? maxRowSize : currentRowSize;
        ++totalRows;
      } else {
        // Only a row larger than the whole batch sets the required size. For example, batchSize
        // 1024 and a first row of 2000 bytes return 0 rows with 2000 written.
        if (currentRowSize > batchSize) {
          // query-engine batch size smaller than a row, need to allocate bigger batch.
          Platform.putLong(null, requiredRowSizePtr, currentRowSize);
        }
        break;
      }
    }

    Platform.putLong(null, totalSizePtr, totalSize);
    Platform.putLong(null, maxRowSizePtr, maxRowSize);
    return totalRows;
  }
}
