package com.nortevik.sql.transaction.tahoe.schema

/**
 * Thrown when a row written to a table breaks one of the table's invariants (a NOT NULL column
 * or a CHECK constraint).
 */
class InvariantViolationException(message: String) extends RuntimeException(message)
