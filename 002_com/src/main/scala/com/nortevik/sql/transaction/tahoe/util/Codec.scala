package com.nortevik.sql.transaction.tahoe.util

import java.nio.ByteBuffer
import java.util.UUID

/** Byte encodings of the table format's ids. */
object Codec {
  /** The 16 bytes of a UUID: its most significant long, then its least, big-endian. */
  def uuidToBytes(id: UUID): Array[Byte] =
    ByteBuffer.allocate(16)
      .putLong(id.getMostSignificantBits)
      .putLong(id.getLeastSignificantBits)
      .array()
}
