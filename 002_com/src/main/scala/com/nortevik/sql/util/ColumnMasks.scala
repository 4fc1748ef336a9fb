package com.nortevik.sql.util

/**
 * The mask of one column: the function, by its name parts, that the column's values pass through,
 * and the further columns given to it.
 */
case class ColumnMask(columnName: String, functionName: Seq[String], usingColumnNames: Seq[String])

/**
 * The column masks of a table, one for each masked column.
 */
case class ColumnMasks(masks: Seq[ColumnMask] = Seq.empty) {

  /** These masks with the given one in place of any former mask of its column. */
  def addOrReplaceMask(mask: ColumnMask): ColumnMasks =
    ColumnMasks(masks.filterNot(_.columnName == mask.columnName) :+ mask)

  /** These masks without the one of the given column; None when no mask is left. */
  def dropMask(columnName: String): Option[ColumnMasks] = {
    val left = masks.filterNot(_.columnName == columnName)
    if (left.isEmpty) None else Some(ColumnMasks(left))
  }
}
