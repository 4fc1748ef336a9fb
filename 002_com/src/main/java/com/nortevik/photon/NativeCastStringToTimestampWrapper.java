/*
 * Parses native variable-length string values into timestamps in the session time zone, writing an
 * 8-byte result and a null byte per row into native output buffers. eval walks numRows positions,
 * maps each through getRowIdx and calls evalOutput. When no input null buffer is passed, it skips
 * the null check entirely.
 */
package com.nortevik.photon;

import java.time.ZoneId;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.internal.SQLConf;
import org.apache.spark.unsafe.Platform;

import scala.Option;

public class NativeCastStringToTimestampWrapper extends NativeExprWrapper {
    private final ZoneId zoneId = DateTimeUtils.getZoneId(SQLConf.get().sessionLocalTimeZone());
    /**
     * Reused for every row, so each value is viewed in place without allocating a new string.
     */
    private final MutableUTF8String mutableUTF8String = new MutableUTF8String();

    private void evalOutput(int idx, long inPtr, long outPtr, long outNullsPtr) {
        // Each input slot is varLenValSize bytes wide and holds the data pointer and the length at
        // fixed offsets.
        long varLenValPtr = inPtr + this.props.getVarLenValSize() * idx;
        mutableUTF8String.setAddress(null,
          Platform.getLong(null, varLenValPtr + this.props.getVarLenValDataOffset()),
          (int) Platform.getLong(null, varLenValPtr + this.props.getVarLenValLenOffset()));
        Option<Object> retVal =
            DateTimeUtils.stringToTimestamp(mutableUTF8String.utf8String(), zoneId);
        // For row 3, a parsed value is stored at outPtr plus 24 with null byte 0, while an
        // unparsable string sets the null byte to 1 and leaves the value slot unwritten.
        if (retVal.isDefined()) {
          Platform.putLong(null, outPtr + (8L * idx), (Long) retVal.get());
          Platform.putByte(null, outNullsPtr + idx, (byte) 0);
        } else {
          Platform.putByte(null, outNullsPtr + idx, (byte) 1);
        }
    }

    public void eval(long inPtr, long inNullsPtr, long selectionVectorPtr, int numRows, long outPtr, long outNullsPtr) {
        boolean noSelectionVector = selectionVectorPtr == 0;
        if (inNullsPtr == 0) {
            for (int i = 0; i < numRows; ++i) {
                int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
                this.evalOutput(idx, inPtr, outPtr, outNullsPtr);
            }
        } else {
            for (int i = 0; i < numRows; ++i) {
                int idx = getRowIdx(i, noSelectionVector, selectionVectorPtr);
                if (isNullAt(inNullsPtr, idx)) {
                    Platform.putByte(null, outNullsPtr + idx, (byte) 1);
                } else {
                    this.evalOutput(idx, inPtr, outPtr, outNullsPtr);
                }
            }
        }
    }
}
