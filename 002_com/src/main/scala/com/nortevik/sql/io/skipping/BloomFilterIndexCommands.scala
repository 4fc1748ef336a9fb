package com.nortevik.sql.io.skipping

import com.nortevik.sql.transaction.tahoe.{DeltaErrors, DeltaOperations, DeltaTableIdentifier}
import com.nortevik.sql.transaction.tahoe.commands.DeltaCommand

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{Metadata, MetadataBuilder, StructType}

/**
 * A command that changes which columns of a Delta table are indexed by Bloom Filters. The index
 * of a column lives in the metadata of its field in the table's schema (see
 * [[BloomFilterFileFormat.ENABLED]]), which the table's writers and readers take from the log; a
 * change is committed as a new metadata of the table.
 */
trait BloomFilterIndexCommand extends LeafRunnableCommand with DeltaCommand {

  def tableId: DeltaTableIdentifier

  /**
   * Commits the table's schema with the metadata of each column in `columns` (top-level names)
   * replaced by `update` of it, under `operationName`.
   */
  protected def updateColumns(
      sparkSession: SparkSession,
      operationName: String,
      columns: Seq[Seq[String]])(update: (Seq[String], Metadata) => Metadata): Seq[Row] = {
    val txn = startExistingTableTransaction(sparkSession, tableId)
    val resolver = sparkSession.sessionState.conf.resolver
    val schema = txn.metadata.schema
    columns.foreach { column =>
      if (column.length != 1 || !schema.exists(f => resolver(f.name, column.head))) {
        throw DeltaErrors.columnNotFoundException(column.mkString("."), tableId.toString)
      }
    }
    val updatedFields = schema.fields.toSeq.flatMap { field =>
      columns.find(c => resolver(field.name, c.head)).map { column =>
        field.copy(metadata = update(column, field.metadata))
      }
    }
    val newSchema = StructType(schema.fields.map { field =>
      updatedFields.find(_.name == field.name).getOrElse(field)
    })
    txn.commit(
      Seq(txn.metadata.copy(schemaString = newSchema.json)),
      DeltaOperations.UpdateColumnMetadata(operationName, updatedFields))
    Seq.empty[Row]
  }
}

/**
 * CREATE BLOOMFILTER INDEX ON TABLE table FOR COLUMNS(col OPTIONS (fpp=.., numItems=..), ..)
 * [OPTIONS (..)]: indexes each column, with the Bloom Filter parameters that its options give by
 * their short names, falling back to those that the statement's options give by their full names
 * and then to the defaults. Files written afterwards get an index of these columns.
 *
 * @param columnOptions each indexed column (by its name parts) with its options
 * @param tableOptions the options of the statement
 */
case class CreateBloomFilterIndex(
    tableId: DeltaTableIdentifier,
    columnOptions: Seq[(Seq[String], Map[String, String])],
    tableOptions: Map[String, String]) extends BloomFilterIndexCommand {

  import BloomFilterFileFormat._

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val tableParameters = Parameters.fromOptions(tableOptions)
    val options = columnOptions.toMap
    updateColumns(sparkSession, "CREATE BLOOMFILTER INDEX", columnOptions.map(_._1)) {
      (column, metadata) =>
        val parameters = Parameters.fromShortOptions(options(column), fallback = tableParameters)
        new MetadataBuilder()
          .withMetadata(metadata)
          .putBoolean(ENABLED.key, true)
          .putDouble(FPP.key, parameters.fpp)
          .putLong(NUM_ITEMS.key, parameters.numItemsPerFile)
          .putDouble(MAX_EXPECTED_FPP.key, parameters.maxExpectedFpp)
          .build()
    }
  }
}

/**
 * DROP BLOOMFILTER INDEX ON TABLE table FOR COLUMNS(col, ..): the columns are no longer indexed.
 * Index files already written stay, and are not read for these columns.
 */
case class DropBloomFilterIndex(
    tableId: DeltaTableIdentifier,
    columns: Seq[Seq[String]]) extends BloomFilterIndexCommand {

  override def run(sparkSession: SparkSession): Seq[Row] = {
    updateColumns(sparkSession, "DROP BLOOMFILTER INDEX", columns) { (_, metadata) =>
      val builder = new MetadataBuilder().withMetadata(metadata)
      BloomFilterFileFormat.CONFIGS.foreach(config => builder.remove(config.key))
      builder.build()
    }
  }
}
