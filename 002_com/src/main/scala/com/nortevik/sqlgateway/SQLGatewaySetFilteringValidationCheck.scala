/*
 * Guards config access through SET, RESET and SHOW ALL CONFIGS by passing each matching node to a
 * SqlGatewayConfig assertion. Plain foreach visits only the plan tree itself. Cases are tried in
 * order, so a node that carries a password gets only the password check.
 */
package com.nortevik.sqlgateway

import com.nortevik.sql.SqlGatewayConfig
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.command.{ResetCommand, SetCommand, ShowAllConfigsCommand}
import org.apache.spark.sql.execution.command.SetCommandEdge._

/**
 * Validates SET, RESET and SHOW ALL CONFIGS commands against the allowed configs.
 */
class SQLGatewaySetFilteringValidationCheck(sparkSession: SparkSession)
    extends (LogicalPlan => Unit) {
  override def apply(plan: LogicalPlan): Unit = {
    plan.foreach {
      // SET -v is let through without any check; this case must come before the read-only case,
      // whose guard it would also match.
      case s: SetCommand if s.kv.nonEmpty && s.kv.get._1 == "-v" =>
      case s: SetCommand if s.password.nonEmpty =>
        SqlGatewayConfig.assertPasswordIsValid(s.password.get, sparkSession.sessionState.conf)
      // SET a.b=1 lands here and needs write permission, while SET a.b, with no value, falls to
      // the read-only check below.
      case s: SetCommand if s.kv.nonEmpty && s.kv.get._2.nonEmpty =>
        SqlGatewayConfig.assertConfigAllowed(s.kv.get._1, sparkSession)

      case s: SetCommand if s.kv.nonEmpty && s.kv.get._2.isEmpty =>
        // Not updating config, only read access is checked.
        SqlGatewayConfig.assertConfigAllowedForRead(s.kv.get._1, sparkSession)
      case reset: ResetCommand if reset.password.nonEmpty =>
        SqlGatewayConfig.assertPasswordIsValid(reset.password.get, sparkSession.sessionState.conf)
      case reset: ResetCommand if reset.config.nonEmpty =>
        SqlGatewayConfig.assertConfigAllowed(reset.config.get, sparkSession)
      case sac: ShowAllConfigsCommand if sac.password.nonEmpty =>
        SqlGatewayConfig.assertPasswordIsValid(sac.password.get, sparkSession.sessionState.conf)
      case _ =>
    }
  }
}
