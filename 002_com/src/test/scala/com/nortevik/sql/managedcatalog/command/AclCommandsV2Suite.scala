/*
 * Runs the V2 permission commands against a session over a recording catalog. That catalog logs
 * each grant, revoke and owner change as a line of text and answers permission reads from a fixed
 * list. Each test builds its own recording catalog and session, so the log starts empty.
 */
package com.nortevik.sql.managedcatalog.command

import scala.collection.mutable.ArrayBuffer

import com.nortevik.sql.managedcatalog.{
  ExceptionManagedCatalog,
  InMemoryManagedCatalogClient,
  Modify,
  PrivilegeAssignment,
  Privilege,
  PrivilegesList,
  Securable,
  Select,
  TableSecurable
}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{ManagedCatalogTestSession, Row}

/**
 * GRANT, REVOKE, SHOW GRANTS and owner changes on securables of the managed catalog go to the
 * session's managed catalog.
 */
class AclCommandsV2Suite {

  /**
   * Overrides only the four permission calls and leaves every other call to the parent.
   */
  private class RecordingManagedCatalog extends ExceptionManagedCatalog(
      new InMemoryManagedCatalogClient) {
    /**
     * Lines are appended in call order; tests read it after the commands have run.
     */
    val calls = ArrayBuffer[String]()

    override def addPermissions(
        principal: String, securable: Securable, privileges: Set[Privilege]): Unit =
      calls += s"grant ${privileges.mkString(",")} on ${securable.name} to $principal"

    override def revokePermissions(
        principal: String, securable: Securable, privileges: Set[Privilege]): Unit =
      calls += s"revoke ${privileges.mkString(",")} on ${securable.name} from $principal"

    override def changeSecurableOwner(securable: Securable, next: String): Unit =
      calls += s"owner of ${securable.name} is $next"

    /**
     * Two fixed assignments. Given a principal, only that principal's assignment is kept, and with
     * None both are kept.
     */
    override def getPermissions(principal: Option[String], securable: Securable): PrivilegesList =
      PrivilegesList(Seq(
        PrivilegeAssignment("alice", Seq(Select, Modify)),
        PrivilegeAssignment("bob", Seq(Select))).filter(a => principal.forall(_ == a.principal)))
  }

  private val table = TableSecurable("main", "s", "t")

  @Test
  def changesGoToTheManagedCatalog(): Unit = {
    val catalog = new RecordingManagedCatalog
    val spark = new ManagedCatalogTestSession(catalog)
    // Select is given twice, but addPermissions receives a Set, so only one SELECT is logged.
    GrantPermissionsCommandV2(table, "alice", Seq(Select, Select)).run(spark)
    RevokePermissionsCommandV2(table, "alice", Seq(Modify)).run(spark)
    ChangeOwnerCommandV2(table, "bob").run(spark)
    // The calls are logged in the order the commands ran, and securable.name is the dotted
    // three-part name.
    assertEquals(Seq(
      "grant SELECT on main.s.t to alice",
      "revoke MODIFY on main.s.t from alice",
      "owner of main.s.t is bob"), catalog.calls.toSeq)
  }

  @Test
  def showGrantsListsEachPrivilegeOfEachPrincipal(): Unit = {
    val spark = new ManagedCatalogTestSession(new RecordingManagedCatalog)
    // One row per privilege of each principal, in the order the catalog returned them, followed by
    // the securable's type and its name.
    assertEquals(Seq(
      Row("alice", "SELECT", "TABLE", "main.s.t"),
      Row("alice", "MODIFY", "TABLE", "main.s.t"),
      Row("bob", "SELECT", "TABLE", "main.s.t")),
      ShowPermissionsCommandV2(table, None).run(spark))
    // With a principal given, only that principal's rows are shown.
    assertEquals(Seq(Row("bob", "SELECT", "TABLE", "main.s.t")),
      ShowPermissionsCommandV2(table, Some("bob")).run(spark))
  }
}
