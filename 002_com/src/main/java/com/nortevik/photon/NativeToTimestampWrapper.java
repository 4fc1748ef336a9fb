/*
 * Parses a column of strings into microsecond timestamps with a Spark TimestampFormatter built
 * from a format string. Either init or initWithZone must run before eval; they differ only in
 * whether the zone comes from the session setting or from a caller-supplied string. eval walks the
 * selected rows and skips nulls. evalOutput reads each row's string from native memory and writes
 * an 8-byte result. On a parse failure it either throws (ANSI mode) or marks the row null.
 */
package com.nortevik.photon;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.catalyst.util.LegacyDateFormats;
import org.apache.spark.sql.catalyst.util.TimestampFormatter;
import org.apache.spark.sql.errors.QueryExecutionErrors;
import org.apache.spark.sql.internal.SQLConf;
import org.apache.spark.unsafe.Platform;
import org.apache.spark.unsafe.types.UTF8String;

public final class NativeToTimestampWrapper extends NativeExprWrapper {

  /**
   * Repointed at each row's bytes by evalOutput instead of being recreated per row.
   */
  private final MutableUTF8String timestampString = new MutableUTF8String();
  private final MutableUTF8String formatString = new MutableUTF8String();
  private TimestampFormatter timestampFormatter;
  private boolean isANSIMode;

  public void init(long formatStringObjAddr, long formatStringLen, boolean isANSIMode) {
    ZoneId zoneId = DateTimeUtils.getZoneId(SQLConf.get().sessionLocalTimeZone());
    formatString.setAddress(null, formatStringObjAddr, (int) formatStringLen);

    timestampFormatter = TimestampFormatter.apply(formatString.toString(), zoneId,
        LegacyDateFormats.SIMPLE_DATE_FORMAT(), true);
    this.isANSIMode = isANSIMode;
  }

  public void initWithZone(long formatStringObjAddr, long formatStringLen, long zoneStringObjAddr,
      long zoneStringLen, boolean isANSIMode) {
    UTF8String zoneString =
        UTF8String.fromAddress(null, zoneStringObjAddr, (int) zoneStringLen);
    ZoneId zoneId = DateTimeUtils.getZoneId(zoneString.toString());
    formatString.setAddress(null, formatStringObjAddr, (int) formatStringLen);

    timestampFormatter = TimestampFormatter.apply(formatString.toString(), zoneId,
        LegacyDateFormats.SIMPLE_DATE_FORMAT(), true);
    this.isANSIMode = isANSIMode;
  }

  private void evalOutput(int row, long inputObjAddr, long outputObjAddr, long nullsAddr)
      throws ParseException, DateTimeParseException, DateTimeException {
    // Each input row is a fixed-size record of getVarLenValSize() bytes holding the string's data
    // pointer and length at their offsets; with a record size S, row r starts at inputObjAddr + r
    // * S.
    long inStrAddr = inputObjAddr + props.getVarLenValSize() * row;
    long strDataAddr = Platform.getLong(null, inStrAddr + props.getVarLenValDataOffset());
    long strLength = Platform.getLong(null, inStrAddr + props.getVarLenValLenOffset());

    timestampString.setAddress(null, strDataAddr, (int) strLength);
    try {
      long parsedTimeMicros =
          timestampFormatter.parse(timestampString.toString());
      Platform.putLong(null, outputObjAddr + 8L * row, parsedTimeMicros);
    } catch (ParseException | DateTimeException e) {
      // DateTimeParseException is a subclass of DateTimeException, so it is caught here too and
      // reported as a parse error; any other DateTimeException gets the general error.
      if (isANSIMode) {
        if (e instanceof ParseException || e instanceof DateTimeParseException) {
          throw QueryExecutionErrors.ansiDateTimeParseError(e);
        } else {
          throw QueryExecutionErrors.ansiDateTimeError((DateTimeException) e);
        }
      } else {
        // Outside ANSI mode the row is flagged in the same null array eval checks on input, and
        // its output slot is left unwritten.
        Platform.putByte(null, nullsAddr + row, (byte) 1);
      }
    }
  }

  public void eval(long inputObjAddr, long selObjAddr, int numRows, long outputObjAddr,
      long nullsAddr) throws ParseException, DateTimeException {
    boolean noSel = (selObjAddr == 0);

    for (int i = 0; i < numRows; i++) {
      final int currRow = getRowIdx(i, noSel, selObjAddr);
      if (!isNullAt(nullsAddr, currRow)) {
        try {
          evalOutput(currRow, inputObjAddr, outputObjAddr, nullsAddr);
        } catch (Exception e) {
          throw e;
        }
      }
    }
  }
}
