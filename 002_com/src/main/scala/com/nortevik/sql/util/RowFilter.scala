package com.nortevik.sql.util

/**
 * The row filter of a table: the function, by its name parts, that decides which rows are seen,
 * and the columns given to it.
 */
case class RowFilter(
    functionName: Seq[String] = Seq.empty,
    inputColumnNames: Seq[String] = Seq.empty)
