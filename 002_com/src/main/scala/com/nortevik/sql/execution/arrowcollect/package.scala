package com.nortevik.sql.execution

package object arrowcollect {
  /** A row whose values are rendered as strings; a null value stays null. */
  type StringValuesRow = Seq[String]
}
