package com.nortevik.sql.transaction.tahoe.storage.dv

/** Byte range (offset and size) within a cached deletion vector */
case class DeletionVectorRange(
    offset: Int,
    size: Int)
