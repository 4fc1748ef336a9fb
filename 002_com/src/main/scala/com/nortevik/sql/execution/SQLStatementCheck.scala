/*
 * Classifies logical plans: whether a plan is a SQL command, possibly under Projects, and whether
 * it is a personal staging access command.
 */
package com.nortevik.sql.execution

import scala.annotation.tailrec

import com.nortevik.sql.managedcatalog.command.personalstage.PersonalStagingAccessCommand

import org.apache.spark.sql.catalyst.plans.logical.{Command, CommandResult, LogicalPlan, ParsedStatement, Project}

object SQLStatementCheck {

  @tailrec
  final def isSqlCommand(plan: LogicalPlan): Boolean = plan match {
    case _: Command | _: ParsedStatement | _: CommandResult => true
    // Projects are peeled off one at a time, so a Project over Project over a Command still counts
    // as a command.
    case Project(_, child) => isSqlCommand(child)
    case _ => false
  }

  final def isStagingOperationCommand(plan: LogicalPlan): Boolean = plan match {
    case _: PersonalStagingAccessCommand => true
    case _ => false
  }
}
