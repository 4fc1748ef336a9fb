/*
 * Runs ALTER, COMMENT ON, DESCRIBE and DROP for shares, recipients and providers as SQL on a Unity
 * Catalog test cluster. Each object is first created through the managed catalog client, and
 * results are read back from that same client. The cluster starts once before all tests and stops
 * after them, which the per-class lifecycle allows on instance methods. Every test makes fresh
 * random names, so tests don't see each other's objects and their order does not matter.
 */
package com.nortevik.sql.deltasharing

import java.util.UUID

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.{
  DatabricksAuth,
  DeltaSharingPartitionList,
  ManagedCatalogClient,
  SharedDataObject,
  TokenAuth
}

import org.apache.spark.sql.{Row, SparkSession, UnityCatalogTestSession}
import org.apache.spark.sql.catalyst.analysis.NoSuchProviderException

/**
 * The sharing statements as SQL of a cluster that runs Unity Catalog over the in-memory catalog
 * service: each one changes the share, recipient or provider the service keeps. The cluster is
 * stopped at the end; the other suites start theirs again.
 */
@TestInstance(Lifecycle.PER_CLASS)
class DeltaSharingSqlSuite {

  /**
   * Set by startCluster and null until then.
   */
  private var spark: SparkSession = _
  /**
   * Read from the session's shared state on each call, so it always belongs to the cluster started
   * in startCluster.
   */
  private def client: ManagedCatalogClient = spark.sharedState.managedCatalogClient

  @BeforeAll
  def startCluster(): Unit = {
    spark = UnityCatalogTestSession.startCluster("DeltaSharingSqlSuite")
  }

  @AfterAll
  def stopCluster(): Unit = UnityCatalogTestSession.stopCluster()

  /** A name no other test of the JVM uses. */
  private def newName(prefix: String): String =
    // The dashes are removed so the name can be written unquoted in the SQL below.
    prefix + "_" + UUID.randomUUID().toString.replace("-", "")

  private def info(rows: Seq[Row]): Map[String, String] =
    rows.map { case Row(key: String, value: String) => key -> value }.toMap

  @Test
  def shareStatementsChangeTheShare(): Unit = {
    val share = newName("s")
    client.createShare(share, None)
    spark.sql(s"ALTER SHARE $share ADD TABLE main.sales.orders")
    spark.sql(s"ALTER SHARE $share ADD TABLE main.sales.items COMMENT 'line items' " +
      "PARTITION (year = 2020, region = 'eu'), (year = 2021) AS sales.lines " +
      "WITH CHANGE DATA FEED START VERSION 3")
    // addedAt and addedBy are set when an object is added, so they are zeroed before comparing
    // with fixed expected values.
    val objects = client.getShare(share, includeSharedData = true).sharedDataObjects
      .map(_.copy(addedAt = 0L, addedBy = ""))
    // The first ADD gives an object with only its name. The second carries its comment, alias, CDF
    // start version and two partition specs, one map per spec, with every value kept as a string.
    assertEquals(Seq(
      SharedDataObject("main.sales.orders"),
      SharedDataObject("main.sales.items", cdfEnabled = true, startVersion = Some(3L),
        comment = Some("line items"), sharedAs = Some("sales.lines"),
        partitionFilteringSpec = Some(DeltaSharingPartitionList(
          Seq(Map("year" -> "2020", "region" -> "eu"), Map("year" -> "2021")))))),
      objects)

    val renamed = newName("s")
    spark.sql(s"ALTER SHARE $share RENAME TO $renamed")
    spark.sql(s"COMMENT ON SHARE $renamed IS 'quarterly'")
    val described = info(spark.sql(s"DESCRIBE SHARE $renamed").collect())
    assertEquals(renamed, described("share_name"))
    assertEquals("quarterly", described("comment"))
    // Renaming keeps both shared objects.
    assertEquals(2, client.getShare(renamed, includeSharedData = true).sharedDataObjects.size)
  }

  @Test
  def recipientStatementsChangeTheRecipient(): Unit = {
    val recipient = newName("r")
    client.createRecipient(recipient, TokenAuth, None, None, Some(Map("a" -> "1", "b" -> "2")))
    // SET and UNSET in one statement: c is added and a removed, leaving b and c.
    spark.sql(s"ALTER RECIPIENT $recipient SET PROPERTIES ('c' = '3') UNSET PROPERTIES ('a')")
    assertEquals(Some(Map("b" -> "2", "c" -> "3")), client.getRecipient(recipient).properties)
    spark.sql(s"COMMENT ON RECIPIENT $recipient IS 'partner'")

    val renamed = newName("r")
    spark.sql(s"ALTER RECIPIENT $recipient RENAME TO $renamed")
    val described = info(spark.sql(s"DESC RECIPIENT $renamed").collect())
    assertEquals("partner", described("comment"))
    // DESC works like DESCRIBE, and the properties row is the JSON of the map after the change.
    assertEquals("""{"b":"2","c":"3"}""", described("properties"))

    // A property the recipient does not have fails the statement; nothing is changed.
    val e = assertThrows(classOf[IllegalArgumentException],
      () => spark.sql(s"ALTER RECIPIENT $renamed UNSET PROPERTIES ('a')"))
    assertEquals("Property `a` does not exist.", e.getMessage)
    // A comment of NULL clears the comment.
    spark.sql(s"COMMENT ON RECIPIENT $renamed IS NULL")
    // The comment ends up as an empty string rather than None.
    assertEquals(Some(""), client.getRecipient(renamed).comment)
  }

  @Test
  def providerStatementsChangeTheProvider(): Unit = {
    val provider = newName("p")
    client.createProvider(provider, DatabricksAuth, None)
    spark.sql(s"COMMENT ON PROVIDER $provider IS 'vendor'")
    assertEquals(Some("vendor"), client.getProvider(provider).comment)
    assertEquals("vendor", info(spark.sql(s"DESCRIBE PROVIDER $provider").collect())("comment"))

    spark.sql(s"DROP PROVIDER $provider")
    assertThrows(classOf[NoSuchProviderException], () => client.getProvider(provider))
    // IF EXISTS lets the missing provider pass without error, while the plain DROP below throws
    // NoSuchProviderException.
    spark.sql(s"DROP PROVIDER IF EXISTS $provider")
    assertThrows(classOf[NoSuchProviderException], () => spark.sql(s"DROP PROVIDER $provider"))
  }
}
