/*
 * Checks the legacy catalog's ACL commands against RecordingAclClient. That client keeps each
 * ModifyPermission it is sent and answers getPermissions from a fixed list. Grant, revoke, deny
 * and owner changes must each send one matching modification, in call order.
 * ShowPermissionsCommand filters by securable and, when given, by principal. Action identifiers
 * map SQL words to v1 actions and v2 privileges.
 */
package com.nortevik.sql.acl

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.managedcatalog
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.Row

/**
 * The commands that GRANT, REVOKE, DENY, SHOW GRANTS and ALTER ... OWNER TO become on securables
 * of the legacy catalog, and the actions and privileges a statement's action names stand for.
 */
class AclCommandSuite {

  /**
   * Only modify and getPermissions are overridden, and received grows in arrival order.
   */
  private class RecordingAclClient(permissions: Seq[Permission] = Nil)
    extends AbstractNoOpAclClient {
    val received = ArrayBuffer[ModifyPermission]()

    override def modify(modifications: Seq[ModifyPermission]): Unit = received ++= modifications

    override def getPermissions(): Seq[Permission] = permissions
  }

  private val alice = NamedPrincipal("alice")

  @Test
  def grantRevokeDenyAndOwnerChangesGoToTheService(): Unit = {
    val client = new RecordingAclClient
    val select = Permission(alice, Action.Select, Table("db", "t"))
    // Each command is run with a null session and must still reach the client.
    GrantPermissionsCommand(client, Seq(select)).run(null)
    RevokePermissionsCommand(client, Seq(select)).run(null)
    DenyPermissionsCommand(client, Seq(select)).run(null)
    ChangeOwnerCommand(client, Database("db"), alice).run(null)
    assertEquals(
      Seq(GrantPermission(select), RevokePermission(select), DenyPermission(select),
        ChangeOwner(Database("db"), alice)),
      client.received.toSeq)
    // A legacy securable is named in v2 form under hive_metastore, so Table("db", "t") gives
    // hive_metastore.db.t.
    assertEquals(Seq("hive_metastore.db.t"),
      GrantPermissionsCommand(client, Seq(select)).getSecurables().map(_.v2SecurableName))
  }

  @Test
  def showGrantsListsThePermissionsOnTheSecurable(): Unit = {
    val client = new RecordingAclClient(Seq(
      Permission(alice, Action.Select, Table("db", "t")),
      Permission(NamedPrincipal("bob"), Action.Modify, Table("db", "t")),
      Permission(alice, Action.Usage, Database("db"))))
    // Each row holds the principal, action, securable type and full name. With no principal given,
    // bob's MODIFY is listed. alice's USAGE is on another securable, so it is left out.
    assertEquals(
      Seq(Row("alice", "SELECT", "TABLE", "hive_metastore.db.t"),
        Row("bob", "MODIFY", "TABLE", "hive_metastore.db.t")),
      ShowPermissionsCommand(client, None, Table("db", "t")).run(null))
    assertEquals(
      Seq(Row("alice", "USAGE", "DATABASE", "hive_metastore.db")),
      ShowPermissionsCommand(client, Some(alice), Database("db")).run(null))
  }

  @Test
  def statementActionsNameActionsAndPrivileges(): Unit = {
    val table = Table("db", "t")
    // Action words are matched as written in SQL, spaces included. An unknown word such as fly
    // throws IllegalArgumentException.
    assertEquals(Seq(Action.ReadMetadata),
      IndividualActionIdentifier("read metadata").toV1Actions(table))
    assertEquals(Seq(Action.UnfilteredAccess),
      IndividualActionIdentifier("unfiltered access").toV1Actions(table))
    assertEquals(Action.allActions, AllActionsIdentifier.toV1Actions(table).toSet)
    assertThrows(classOf[IllegalArgumentException],
      () => IndividualActionIdentifier("fly").toV1Actions(table))

    val v2 = managedcatalog.TableSecurable("main", "s", "t")
    assertEquals(Seq(managedcatalog.ReadFiles),
      IndividualActionIdentifier("read files").toV2Privileges(v2))
    assertEquals(Seq(managedcatalog.AllPrivileges), AllActionsIdentifier.toV2Privileges(v2))
  }
}
