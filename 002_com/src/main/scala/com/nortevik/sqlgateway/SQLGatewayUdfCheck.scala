package com.nortevik.sqlgateway

import com.nortevik.sql.acl.{CheckPermissions, TrustedScalaUDFRegistry}
import com.nortevik.sql.expressions.SpecializedScalaUDF
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical._

/**
 * Throws an exception for untrusted User Defined Functions, UDAFs, UDTFs
 * and reflection ("java_method", "reflect").
 */
class SQLGatewayUdfCheck(renameEndpointToWarehouse: Boolean)
    extends (LogicalPlan => Unit) with UserFacingEndpointNameProvider {

  override def apply(plan: LogicalPlan): Unit = {
    // In a trusted context nothing below runs, so every UDF and reflection call is allowed.
    if (!CheckPermissions.isTrusted) {  // UDFs are free in trusted context.
      SQLGatewayEdgeCheck.foreachUntrustedWithSubqueries(plan) { p =>
        // Case order matters: the trusted ScalaUDF cases must stay first, since ScalaUDF is also a
        // UserDefinedExpression and would otherwise be rejected below.
        p.expressions.foreach(_.foreach {
          // Scala UDF
          case so: ScalaUDF if TrustedScalaUDFRegistry.isTrusted(so.function) =>
          case so: SpecializedScalaUDF if TrustedScalaUDFRegistry.isTrusted(so.function) =>

          // User Defined Function, UDAF, UDTF
          case so @ (_: UserDefinedExpression | _: UserDefinedGenerator) =>
            // The runtime class name shows which kind of expression was refused.
            notSupportedWithDbSqlError(
              s"User Defined Expression(${so.getClass.getName})",
              getUserFacingEndpointName(renameEndpointToWarehouse))

          // java_method, reflect
          case so: CallMethodViaReflection =>
            notSupportedWithDbSqlError(
              "REFLECTION",
              getUserFacingEndpointName(renameEndpointToWarehouse))

          case _ =>
        })
      }
    }
  }
}
