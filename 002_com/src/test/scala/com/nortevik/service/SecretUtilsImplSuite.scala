/*
 * Runs a local workspace API (WorkspaceApiStandIn) holding one secret. It checks that the secret
 * helpers read the value, the keys and the scopes through that API, using the address and token
 * from the session conf. It also checks that a missing key and a wrong token both fail.
 */
package com.nortevik.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SparkSession

/**
 * Secrets are read from the workspace API at the address and with the token of the session.
 */
class SecretUtilsImplSuite {

  @Test
  def readsSecretsScopesAndKeys(): Unit = {
    // The API expects token t, the same value the session is configured with below.
    val api = new WorkspaceApiStandIn("t", Nil).start()
    api.putSecret("s", "k", "hi".getBytes("UTF-8"))
    val spark = SparkSession.builder().master("local[1]").config("spark.ui.enabled", "false")
      .config("spark.databricks.service.address", api.address)
      .config("spark.databricks.service.token", "t")
      .config("spark.databricks.service.orgId", "1")
      .getOrCreate()
    try {
      assertEquals("hi", SecretUtilsImpl.get("s", "k"))
      assertEquals(Seq(SecretMetadata("k")), SecretUtilsImpl.list("s"))
      assertEquals(Seq(SecretScope("s")), SecretUtilsImpl.listScopes())
      assertThrows(classOf[Exception], () => SecretUtilsImpl.get("s", "missing"))

      // Only the token changes between the two parts of the test, and the next call then fails, so
      // the token is taken from the session conf at call time.
      spark.conf.set("spark.databricks.service.token", "wrong")
      assertThrows(classOf[Exception], () => SecretUtilsImpl.list("s"))
    } finally {
      spark.stop()
      api.stop()
    }
  }
}
