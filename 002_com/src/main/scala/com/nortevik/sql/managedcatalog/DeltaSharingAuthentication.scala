package com.nortevik.sql.managedcatalog

/** Recipients and providers that connect with a bearer token. */
case object TokenAuth extends DeltaSharingAuthenticationType {
  override def toString: String = "TOKEN"
}

/** Recipients and providers that are other metastores of this service. */
case object DatabricksAuth extends DeltaSharingAuthenticationType {
  override def toString: String = "DATABRICKS"
}

/**
 * A token of a recipient.
 *
 * @param expirationTime when the token expires, in epoch milliseconds.
 * @param activationUrl the link that hands the token out, while it has not been fetched.
 */
case class RecipientTokenInfo(
    id: String,
    expirationTime: Long,
    activationUrl: Option[String] = None)

/** The IP addresses or ranges that a recipient may connect from. */
case class IpAccessList(allowedIpAddresses: Seq[String])
