package com.nortevik.sql.util

import java.io.{File, FileInputStream}
import java.net.URI

import scala.reflect.runtime.universe._

import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.plans.logical.Histogram
import org.apache.spark.sql.serialization.marshaller._
import org.apache.spark.sql.serialization.protobuf

object SchemaExport {

  /**
   * Effectively an entry of a protobuf map<string, CatalogColumnStat>.
   */
  case class CatalogColumnStatMapEntry(key: String, value: CatalogColumnStat)

  /**
   * Mappings between the catalog classes and their protobuf counterparts.
   */
  val PROTO_MAPPING = List(
    new Mapping[DatabaseExport, protobuf.DatabaseExport],
    new Mapping[CatalogStatistics, protobuf.CatalogStatistics],
    new Mapping[TableIdentifier, protobuf.TableIdentifier],
    new Mapping[CatalogTable, protobuf.CatalogTable],
    new Mapping[CatalogColumnStat, protobuf.CatalogColumnStat],
    // CustomizedMapping[ScalaClass, ProtoClass](marshaller type)
    new CustomizedMapping[Map[String, CatalogColumnStat], Seq[protobuf.CatalogStatistics.MapEntry]](
      typeOf[ColumnStatMapMarshaller]),
    new Mapping[CatalogColumnStatMapEntry, protobuf.CatalogStatistics.MapEntry],
    new CustomizedMapping[Histogram, protobuf.TODO](typeOf[TodoMarshaller]),
    new CustomizedMapping[CatalogColumnStat, protobuf.CatalogColumnStat](typeOf[CatalogColumnStatMarshaller])
  )

  /**
   * Database definition.
   */
  case class DatabaseExport(name: String, tables: Seq[CatalogTable])

  /**
   * Save the tables and views in the database to the file specified by path.
   */
  def save(spark: SparkSession, dbName: String, path: String): Unit = {
    val catalog = spark.sessionState.catalog
    // Each listed identifier is resolved to its full catalog metadata before marshalling.
    val database = DatabaseExport(dbName,
      catalog.listTables(dbName).map(catalog.getTableMetadata))
    val proto: protobuf.DatabaseExport = Marshaller.toProtobuf(database)
    FileUtils.writeByteArrayToFile(new File(path), proto.toByteArray)
  }

  /**
   * Reads the database metadata from the file.
   */
  def getDatabase(spark: SparkSession, path: String, dbname: Option[String] = None): DatabaseExport = {
    // load the protobuf from the file
    val protoBytes = new FileInputStream(new File(path))
    val databaseProto = try protobuf.DatabaseExport.parseFrom(protoBytes) finally protoBytes.close()
    val database: DatabaseExport = Marshaller.fromProtobuf(databaseProto)
    // return database with correct name
    DatabaseExport(dbname.getOrElse(database.name), database.tables)
  }

  /**
   * Init database from the file. The data files do not exist, but the schema is loaded to the catalog.
   */
  def load(spark: SparkSession, path: String, dbname: Option[String] = None): Unit = {
    val database = getDatabase(spark, path, dbname)
    database.tables.foreach { table =>
      // The identifier is re-pointed at the returned database name, so an override passed as
      // dbname places every table there instead of in the database recorded in the file.
      val identifier = table.identifier.copy(database = Some(database.name))
      // No data files are exported, so every table gets this same location URI.
      val storage = CatalogStorageFormat.empty.copy(locationUri = Some(new URI("file:///tmp/a.parquet")))
      // Only entries with view text become views. Every other entry is registered as external,
      // whatever table type was saved.
      val tableType = if (table.viewText.isDefined) {
        CatalogTableType.VIEW
      } else {
        CatalogTableType.EXTERNAL
      }
      val fixedTable = table.copy(identifier = identifier,
        tableType = tableType, storage = storage)

      // ignoreIfExists is false, so an existing table with the same name throws and stops the
      // loop, leaving the tables created before it in the catalog.
      spark.sessionState.catalog.createTable(fixedTable, ignoreIfExists = false)
    }
  }
}
