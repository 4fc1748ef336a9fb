/*
 * Converts Spark write commands, Delta create and merge commands, and the catalog values they
 * carry to and from generated protobuf messages, with one marshaller object per type. Each toProto
 * fills a builder, passing nested values to sibling marshallers or to the shared
 * MarshallingContext, which also takes either ctx.secretsRedactor or ctx.noRedactor for each
 * string it writes. Each fromProto reads the same fields back into the same shape. Subtypes are
 * marked with a Tag field on write, and read dispatches on that tag. The round trip keeps
 * structure and schema rather than runnable detail: queries come back as LocalRelation over their
 * output attributes, file formats and file indexes as named placeholders, and table properties,
 * write options and create time are not kept.
 */
package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.{protobuf => pb}
import com.nortevik.sql.transaction.tahoe.commands._
import com.nortevik.sql.transaction.tahoe.files.TahoeFileIndex
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.{CatalogTableTypeEdge => CatalogTableType}
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.plans.logical.{LocalRelation, _}
import org.apache.spark.sql.execution.command.{CreateDataSourceTableAsSelectCommand, DataWritingCommand}
import org.apache.spark.sql.execution.datasources.InsertIntoHadoopFsRelationCommand
import org.apache.spark.sql.types.StructType

import scala.collection.JavaConverters._

/**
 * Maps each of Spark's four save modes to the protobuf enum value of the same name, and back.
 */
object SaveModeMarshaller {

  def toProto(saveMode: SaveMode, ctx: MarshallingContext): pb.SaveMode = {
    saveMode match {
      case SaveMode.Append => pb.SaveMode.APPEND
      case SaveMode.ErrorIfExists => pb.SaveMode.ERROR_IF_EXISTS
      case SaveMode.Ignore => pb.SaveMode.IGNORE
      case SaveMode.Overwrite => pb.SaveMode.OVERWRITE
    }
  }

  /**
   * The match has only the four known values, so any other protobuf value, such as one from a
   * newer enum, fails with a scala.MatchError rather than a MarshallingException.
   */
  def fromProto(saveMode: pb.SaveMode, ctx: MarshallingContext): SaveMode = {
    saveMode match {
      case pb.SaveMode.APPEND => SaveMode.Append
      case pb.SaveMode.ERROR_IF_EXISTS => SaveMode.ErrorIfExists
      case pb.SaveMode.IGNORE => SaveMode.Ignore
      case pb.SaveMode.OVERWRITE => SaveMode.Overwrite
    }
  }
}

/**
 * Writes a catalog table's identifier, type, storage, schema, provider, partition columns and
 * bucket spec. Table properties, owner, comment and create time are not written, so fromProto
 * leaves them at CatalogTable defaults, except createTime, which it sets to -1.
 */
object CatalogTableMarshaller extends Marshaller[CatalogTable, pb.CatalogTable] {
  override def toProto(table: CatalogTable,
                       ctx: MarshallingContext): pb.CatalogTable = {
    val bld = pb.CatalogTable.newBuilder()
    bld.setIdentifier(TableIdentifierMarshaller.toProto(table.identifier, ctx))
    writeTableType(table.tableType, bld)
    writeStorage(table.storage, bld.getStorageBuilder, ctx)
    bld.setSchema(ctx.toProto(table.schema))
    // The provider name is written without redaction, while partition column names go through
    // secretsRedactor, as column names do elsewhere in this file.
    table.provider.foreach(p => bld.setProvider(ctx.toProto(p)(ctx.noRedactor)))
    bld.addAllPartitionColumnNames(table
      .partitionColumnNames
      .map(c => ctx.toProto(c)(ctx.secretsRedactor))
      .asJava)
    table.bucketSpec.foreach(b => bld.setBucketSpec(BucketSpecMarshaller.toProto(b, ctx)))
    bld.build()
  }

  override def fromProto(b: pb.CatalogTable,
                         ctx: MarshallingContext): CatalogTable = {
    val identifier = TableIdentifierMarshaller.fromProto(b.getIdentifier, ctx)
    val tableType = readTableType(b.getTableType)
    val storage = readStorage(b.getStorage, ctx)
    // The stored schema must decode to a StructType; any other data type fails here with a
    // ClassCastException.
    val schema = ctx.fromProto(b.getSchema).asInstanceOf[StructType]
    val provider = when(b.hasProvider) {
      ctx.fromProto(b.getProvider)
    }
    // Partition column order follows the order of the repeated field, so the rebuilt table keeps
    // its original partition order.
    val partitionColumnNames = b.getPartitionColumnNamesList.asScala.map(ctx.fromProto(_))
    val bucketSpec = when(b.hasBucketSpec) {
      BucketSpecMarshaller.fromProto(b.getBucketSpec, ctx)
    }
    CatalogTable(
      identifier,
      tableType,
      storage,
      schema,
      provider,
      partitionColumnNames,
      bucketSpec,
      createTime = -1L)
  }

  /**
   * EXTERNAL, MANAGED, VIEW, MATERIALIZED_VIEW and STREAMING_TABLE have their own tag here. Every
   * other table type is written as UNDEFINED.
   */
  private def writeTableType(tableType: CatalogTableType,
                             bld: pb.CatalogTable.Builder): Unit = {
    tableType match {
      case CatalogTableType.EXTERNAL =>
        bld.setTableType(pb.CatalogTable.CatalogTableType.EXTERNAL)
      case CatalogTableType.MANAGED =>
        bld.setTableType(pb.CatalogTable.CatalogTableType.MANAGED)
      case CatalogTableType.VIEW =>
        bld.setTableType(pb.CatalogTable.CatalogTableType.VIEW)
      case CatalogTableType.MATERIALIZED_VIEW =>
        bld.setTableType(pb.CatalogTable.CatalogTableType.MATERIALIZED_VIEW)
      case CatalogTableType.STREAMING_TABLE =>
        bld.setTableType(pb.CatalogTable.CatalogTableType.STREAMING_TABLE)
      // UNDEFINED is written for any type outside the five, and readTableType has no case for it.
      // Such a table therefore serializes but fails with MarshallingException when it is read
      // back.
      case _ =>
        bld.setTableType(pb.CatalogTable.CatalogTableType.UNDEFINED)
    }
  }

  private def readTableType(tableType: pb.CatalogTable.CatalogTableType): CatalogTableType = {
    tableType match {
      case pb.CatalogTable.CatalogTableType.EXTERNAL => CatalogTableType.EXTERNAL
      case pb.CatalogTable.CatalogTableType.MANAGED => CatalogTableType.MANAGED
      case pb.CatalogTable.CatalogTableType.VIEW => CatalogTableType.VIEW
      case pb.CatalogTable.CatalogTableType.MATERIALIZED_VIEW => CatalogTableType.MATERIALIZED_VIEW
      case pb.CatalogTable.CatalogTableType.STREAMING_TABLE => CatalogTableType.STREAMING_TABLE
      // Reached by UNDEFINED or any unlisted tag; the message includes the protobuf value so the
      // failing type can be seen.
      case other => throw new MarshallingException(s"Unknown CatalogTableType: $other")
    }

  }

  private def writeStorage(storage: CatalogStorageFormat,
                           bld: pb.CatalogTable.CatalogStorageFormat.Builder,
                           ctx: MarshallingContext): Unit = {
    // Only the location goes through secretsRedactor. Input format, output format and serde are
    // class names and are written as they are.
    storage.locationUri.foreach { l =>
      bld.setLocationUri(ctx.toProto(l.toString)(ctx.secretsRedactor))
    }
    storage.inputFormat.foreach { i =>
      bld.setInputFormat(ctx.toProto(i)(ctx.noRedactor))
    }
    storage.outputFormat.foreach { i =>
      bld.setOutputFormat(ctx.toProto(i)(ctx.noRedactor))
    }
    storage.serde.foreach { i =>
      bld.setSerde(ctx.toProto(i)(ctx.noRedactor))
    }
    // compressed is always set, even when false. Storage properties are never written, which is
    // why readStorage fills them with Map.empty.
    bld.setCompressed(storage.compressed)
  }

  private def readStorage(storage: pb.CatalogTable.CatalogStorageFormat,
                          ctx: MarshallingContext): CatalogStorageFormat = {
    CatalogStorageFormat(
      locationUri = when(storage.hasLocationUri) {
        // The URI is rebuilt from the stored string via toRedactedPath and toUri, so it reflects
        // whatever text was written, including any redaction applied on write.
        toRedactedPath(ctx.fromProto(storage.getLocationUri)).toUri
      },
      inputFormat = when(storage.hasInputFormat) {
        ctx.fromProto(storage.getInputFormat)
      },
      outputFormat = when(storage.hasOutputFormat) {
        ctx.fromProto(storage.getOutputFormat)
      },
      serde = when(storage.hasSerde) {
        ctx.fromProto(storage.getSerde)
      },
      compressed = storage.getCompressed,
      properties = Map.empty
    )
  }
}

/**
 * Copies numBuckets as it is and both column lists in order, each name passing through
 * secretsRedactor.
 */
object BucketSpecMarshaller extends Marshaller[BucketSpec, pb.BucketSpec] {
  override def toProto(bucket: BucketSpec,
                       ctx: MarshallingContext): pb.BucketSpec = {
    val bld = pb.BucketSpec.newBuilder()
    bld.setNumBuckets(bucket.numBuckets)
    bld.addAllBucketColumnNames(bucket
      .bucketColumnNames.map(ctx.toProto(_)(ctx.secretsRedactor)).asJava)
    bld.addAllSortColumnNames(bucket
      .sortColumnNames.map(ctx.toProto(_)(ctx.secretsRedactor)).asJava)
    bld.build()
  }

  override def fromProto(b: pb.BucketSpec,
                         ctx: MarshallingContext): BucketSpec = {
    // BucketSpec is built positionally: bucket count, then bucket columns, then sort columns, the
    // same order toProto writes them.
    BucketSpec(
      b.getNumBuckets,
      b.getBucketColumnNamesList.asScala.map(ctx.fromProto(_)),
      b.getSortColumnNamesList.asScala.map(ctx.fromProto(_)))
  }
}

/**
 * Only InsertIntoHadoopFsRelationCommand gets a full encoding. Every other DataWritingCommand is
 * reduced to the UNKNOWN form, which keeps its node name, output attributes and column names.
 */
object DataWritingCommandMarshaller extends Marshaller[DataWritingCommand, pb.DataWritingCommand] {
  override def toProto(dwc: DataWritingCommand,
                       ctx: MarshallingContext): pb.DataWritingCommand = {
    val dwcBuilder = pb.DataWritingCommand.newBuilder()
    dwc match {
      case insertCommand: InsertIntoHadoopFsRelationCommand =>
        dwcBuilder.setTag(pb.DataWritingCommand.Tag.INSERT_INTO_HADOOP_FS_RELATION_COMMAND)
        dwcBuilder.setInsertIntoHadoopFsRelationCommand(
          InsertIntoHadoopFsRelationCommandMarshaller.toProto(insertCommand, ctx))
      case otherCommand =>
        dwcBuilder.setTag(pb.DataWritingCommand.Tag.UNKNOWN)
        dwcBuilder.setUnknownDataWritingCommand(
          UnknownDataWritingCommandMarshaller.toProto(otherCommand, ctx))
    }
    dwcBuilder.build()
  }

  override def fromProto(b: pb.DataWritingCommand,
                         ctx: MarshallingContext): DataWritingCommand = {
    b.getTag match {
      case pb.DataWritingCommand.Tag.INSERT_INTO_HADOOP_FS_RELATION_COMMAND =>
        val cmd = b.getInsertIntoHadoopFsRelationCommand
        InsertIntoHadoopFsRelationCommandMarshaller.fromProto(cmd, ctx)
      case pb.DataWritingCommand.Tag.UNKNOWN =>
        val cmd = b.getUnknownDataWritingCommand
        UnknownDataWritingCommandMarshaller.fromProto(cmd, ctx)
      // Any tag besides the two written by toProto, including a default or unset value, fails with
      // MarshallingException.
      case other =>
        throw new MarshallingException(s"Undefined DataWritingCommand: $other")

    }
  }
}

/**
 * The CTAS query is not kept as a plan. Only its output attributes, renamed to the command's
 * output column names, are stored, and read rebuilds the query as a LocalRelation over them.
 */
object CreateDataSourceTableAsSelectCommandMarshaller
  extends Marshaller[CreateDataSourceTableAsSelectCommand, pb.CreateDataSourceTableAsSelectCommand] {
  override def toProto(cmd: CreateDataSourceTableAsSelectCommand,
                       ctx: MarshallingContext): pb.CreateDataSourceTableAsSelectCommand = {
    val bld = com.nortevik.sql.serialization.protobuf.CreateDataSourceTableAsSelectCommand
      .newBuilder()
    bld.setCatalogTable(CatalogTableMarshaller.toProto(cmd.table, ctx))
    bld.setSaveMode(SaveModeMarshaller.toProto(cmd.mode, ctx))

    // Pairs query.output with outputColumnNames by position and renames each attribute. For
    // example, output a#1, b#2 with names x, y is stored as x#1, y#2.
    val outputCols = DataWritingCommand.logicalPlanOutputWithNames(cmd.query, cmd.outputColumnNames)
    bld.addAllOutputColumns(outputCols.map(ctx.toProto(_)).asJava)
    bld.build()
  }

  override def fromProto(b: pb.CreateDataSourceTableAsSelectCommand,
                         ctx: MarshallingContext): CreateDataSourceTableAsSelectCommand = {
    // Each stored expression must decode to an Attribute, or the cast fails. The column names are
    // read back from the attribute names, so x#1, y#2 gives names x, y and a LocalRelation(x#1,
    // y#2) as the query.
    val outputColumns = b.getOutputColumnsList.asScala.map(ctx.fromProto(_).asInstanceOf[Attribute])
    val queryOutput = outputColumns
    val outputColumnNames = outputColumns.map(_.name)
    CreateDataSourceTableAsSelectCommand(
      CatalogTableMarshaller.fromProto(b.getCatalogTable(), ctx),
      SaveModeMarshaller.fromProto(b.getSaveMode(), ctx),
      LocalRelation(queryOutput),
      outputColumnNames
    )
  }
}

/**
 * Encodes a string map as a list of key and value entries, running both keys and values through
 * secretsRedactor.
 */
object StringMapMarshaller {
  def toProto(m: Map[String, String],
              ctx: MarshallingContext): pb.StringMap = {
    val bld = pb.StringMap.newBuilder()
    // Entry order follows the Scala Map's iteration order, which is not insertion order for larger
    // maps, so the repeated field's order is not meaningful.
    bld.addAllEntries(m.map { case (key, value) =>
      pb.StringMapEntry.newBuilder()
        .setKey(ctx.toProto(key)(ctx.secretsRedactor))
        .setValue(ctx.toProto(value)(ctx.secretsRedactor))
        .build()
    }.toSeq.asJava)
    bld.build()
  }

  def fromProto(m: pb.StringMap,
                ctx: MarshallingContext): Map[String, String] = {
    // toMap keeps the last entry when a key repeats, so duplicate keys in the message collapse to
    // one value.
    m.getEntriesList.asScala.map { e =>
      ctx.fromProto(e.getKey) -> ctx.fromProto(e.getValue)
    }.toMap
  }
}

/**
 * Encodes an insert into a file-based relation. The file format is reduced to its class name, the
 * query to its output attributes, and write options are dropped.
 */
object InsertIntoHadoopFsRelationCommandMarshaller extends
  Marshaller[InsertIntoHadoopFsRelationCommand, pb.InsertIntoHadoopFsRelationCommand] {
  override def toProto(cmd: InsertIntoHadoopFsRelationCommand,
                       ctx: MarshallingContext):
  pb.InsertIntoHadoopFsRelationCommand = {
    val bld = pb.InsertIntoHadoopFsRelationCommand.newBuilder()
    // The output path is written as a string through secretsRedactor, and read back through
    // toRedactedPath.
    bld.setOutputPath(ctx.toProto(cmd.outputPath.toString)(ctx.secretsRedactor))
    bld.setStaticPartitions(StringMapMarshaller.toProto(cmd.staticPartitions, ctx))
    bld.setIfPartitionNotExists(cmd.ifPartitionNotExists)
    bld.addAllPartitionColumns(cmd.partitionColumns.map(ctx.toProto(_)).asJava)
    cmd.bucketSpec.foreach(b => bld.setBucketSpec(BucketSpecMarshaller.toProto(b, ctx)))
    // Only the simple class name of the file format is kept. fromProto wraps that name in
    // UnknownFileFormat instead of rebuilding the real format.
    bld.setFileFormatName(ctx.toProto(cmd.fileFormat.getClass.getSimpleName)(ctx.noRedactor))
    // outputColumns are the attributes already named as the output columns. fromProto reads the
    // names back from these attributes, as the CTAS marshaller does.
    bld.addAllOutputColumns(cmd.outputColumns.map(ctx.toProto(_)).asJava)
    bld.setMode(SaveModeMarshaller.toProto(cmd.mode, ctx))
    cmd.catalogTable.foreach(t => bld.setCatalogTable(CatalogTableMarshaller.toProto(t, ctx)))
    cmd.fileIndex.foreach(f => bld.setFileIndex(FallbackFileIndexMarshaller.toProto(f, ctx)))
    bld.build()
  }

  override def fromProto(b: pb.InsertIntoHadoopFsRelationCommand,
                         ctx: MarshallingContext):
  InsertIntoHadoopFsRelationCommand = {
    val outputColumns = b.getOutputColumnsList.asScala.map(ctx.fromProto(_)
      .asInstanceOf[Attribute])
    val queryOutput = outputColumns
    val outputColumnNames = outputColumns.map(_.name)
    InsertIntoHadoopFsRelationCommand(
      outputPath = toRedactedPath(ctx.fromProto(b.getOutputPath)),
      staticPartitions = StringMapMarshaller.fromProto(b.getStaticPartitions, ctx),
      ifPartitionNotExists = b.getIfPartitionNotExists,
      partitionColumns = b
        .getPartitionColumnsList.asScala.map(ctx.fromProto(_).asInstanceOf[Attribute]),
      bucketSpec = when(b.hasBucketSpec) {
        BucketSpecMarshaller.fromProto(b.getBucketSpec, ctx)
      },
      fileFormat = UnknownFileFormat(ctx.fromProto(b.getFileFormatName)),
      options = Map.empty,
      query = LocalRelation(queryOutput),
      mode = SaveModeMarshaller.fromProto(b.getMode, ctx),
      catalogTable = when(b.hasCatalogTable) {
        CatalogTableMarshaller.fromProto(b.getCatalogTable, ctx)
      },
      fileIndex = when(b.hasFileIndex) {
        FallbackFileIndexMarshaller.fromProto(b.getFileIndex, ctx)
      },
      outputColumnNames = outputColumnNames
    )
  }
}

/**
 * Fallback for any DataWritingCommand without its own encoding. It keeps the node name, the
 * query's output attributes and the output column names, and reads them into an
 * UnknownDataWritingCommand.
 */
object UnknownDataWritingCommandMarshaller
  extends Marshaller[DataWritingCommand, pb.UnknownDataWritingCommand] {
  override def toProto(cmd: DataWritingCommand,
                       ctx: MarshallingContext): pb.UnknownDataWritingCommand = {
    val bld = pb.UnknownDataWritingCommand.newBuilder()
    bld.setNodeName(ctx.toProto(cmd.nodeName)(ctx.noRedactor))
    // Unlike the CTAS and insert marshallers, the attributes are written as the query produces
    // them, and the column names are stored as a separate list, so renamed columns keep both
    // spellings.
    bld.addAllQueryOutput(cmd.query.output.map(ctx.toProto(_)).asJava)
    bld.addAllOutputColumnNames(cmd.outputColumnNames.map(ctx.toProto(_)(ctx.secretsRedactor)).asJava)
    bld.build()
  }

  override def fromProto(b: pb.UnknownDataWritingCommand,
                         ctx: MarshallingContext): DataWritingCommand = {
    val queryOutput = b
      .getQueryOutputList
      .asScala
      .map(ctx.fromProto(_).asInstanceOf[Attribute])
    val outputColumnNames = b.getOutputColumnNamesList.asScala.map(ctx.fromProto(_))
    UnknownDataWritingCommand(ctx.fromProto(b.getNodeName), queryOutput, outputColumnNames)
  }
}

/**
 * Round-trips a Delta table creation: target table, optional existing table, save mode, optional
 * query, the by-path flag and output attributes.
 */
object CreateDeltaTableCommandMarshaller
  extends Marshaller[CreateDeltaTableCommand, pb.CreateDeltaTableCommand] {
  override def toProto(cmd: CreateDeltaTableCommand,
                       ctx: MarshallingContext): pb.CreateDeltaTableCommand = {
    val bld = pb.CreateDeltaTableCommand.newBuilder()
    bld.setTable(CatalogTableMarshaller.toProto(cmd.table, ctx))
    cmd.existingTableOpt.foreach(e => bld.setExistingTableOpt(CatalogTableMarshaller.toProto(e, ctx)))
    bld.setMode(SaveModeMarshaller.toProto(cmd.mode, ctx))
    // The query is optional and is encoded with FallbackLogicalPlanMarshaller, so its fidelity
    // depends on that marshaller.
    cmd.query.foreach(q => bld.setQuery(FallbackLogicalPlanMarshaller.toProto(q, ctx)))
    bld.setTableByPath(cmd.tableByPath)
    bld.addAllOutput(cmd.output.map(ctx.toProto(_)).asJava)
    bld.build()
  }

  override def fromProto(b: pb.CreateDeltaTableCommand,
                         ctx: MarshallingContext): CreateDeltaTableCommand = {
    val table = CatalogTableMarshaller.fromProto(b.getTable, ctx)
    val existingTableOpt = when(b.hasExistingTableOpt) {
      CatalogTableMarshaller.fromProto(b.getExistingTableOpt, ctx)
    }
    val mode = SaveModeMarshaller.fromProto(b.getMode, ctx)
    val query = when(b.hasQuery()) {
      FallbackLogicalPlanMarshaller.fromProto(b.getQuery, ctx)
    }
    val tableByPath = b.getTableByPath
    // Each output entry must decode to an Attribute, or the cast fails with ClassCastException.
    val output = b.getOutputList.asScala.map(ctx.fromProto(_).asInstanceOf[Attribute])
    CreateDeltaTableCommand(
      table,
      existingTableOpt,
      mode,
      query,
      tableByPath = tableByPath,
      output = output)
  }
}

/**
 * Encodes one MERGE clause as an optional condition, a list of actions and a tag for its concrete
 * kind. fromProto rebuilds the kind from the tag.
 */
object DeltaMergeIntoClauseMarshaller
  extends Marshaller[DeltaMergeIntoClause, pb.DeltaMergeIntoClause] {
  override def toProto(clause: DeltaMergeIntoClause,
                       ctx: MarshallingContext): pb.DeltaMergeIntoClause = {
    val bld = pb.DeltaMergeIntoClause.newBuilder()
    // Condition and actions are written for every clause kind, including delete clauses, whose
    // actions are ignored on read.
    clause.condition.foreach(c => bld.setCondition(ctx.toProto(c)))
    bld.addAllActions(clause.actions.map(a => ctx.toProto(a)).asJava)
    clause match {
      case _: DeltaMergeIntoNotMatchedInsertClause =>
        bld.setTag(pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_NOT_MATCHED_INSERT_CLAUSE)
      case _: DeltaMergeIntoMatchedUpdateClause =>
        bld.setTag(pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_MATCHED_UPDATE_CLAUSE)
      case _: DeltaMergeIntoMatchedDeleteClause =>
        bld.setTag(pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_MATCHED_DELETE_CLAUSE)
      case _: DeltaMergeIntoNotMatchedBySourceUpdateClause =>
        bld.setTag(pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_NOT_MATCHED_BY_SOURCE_UPDATE_CLAUSE)
      case _: DeltaMergeIntoNotMatchedBySourceDeleteClause =>
        bld.setTag(pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_NOT_MATCHED_BY_SOURCE_DELETE_CLAUSE)
      case _ =>
        // A clause of any other kind is tagged UNKNOWN. fromProto has no case for UNKNOWN, so such
        // a clause cannot be read back.
        bld.setTag(pb.DeltaMergeIntoClause.Tag.UNKNOWN)
    }
    bld.build()
  }

  override def fromProto(b: pb.DeltaMergeIntoClause,
                         ctx: MarshallingContext): DeltaMergeIntoClause = {
    val condition = when(b.hasCondition) { ctx.fromProto(b.getCondition) }
    val actions = b.getActionsList.asScala.map(a => ctx.fromProto(a))
    b.getTag match {
      case pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_NOT_MATCHED_INSERT_CLAUSE =>
        DeltaMergeIntoNotMatchedInsertClause(condition, actions)
      case pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_MATCHED_UPDATE_CLAUSE =>
        DeltaMergeIntoMatchedUpdateClause(condition, actions)
      case pb.DeltaMergeIntoClause.Tag.DELTA_MERGE_INTO_MATCHED_DELETE_CLAUSE =>
        // Delete clauses take only the condition; any actions decoded above are discarded.
        DeltaMergeIntoMatchedDeleteClause(condition)
      case pb.DeltaMergeIntoClause
        .Tag.DELTA_MERGE_INTO_NOT_MATCHED_BY_SOURCE_UPDATE_CLAUSE =>
        DeltaMergeIntoNotMatchedBySourceUpdateClause(condition, actions)
      case pb.DeltaMergeIntoClause
        .Tag.DELTA_MERGE_INTO_NOT_MATCHED_BY_SOURCE_DELETE_CLAUSE =>
        DeltaMergeIntoNotMatchedBySourceDeleteClause(condition)
      case other =>
        // Covers UNKNOWN and any unlisted tag, failing with MarshallingException.
        throw new MarshallingException(s"Unknown DeltaMergeIntoClause: $other")
    }
  }
}

/**
 * Stores any TahoeFileIndex only as its class name and path. Reading yields an
 * UnknownTahoeFileIndex carrying those two values.
 */
object TahoeFileIndexMarshaller extends Marshaller[TahoeFileIndex, pb.TahoeFileIndex] {

  override def toProto(index: TahoeFileIndex,
                       ctx: MarshallingContext): pb.TahoeFileIndex = {
    val bld = pb.TahoeFileIndex.newBuilder()
    // The tag is UNKNOWN for every index type; no concrete index is encoded in full.
    bld.setTag(pb.TahoeFileIndex.Tag.UNKNOWN)
    bld.getUnknownTahoeFileIndexBuilder.setName(
      ctx.toProto(index.getClass.getSimpleName)(ctx.noRedactor))
    // The path goes through secretsRedactor; the class name is written as it is.
    bld.getUnknownTahoeFileIndexBuilder.setPath(ctx.toProto(index.path.toString)(ctx.secretsRedactor))
    bld.build()
  }

  override def fromProto(b: pb.TahoeFileIndex,
                         ctx: MarshallingContext): TahoeFileIndex = {
    // The value bound to path is the whole rebuilt index, not a path. Its two middle constructor
    // arguments are null because the message holds nothing to fill them.
    val path
    = b.getTag match {
      case pb.TahoeFileIndex.Tag.UNKNOWN =>
        UnknownTahoeFileIndex(
          name = ctx.fromProto(b.getUnknownTahoeFileIndex.getName),
          null, // scalastyle:ignore nullValidation
          null, // scalastyle:ignore nullValidation
          path = toRedactedPath(ctx.fromProto(b.getUnknownTahoeFileIndex.getPath)))
      case other =>
        throw new MarshallingException(s"Undefined TahoeFileIndex: $other")
    }
    path
  }

}

/**
 * Encodes a MERGE command as source and target plans, target file index, join condition, the three
 * clause lists and an optional migrated schema.
 */
object MergeIntoCommandEdgeMarshaller extends Marshaller[MergeIntoCommandEdge,
  pb.MergeIntoCommandEdge] {
  override def toProto(cmd: MergeIntoCommandEdge,
                       ctx: MarshallingContext): pb.MergeIntoCommandEdge = {
    val bld = pb.MergeIntoCommandEdge.newBuilder()
    bld.setSource(FallbackLogicalPlanMarshaller.toProto(cmd.source, ctx))
    bld.setTarget(FallbackLogicalPlanMarshaller.toProto(cmd.target, ctx))
    bld.setTargetFileIndex(TahoeFileIndexMarshaller.toProto(cmd.targetFileIndex, ctx))
    bld.setCondition(ctx.toProto(cmd.condition))
    // Each clause list keeps its order, and clauses are written through
    // DeltaMergeIntoClauseMarshaller with their kind tags.
    bld.addAllMatchedClauses(
      cmd.matchedClauses.map(m => DeltaMergeIntoClauseMarshaller.toProto(m, ctx)).asJava)
    bld.addAllNotMatchedClauses(
      cmd.notMatchedClauses.map(nm => DeltaMergeIntoClauseMarshaller.toProto(nm, ctx)).asJava)
    bld.addAllNotMatchedBySourceClauses(cmd
      .notMatchedBySourceClauses.map(nm => DeltaMergeIntoClauseMarshaller.toProto(nm, ctx)).asJava)
    cmd.migratedSchema.foreach(m => bld.setMigratedSchema(ctx.toProto(m)))
    bld.build()
  }

  override def fromProto(b: pb.MergeIntoCommandEdge,
                         ctx: MarshallingContext): MergeIntoCommandEdge = {
    // Each decoded clause is cast to the kind its list expects, matched, not matched or not
    // matched by source. A clause of the wrong kind in a list fails with ClassCastException.
    val matched = b
      .getMatchedClausesList
      .asScala
      .map(DeltaMergeIntoClauseMarshaller.fromProto(_, ctx).asInstanceOf[DeltaMergeIntoMatchedClause])
    val notMatched = b
      .getNotMatchedClausesList
      .asScala
      .map(DeltaMergeIntoClauseMarshaller.fromProto(_, ctx).asInstanceOf[DeltaMergeIntoNotMatchedClause])
    val notMatchedBySource = b
      .getNotMatchedBySourceClausesList
      .asScala
      .map(DeltaMergeIntoClauseMarshaller
        .fromProto(_, ctx)
        .asInstanceOf[DeltaMergeIntoNotMatchedBySourceClause])
    MergeIntoCommandEdge(
      FallbackLogicalPlanMarshaller.fromProto(b.getSource, ctx),
      FallbackLogicalPlanMarshaller.fromProto(b.getTarget, ctx),
      TahoeFileIndexMarshaller.fromProto(b.getTargetFileIndex, ctx),
      ctx.fromProto(b.getCondition),
      matched,
      notMatched,
      notMatchedBySource,
      when(b.hasMigratedSchema) {
        // The migrated schema is present only if it was set on write, and it must decode to a
        // StructType.
        ctx.fromProto(b.getMigratedSchema).asInstanceOf[StructType]
      })
  }
}
