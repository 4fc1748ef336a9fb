package com.nortevik.sql.managedcatalog

import org.apache.spark.sql.types.StructField

/**
 * A column of a table.
 *
 * @param field The column's name, type, nullability and metadata.
 * @param partitionIdx The position of the column among the partition columns, if it is one.
 * @param mask The mask applied to the column, if any.
 */
case class ColumnInfo(
    field: StructField,
    partitionIdx: Option[Int] = None,
    mask: Option[ColumnMask] = None)

/**
 * A column mask function applied to a column.
 *
 * @param function Securable for the mask function.
 * @param usingColumnNames names of the other columns passed to the function.
 */
case class ColumnMask(function: FunctionSecurable, usingColumnNames: Seq[String])
