package com.nortevik.sql.execution.arrowcollect

/**
 * Output the results as Arrow stream batches.
 */
case class ArrowResultOptions() extends ResultFormatOptions
