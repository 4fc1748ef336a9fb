/*
 * Holds one numeric metric's Long count and Double sum, keyed by name in a query metrics row.
 */
package com.nortevik.sql.util

case class QPLNumericMetric(count: Long, sum: Double)
