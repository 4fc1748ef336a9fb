package com.nortevik.service

/**
 * Thrown by the server when an RPC names another server JVM than this one, e.g. after a restart
 * of the driver. The client then refreshes its server state and sends the request again.
 */
class ServerJvmMismatchException
  extends IllegalStateException("The RPC was sent for another server JVM")
