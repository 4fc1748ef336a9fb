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
}

object ScimClient {

  /** The client for the user of `session`. */
  def buildClient(session: SparkSession): ScimClient = new SessionUserScimClient(session)
}
