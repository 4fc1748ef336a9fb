/*
 * Checks that starting the test session has already run the registered initializers, so both
 * encoder fields of the deletion vector transformer are set. It also checks that invoking the
 * initializers over an object whose first lazy val throws still computes the rest before one
 * exception reports the failure.
 */
package com.nortevik.sql.transaction.tahoe.util

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.transaction.tahoe.DeletionVectorTransformer

/** The lazy vals marked for eager initialisation are computed when the program's context starts. */
class InitLazyValDuringSparkStartupSuite {

  @Test
  def theStartComputesTheEncodersOfTheDeletionVectorTransformer(): Unit = {
    DatabricksTestSession.getOrCreate()
    val names = InitLazyValDuringSparkStartupHelper.knownInitializersToStrings()
    assertTrue(names.contains(
      "com.nortevik.sql.transaction.tahoe.DeletionVectorTransformer$._DataEncoder"), names.toString)
    // The backing fields are read by reflection so that reading them does not itself compute the
    // lazy vals, which would prove nothing about start-up.
    Seq("_DataEncoder", "_ResultEncoder").foreach { name =>
      val field = DeletionVectorTransformer.getClass.getDeclaredField(name)
      field.setAccessible(true)
      assertNotNull(field.get(DeletionVectorTransformer), name)
    }
  }

  @Test
  def aFailingInitializerIsReportedAfterTheOthersRan(): Unit = {
    val e = assertThrows(classOf[InitLazyValDuringSparkStartupException], () =>
      InitLazyValDuringSparkStartupHelper.invokeInitializersForAnnotatedFieldsOf(
        Seq(FailingLazyVals)))
    assertTrue(FailingLazyVals.okComputed)
    assertTrue(e.getMessage.contains("one or more"))
  }
}

/**
 * Its first lazy val throws, so the test can see whether the one after it still runs.
 */
@InitLazyValDuringSparkStartup
object FailingLazyVals {
  /**
   * Set as a side effect of computing ok, because the lazy val's value alone cannot show that it
   * ran.
   */
  var okComputed = false
  lazy val a: String = throw new IllegalStateException("a")
  lazy val ok: String = { okComputed = true; "ok" }
}
