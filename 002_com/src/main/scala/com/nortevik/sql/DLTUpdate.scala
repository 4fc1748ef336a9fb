package com.nortevik.sql

import com.nortevik.sql.catalyst.plans.logical.CreateLiveTableCommand

/**
 * A synchronous update of the pipelines runtime: creates or refreshes the streaming tables that
 * the commands define and returns once they are up to date. The runtime's object is loaded by the
 * name that `DatabricksSQLConf.DLT_SYNC_UPDATE_OBJECT_NAME` holds.
 */
trait DLTUpdate {
  def apply(commands: Array[CreateLiveTableCommand]): Unit
}
