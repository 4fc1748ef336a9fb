package com.nortevik.sql.acl

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.catalyst.util.StringUtils
import org.apache.spark.sql.types.StringType

/** SHOW USERS [LIKE pattern]: the names of the users of the workspace that match `pattern`. */
case class ShowUsersCommand(pattern: Option[String]) extends ScimCommand {

  override val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val users = ScimClient.buildClient(sparkSession).listUsers()
    pattern.map(StringUtils.filterPattern(users, _)).getOrElse(users).map(Row(_))
  }
}

/**
 * SHOW GROUPS [WITH USER user | WITH GROUP group] [LIKE pattern]: the names of the groups of the
 * workspace that match `pattern`, only those that the user or group is a direct member of when
 * one is given.
 */
case class ShowGroupsCommand(
    withUser: Option[NamedPrincipal],
    withGroup: Option[NamedPrincipal],
    pattern: Option[String]) extends ScimCommand {

  override val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val groups = ScimClient.buildClient(sparkSession).listGroups()
      .filter(g => withUser.forall(u => g.users.contains(u.name)))
      .filter(g => withGroup.forall(m => g.groups.contains(m.name)))
      .map(_.name)
    pattern.map(StringUtils.filterPattern(groups, _)).getOrElse(groups).map(Row(_))
  }
}

/** CREATE GROUP group [WITH USER user, ...] [WITH GROUP group, ...]. */
case class CreateGroupCommand(
    group: NamedPrincipal,
    withUsers: Seq[NamedPrincipal],
    withGroups: Seq[NamedPrincipal]) extends ScimCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    ScimClient.buildClient(sparkSession).createGroup(
      group.name, withUsers.map(_.name), withGroups.map(_.name))
    Nil
  }
}

/** DROP GROUP group. */
case class DropGroupCommand(group: NamedPrincipal) extends ScimCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    ScimClient.buildClient(sparkSession).deleteGroup(group.name)
    Nil
  }
}

/** ALTER GROUP group (ADD | DROP) (USER | GROUP) member, ...: changes the group's members. */
case class AlterGroupCommand(
    group: NamedPrincipal,
    addUsers: Seq[NamedPrincipal] = Nil,
    addGroups: Seq[NamedPrincipal] = Nil,
    removeUsers: Seq[NamedPrincipal] = Nil,
    removeGroups: Seq[NamedPrincipal] = Nil) extends ScimCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    ScimClient.buildClient(sparkSession).updateGroupMembers(group.name, addUsers.map(_.name),
      addGroups.map(_.name), removeUsers.map(_.name), removeGroups.map(_.name))
    Nil
  }
}
