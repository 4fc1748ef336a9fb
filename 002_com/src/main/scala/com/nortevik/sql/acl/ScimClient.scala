package com.nortevik.sql.acl

import org.apache.spark.sql.SparkSession

/** The identity of a user, as the SCIM identity service gives it. */
case class UserInfo(userName: String)

/**
 * Client of the SCIM identity service.
 */
trait ScimClient {

  /** The user that the session runs for. */
  def getUserInfo: UserInfo

  /** The names of the users of the workspace. */
  def listUsers(): Seq[String]

  /** The groups of the workspace. */
  def listGroups(): Seq[GroupInfo]

  /** Creates the group `name` with the given users and groups as its members. */
  def createGroup(name: String, users: Seq[String], groups: Seq[String]): Unit

  /** Deletes the group `name`. */
  def deleteGroup(name: String): Unit

  /** Adds and removes members of the group `name`. */
  def updateGroupMembers(
      name: String,
      addUsers: Seq[String],
      addGroups: Seq[String],
      removeUsers: Seq[String],
      removeGroups: Seq[String]): Unit
}

/** A group of the SCIM identity service, with the names of its direct members. */
case class GroupInfo(name: String, users: Seq[String], groups: Seq[String])

object ScimClient {

  /** The client for the user of `session`. */
  def buildClient(session: SparkSession): ScimClient = new SessionUserScimClient(session)
}
