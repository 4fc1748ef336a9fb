package com.nortevik.sql.rocksdb

package object serde {

  object Constants {
    /**
     * Tags 0 to 63 map to the 64 bits of a Long.
     */
    val BITMASK_MAX_TAG = 63 // Max tag number for bitmask -- each bit for 0-indexed tag
    /**
     * JSON records begin with '{', which keeps them apart from the 0xFF Kryo marker.
     */
    val VERSION_BYTE_JSON: Byte = '{'
    val VERSION_BYTE_KRYO_CUSTOM: Byte = 0xFF.toByte
    val RESERVED_TAG_DELIMITER = 126.toByte
  }

  private[nortevik] object FieldTypes {
    /**
     * These codes must stay distinct from one another.
     */
    val LONG_TYPE: Byte = 1
    val NEGATIVE_LONG_TYPE: Byte = 2
    val INT_TYPE: Byte = 3
    val DOUBLE_TYPE: Byte = 4
    val STRING_TYPE: Byte = 5
    val BOOLEAN_TYPE: Byte = 6
    val BYTE_TYPE: Byte = 7
    val NONE_TYPE: Byte = 8
    val BYTE_ARRAY_TYPE: Byte = 9

    // packed numeric field formats
    val MULTIPLE_LONG_TYPE: Byte = 10
    val MULTIPLE_DOUBLE_TYPE: Byte = 11
  }
}
