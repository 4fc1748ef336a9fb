package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkConf, SparkContext, SparkException, SparkThrowable}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.catalyst.expressions.GreaterThan
import org.apache.spark.sql.catalyst.trees.SQLQueryContextEdge._

import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED

/** The native engine's errors, turned into Spark's errors for the queries that raised them. */
class PhotonExceptionSuite {

  @Test
  def anErrorOfAPhotonStageGetsTheQueryContextOfItsSql(): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val conf = new SparkConf().setMaster("local[1]")
      .set("spark.ui.enabled", "false")
      .set("spark.sql.adaptive.enabled", "false")
      .set(PHOTON_ENABLED.key, "true")
      .set("spark.memory.offHeap.enabled", "true").set("spark.memory.offHeap.size", "64m")
    val spark = DatabricksSparkSession.getOrCreate(conf)
    try {
      val plan = spark.sql("SELECT id FROM range(10) WHERE id > 4")
        .queryExecution.executedPlan
      val filter = plan.collectFirst { case f: PhotonFilterExec => f }
      assertTrue(filter.isDefined, plan.toString)
      // The native engine names the expression that failed by the id of its query context.
      val condition = filter.get.sourceSparkPlan.get.expressions.flatMap(_.collect {
        case g: GreaterThan => g
      }).head
      val uuid = condition.origin.context.contextUuid
      val e = PhotonException.getSparkException(
        new PhotonException("DivideByZeroError", uuid.getMostSignificantBits,
          uuid.getLeastSignificantBits, null),
        Some(plan))
      assertTrue(e.isInstanceOf[ArithmeticException], e.toString)
      val context = e.asInstanceOf[SparkThrowable].getQueryContext
      assertEquals(1, context.length)
      assertEquals("id > 4", context.head.fragment)
    } finally {
      spark.stop()
    }
  }

  @Test
  def theMessageNamesTheErrorAndItsParameters(): Unit = {
    assertEquals("Error class: DivideByZeroError. Parameters: a,b",
      new PhotonException("DivideByZeroError", 0L, 0L, Array("a", "b")).getMessage)
    assertEquals("Error class: DivideByZeroError.",
      new PhotonException("DivideByZeroError", 0L, 0L, null).getMessage)
  }

  @Test
  def errorsMapByCodeAndArgumentsWithoutAPlan(): Unit = {
    val overflow = PhotonException.getSparkException(
      new PhotonException("ArithmeticOverflowError", 0L, 0L, Array("integer overflow", "")),
      None)
    assertTrue(overflow.isInstanceOf[ArithmeticException])
    assertTrue(overflow.getMessage.contains("integer overflow"), overflow.getMessage)

    val upgrade = PhotonException.getSparkException(
      new PhotonException("UpgradeReadError", 0L, 0L, Array("Parquet")), None)
    assertTrue(upgrade.asInstanceOf[SparkThrowable].getErrorClass
      .startsWith("INCONSISTENT_BEHAVIOR_CROSS_VERSION"))
    assertTrue(upgrade.getMessage.contains("datetimeRebaseMode"), upgrade.getMessage)

    val cast = PhotonException.getSparkException(
      new PhotonException("CastingCauseOverflowError", 0L, 0L, Array("300", "TINYINT")), None)
    assertTrue(cast.getMessage.contains("CAST_OVERFLOW"), cast.getMessage)
    assertTrue(cast.getMessage.contains("\"TINYINT\""), cast.getMessage)
  }

  @Test
  def anUnknownCodeIsReturnedAsASparkException(): Unit = {
    val e = PhotonException.getSparkException(
      new PhotonException("NoSuchError", 0L, 0L, null), None)
    assertEquals(classOf[SparkException], e.getClass)
    assertTrue(e.getMessage.contains("NoSuchError to matching error - unmapped code"))
  }

  @Test
  def badArgumentsOrFormatsThrow(): Unit = {
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => PhotonException.getSparkException(
      new PhotonException("ArithmeticOverflowError", 0L, 0L, Array("only one")), None))
    assertThrows(classOf[ClassCastException], () => PhotonException.getSparkException(
      new PhotonException("InvalidAesKeyLengthError", 0L, 0L, Array("16")), None))
    val e = assertThrows(classOf[IllegalStateException], () => PhotonException.getSparkException(
      new PhotonException("UpgradeWriteError", 0L, 0L, Array("ORC")), None))
    assertEquals("Unrecognized format ORC.", e.getMessage)
  }
}
