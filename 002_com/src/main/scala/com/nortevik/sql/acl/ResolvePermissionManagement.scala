package com.nortevik.sql.acl

import com.nortevik.spark.util.RowColumnControlsLogging.StatementType
import com.nortevik.sql.DatabricksSharedState.SharedStateEdgeOps
import com.nortevik.sql.managedcatalog.ManagedCatalogErrors
import com.nortevik.sql.managedcatalog.command._
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.SparkException
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.rules.Rule

/**
 * A rule for transforming the user facing statements for managing permissions to the appropriate
 * internal commands.
 */
class ResolvePermissionManagement(sparkSession: SparkSession, aclClient: AclClient)
    extends Rule[LogicalPlan] {

  /**
   * Lazy, so plans that match no permission statement never touch the managed catalog session
   * catalog.
   */
  private lazy val mcsc = sparkSession.sessionState.managedCatalogSessionCatalog

  /**
   * Only records the row column control when in UNFILTERED ACCESS action.
   */
  private def maybeLogRowColumnControls(
      actions: Seq[ActionIdentifier],
      statementType: StatementType.StatementType): Unit = {
    // Only a list holding exactly one action is logged. A list with "unfiltered access" plus other
    // actions is not logged.
    actions match {
      case Seq(IndividualActionIdentifier(action))
          if action != null && action.equalsIgnoreCase("unfiltered access") =>
        com.nortevik.spark.util.RowColumnControlsLogging.recordRowColumnsControls(statementType)
      case _ =>
    }
  }

  /**
   * Resolves the permission management statement at the root of the plan and throws an exception
   * if the resulting command is disabled.
   */
  override def apply(plan: LogicalPlan): LogicalPlan = {
    val resolvedPlan = plan match {
      case ChangeOwnerStatement(securable, principal) =>
        securable.toV1orV2Securable(mcsc) match {
          case Left(v1Securable) =>
            ChangeOwnerCommand(aclClient, v1Securable, NamedPrincipal(principal))
          case Right(v2Securable) =>
            ChangeOwnerCommandV2(v2Securable, principal)
        }

      case ShowPermissionsStatement(securable, principalSpec) =>
        securable.toV1orV2Securable(mcsc) match {
          case Left(v1Securable) =>
            ShowPermissionsCommand(aclClient, principalSpec.map(NamedPrincipal), v1Securable)
          case Right(v2Securable) =>
            ShowPermissionsCommandV2(v2Securable, principalSpec)
        }
      case GrantPermissionsStatement(securable, principal, actions) =>
        // Logging happens before the securable is resolved, so it is recorded even if resolution
        // throws.
        maybeLogRowColumnControls(actions, StatementType.GRANT)
        securable.toV1orV2Securable(mcsc) match {
          case Left(v1Securable) =>
            // One statement action may expand to zero or more V1 actions. Each one becomes a
            // Permission for the same principal and securable.
            val v1Actions = actions.flatMap(_.toV1Actions(v1Securable))
            GrantPermissionsCommand(
              aclClient,
              v1Actions.map(action => Permission(NamedPrincipal(principal), action, v1Securable)))
          case Right(v2Securable) =>
            val v2Privileges = actions.flatMap(_.toV2Privileges(v2Securable))
            GrantPermissionsCommandV2(v2Securable, principal, v2Privileges)
        }
      case RevokePermissionsStatement(securable, principal, actions) =>
        maybeLogRowColumnControls(actions, StatementType.REVOKE)
        securable.toV1orV2Securable(mcsc) match {
          case Left(v1Securable) =>
            val v1Actions = actions.flatMap(_.toV1Actions(v1Securable))
            RevokePermissionsCommand(
              aclClient,
              v1Actions.map(action => Permission(NamedPrincipal(principal), action, v1Securable)))
          case Right(v2Securable) =>
            val v2Privileges = actions.flatMap(_.toV2Privileges(v2Securable))
            RevokePermissionsCommandV2(v2Securable, principal, v2Privileges)
        }
      case DenyPermissionsStatement(securable, principal, actions) =>
        securable.toV1orV2Securable(mcsc) match {
          case Left(v1Securable) =>
            val v1Actions = actions.flatMap(_.toV1Actions(v1Securable))
            DenyPermissionsCommand(
              aclClient,
              v1Actions.map(action => Permission(NamedPrincipal(principal), action, v1Securable)))
          // DENY has no V2 command, so V2 securables are rejected.
          case Right(_) =>
            throw ManagedCatalogErrors.operationNotSupportedException("DENY")
        }
      // Other plans pass through unchanged. The enablement checks below still apply to them.
      case _ => plan
    }

    // The check runs on the resolved plan, so any statement that became a V1 ACL command fails
    // here when table ACLs are off; REPAIR PRIVILEGES still reaches the service that keeps the
    // table owners when their assignment is enforced. The toSet means a securable named twice
    // (e.g. two actions on one table) is listed once.
    if (resolvedPlan.isInstanceOf[AclCommand] && !sparkSession.sharedState.aclEnabled &&
        !(resolvedPlan.isInstanceOf[CleanPermissionsCommand] &&
          sparkSession.sharedState.enforceTableOwnerAssignment)) {
      throw new SparkException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0127",
        messageParameters = Map(
          "securables" -> resolvedPlan
            .asInstanceOf[AclCommand]
            .getSecurables()
            .map(_.v2SecurableName)
            .toSet
            .mkString(",")),
        null)
    }

    // V2 commands need Unity Catalog to be enabled, whatever the table ACL setting is.
    if (resolvedPlan.isInstanceOf[AclCommandV2] &&
      !sparkSession.sharedState.unityCatalogEnabled) {
      throw new SparkException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0288",
        messageParameters = Map.empty,
        null)
    }

    resolvedPlan
  }
}
