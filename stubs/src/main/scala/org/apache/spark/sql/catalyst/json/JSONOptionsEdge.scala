// Stand-in for JSONOptions members that the private Spark fork added: the rescued data column
// named by the options, and whether its own parser (JacksonParserEdge) is used. Stock Spark uses
// its own parser. Java callers call the static methods here.
package org.apache.spark.sql.catalyst.json

object JSONOptionsEdge {

  /** The column named by the `rescuedDataColumn` option, if any. */
  def rescuedDataColumn(options: JSONOptions): Option[String] =
    options.parameters.get("rescuedDataColumn")

  def useEdgeParser(options: JSONOptions): Boolean = false
}
