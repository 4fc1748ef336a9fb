/*
 * Converts microsecond timestamps from a local time zone to UTC over a batch of rows. evalFast
 * uses one zone that fastInit must resolve first; evalSlow reads a zone string per row and
 * resolves it through a bounded cache. Both loops check for null rows only when a null array is
 * given. Each result goes into the same row's 8-byte output slot.
 */
package com.nortevik.photon;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.HashMap;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.unsafe.Platform;

public final class NativeToUTCTimestampWrapper extends NativeExprWrapper {

  private MutableUTF8String timeZoneMutableString;
  private ZoneId zoneId;
  /**
   * Maps zone strings to resolved zones. It holds at most TIME_ZONE_TO_ZONE_ID_MAP_MAX_SIZE
   * entries; after that, new strings are resolved on every use but never stored.
   */
  private HashMap<String, ZoneId> timeZoneToZoneIdMap = new HashMap<>();
  private static final int TIME_ZONE_TO_ZONE_ID_MAP_MAX_SIZE = 10000;

  public NativeToUTCTimestampWrapper() {
    this.timeZoneMutableString = new MutableUTF8String();
  }

  public void fastInit(long timeZoneObjAddr, long timeZoneStringLen) {
    timeZoneMutableString.setAddress(null, timeZoneObjAddr, (int) timeZoneStringLen);
    // Resolved once here and reused for every row that evalFast converts.
    zoneId = DateTimeUtils.getZoneId(timeZoneMutableString.toString());
  }

  private void evalFastOutput(int row, long inputObjAddr, long outputObjAddr) {
    long utc_us = DateTimeUtils.convertTz(
        Platform.getLong(null, inputObjAddr + 8L * row), zoneId, ZoneOffset.UTC);

    // since timestamps are represented in microseconds in spark
    Platform.putLong(null,
        outputObjAddr + 8L * row,
        utc_us);
  }

  public void evalFast(long timestampObjAddr, long selObjAddr, int numRows, long outputObjAddr,
      long nullsAddr) {
    boolean noSel = (selObjAddr == 0);
    boolean noNulls = (nullsAddr == 0);

    // Without a null array every selected row is converted; with one, null rows are skipped and
    // their output slots keep whatever they already held.
    if (noNulls) {
      for (int i = 0; i < numRows; i++) {
        final int currRow = getRowIdx(i, noSel, selObjAddr);
        evalFastOutput(currRow, timestampObjAddr, outputObjAddr);
      }
    } else {
      for (int i = 0; i < numRows; i++) {
        final int currRow = getRowIdx(i, noSel, selObjAddr);
        if (!isNullAt(nullsAddr, currRow)) {
          evalFastOutput(currRow, timestampObjAddr, outputObjAddr);
        }
      }
    }
  }

  private void evalSlowOutput(int row, long timestampObjAddr, long timeZoneObjAddr,
                              long outputObjAddr) {
    long timestamp = Platform.getLong(null, timestampObjAddr + 8L * row);

    // The zone column uses the fixed-size variable-length record layout: with a record size S, row
    // r's record starts at timeZoneObjAddr + r * S and holds the string's data pointer and length.
    long strAddr = timeZoneObjAddr + props.getVarLenValSize() * row;
    long dataAddr =
        Platform.getLong(null, strAddr + props.getVarLenValDataOffset());
    int dataLen =
        (int) Platform.getLong(null, strAddr + props.getVarLenValLenOffset());

    timeZoneMutableString.setAddress(null, dataAddr, dataLen);

    ZoneId zone;
    // For example, in a batch where every row says "UTC", the zone is resolved on the first row
    // and every later row is a cache hit.
    if (timeZoneToZoneIdMap.containsKey(timeZoneMutableString.toString())) {
      zone = timeZoneToZoneIdMap.get(timeZoneMutableString.toString());
    } else {
      zone = DateTimeUtils.getZoneId(timeZoneMutableString.toString());
      if (timeZoneToZoneIdMap.size() < TIME_ZONE_TO_ZONE_ID_MAP_MAX_SIZE) {
        timeZoneToZoneIdMap.put(timeZoneMutableString.toString(), zone);
      }
    }

    long utc_us = DateTimeUtils.convertTz(timestamp, zone, ZoneOffset.UTC);

    Platform.putLong(null, outputObjAddr + 8L * row, utc_us);
  }

  public void evalSlow(long timestampObjAddr, long timeZoneObjAddr, long selObjAddr, int numRows,
      long outputObjAddr, long nullsAddr) {
    boolean noSel = (selObjAddr == 0);
    boolean noNulls = (nullsAddr == 0);

    if (noNulls) {
      for (int i = 0; i < numRows; i++) {
        int currRow = getRowIdx(i, noSel, selObjAddr);
        evalSlowOutput(currRow, timestampObjAddr, timeZoneObjAddr, outputObjAddr);
      }
    } else {
      for (int i = 0; i < numRows; i++) {
        int currRow = getRowIdx(i, noSel, selObjAddr);
        if (!isNullAt(nullsAddr, currRow)) {
          evalSlowOutput(currRow, timestampObjAddr, timeZoneObjAddr, outputObjAddr);
        }
      }
    }
  }
}
