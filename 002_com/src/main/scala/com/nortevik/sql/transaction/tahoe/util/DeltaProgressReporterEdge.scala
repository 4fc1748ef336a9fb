package com.nortevik.sql.transaction.tahoe.util

/** The runtime's additions to the progress reporting of the table format's commands. */
trait DeltaProgressReporterEdge
