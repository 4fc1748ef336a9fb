// Stand-in for `JsonDataSource.readStream`, which the private Spark fork added: it parses the JSON
// records of a stream, one record a line, into rows. Java callers call the static method here.
package org.apache.spark.sql.execution.datasources.json

import java.io.{BufferedReader, InputStream, InputStreamReader}
import java.nio.charset.StandardCharsets

import scala.collection.JavaConverters._

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.json.{CreateJacksonParser, JacksonParser}
import org.apache.spark.sql.catalyst.util.FailureSafeParser
import org.apache.spark.sql.types.StructType
import org.apache.spark.unsafe.types.UTF8String

object JsonDataSourceEdge {

  /**
   * The rows of the records in `in`, parsed by `parser` against `schema`; a record that does not
   * parse is handled as the options' parse mode says. `filePath` names the input, if it has one.
   */
  def readStream(
      source: JsonDataSource,
      in: InputStream,
      parser: JacksonParser,
      schema: StructType,
      filePath: Option[String]): Iterator[InternalRow] = {
    val lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
      .lines().iterator().asScala
    val safeParser = new FailureSafeParser[String](
      input => parser.parse(input, CreateJacksonParser.string, UTF8String.fromString),
      parser.options.parseMode,
      schema,
      parser.options.columnNameOfCorruptRecord)
    lines.flatMap(safeParser.parse)
  }
}
