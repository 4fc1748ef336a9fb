/*
 * Formats a native numeric column into text with a DecimalFormat that uses US symbols. The
 * constructor decodes a protobuf data type into a Spark type, maps it to a type code and keeps any
 * decimal scale; one of the init overloads must then set the pattern before eval runs. eval
 * formats each selected row into one shared buffer and writes each row's UTF-8 byte length into
 * the var-len struct at that row's index. It returns the text of all rows as one UTF-8 array and
 * also writes that array's length to outputSizeAddr.
 */
package com.nortevik.photon;

import com.nortevik.sql.serialization.marshalling.DataTypeMarshaller;
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.Locale;

import org.apache.spark.SparkException;
import org.apache.spark.sql.types.ByteType;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DecimalType;
import org.apache.spark.sql.types.DoubleType;
import org.apache.spark.sql.types.FloatType;
import org.apache.spark.sql.types.IntegerType;
import org.apache.spark.sql.types.LongType;
import org.apache.spark.sql.types.ShortType;
import org.apache.spark.unsafe.Platform;
import org.apache.spark.unsafe.types.UTF8String;


public final class NativeFormatNumberWrapper extends NativeExprWrapper {

  /**
   * Type codes set by the constructor; formatInput switches on them to choose the element width
   * and how the value is read.
   */
  private static final int BYTE_TYPE = 0;
  private static final int SHORT_TYPE = 1;
  private static final int INT_TYPE = 2;
  private static final int LONG_TYPE = 3;
  private static final int FLOAT_TYPE = 4;
  private static final int DOUBLE_TYPE = 5;
  private static final int DECIMAL4_TYPE = 6;
  private static final int DECIMAL8_TYPE = 7;
  private static final int DECIMAL16_TYPE = 8;
  /**
   * Groups digits in threes with at least one integer digit and no fraction, so 1234567 formats as
   * "1,234,567".
   */
  private static final String DEFAULT_FORMAT = "#,###,###,###,###,###,##0";

  private final int inputTypeCode;
  private final int decimalScale;
  private final DecimalFormat numberFormat;

  /**
   * One static context is shared by every constructor call to fromProto.
   */
  private static final MarshallingContextImpl marshallingContext = new MarshallingContextImpl(
    false, false);

  public NativeFormatNumberWrapper(byte[] inputTypeProto) throws Exception {
    // The pattern stays empty until init; Locale.US makes '.' the decimal point and ',' the
    // grouping mark whatever the JVM locale is.
    this.numberFormat = new DecimalFormat("", new DecimalFormatSymbols(Locale.US));
    DataType inputType = DataTypeMarshaller.fromProto(
      com.nortevik.sql.serialization.protobuf.DataType.parseFrom(inputTypeProto),
      marshallingContext);
    // The first match wins; the decimal cases are picked by the Decimal4Type, Decimal8Type and
    // Decimal16Type extractors, tried in that order, and a type matching none yields -1.
    int typeCode = inputType instanceof ByteType ? BYTE_TYPE :
      inputType instanceof ShortType ? SHORT_TYPE :
        inputType instanceof IntegerType ? INT_TYPE :
          inputType instanceof LongType ? LONG_TYPE :
            inputType instanceof FloatType ? FLOAT_TYPE :
              inputType instanceof DoubleType ? DOUBLE_TYPE :
                Decimal4Type.unapply(inputType).isDefined() ? DECIMAL4_TYPE :
                  Decimal8Type.unapply(inputType).isDefined() ? DECIMAL8_TYPE :
                    Decimal16Type.unapply(inputType).isDefined() ? DECIMAL16_TYPE : -1;
    // The scale comes from any DecimalType and is 0 otherwise; only the decimal cases in
    // formatInput use it.
    int scale = inputType instanceof DecimalType ? ((DecimalType)inputType).scale() : 0;
    if (typeCode == -1) {
      throw SparkException.internalError("Unknown type: " + inputType);
    }
    inputTypeCode = typeCode;
    decimalScale = scale;
  }

  /**
   * Appends decimalPlaces zeros after a '.', so 2 gives "...##0.00" and 1234.5 formats as
   * "1,234.50"; zero or a negative count leaves no fraction part.
   */
  public void init(int decimalPlaces) {
    StringBuilder sb = new StringBuilder();
    sb.append(DEFAULT_FORMAT);

    if (decimalPlaces > 0) {
      sb.append(".");
      for (int i = 0; i < decimalPlaces; i++) {
        sb.append("0");
      }
    }
    // With US symbols the localized pattern reads '.' and ',' the same way the standard pattern
    // syntax does.
    numberFormat.applyLocalizedPattern(sb.toString());
  }

  /**
   * The pattern is len UTF-8 bytes at addr; an empty string falls back to DEFAULT_FORMAT.
   */
  public void init(long addr, int len) {
    String format = UTF8String.fromAddress(null, addr, len).toString();
    if (format.isEmpty()) {
      format = DEFAULT_FORMAT;
    }
    numberFormat.applyLocalizedPattern(format);
  }

  /**
   * Reads element idx at a stride of 1, 2, 4 or 8 bytes, or 16 for DECIMAL16. The 4- and 8-byte
   * decimals hold unscaled values, so 12345 with scale 2 becomes 123.45. The result is appended to
   * sb.
   */
  private void formatInput(long inputAddr, int idx, StringBuffer sb, FieldPosition fp) {
    switch (inputTypeCode) {
      case BYTE_TYPE:
        numberFormat.format(Platform.getByte(null, inputAddr + idx), sb, fp);
        break;
      case SHORT_TYPE:
        numberFormat.format(Platform.getShort(null, inputAddr + 2L * idx), sb, fp);
        break;
      case INT_TYPE:
        numberFormat.format(Platform.getInt(null, inputAddr + 4L * idx), sb, fp);
        break;
      case LONG_TYPE:
        numberFormat.format(Platform.getLong(null, inputAddr + 8L * idx), sb, fp);
        break;
      case FLOAT_TYPE:
        numberFormat.format(Platform.getFloat(null, inputAddr + 4L * idx), sb, fp);
        break;
      case DOUBLE_TYPE:
        numberFormat.format(Platform.getDouble(null, inputAddr + 8L * idx), sb, fp);
        break;
      case DECIMAL4_TYPE:
        numberFormat.format(BigDecimal.valueOf(
          Platform.getInt(null, inputAddr + 4L * idx), decimalScale), sb, fp);
        break;
      case DECIMAL8_TYPE:
        numberFormat.format(BigDecimal.valueOf(
          Platform.getLong(null, inputAddr + 8L * idx), decimalScale), sb, fp);
        break;
      default: // DECIMAL16_TYPE
        BigDecimal decimalValue =
          PhotonColumnVector.readDecimal16(inputAddr + 16L * idx, decimalScale);
        numberFormat.format(decimalValue, sb, fp);
    }
  }

  /**
   * When n is 0 it writes 0 to outputSizeAddr and returns an empty array.
   */
  public byte[] eval(
      long selectionAddr, int n, long inputAddr, long outputAddr, long outputSizeAddr) {

    boolean isIdentity = selectionAddr == 0;

    // A single buffer collects the text of every row. The FieldPosition is needed by the format
    // call but is never read afterwards.
    StringBuffer sb = new StringBuffer();
    FieldPosition fp = new FieldPosition(0);

    // totalOffset marks where the previous row's text ends, in chars, and offset marks where the
    // current row's text ends.
    int totalOffset = 0;
    int offset = 0;

    // The struct size and the length field offset are read once per batch instead of once per row.
    long varLenValSize = props.getVarLenValSize();
    long varLenValLenOffset = props.getVarLenValLenOffset();

    for (int i = 0; i < n; ++i) {
      // Lengths are written at the physical row index, while the text is appended in selection
      // order.
      int idx = getRowIdx(i, isIdentity, selectionAddr);

      formatInput(inputAddr, idx, sb, fp);
      offset = sb.length();

      // This is the UTF-8 byte length of the text just appended. For example, running lengths of 5
      // and then 12 give 7 for the second row.
      Platform.putLong(null, outputAddr + idx * varLenValSize + varLenValLenOffset,
        sb.substring(totalOffset, offset).getBytes(StandardCharsets.UTF_8).length);
      // Moving the start to the current end makes the next substring cover only the next row.
      totalOffset = offset;
    }
    // Each row's text was encoded on its own at the same boundaries, so the lengths written above
    // add up to out.length.
    byte[] out = sb.toString().getBytes(StandardCharsets.UTF_8);
    Platform.putInt(null, outputSizeAddr, out.length);
    return out;
  }
}
