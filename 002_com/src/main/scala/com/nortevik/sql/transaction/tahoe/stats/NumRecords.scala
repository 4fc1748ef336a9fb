package com.nortevik.sql.transaction.tahoe.stats

/**
 * The record counts of a file from its stats: the physical rows, deleted ones included, and the
 * rows still visible to readers; null when the stats hold no count.
 */
case class NumRecords(numPhysicalRecords: java.lang.Long, numLogicalRecords: java.lang.Long)
