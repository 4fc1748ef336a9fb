/*
 * Four listing contexts: Spark or driver, each listing or backfill.
 */
package com.nortevik.sql.cloudfiles.utils

object ListingContext extends Enumeration {
  type ListingContext = Value

  val SPARK_LISTING, DRIVER_LISTING, SPARK_BACKFILL, DRIVER_BACKFILL = Value
}
