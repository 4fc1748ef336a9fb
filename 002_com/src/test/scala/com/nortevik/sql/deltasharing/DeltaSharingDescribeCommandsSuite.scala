/*
 * Runs the DESCRIBE commands for a share, a recipient and a provider in a
 * ManagedCatalogTestSession whose catalog returns fixed objects, then checks the (info_name,
 * info_value) rows. Each catalog override asserts that it was asked for its fixture's name, so a
 * command that looks up the wrong name fails the test. info turns the rows into a map, so tests
 * can read values by key.
 */
package com.nortevik.sql.deltasharing

import java.sql.Timestamp

import com.nortevik.sql.managedcatalog.{
  CatalogServiceManagedCatalog,
  DatabricksAuth,
  InMemoryManagedCatalogClient,
  ProviderInfo,
  RecipientInfo,
  RecipientTokenInfo,
  ShareInfo
}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{ManagedCatalogTestSession, Row}

/**
 * DESCRIBE SHARE / RECIPIENT / PROVIDER: the object the session's managed catalog gives, as
 * (info_name, info_value) rows.
 */
class DeltaSharingDescribeCommandsSuite {

  private val share = ShareInfo("sales", 1000L, "ann", comment = Some("q1"))
  private val recipient = RecipientInfo("partner", 2000L, "bob", None,
    Seq(RecipientTokenInfo("t1", 3000L)), authenticationType = DatabricksAuth,
    cloud = Some("aws"), region = Some("eu-west-1"))
  private val provider = ProviderInfo("vendor", DatabricksAuth, 4000L, "cid", 5000L, "cid",
    activatedByProvider = Some(true), cloud = Some("gcp"))

  /**
   * The three overrides return their fixtures without calling the in-memory client, and they fail
   * on any other name.
   */
  private val catalog = new CatalogServiceManagedCatalog(new InMemoryManagedCatalogClient) {
    override def getShare(name: String, includeSharedData: Boolean): ShareInfo = {
      assertEquals(share.name, name)
      share
    }
    override def getRecipient(name: String): RecipientInfo = {
      assertEquals(recipient.name, name)
      recipient
    }
    override def getProvider(providerName: String): ProviderInfo = {
      assertEquals(provider.name, providerName)
      provider
    }
  }

  private val spark = new ManagedCatalogTestSession(catalog)

  /**
   * Throws a MatchError if a row is not two strings. For a repeated key, the later row's value
   * wins.
   */
  private def info(rows: Seq[Row]): Map[String, String] =
    rows.map { case Row(key: String, value: String) => key -> value }.toMap

  @Test
  def shareIsDescribed(): Unit = {
    val rows = DescribeShareCommand("sales").run(spark)
    assertEquals(Seq("share_name", "created_at", "created_by", "comment"),
      rows.map(_.getString(0)))
    // created_at is the Timestamp text of the stored millis, 1000 here. Both sides use the same
    // JVM time zone, so the comparison holds in any zone.
    assertEquals(new Timestamp(1000L).toString, info(rows)("created_at"))
    assertEquals("q1", info(rows)("comment"))
  }

  @Test
  def recipientIsDescribedWithItsLocation(): Unit = {
    val rows = info(DescribeRecipientCommand("partner").run(spark))
    assertEquals("partner", rows("recipient_name"))
    assertEquals("aws", rows("cloud"))
    assertEquals("eu-west-1", rows("region"))
    // The recipient fixture passes no metastore id, and the row holds an empty string for it.
    assertEquals("", rows("metastore_id"))
  }

  @Test
  def providerIsDescribed(): Unit = {
    val rows = info(DescribeProviderCommand("vendor").run(spark))
    assertEquals("vendor", rows("provider_name"))
    // The Some(true) of activatedByProvider is shown as the text true.
    assertEquals("true", rows("activated_by_provider"))
    assertEquals("gcp", rows("cloud"))
  }
}
