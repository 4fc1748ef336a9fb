/*
 * Immutable pair joining a usage-log row with its query row as one value.
 */
package com.nortevik.sql.util

case class ParsedQPLRow(
    usage: UsageLogsRow,
    query: QPLQueryRow
    )
