package com.nortevik.sql.acl

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.credentials.CredentialContext._
import org.apache.spark.sql.SparkSession

/**
 * The tokens of a request that the RPC handler puts in the credential context: a catalog token
 * counts as one for the catalog service only beside a token for the legacy metastore.
 */
@TestInstance(Lifecycle.PER_CLASS)
class PassthroughUtilsSuite {

  /** Stops the runtime's session, which suites that build their own would otherwise be given. */
  @AfterAll
  def stopSession(): Unit = SparkSession.getDefaultSession.foreach(_.stop())

  private def withCredentials(props: Map[String, String])(check: Seq[String] => Unit): Unit = {
    val conf = DatabricksTestSession.getOrCreate().sparkContext.getConf
    val uuids = PassthroughUtils.putCredsInCredentialContext(conf, props)
    try check(uuids) finally removeCredentials(uuids)
  }

  private def property(key: String): String =
    DatabricksTestSession.getOrCreate().sparkContext.getLocalProperty(key)

  @Test
  def aLoneTokenIsTheMetastoresToken(): Unit = withCredentials(Map(TokenConf.TOKEN_KEY -> "t")) {
    uuids =>
      assertEquals(Seq(property(INHERITED_PROPERTY_DATABRICKS_API_TOKEN)), uuids)
      assertNull(property(INHERITED_PROPERTY_DATABRICKS_UC_API_TOKEN))
  }

  @Test
  def besideAMetastoreTokenTheTokenIsTheCatalogServices(): Unit =
    withCredentials(Map(TokenConf.NON_UC_TOKEN_KEY -> "h", TokenConf.TOKEN_KEY -> "t")) { uuids =>
      assertEquals(Seq(property(INHERITED_PROPERTY_DATABRICKS_UC_API_TOKEN),
        property(INHERITED_PROPERTY_DATABRICKS_API_TOKEN)), uuids)
    }
}
