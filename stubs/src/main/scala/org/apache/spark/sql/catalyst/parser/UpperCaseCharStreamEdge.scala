// Stand-in for the private Spark fork, which made UpperCaseCharStream public: stock Spark 3.4 keeps
// it private[parser]. The alias lets parsers outside Spark's packages upper-case their input the
// way Spark's own parser does; they import it as
// `org.apache.spark.sql.catalyst.parser.UpperCaseCharStreamEdge.UpperCaseCharStream`.
package org.apache.spark.sql.catalyst.parser

object UpperCaseCharStreamEdge {
  type UpperCaseCharStream = org.apache.spark.sql.catalyst.parser.UpperCaseCharStream
}
