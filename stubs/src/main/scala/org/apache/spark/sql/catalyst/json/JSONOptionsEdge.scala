// Stand-in for JSONOptions members that the private Spark fork added: the rescued data column
// named by the options, and whether its own parser (JacksonParserEdge) is used. Stock Spark uses
// its own parser. Java callers call the static methods here. The fork also made JSONOptions and
// JSONOptionsInRead public (stock Spark 3.4 keeps them private[sql]): callers outside Spark's
// packages import the aliases `JSONOptionsEdge.{JSONOptions, JSONOptionsInRead}`.
// Scala callers reach the fork's members zoneIdString and rescuedDataColumn through
// `JSONOptionsEdge.JSONOptionsEdgeOps`.
package org.apache.spark.sql.catalyst.json

object JSONOptionsEdge {

  type JSONOptions = org.apache.spark.sql.catalyst.json.JSONOptions

  val JSONOptions = org.apache.spark.sql.catalyst.json.JSONOptions

  type JSONOptionsInRead = org.apache.spark.sql.catalyst.json.JSONOptionsInRead

  /** The column named by the `rescuedDataColumn` option, if any. */
  def rescuedDataColumn(options: JSONOptions): Option[String] =
    options.parameters.get("rescuedDataColumn")

  def useEdgeParser(options: JSONOptions): Boolean = false

  implicit class JSONOptionsEdgeOps(options: JSONOptions) {
    /** The id of the time zone of the options. */
    def zoneIdString: String = options.zoneId.getId

    def rescuedDataColumn: Option[String] = JSONOptionsEdge.rescuedDataColumn(options)
  }
}
