package com.nortevik.photon

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.{LongType, StringType}

import com.nortevik.photon.PhotonExprCompiler.ExprContext
import com.nortevik.photon.PhotonUDTUtils.GetUDTStructField

/** The field of a struct-backed user defined type, as Photon sorts and compiles it. */
class PhotonUDTUtilsSuite {

  @Test
  def aFieldOfAStructBackedTypeIsReadByItsOrdinalAsAStructField(): Unit = {
    JniApi.init()
    val u = AttributeReference("u", new MyTypeUDT)()
    val b = GetUDTStructField(u, 1, Some("name"))
    assertEquals(StringType, b.dataType)
    // The display name does not count: the ordinal picks the field.
    assertEquals(GetUDTStructField(u, 1).canonicalized, b.canonicalized)
    assertTrue(PhotonExprCompiler.tryToProtos(Seq(b))(ExprContext.fromAttributes(Seq(u))).isRight)

    val notStruct = GetUDTStructField(AttributeReference("l", LongType)(), 0)
    assertThrows(classOf[AnalysisException], () => notStruct.dataType)
  }
}
