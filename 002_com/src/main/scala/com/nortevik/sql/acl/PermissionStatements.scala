package com.nortevik.sql.acl

import java.util.Locale

import com.nortevik.sql.managedcatalog
import com.nortevik.sql.managedcatalog.{AllPrivileges, Privilege}

import org.apache.spark.sql.catalyst.plans.logical.LeafCommand

/**
 * An action that a permission statement names.
 */
sealed trait ActionIdentifier {

  /** The actions of table access control that the statement grants, revokes or denies. */
  def toV1Actions(securable: Securable): Seq[Action] = this match {
    case IndividualActionIdentifier(action) =>
      val name = action.toUpperCase(Locale.ROOT).replace(' ', '_')
      Seq(Action.allActions.find(_.name == name).getOrElse {
        throw new IllegalArgumentException(s"Unknown privilege: $action")
      })
    case AllActionsIdentifier => Action.allActions.toSeq
  }

  /** The privileges of the managed catalog that the statement grants or revokes. */
  def toV2Privileges(securable: managedcatalog.Securable): Seq[Privilege] = this match {
    case IndividualActionIdentifier(action) => Seq(Privilege.fromString(action))
    case AllActionsIdentifier => Seq(AllPrivileges)
  }
}

/** One action, as the statement wrote it: multi-word actions are joined by single spaces. */
case class IndividualActionIdentifier(action: String) extends ActionIdentifier

/** ALL PRIVILEGES. */
case object AllActionsIdentifier extends ActionIdentifier

/** A user or group, by name. */
case class NamedPrincipal(name: String)

/**
 * GRANT, REVOKE, DENY, SHOW GRANTS and ALTER ... OWNER TO as parsed. They name their securable as
 * the statement wrote it, and are resolved into the ACL or catalog command that runs them.
 */
case class GrantPermissionsStatement(
    securable: SecurableIdentifier,
    principal: String,
    actions: Seq[ActionIdentifier]) extends LeafCommand

case class RevokePermissionsStatement(
    securable: SecurableIdentifier,
    principal: String,
    actions: Seq[ActionIdentifier]) extends LeafCommand

case class DenyPermissionsStatement(
    securable: SecurableIdentifier,
    principal: String,
    actions: Seq[ActionIdentifier]) extends LeafCommand

/** `principal` is None when the statement names no principal: grants to everyone are shown. */
case class ShowPermissionsStatement(
    securable: SecurableIdentifier,
    principal: Option[String]) extends LeafCommand

case class ChangeOwnerStatement(securable: SecurableIdentifier, principal: String)
  extends LeafCommand
