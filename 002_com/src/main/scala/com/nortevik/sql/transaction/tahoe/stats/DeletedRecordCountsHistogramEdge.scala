package com.nortevik.sql.transaction.tahoe.stats

/**
 * The runtime's additions to the histograms of the deleted record counts of a table's files. No
 * file of the build reads such a histogram, so the object holds none of their lazily built parts;
 * InitLazyValDuringSparkStartupHelper lists it among the singletons whose annotated lazy vals it
 * computes at startup.
 */
object DeletedRecordCountsHistogramEdge
