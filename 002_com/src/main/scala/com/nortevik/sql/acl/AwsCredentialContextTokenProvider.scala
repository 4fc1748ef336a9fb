package com.nortevik.sql.acl

import org.apache.spark.credentials.CredentialContext

/**
 * Names of the credential context keys that hold the AWS session credentials of a role.
 */
object AwsCredentialContextTokenProvider {
  private def key(role: String, part: String): String =
    s"${CredentialContext.CREDENTIAL_PROPERTY_PREFIX}aws.$part.$role"

  def getAccessKeyKey(role: String): String = key(role, "accessKey")

  def getSecretKeyKey(role: String): String = key(role, "secretKey")

  def getSessionTokenKey(role: String): String = key(role, "sessionToken")
}
