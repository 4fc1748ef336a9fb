/*
 * Static helpers that convert native date and timestamp columns row by row, between calendars or
 * time zones, using Spark's RebaseDateTime and DateTimeUtils. Each reads from inPtr and writes to
 * outPtr at the same row index, only for rows picked by getRowIdx, so other output slots keep
 * their old contents. Days are 4-byte ints and microseconds 8-byte longs, so row 5 sits at byte 20
 * or byte 40. No null buffer is taken, so every selected row is converted whatever its null state.
 */
package com.nortevik.photon;

import java.time.ZoneId;
import java.time.ZoneOffset;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.catalyst.util.RebaseDateTime;
import org.apache.spark.sql.internal.SQLConf;
import org.apache.spark.unsafe.Platform;

public class NativeDateAndTimestampLegacySupport extends NativeExprWrapper {
    public static void rebaseDaysGregorianToJulian(int numRows, long selectionVectorPtr, long inPtr, long outPtr) {
        boolean noSelectionVector = selectionVectorPtr == 0;
        for (int i = 0; i < numRows; ++i) {
            int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
            Platform.putInt(null, outPtr + (4L * idx),
                RebaseDateTime.rebaseGregorianToJulianDays(Platform.getInt(null, inPtr + (4L * idx))));
        }
    }

    public static void rebaseDaysJulianToGregorian(int numRows, long selectionVectorPtr, long inPtr, long outPtr) {
        boolean noSelectionVector = selectionVectorPtr == 0;
        for (int i = 0; i < numRows; ++i) {
            int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
            Platform.putInt(null, outPtr + (4L * idx),
                RebaseDateTime.rebaseJulianToGregorianDays(Platform.getInt(null, inPtr + (4L * idx))));
        }
    }

    public static void rebaseMicrosGregorianToJulianWithSessionTimeZone(int numRows, long selectionVectorPtr, long inPtr, long outPtr) {
        // Read once per call, before the loop, so every row in the batch uses the same session
        // zone.
        final String sessionTimeZone = SQLConf.get().sessionLocalTimeZone();
        boolean noSelectionVector = selectionVectorPtr == 0;
        for (int i = 0; i < numRows; ++i) {
            int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
            Platform.putLong(null, outPtr + (8L * idx), 
                RebaseDateTime.rebaseGregorianToJulianMicros(sessionTimeZone, Platform.getLong(null, inPtr + (8L * idx))));
        }
    }

    /**
     * Unlike the Gregorian-to-Julian variant, the caller supplies the time zone instead of it
     * being read from the session config.
     */
    public static void rebaseMicrosJulianToGregorian(String sessionTimeZone, int numRows, long selectionVectorPtr, long inPtr, long outPtr) {
        boolean noSelectionVector = selectionVectorPtr == 0;
        for (int i = 0; i < numRows; ++i) {
            int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
            Platform.putLong(null, outPtr + (8L * idx), 
                RebaseDateTime.rebaseJulianToGregorianMicros(sessionTimeZone, Platform.getLong(null, inPtr + (8L * idx))));
        }
    }

    public static void convertTimezoneToUTC(int numRows, long selectionVectorPtr, long inPtr, long outPtr) {
        final ZoneId zoneId = DateTimeUtils.getZoneId(SQLConf.get().sessionLocalTimeZone());
        boolean noSelectionVector = selectionVectorPtr == 0;
        for (int i = 0; i < numRows; ++i) {
            int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
            // Shifts each value from the session zone to UTC.
            Platform.putLong(null, outPtr + (8L * idx),
                DateTimeUtils.convertTz(Platform.getLong(null, inPtr + (8L * idx)), zoneId, ZoneOffset.UTC));
        }
    }
}
