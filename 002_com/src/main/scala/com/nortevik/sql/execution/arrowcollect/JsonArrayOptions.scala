package com.nortevik.sql.execution.arrowcollect

/**
 * Output the results as lists of JSON values.
 */
case class JsonArrayOptions() extends ResultFormatOptions
