/*
 * Checks how sync status codes become messages: a code's template is filled from the argument
 * array, and a code with no template throws.
 */
package com.nortevik.sql.managedcatalog.command

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * The status messages of SYNC: templates filled with the table names, and codes that have no
 * template refused.
 */
class SyncStatusCodesSuite {

  @Test
  def successNamesTheSyncedTable(): Unit = {
    // The single name fills the success template's one placeholder.
    assertEquals("Table m.s.t synced.",
      SyncStatusCodes.getMessage(SyncStatusCodes.SUCCESS, Array("m.s.t")))
  }

  @Test
  def messagesJoinedAcrossLinesAreWhole(): Unit = {
    // The whole sentence must come out with the space between its parts; the timeout message takes
    // no arguments.
    assertEquals("A different synced table m.s.t already exists. Only one target table is " +
      "allowed per source table",
      SyncStatusCodes.getMessage(SyncStatusCodes.MULTIPLE_TARGET_TABLE, Array("m.s.t")))
    assertEquals("Sync task timed out. Try increasing " +
      "spark.databricks.unityCatalog.syncCommand.taskTimeoutSeconds value",
      SyncStatusCodes.getMessage(SyncStatusCodes.SYNC_TASK_TIMED_OUT))
  }

  @Test
  def codesWithoutTemplateAreRefused(): Unit = {
    val e = assertThrows(classOf[IllegalArgumentException],
      () => SyncStatusCodes.getMessage(SyncStatusCodes.PERMISSION_DENIED))
    // Only containment is checked, so the message may carry more text around the code's name.
    assertTrue(e.getMessage.contains("Unknown status code: PERMISSION_DENIED"))
  }
}
