// Stands in for the SCIM identity service: there is none here, so the user a session runs for is
// Spark's own user of the session's context, and the users and groups of the workspace are kept
// in memory in this JVM (the session's user is always one of the users).
package com.nortevik.sql.acl

import scala.collection.mutable

import org.apache.spark.sql.{AnalysisExceptionEdge, SparkSession}

/** Answers with the user of the session's Spark context and the in-memory directory. */
class SessionUserScimClient(session: SparkSession) extends ScimClient {

  override def getUserInfo: UserInfo = UserInfo(session.sparkContext.sparkUser)

  override def listUsers(): Seq[String] = InMemoryScimDirectory.synchronized {
    (InMemoryScimDirectory.users + getUserInfo.userName).toSeq.sorted
  }

  override def listGroups(): Seq[GroupInfo] = InMemoryScimDirectory.synchronized {
    InMemoryScimDirectory.groups.values.toSeq.sortBy(_.name)
  }

  override def createGroup(name: String, users: Seq[String], groups: Seq[String]): Unit =
    InMemoryScimDirectory.synchronized {
      if (InMemoryScimDirectory.groups.contains(name)) {
        throw AnalysisExceptionEdge(s"Group $name already exists")
      }
      InMemoryScimDirectory.users ++= users
      InMemoryScimDirectory.groups(name) = GroupInfo(name, users.distinct, groups.distinct)
    }

  override def deleteGroup(name: String): Unit = InMemoryScimDirectory.synchronized {
    InMemoryScimDirectory.groups.remove(name).getOrElse {
      throw AnalysisExceptionEdge(s"Group $name does not exist")
    }
  }

  override def updateGroupMembers(
      name: String,
      addUsers: Seq[String],
      addGroups: Seq[String],
      removeUsers: Seq[String],
      removeGroups: Seq[String]): Unit = InMemoryScimDirectory.synchronized {
    val group = InMemoryScimDirectory.groups.getOrElse(name,
      throw AnalysisExceptionEdge(s"Group $name does not exist"))
    InMemoryScimDirectory.users ++= addUsers
    InMemoryScimDirectory.groups(name) = group.copy(
      users = (group.users ++ addUsers).distinct.filterNot(removeUsers.contains),
      groups = (group.groups ++ addGroups).distinct.filterNot(removeGroups.contains))
  }
}

/** The users and groups of the workspace. */
object InMemoryScimDirectory {
  val users = mutable.Set.empty[String]
  val groups = mutable.Map.empty[String, GroupInfo]
}
