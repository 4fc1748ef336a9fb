package com.nortevik.service

/**
 * Who sends a client's requests: the user, host and operating system of the client, how it
 * authenticates and from which IDE it runs. Sent with every RPC and tagged on the server.
 */
case class ClientLoggingInfo(
    rpcUser: String,
    rpcHost: String,
    operatingSystem: String,
    authType: String,
    ideUsed: String)

object ClientLoggingInfo {

  /** The logging info of this JVM, which authenticates with its API token. */
  def apply(): ClientLoggingInfo = ClientLoggingInfo(
    System.getProperty("user.name"),
    java.net.InetAddress.getLocalHost.getHostName,
    System.getProperty("os.name"),
    "token",
    "")
}
