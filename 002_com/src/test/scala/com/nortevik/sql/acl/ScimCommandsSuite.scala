/*
 * Runs user and group commands as datasets of one session started for the whole class. Groups made
 * in one test outlive it, so each group name starts with scim_ and listings filter on scim*. names
 * runs a command and collects the first string column. CleanPermissionsCommand is checked through
 * an inline client that records what modify is sent.
 */
package com.nortevik.sql.acl

import com.nortevik.sql.DatabricksTestSession

import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.api.Assertions._

import org.apache.spark.sql.{AnalysisException, DatasetEdge, SparkSession}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan

/**
 * The user and group commands of a session of the runtime, over the SCIM client of the session,
 * and REPAIR PRIVILEGES through the access control client.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ScimCommandsSuite {

  private var spark: SparkSession = _

  @BeforeAll
  def startSession(): Unit = {
    spark = DatabricksTestSession.startWithWarehouse("local[1]", "ScimCommandsSuite")
  }

  @AfterAll
  def stopSession(): Unit = spark.stop()

  private def names(command: LogicalPlan): Seq[String] =
    DatasetEdge.ofRows(spark, command).collect().map(_.getString(0)).toSeq

  private def p(name: String): NamedPrincipal = NamedPrincipal(name)

  @Test
  def groupsAreCreatedChangedAndDropped(): Unit = {
    names(CreateGroupCommand(p("scim_eng"), Seq(p("ann")), Nil))
    names(CreateGroupCommand(p("scim_all"), Nil, Seq(p("scim_eng"))))
    names(AlterGroupCommand(p("scim_eng"), addUsers = Seq(p("bob"))))

    // The arguments are a member user, a parent group and a pattern. bob sits only in scim_eng,
    // whose only parent is scim_all.
    assertEquals(Seq("scim_eng"), names(ShowGroupsCommand(Some(p("bob")), None, Some("scim*"))))
    assertEquals(Seq("scim_all"), names(ShowGroupsCommand(None, Some(p("scim_eng")), None)))
    // The | in the pattern matches either name.
    assertTrue(names(ShowUsersCommand(Some("ann|bob"))) == Seq("ann", "bob"))
    assertTrue(names(ShowUsersCommand(None)).contains(spark.sparkContext.sparkUser))

    names(AlterGroupCommand(p("scim_eng"), removeUsers = Seq(p("ann"))))
    assertEquals(Nil, names(ShowGroupsCommand(Some(p("ann")), None, Some("scim*"))))

    names(DropGroupCommand(p("scim_all")))
    // Dropping scim_all leaves scim_eng as the one scim_ group made in this test.
    assertEquals(Seq("scim_eng"), names(ShowGroupsCommand(None, None, Some("scim*"))))
  }

  @Test
  def aGroupIsCreatedOnceAndDroppedOnce(): Unit = {
    names(CreateGroupCommand(p("scim_once"), Nil, Nil))
    assertThrows(classOf[AnalysisException],
      () => names(CreateGroupCommand(p("scim_once"), Nil, Nil)))
    names(DropGroupCommand(p("scim_once")))
    assertThrows(classOf[AnalysisException], () => names(DropGroupCommand(p("scim_once"))))
  }

  @Test
  def repairPrivilegesDropsTheSecurableFromTheService(): Unit = {
    var sent = Seq.empty[ModifyPermission]
    val client = new AbstractNoOpAclClient {
      override def modify(modifications: Seq[ModifyPermission]): Unit = sent ++= modifications
    }
    val command = CleanPermissionsCommand(client, Table("default", "t"))
    // With table access control off, the analyzer refuses the command before it runs.
    assertThrows(classOf[org.apache.spark.SparkException], () => names(command))
    assertEquals(Nil, sent)
    // Calling run directly skips the analyzer, so one DropSecurable for the table is sent.
    command.run(spark)
    assertEquals(Seq(DropSecurable(Table("default", "t"))), sent)
  }
}
