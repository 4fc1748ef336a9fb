/*
 * Converts a native vector of 64-bit timestamps from UTC to the zone whose name init reads as a
 * UTF-8 string, so init must run before eval. eval visits the selected rows, or the first numRows
 * when selectionPtr is 0, and writes each result at the same index of the output vector.
 */
package com.nortevik.photon;

import java.time.ZoneId;
import java.time.ZoneOffset;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.unsafe.Platform;

public final class NativeFromUTCTimestampWrapper extends NativeExprWrapper {
  private ZoneId zoneId;

  public void init(long dataPtr, long dataSize) {
    final MutableUTF8String utf8String = new MutableUTF8String();
    utf8String.setAddress(null, dataPtr, (int) dataSize);
    zoneId = DateTimeUtils.getZoneId(utf8String.toString());
  }

  private void evalOutput(final int id, final long inTimeStampVectorPtr, final long outTimeStampVectorPtr) {
    // Convert the value from UTC to the configured time zone and write it to the output.
    final long value = Platform.getLong(null, inTimeStampVectorPtr + 8L * id);
    Platform.putLong(null, outTimeStampVectorPtr + 8L * id,
      DateTimeUtils.convertTz(value, ZoneOffset.UTC, zoneId));
  }

  public void eval(
    final long inTimeStampVectorPtr,
    final long selectionPtr,
    final int numRows,
    final long outTimeStampVectorPtr,
    final long outNullsPtr) {
    final boolean useIdentity = (selectionPtr == 0);

    if (outNullsPtr == 0) {
      for (int i = 0; i < numRows; i++) {
        int id = getRowIdx(i, useIdentity, selectionPtr);
        evalOutput(id, inTimeStampVectorPtr, outTimeStampVectorPtr);
      }
    } else {
      for (int i = 0; i < numRows; i++) {
        int id = getRowIdx(i, useIdentity, selectionPtr);
        // Rows flagged in the output nulls vector are skipped, so their output slots are left
        // unwritten.
        if (!isNullAt(outNullsPtr, id)) {
          evalOutput(id, inTimeStampVectorPtr, outTimeStampVectorPtr);
        }
      }
    }
  }
}
