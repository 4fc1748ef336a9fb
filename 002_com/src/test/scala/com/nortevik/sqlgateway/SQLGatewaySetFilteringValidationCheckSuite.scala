package com.nortevik.sqlgateway

import java.security.KeyPairGenerator
import java.util.Base64

import com.nortevik.sql.DatabricksStaticSQLConf
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle

import org.apache.spark.SparkConf
import org.apache.spark.sql.{AnalysisException, DatabricksSparkSession, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.ShowAllConfigsCommand

/**
 * The SQL gateway's check of SET/RESET on plans of a session of the runtime: the session parses
 * the statements, the check refuses the configs a warehouse does not let its users set.
 */
@TestInstance(Lifecycle.PER_CLASS)
class SQLGatewaySetFilteringValidationCheckSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksSparkSession.getOrCreate(new SparkConf()
      .setMaster("local[2]")
      .setAppName("SQLGatewaySetFilteringValidationCheckSuite")
      .set("spark.ui.enabled", "false"))
  }

  private def parsed(session: SparkSession, sql: String): LogicalPlan =
    session.sessionState.sqlParser.parsePlan(sql)

  private def refused(check: LogicalPlan => Unit, plan: LogicalPlan): AnalysisException =
    assertThrows(classOf[AnalysisException], () => check(plan))

  /** A session of the runtime running as a SQL gateway with SET filtering. */
  private def gatewaySession(): SparkSession = {
    val session = spark.newSession()
    session.sessionState.conf.setConf(DatabricksStaticSQLConf.SQLGATEWAY_ENABLED, true)
    session.sessionState.conf.setConf(DatabricksStaticSQLConf.SET_FILTERING_ENABLED, true)
    session
  }

  @Test
  def setOfAConfigOutsideTheAllowedOnesIsRefused(): Unit = {
    val session = gatewaySession()
    val check = new SQLGatewaySetFilteringValidationCheck(session)
    val write = refused(check, parsed(session, "SET spark.some.setting=1"))
    assertEquals("_LEGACY_ERROR_TEMP_DBR_0222", write.getErrorClass)
    assertEquals("spark.some.setting", write.getMessageParameters.get("config"))
    // Reading it is refused too, RESET of it as well.
    refused(check, parsed(session, "SET spark.some.setting"))
    refused(check, parsed(session, "RESET spark.some.setting"))
  }

  @Test
  def setFilteringLetsThroughWhatItAllows(): Unit = {
    val session = gatewaySession()
    val check = new SQLGatewaySetFilteringValidationCheck(session)
    check(parsed(session, "SET -v"))
    check(parsed(session, "SET"))
    check(parsed(session, "RESET"))
    check(parsed(session, "SET spark.sql.hive.version"))
    // Read-only configs can be read but not set.
    refused(check, parsed(session, "SET spark.sql.hive.version=2"))

    // Without SQL gateway every config may be set.
    val plain = new SQLGatewaySetFilteringValidationCheck(spark)
    plain(parsed(spark, "SET spark.some.setting=1"))
    plain(ShowAllConfigsCommand(Some("anything")))
  }

  @Test
  def aWrongSetForcePasswordIsRefused(): Unit = {
    val session = gatewaySession()
    val generator = KeyPairGenerator.getInstance("EC")
    generator.initialize(256)
    session.sessionState.conf.setConf(DatabricksStaticSQLConf.FORCE_SET_PUBLIC_KEY,
      Base64.getEncoder.encodeToString(generator.generateKeyPair().getPublic.getEncoded))
    val e = refused(new SQLGatewaySetFilteringValidationCheck(session),
      ShowAllConfigsCommand(Some(Base64.getEncoder.encodeToString("wrong".getBytes))))
    assertTrue(e.getMessage.contains("Invalid SET -f password"), e.getMessage)
  }
}
