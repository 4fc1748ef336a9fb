/*
 * Ties each table creation mode to the Spark save mode it writes with.
 */
package com.nortevik.sql.transaction.tahoe.commands

import org.apache.spark.sql.SaveMode

object TableCreationModes {
  sealed trait CreationMode {
    def mode: SaveMode
  }
  case object Create extends CreationMode { override def mode: SaveMode = SaveMode.ErrorIfExists }
  case object CreateOrReplace extends CreationMode { override def mode: SaveMode = SaveMode.Overwrite }
  /**
   * Shares Overwrite with CreateOrReplace, so only matching the case object tells them apart.
   */
  case object Replace extends CreationMode { override def mode: SaveMode = SaveMode.Overwrite }
}
