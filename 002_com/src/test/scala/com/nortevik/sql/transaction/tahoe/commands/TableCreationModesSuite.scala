package com.nortevik.sql.transaction.tahoe.commands

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.SaveMode

/**
 * CREATE, CREATE OR REPLACE and REPLACE and the save modes they write with.
 */
class TableCreationModesSuite {

  @Test
  def creationModesMapToSaveModes(): Unit = {
    assertEquals(SaveMode.ErrorIfExists, TableCreationModes.Create.mode)
    assertEquals(SaveMode.Overwrite, TableCreationModes.CreateOrReplace.mode)
    assertEquals(SaveMode.Overwrite, TableCreationModes.Replace.mode)
    assertNotEquals(TableCreationModes.CreateOrReplace, TableCreationModes.Replace)
  }
}
