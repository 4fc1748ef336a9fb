// Stand-in for the private Spark fork's `parseTableQualifiedSchema` on the SQL parsers: stock Spark
// 3.4 has no such member. Callers import
// `org.apache.spark.sql.catalyst.parser.CatalystSqlParserEdge.CatalystSqlParserEdgeOps`.
package org.apache.spark.sql.catalyst.parser

import org.apache.spark.sql.catalyst.plans.logical.{AddColumns, QualifiedColType}

object CatalystSqlParserEdge {
  implicit class CatalystSqlParserEdgeOps(parser: AbstractSqlParser) {

    /**
     * Parses a list of columns whose names may be qualified paths, e.g. "a.b INT, c STRING", in
     * the form that ALTER TABLE ADD COLUMNS takes.
     */
    def parseTableQualifiedSchema(sqlText: String): Seq[QualifiedColType] =
      parser.parsePlan(s"ALTER TABLE t ADD COLUMNS ($sqlText)") match {
        case AddColumns(_, columns) => columns
      }
  }
}
