/*
 * Passes page-level CRC statistics from native memory to ParquetCRCCollectorUtils, one entry per
 * page, and removes all entries for a file.
 */
package com.nortevik.photon;

import org.apache.parquet.hadoop.util.ParquetCRCCollectorUtils;
import org.apache.spark.unsafe.Platform;

public class NativePageCRCVerification {
  // Add the arrays of page-level CRC stats collected by native code to
  // the stats collection of the ParquetCRCCollector.
  public static void addPageCRCEntries(
    String filePath,
    int numElements,
    long crcValsPtr,
    long totalCompressedPageSizesPtr,
    long totalUncompressedPageSizesPtr,
    long rowCountsPtr
  ) {
    // The four inputs are parallel arrays of 8-byte longs, so element i of each is read at byte
    // offset 8*i (element 2 at byte 16, for example). numElements must not exceed the length of
    // any of them.
    for (int i = 0; i < numElements; i++) {
      long byteOffset = 8L*i;
      long crcVal = Platform.getLong(null, crcValsPtr + byteOffset);
      long totalCompressedSize = Platform.getLong(null, totalCompressedPageSizesPtr + byteOffset);
      long totalUncompressedSize = Platform.getLong(null, totalUncompressedPageSizesPtr + byteOffset);
      long rowCount = Platform.getLong(null, rowCountsPtr + byteOffset);
      ParquetCRCCollectorUtils.addPageCRCEntryToCollectorIfNeeded(
        true,
        crcVal,
        totalCompressedSize,
        totalUncompressedSize,
        rowCount,
        filePath
      );
    }
  }

  public static void removeAllPageCRCEntriesForFile(String filePath) {
    ParquetCRCCollectorUtils.removePageEntriesIfNeeded(true, filePath);
  }
}
