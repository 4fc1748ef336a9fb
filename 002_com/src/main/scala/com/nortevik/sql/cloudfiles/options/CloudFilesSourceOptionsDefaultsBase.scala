/*
 * Per-stream defaults keyed by options version: version 0 turns notifications on and existing
 * files and validation off, any other version the reverse; timestamp and GUID default to creation
 * time and a random UUID.
 */
package com.nortevik.sql.cloudfiles.options

import java.util.UUID

case class CloudFilesSourceOptionsDefaultsBase(
    optionsVersion: Int,
    streamStartTimestamp: Long = System.currentTimeMillis(),
    sourceGUID: String = UUID.randomUUID().toString) {
  // These defaults depend on optionsVersion
  val INCLUDE_EXISTING_FILES_DEFAULT = optionsVersion match {
    case 0 => "false"
    case _ => "true"
  }
  val USE_NOTIFICATIONS_DEFAULT = optionsVersion match {
    case 0 => "true"
    case _ => "false"
  }
  val VALIDATE_OPTIONS_DEFAULT = optionsVersion match {
    case 0 => "false"
    case _ => "true"
  }
}
