/*
 * All tests share one marshalling context with plan compression on and literal logging off. One
 * test takes a real insert from a session: it runs an INSERT, pulls the
 * InsertIntoHadoopFsRelationCommand out of the CommandResult, converts it to proto, reparses the
 * bytes and compares the fields that are kept. The others round-trip an unmapped write command,
 * every SaveMode and catalog tables, including one of UNDEFINED type that must fail.
 */
package com.nortevik.sql.serialization.marshalling

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.catalog.{CatalogStorageFormat, CatalogTable}
import org.apache.spark.sql.catalyst.catalog.{CatalogTableTypeEdge => CatalogTableType}
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.catalyst.plans.logical.CommandResult
import org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand
import org.apache.spark.sql.types.{LongType, StructType}

/**
 * Write commands go to their proto message and back: an insert into a file table in full, any
 * other write by its name and output.
 */
class CommandMarshallersSuite {

  private val ctx =
    new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = false)

  @Test
  def anInsertOfASessionRoundTrips(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    spark.sql("CREATE TABLE cmd_marshal_t (id BIGINT, p INT) USING parquet PARTITIONED BY (p)")
    try {
      // commandExecuted holds the INSERT already run and wrapped in a CommandResult, whose
      // commandLogicalPlan is the insert node.
      val insert = spark.sql("INSERT INTO cmd_marshal_t SELECT 1, 2").queryExecution
        .commandExecuted.asInstanceOf[CommandResult].commandLogicalPlan
        .asInstanceOf[InsertIntoHadoopFsRelationCommand]
      val proto = DataWritingCommandMarshaller.toProto(insert, ctx)
      assertEquals(protobuf.DataWritingCommand.Tag.INSERT_INTO_HADOOP_FS_RELATION_COMMAND,
        proto.getTag)

      // Reparsing from the serialized bytes checks the message survives serialization, not just
      // the in-memory builder.
      val back = DataWritingCommandMarshaller.fromProto(
        protobuf.DataWritingCommand.parseFrom(proto.toByteArray), ctx)
        .asInstanceOf[InsertIntoHadoopFsRelationCommand]
      assertEquals(insert.outputPath, back.outputPath)
      // The file format comes back as a placeholder named by the format's class name, not as a
      // working Parquet format.
      assertEquals(UnknownFileFormat("ParquetFileFormat"), back.fileFormat)
      assertEquals(SaveMode.Append, back.mode)
      assertEquals(insert.outputColumnNames, back.outputColumnNames)
      assertEquals(insert.partitionColumns.map(_.name), back.partitionColumns.map(_.name))
      val table = back.catalogTable.get
      assertEquals(insert.catalogTable.get.identifier, table.identifier)
      assertEquals(insert.catalogTable.get.tableType, table.tableType)
      assertEquals(insert.catalogTable.get.schema, table.schema)
      assertEquals(Seq("p"), table.partitionColumnNames)
      assertEquals(insert.fileIndex.map(_.rootPaths), back.fileIndex.map(_.rootPaths))
    } finally {
      // Dropping in finally keeps a failed assertion from leaving the table in the shared session.
      spark.sql("DROP TABLE cmd_marshal_t")
    }
  }

  @Test
  def otherWritesKeepTheirNameAndOutput(): Unit = {
    val output = Seq(AttributeReference("a", LongType)())
    val proto = DataWritingCommandMarshaller.toProto(
      UnknownDataWritingCommand("SomeWrite", output, Seq("b")), ctx)
    assertEquals(protobuf.DataWritingCommand.Tag.UNKNOWN, proto.getTag)
    assertEquals(UnknownDataWritingCommand("SomeWrite", output, Seq("b")),
      DataWritingCommandMarshaller.fromProto(proto, ctx))
  }

  @Test
  def saveModesMapOneToOne(): Unit = {
    // Every SaveMode value must come back as itself after going to proto.
    SaveMode.values.foreach { mode =>
      assertEquals(mode, SaveModeMarshaller.fromProto(SaveModeMarshaller.toProto(mode, ctx), ctx))
    }
  }

  @Test
  def aTableOfUndefinedTypeIsRefused(): Unit = {
    // The message carries only an identifier and the UNDEFINED table type, which fromProto rejects
    // with a MarshallingException.
    val proto = protobuf.CatalogTable.newBuilder()
      .setIdentifier(TableIdentifierMarshaller.toProto(TableIdentifier("t"), ctx))
      .setTableType(protobuf.CatalogTable.CatalogTableType.UNDEFINED)
      .build()
    assertThrows(classOf[MarshallingException],
      () => CatalogTableMarshaller.fromProto(proto, ctx))
  }

  @Test
  def aMaterializedViewKeepsItsType(): Unit = {
    // The MATERIALIZED_VIEW type of the extended table-type enum must come back as itself, not as
    // some other type.
    val view = CatalogTable(TableIdentifier("mv", Some("db")), CatalogTableType.MATERIALIZED_VIEW,
      CatalogStorageFormat.empty, new StructType().add("a", LongType))
    val back = CatalogTableMarshaller.fromProto(CatalogTableMarshaller.toProto(view, ctx), ctx)
    assertEquals(CatalogTableType.MATERIALIZED_VIEW, back.tableType)
  }
}
