/*
 * Converts CacheData to indented JSON bytes and back through one shared Jackson mapper that
 * understands Scala types and java.time values. The paired serializer and deserializer turn a map
 * from TableIdentifier to version into a list of flat records and rebuild the map from that list.
 */
package org.apache.spark.sql.execution.qrc.remotecache

import com.fasterxml.jackson.core.{JsonGenerator, JsonParser}
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import org.apache.spark.sql.catalyst.TableIdentifier

private object CacheDataSerializer {

  /**
   * With both nanosecond flags disabled, java.time timestamps are written and read as
   * milliseconds, so the two directions agree.
   */
  private val mapper = new ObjectMapper()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
    .configure(SerializationFeature.INDENT_OUTPUT, true)
    .registerModule(DefaultScalaModule)
    .registerModule(new JavaTimeModule())
    .disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
    .disable(DeserializationFeature.READ_DATE_TIMESTAMPS_AS_NANOSECONDS)

  def serialize(data: CacheData): Array[Byte] = {
    mapper.writeValueAsBytes(data)
  }

  def deserialize(bytes: Array[Byte]): CacheData = {
    // Any JSON field that CacheData does not declare makes this throw, because
    // FAIL_ON_UNKNOWN_PROPERTIES is enabled.
    mapper.readValue(bytes, classOf[CacheData])
  }
}

// Flat JSON form of a table identifier together with its version.
private case class TableIdentifierWithVersion(table: String,
                                              database: Option[String],
                                              catalog: Option[String],
                                              version: Long
                                            )

// Writes the table-version map as a list of TableIdentifierWithVersion entries.
private class TableIdentifierMapSerializer extends JsonSerializer[Map[TableIdentifier, Long]] {
  override def serialize(value: Map[TableIdentifier, Long], gen: JsonGenerator,
                         serializers: SerializerProvider): Unit = {
    // For example, TableIdentifier("t", Some("db"), None) mapped to 3 becomes the record table
    // "t", database "db", catalog empty, version 3.
    gen.writePOJO(value.toList.map {
      case (TableIdentifier(table, database, catalog), ver) =>
        TableIdentifierWithVersion(table, database, catalog, ver)
    })
  }
}

// Reads the list written by TableIdentifierMapSerializer back into a map.
private class TableIdentifierMapDeserializer extends JsonDeserializer[Map[TableIdentifier, Long]] {
  override def deserialize(p: JsonParser, ctxt: DeserializationContext): Map[TableIdentifier, Long] = {
    val value: Seq[TableIdentifierWithVersion] =
      p.readValueAs(new TypeReference[Seq[TableIdentifierWithVersion]]() {})
    // If the list repeats an identifier, toMap keeps the version of the last matching record.
    value.map {
      case TableIdentifierWithVersion(table, database, catalog, version) =>
        (TableIdentifier(table, database, catalog), version)
    }.toMap[TableIdentifier, Long]
  }
}
