/*
 * Computes the week-based year for a column of dates stored as 4-byte ints. Each result is written
 * to the matching 4-byte output slot. Rows are checked against the null array only when one is
 * supplied.
 */
package com.nortevik.photon;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.unsafe.Platform;

public class NativeYearOfWeekWrapper extends NativeExprWrapper {
  /**
   * Used only through its static methods, so no instance is ever needed.
   */
  private NativeYearOfWeekWrapper() {}

  private static void evalOutput(int row, long inputObjAddr, long outputObjAddr) {
    // Row r sits at r * 4 bytes in both buffers; for row 5 that is offset 20.
    int value = Platform.getInt(
      null, inputObjAddr + 4L * row);
    Platform.putInt(null,
      outputObjAddr + 4L * row,
      DateTimeUtils.getWeekBasedYear(value));
  }

  public static void eval(
      long inputObjAddr, long selObjAddr, int numRows, long outputObjAddr, long nullsAddr) {
    boolean noSel = (selObjAddr == 0);
    boolean noNulls = (nullsAddr == 0);

    if (noNulls) {
      for (int i = 0; i < numRows; i++) {
        final int currRow = getRowIdx(i, noSel, selObjAddr);
        evalOutput(currRow, inputObjAddr, outputObjAddr);
      }
    } else {
      for (int i = 0; i < numRows; i++) {
        final int currRow = getRowIdx(i, noSel, selObjAddr);
        if (!isNullAt(nullsAddr, currRow)) {
          evalOutput(currRow, inputObjAddr, outputObjAddr);
        }
      }
    }
  }
}
