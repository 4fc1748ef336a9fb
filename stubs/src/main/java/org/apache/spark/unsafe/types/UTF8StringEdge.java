// Stand-in for the private Spark fork, whose UTF8String can be pointed at other memory after it is
// made (its base, offset and length are open to a subclass). Stock Spark 3.4's UTF8String is final
// and keeps them private, so setAddress rewrites them on the given string.
package org.apache.spark.unsafe.types;

import java.lang.reflect.Field;

public final class UTF8StringEdge {
  private static final Field BASE = field("base");
  private static final Field OFFSET = field("offset");
  private static final Field NUM_BYTES = field("numBytes");

  private UTF8StringEdge() {
  }

  private static Field field(String name) {
    try {
      Field f = UTF8String.class.getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Makes `string` read `numBytes` bytes at `offset` of `base`; nothing is copied. */
  public static void setAddress(UTF8String string, Object base, long offset, int numBytes) {
    try {
      BASE.set(string, base);
      OFFSET.setLong(string, offset);
      NUM_BYTES.setInt(string, numBytes);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }
}
