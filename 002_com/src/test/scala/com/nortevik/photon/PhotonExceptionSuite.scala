/*
 * Tests PhotonException and how PhotonException.getSparkException maps native error codes and
 * parameters to Spark exceptions, with or without the plan that raised them. With a plan, the
 * error's two longs carry the UUID of a query context found in that plan, so the Spark error
 * points at the SQL fragment. Without a plan, the mapping goes by code and arguments alone. In
 * that case an unknown code comes back as a plain SparkException, and arguments that are too few
 * or of the wrong type, or an unrecognized format, throw. The last test covers how
 * NativeExceptionBroker.AugmentAndThrow splices native stack frames into a Java exception's stack.
 */
package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.{SparkException, SparkThrowable}
import org.apache.spark.sql.catalyst.expressions.GreaterThan
import org.apache.spark.sql.catalyst.trees.SQLQueryContextEdge._

/** The native engine's errors, turned into Spark's errors for the queries that raised them. */
class PhotonExceptionSuite {

  @Test
  def anErrorOfAPhotonStageGetsTheQueryContextOfItsSql(): Unit =
    // One thread with adaptive execution off, so the plan found here is the one that runs.
    PhotonTestSession.withSession("local[1]", "spark.sql.adaptive.enabled" -> "false") { spark =>
      // The WHERE clause gives a filter whose GreaterThan carries the query context that the error
      // will name.
      val plan = spark.sql("SELECT id FROM range(10) WHERE id > 4").queryExecution.executedPlan
      val stage = plan.collectFirst { case s: PhotonResultStageExec => s }
      assertTrue(stage.isDefined, plan.toString)
      // The native engine names the expression that failed by the id of its query context.
      val uuid = stage.get.child.asInstanceOf[PhotonFilterExec].sourceSparkPlan.get.expressions
        .flatMap(_.collect { case g: GreaterThan => g }).head.origin.context.contextUuid
      // The UUID is split into its most and least significant 64 bits, the two longs the exception
      // takes.
      val error = new PhotonException("DivideByZeroError", uuid.getMostSignificantBits,
        uuid.getLeastSignificantBits, null)
      // Given the plan, the mapping finds the expression by that UUID and reports its SQL text.
      val context = PhotonException.getSparkException(error, Some(plan))
        .asInstanceOf[SparkThrowable].getQueryContext
      // The fragment is the condition's own text.
      assertEquals(Seq("id > 4"), context.map(_.fragment).toSeq)

      // A task of the stage turns the native error into Spark's.
      val result = (_: JniExecNode, _: NativeShuffleBroker, _: NativeDataWriter,
        _: NativeShuffleBroker) => throw error
      // The result function throws the native error instead of running, so the failure comes from
      // the stage's own execution path.
      val e = assertThrows(classOf[SparkException],
        () => stage.get.executePhoton[Int](result).collect())
      // DivideByZeroError maps to Spark's DIVIDE_BY_ZERO class, which arrives as the cause of the
      // SparkException.
      assertEquals("DIVIDE_BY_ZERO", e.getCause.asInstanceOf[SparkThrowable].getErrorClass)
    }

  @Test
  def theMessageNamesTheErrorAndItsParameters(): Unit = {
    // Parameters are joined with commas after the class; with null parameters the message ends
    // after the class name.
    assertEquals("Error class: DivideByZeroError. Parameters: a,b",
      new PhotonException("DivideByZeroError", 0L, 0L, Array("a", "b")).getMessage)
    assertEquals("Error class: DivideByZeroError.",
      new PhotonException("DivideByZeroError", 0L, 0L, null).getMessage)
  }

  @Test
  def errorsMapByCodeAndArgumentsWithoutAPlan(): Unit = {
    // No plan is given, so no query context applies. The second argument is empty.
    val overflow = PhotonException.getSparkException(
      new PhotonException("ArithmeticOverflowError", 0L, 0L, Array("integer overflow", "")),
      None)
    assertTrue(overflow.isInstanceOf[ArithmeticException])
    assertTrue(overflow.getMessage.contains("integer overflow"), overflow.getMessage)

    val upgrade = PhotonException.getSparkException(
      new PhotonException("UpgradeReadError", 0L, 0L, Array("Parquet")), None)
    // An upgrade read error maps to the cross-version error class, and its message mentions
    // datetimeRebaseMode.
    assertTrue(upgrade.asInstanceOf[SparkThrowable].getErrorClass
      .startsWith("INCONSISTENT_BEHAVIOR_CROSS_VERSION"))
    assertTrue(upgrade.getMessage.contains("datetimeRebaseMode"), upgrade.getMessage)

    val cast = PhotonException.getSparkException(
      new PhotonException("CastingCauseOverflowError", 0L, 0L, Array("300", "TINYINT")), None)
    // The cast error names the target type in quotes.
    assertTrue(cast.getMessage.contains("CAST_OVERFLOW"), cast.getMessage)
    assertTrue(cast.getMessage.contains("\"TINYINT\""), cast.getMessage)
  }

  @Test
  def anUnknownCodeIsReturnedAsASparkException(): Unit = {
    val e = PhotonException.getSparkException(
      new PhotonException("NoSuchError", 0L, 0L, null), None)
    // The class is exactly SparkException, not a subclass.
    assertEquals(classOf[SparkException], e.getClass)
    assertTrue(e.getMessage.contains("NoSuchError to matching error - unmapped code"))
  }

  @Test
  def badArgumentsOrFormatsThrow(): Unit = {
    // Arguments are read by position and type. One argument where two are read goes out of bounds,
    // the key-length code fails on "16" with ClassCastException, and ORC is not a recognized
    // format for an upgrade write.
    assertThrows(classOf[ArrayIndexOutOfBoundsException], () => PhotonException.getSparkException(
      new PhotonException("ArithmeticOverflowError", 0L, 0L, Array("only one")), None))
    assertThrows(classOf[ClassCastException], () => PhotonException.getSparkException(
      new PhotonException("InvalidAesKeyLengthError", 0L, 0L, Array("16")), None))
    val e = assertThrows(classOf[IllegalStateException], () => PhotonException.getSparkException(
      new PhotonException("UpgradeWriteError", 0L, 0L, Array("ORC")), None))
    assertEquals("Unrecognized format ORC.", e.getMessage)
  }

  /**
   * A named method, so its frame appears on the stack trace as raised.
   */
  private def raised(): Throwable = new IllegalStateException()

  @Test
  def nativeFramesGoWhereTheCallIntoNativeWasOrAfterAnErrorFromElsewhere(): Unit = {
    val native = Array(new StackTraceElement("photon", "run", "exec.cc", 7))
    // Raised below the call into native: the native frames come right above the raising frame.
    val below = assertThrows(classOf[IllegalStateException],
      () => NativeExceptionBroker.AugmentAndThrow(raised(), native))
    // Frame 0 stays the raising method, and the native frame is inserted at index 1.
    assertEquals("raised", below.getStackTrace()(0).getMethodName)
    assertEquals(native(0), below.getStackTrace()(1))

    // Raised elsewhere: its own frames, the native frames, then the stack of the call.
    val elsewhere = new IllegalStateException()
    // Counted before the call, because AugmentAndThrow changes this exception's stack trace in
    // place.
    val ownFrames = elsewhere.getStackTrace.length
    assertThrows(classOf[IllegalStateException],
      () => NativeExceptionBroker.AugmentAndThrow(elsewhere, native))
    // The native frame comes right after the exception's own frames.
    assertEquals(native(0), elsewhere.getStackTrace()(ownFrames))
    // After its own frames and the native one, at least two frames of the calling stack follow.
    assertTrue(elsewhere.getStackTrace.length > ownFrames + 2)
  }
}
