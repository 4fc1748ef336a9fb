package com.nortevik.sql.managedcatalog

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * Locations are normalized before the catalog compares them: scheme aliases folded, host
 * lower-cased, and unparsable input left as it is.
 */
class UnityCatalogUtilsImplSuite {

  private val utils = UnityCatalogUtilsImpl()

  @Test
  def schemeAliasesAndHostAreNormalized(): Unit = {
    assertEquals("s3://bkt/x", utils.normalizePathStringSafely("s3a://Bkt/x"))
    assertEquals("abfss://c@acct.dfs.core.windows.net/t",
      utils.normalizePathStringSafely("ABFS://c@Acct.dfs.core.windows.net/t"))
  }

  @Test
  def unknownSchemesKeepTheirName(): Unit = {
    assertEquals("hdfs://nn:8020/a", utils.normalizePathStringSafely("hdfs://NN:8020/a"))
  }

  @Test
  def unparsableLocationIsReturnedUnchanged(): Unit = {
    assertEquals("", utils.normalizePathStringSafely(""))
  }

  @Test
  def authorityWithoutAHostIsKeptAsWritten(): Unit = {
    assertEquals("s3://My Bucket/x", utils.normalizePathStringSafely("s3a://My Bucket/x"))
  }
}
