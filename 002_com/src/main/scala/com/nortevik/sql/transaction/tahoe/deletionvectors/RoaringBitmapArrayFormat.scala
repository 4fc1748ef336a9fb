package com.nortevik.sql.transaction.tahoe.deletionvectors

/**
 * The formats a [[RoaringBitmapArray]] is serialized in, by the names that
 * DeltaSQLConf.DELETION_VECTORS_SERIALIZATION_FORMAT gives them.
 */
object RoaringBitmapArrayFormat extends Enumeration {
  type RoaringBitmapArrayFormat = Value

  /**
   * The number that starts the bytes, then the number of 32-bit bitmaps, then each bitmap as the
   * high 32 bits of its row indexes followed by the bitmap in RoaringBitmap's portable format.
   */
  val Portable: Value = Value("Portable")

  /** The number that the bytes of the [[Portable]] format start with. */
  private[deletionvectors] val PORTABLE_MAGIC_NUMBER: Int = 0x44564250
}
