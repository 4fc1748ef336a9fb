/*
 * Checks two parts of SqlGatewayConfig: setDefaultConfigurations, which fills settings on an
 * SQLConf and keeps values already set, and assertPasswordIsValid, which verifies a SET -f
 * password as a Base64 ECDSA signature. Each password test builds its own SQLConf through
 * gatewayConf. That conf turns on the gateway and SET filtering and holds the public half of the
 * suite's key pair. Each test signs a "number|date" text with the private half through sign.
 */
package com.nortevik.sql

import java.nio.charset.StandardCharsets
import java.security.{KeyPair, KeyPairGenerator, Signature}
import java.time.LocalDate
import java.util.Base64

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.internal.SQLConf

/**
 * The SQL gateway's default settings and its check of SET -f passwords.
 */
class SqlGatewayConfigSuite {

  /**
   * JUnit makes a new instance for each test, so each test gets its own 256-bit EC pair.
   * gatewayConf and sign must use this same pair, or no signature verifies.
   */
  private val keyPair: KeyPair = {
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(256)
    generator.generateKeyPair()
  }

  private def gatewayConf(): SQLConf = {
    val conf = new SQLConf
    conf.setConfString(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED.key, "true")
    conf.setConfString(DatabricksStaticSQLConf.SET_FILTERING_ENABLED.key, "true")
    // getEncoded gives the X.509 encoding of an EC public key, and that encoding is stored here as
    // Base64.
    conf.setConfString(DatabricksStaticSQLConf.FORCE_SET_PUBLIC_KEY.key,
      Base64.getEncoder.encodeToString(keyPair.getPublic.getEncoded))
    conf
  }

  private def sign(text: String): String = {
    val sig = Signature.getInstance("SHA256withECDSA")
    sig.initSign(keyPair.getPrivate)
    sig.update(text.getBytes(StandardCharsets.UTF_8))
    Base64.getEncoder.encodeToString(sig.sign())
  }

  @Test
  def defaultsFillOnlyTheSettingsNotYetSet(): Unit = {
    val conf = new SQLConf
    conf.setConfString(SQLConf.PARQUET_REBASE_MODE_IN_READ.key, "CORRECTED")
    SqlGatewayConfig.setDefaultConfigurations(conf)
    assertEquals("delta", conf.getConfString(SQLConf.DEFAULT_DATA_SOURCE_NAME.key))
    assertEquals("LEGACY", conf.getConfString(SQLConf.PARQUET_REBASE_MODE_IN_WRITE.key))
    assertEquals("CORRECTED", conf.getConfString(SQLConf.PARQUET_REBASE_MODE_IN_READ.key))
  }

  @Test
  def passwordsSignedForTodayOrYesterdayAreAccepted(): Unit = {
    val conf = gatewayConf()
    // LocalDate prints as yyyy-MM-dd, so the signed text reads 0|yyyy-MM-dd. Both today and one
    // day back are accepted.
    SqlGatewayConfig.assertPasswordIsValid(sign(s"0|${LocalDate.now()}"), conf)
    SqlGatewayConfig.assertPasswordIsValid(sign(s"0|${LocalDate.now().minusDays(1)}"), conf)
  }

  @Test
  def olderWrongAndMalformedPasswordsAreRefused(): Unit = {
    val conf = gatewayConf()
    // There are four refusals: a date two days back, a leading 1 instead of 0, Base64 that is no
    // signature, and text that is not Base64. Each must end in the same AnalysisException message.
    Seq(
      sign(s"0|${LocalDate.now().minusDays(2)}"),
      sign(s"1|${LocalDate.now()}"),
      Base64.getEncoder.encodeToString("junk".getBytes(StandardCharsets.UTF_8)),
      "not base64!").foreach { password =>
      val e = assertThrows(classOf[AnalysisException],
        () => SqlGatewayConfig.assertPasswordIsValid(password, conf))
      assertTrue(e.getMessage.contains("Invalid SET -f password"), e.getMessage)
    }
  }

  @Test
  def withoutSetFilteringAnyPasswordPasses(): Unit = {
    val conf = gatewayConf()
    // With SET filtering turned off after gatewayConf, even a string that is not Base64 passes.
    conf.setConfString(DatabricksStaticSQLConf.SET_FILTERING_ENABLED.key, "false")
    SqlGatewayConfig.assertPasswordIsValid("anything", conf)
  }
}
