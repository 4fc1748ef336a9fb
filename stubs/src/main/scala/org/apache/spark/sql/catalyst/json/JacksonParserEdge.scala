// Stand-in for the JSON parser of the private Spark fork, which can put the fields that do not fit
// the schema into a rescued data column. Stock Spark has no rescued data column: this parser is
// the stock one, and the rescued data column stays empty.
package org.apache.spark.sql.catalyst.json

import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.{DataType, StructType}

class JacksonParserEdge(
    schema: DataType,
    options: JSONOptions,
    allowArrayAsStructs: Boolean,
    useRescuedDataColumn: Boolean,
    dataSchema: StructType,
    filters: Seq[Filter])
  extends JacksonParser(schema, options, allowArrayAsStructs, filters)
