package com.nortevik.sql

/**
 * Keeps information about a query that was submitted for execution.
 */
case class SubmittedQueryInfo(
    timestamp: Long =  System.currentTimeMillis,
    runtimeCategory: Option[QueryRuntimeCategory] = None,
    started: Boolean = false)
