package com.nortevik.sql.acl

import org.apache.spark.sql.catalyst.plans.logical.LeafCommand

/**
 * An action that a permission statement names.
 */
sealed trait ActionIdentifier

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
