package com.nortevik.sql.acl

import scala.reflect.runtime.universe.TypeTag

import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions

/**
 * UDFs that the runtime builds for its own plans: their functions are registered in
 * [[TrustedScalaUDFRegistry]], so the permission checks do not refuse them as user code.
 */
object TrustedFunctions {

  /** A UDF of one argument, as `functions.udf`, whose function is trusted. */
  def trustedUdf[RT: TypeTag, A1: TypeTag](f: A1 => RT): UserDefinedFunction = {
    TrustedScalaUDFRegistry.register(f)
    functions.udf(f)
  }
}
