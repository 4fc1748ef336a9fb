// Stands in for the SCIM identity service: there is none here, so the user a session runs for is
// Spark's own user of the session's context.
package com.nortevik.sql.acl

import org.apache.spark.sql.SparkSession

/** Answers with the user of the session's Spark context. */
class SessionUserScimClient(session: SparkSession) extends ScimClient {

  override def getUserInfo: UserInfo = UserInfo(session.sparkContext.sparkUser)
}
