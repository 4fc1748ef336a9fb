// Stand-in for the private Spark fork's DateTypeWithFormat, the type that CSV schema inference
// gives a column of dates while it narrows the patterns that parse them. Stock Spark 3.4 has none.
package org.apache.spark.sql.types

/**
 * A column of dates that every pattern of `formats` parses. It lives only during schema
 * inference, which turns it into DateType (or a timestamp type, or StringType) at the end.
 */
case class DateTypeWithFormat(formats: Set[String]) extends DataType {

  override def defaultSize: Int = DateType.defaultSize

  override def asNullable: DateTypeWithFormat = this
}
