package com.nortevik.sql.managedcatalog.command

// Sync task exception carrying a sync status code and its message parameters
case class SyncCommandTaskException(
    statusCode: String,
    messageParams: Array[String] = Array.empty)
  extends Exception
