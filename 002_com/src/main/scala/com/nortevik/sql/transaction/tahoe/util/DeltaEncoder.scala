package com.nortevik.sql.transaction.tahoe.util

import scala.reflect.runtime.universe.TypeTag

import org.apache.spark.sql.Encoder
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder

/**
 * The encoder of `T`, made once, on first use, and shared from then on; companions hold it in a
 * lazy val so that loading them makes no encoder.
 */
class DeltaEncoder[T: TypeTag] {
  private lazy val encoder: ExpressionEncoder[T] = ExpressionEncoder[T]()

  def get: Encoder[T] = encoder
}
