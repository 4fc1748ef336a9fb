package com.nortevik.sql.acl

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.expressions.{CurrentUser, Literal}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * Inlines the user-info expressions (`current_user()`) with the user that the SCIM client names,
 * so the plan carries the user as a literal.
 */
class InlineUserInfoExpressions(session: SparkSession, scimClient: ScimClient)
  extends Rule[LogicalPlan] {

  override def apply(plan: LogicalPlan): LogicalPlan = plan resolveExpressions {
    case CurrentUser() => Literal(scimClient.getUserInfo.userName)
  }
}
