package com.nortevik.photon;

import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.catalyst.util.LegacyDateFormats;
import org.apache.spark.sql.catalyst.util.TimestampFormatter;
import org.apache.spark.sql.internal.SQLConf;
import org.apache.spark.unsafe.Platform;

/**
 * The NativeDateFormatWrapper is required for data exchange between Photon and Spark as Photon uses
 * memory off-heap and Spark uses on-heap memory.
 *
 * A driver calls init() once to set up the TimestampFormatter. Every time a batch of rows is
 * computed, Photon pushes the data to Spark. Spark computes the output string representation of all
 * the selected values in that column and keeps them until they are fetched. The selection vector is
 * never changed, and the output nulls vector is updated for every selected row, so Photon knows
 * which rows are null. Finally, we return the overall size of the output data, in bytes, so Photon
 * knows how much memory to allocate for this column in the output batch.
 *
 * Photon will then call Spark a second time to retrieve the output string representation of the
 * data. During this call, the strings are copied into memory allocated by Photon and the variable
 * length structs are updated with pointers to that memory.
 */
public final class NativeDateFormatWrapper extends NativeExprWrapper {
  /**
   * The zone is read from the session configuration once, when the wrapper is built. Later changes
   * to the session time zone do not affect this instance.
   */
  final private ZoneId zoneId;

  final private MutableUTF8String formatString;
  private TimestampFormatter timestampFormatter;

  private long outputSizeBytes = 0;

  // Outputs stored until fetchOutput is eventually called from Photon.
  final private List<byte[]> outputStringBytesList;
  final private List<String> outputStringsList;

  // Stores indices of non-null rows corresponding to the stored outputs.
  final private List<Integer> nonNullOutputRowIdxsList;

  // Flag to signal whether format string is ascii or utf8 encoded.
  private boolean isFormatStringAsciiEncoded;

  public NativeDateFormatWrapper() {
    super();

    zoneId = DateTimeUtils.getZoneId(SQLConf.get().sessionLocalTimeZone());
    formatString = new MutableUTF8String();
    outputStringBytesList = new ArrayList<>();
    outputStringsList = new ArrayList<>();
    nonNullOutputRowIdxsList = new ArrayList<>();
    isFormatStringAsciiEncoded = false;
  }

  /**
   * isAscii picks both the store path and the fetch path, so it must not change between a compute
   * call and its fetch. The format string is read from native memory, and dataSize is narrowed to
   * int.
   */
  public void init(boolean isAscii, long dataPtr, long dataSize) {
    isFormatStringAsciiEncoded = isAscii;
    formatString.setAddress(null, dataPtr, (int)dataSize);
    // Uses the legacy simple date format for formatting (not parsing).
    timestampFormatter = TimestampFormatter.apply(
        formatString.toString(), zoneId, LegacyDateFormats.SIMPLE_DATE_FORMAT(), false);
  }

  /**
   * output.length() counts chars. This equals the byte count only because the format string was
   * declared ASCII.
   */
  private void storeResultAscii(final String output) {
    outputSizeBytes += output.length(); // Ascii string
    outputStringsList.add(output);
  }

  private void storeResultUtf8(final String output) {
    byte[] outputBytes = output.getBytes(StandardCharsets.UTF_8);

    outputSizeBytes += outputBytes.length; // UTF8 string
    outputStringBytesList.add(outputBytes);
  }

  /**
   * Input values are 8-byte longs indexed by row id. Every row that reaches this method gets its
   * output null byte written.
   */
  private void computeOutputRow(
      final int id,
      final long inputRowsPtr,
      final long outNullsPtr) {
    // Format value and store the result until it is fetched.
    final long value = Platform.getLong(null, inputRowsPtr + 8L * id);
    final String output = timestampFormatter.format(value);

    // If value cannot be formatted then output is null.
    if (output != null) {
      // Update null vector.
      Platform.putByte(null, outNullsPtr + id, (byte)0);
      // Row ids are appended in the same order as the stored outputs. The fetch step pairs the
      // i-th id with the i-th output.
      nonNullOutputRowIdxsList.add(id);

      if (isFormatStringAsciiEncoded) {
        storeResultAscii(output);
      } else {
        storeResultUtf8(output);
      }
    } else {
      Platform.putByte(null, outNullsPtr + id, (byte)1);
    }
  }

  /**
   * Outputs are packed back to back from outputRowsPtr in compute order. For example, "2020" then
   * "01" land at offsets 0 and 4, using 6 bytes. The buffer must hold the size returned by the
   * last compute.
   */
  private void fetchOutputAscii(final long outputRowsPtr, final long outputVarLenDataPtr) {
    long outputRowBaseOffset = 0L;

    for (int i = 0; i < outputStringsList.size(); ++i) {
      long outputPtr = outputVarLenDataPtr + props.getVarLenValSize() * nonNullOutputRowIdxsList.get(i);
      // This points the row's var-len struct at its packed bytes, then sets its length.
      Platform.putLong(null, outputPtr + props.getVarLenValDataOffset(), (long)outputRowsPtr + outputRowBaseOffset);
      String output = outputStringsList.get(i);
      int outputLen = output.length();
      Platform.putLong(null, outputPtr + props.getVarLenValLenOffset(), outputLen);
      Platform.copyMemory(output.getBytes(StandardCharsets.US_ASCII),
          Platform.BYTE_ARRAY_OFFSET,
          null,
          outputRowsPtr + outputRowBaseOffset,
          outputLen);
      outputRowBaseOffset += outputLen;
    }
  }

  private void fetchOutputUtf8(final long outputRowsPtr, final long outputVarLenDataPtr) {
    long outputRowBaseOffset = 0L;

    for (int i = 0; i < outputStringBytesList.size(); ++i) {
      long outputPtr = outputVarLenDataPtr + props.getVarLenValSize() * nonNullOutputRowIdxsList.get(i);
      Platform.putLong(null, outputPtr + props.getVarLenValDataOffset(), (long)outputRowsPtr + outputRowBaseOffset);
      byte[] outputBytes = outputStringBytesList.get(i);
      int outputLen = outputBytes.length;
      Platform.putLong(null, outputPtr + props.getVarLenValLenOffset(), outputLen);
      Platform.copyMemory(outputBytes,
          Platform.BYTE_ARRAY_OFFSET,
          null,
          outputRowsPtr + outputRowBaseOffset,
          outputLen);
      outputRowBaseOffset += outputLen;
    }
  }

  /**
   * This must follow computeOutputAndSetOutputNulls and come before the next compute, because the
   * next compute clears the stored outputs.
   */
  public void fetchOutput(final long outputRowsPtr, final long outputVarLenDataPtr) {
    if (isFormatStringAsciiEncoded) {
      fetchOutputAscii(outputRowsPtr, outputVarLenDataPtr);
    } else {
      fetchOutputUtf8(outputRowsPtr, outputVarLenDataPtr);
    }
  }

  /**
   * Per-batch state is reset, so outputs and sizes from an earlier batch never carry over.
   */
  private void initCompute() {
    outputSizeBytes = 0;
    outputStringBytesList.clear();
    outputStringsList.clear();
    nonNullOutputRowIdxsList.clear();
  }

  /**
   * Returns the total output bytes for the selected non-null rows. Null bytes of unselected rows
   * are left untouched.
   */
  public long computeOutputAndSetOutputNulls(
      final long inputRowsPtr,
      final long inNullsPtr,
      final long selectionPtr,
      final int numRows,
      final long outNullsPtr) {
    initCompute();
    final boolean useIdentity = (selectionPtr == 0);

    // A zero input null pointer means no input row is null.
    if (inNullsPtr == 0) {
      for (int i = 0; i < numRows; i++) {
        int id = getRowIdx(i, useIdentity, selectionPtr);
        computeOutputRow(id, inputRowsPtr, outNullsPtr);
      }
    } else {
      for (int i = 0; i < numRows; i++) {
        int id = getRowIdx(i, useIdentity, selectionPtr);
        if (isNullAt(inNullsPtr, id)) {
          Platform.putByte(null, outNullsPtr + id, (byte)1);
        } else {
          computeOutputRow(id, inputRowsPtr, outNullsPtr);
        }
      }
    }
    return outputSizeBytes;
  }
}
