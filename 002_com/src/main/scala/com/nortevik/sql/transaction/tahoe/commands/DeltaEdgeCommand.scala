package com.nortevik.sql.transaction.tahoe.commands

/** The runtime's commands of the format, with the helpers every command of the format has. */
trait DeltaEdgeCommand extends DeltaCommand
