// Stand-in for the private Spark fork's SharedExpressionEncoder, which builds an encoder meant to
// be kept and shared by its callers (`isRemoteSession` says whether it serves a remote client's
// session). Stock Spark 3.4 has none; this builds the stock ExpressionEncoder of the type.
package org.apache.spark.sql.catalyst.encoders

import scala.reflect.runtime.universe.TypeTag

object SharedExpressionEncoder {
  /** The encoder of `T`, for the caller to keep and share. */
  def create[T: TypeTag](isRemoteSession: Boolean): ExpressionEncoder[T] = ExpressionEncoder[T]()
}
