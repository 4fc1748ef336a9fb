/*
 * Decides whether a Spark logical plan reads or writes only through data sources named in a
 * caller-supplied whitelist, and throws an AnalysisException when it does not. The read and write
 * checks each walk the plan and its subqueries with collectWithSubqueries, mapping each recognized
 * relation or write command to true (allowed) or false. A violation is reported when any false
 * appears; nodes that no case matches add nothing. Sources are matched by type, by fully qualified
 * class name, by JDBC dialect or by registered short name, against whitelist entries lower-cased
 * once per walk.
 */
package com.nortevik.sql.execution.datasources

import java.util.Locale

import com.nortevik.sql.StreamingTableWrite
import com.nortevik.sql.io.skipping.BloomFilterFileFormat
import com.nortevik.sql.rocksdb.RocksDBUnsafeTable
import com.nortevik.sql.transaction.tahoe.catalog.DeltaTableV2
import com.nortevik.sql.transaction.tahoe.commands.WriteIntoDeltaCommand
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader._
import com.nortevik.sql.transaction.tahoe.sources.DeltaDataSource
import org.apache.spark.sql.{AnalysisException, SparkSession}
import org.apache.spark.sql.catalyst.analysis.NamedRelation
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.plans.logical.{LogicalPlan, V2WriteCommand}
import org.apache.spark.sql.connector.catalog.Table
import org.apache.spark.sql.execution.command._
import org.apache.spark.sql.execution.command.CreateTableLikeCommandEdge._
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.execution.datasources.jdbc.{MysqlRelationProvider, PostgresqlRelationProvider, SqlServerRelationProvider}
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelation
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.JDBCRelationEdgeOps
import org.apache.spark.sql.execution.datasources.parquet.ParquetFileFormat
import org.apache.spark.sql.execution.datasources.text.TextFileFormat
import org.apache.spark.sql.execution.datasources.v2._
import org.apache.spark.sql.execution.datasources.v2.unitycatalog.UnityCatalogTableV2
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.jdbc.JdbcDialectEdge.{MsSqlServerDialect, MySQLDialect, PostgresDialect}
import org.apache.spark.sql.sources.DataSourceRegister

/**
 * Used to fail unsupported data sources.
 */
object DataSourceGateway {
  /**
   * Entry point that turns a detected violation into an error; the message lists the whitelist as
   * given, e.g. Seq("delta", "parquet") becomes "delta, parquet".
   */
  def checkUnsupportedDataSource(plan: LogicalPlan, whitelist: Seq[String]): Unit = {
    if (containsUnsupportedDataSource(plan, whitelist)) {
      throw new AnalysisException(
        errorClass = "_LEGACY_ERROR_TEMP_DBR_0217", messageParameters = Map("whitelist" ->
      s"""${whitelist.mkString(", ")}"""))
    }
  }

  /**
   * Used to check unsupported DSv1 Datasources.
   * One caveat is the check on FileFormat for V1 Write Command. Since we cannot instantiate an
   * instance for `FileFormat`, we have to rely on the "shortname" for the check.
   */
  def containsUnsupportedDataSource(plan: LogicalPlan, whitelist: Seq[String]): Boolean = {
    // Short-circuits, so the write walk runs only when the read walk finds nothing; the read walk
    // may itself throw for a Hive table, and the write walk uses its default
    // perfPackEnabledCreation = false.
    containsUnsupportedDataSourceRead(plan, whitelist) ||
      containsUnsupportedDataSourceWrite(plan, whitelist)
  }

  private def containsUnsupportedDataSourceRead(
    plan: LogicalPlan,
    whitelist: Seq[String]): Boolean = {
    // Lower-cased once so every comparison below is case-insensitive; e.g. a whitelist entry
    // "Delta" matches the "delta" checks.
    val whitelistInLowerCase = whitelist.map(_.toLowerCase(Locale.ROOT))
    // The partial function yields a Boolean only for matched nodes; an empty result means nothing
    // was checked and counts as no violation.
    val results = plan.collectWithSubqueries {

      // Must stay ahead of the general HadoopFsRelation case, otherwise this format would be
      // judged by the Parquet rule instead of being accepted outright.
      case LogicalRelation(
          HadoopFsRelation(_, _, _, _, f, _), _, _, _)
        if f.getClass.getName == "com.nortevik.spark.redshift.RedshiftFileFormat" =>
        // Redshift's format extends ParquetFileFormat; it is always accepted here.
        true

      // Any other file-backed relation is judged by its FileFormat, as in
      // isFileFormatSupportedForRead.
      case LogicalRelation(HadoopFsRelation(_, _, _, _, f, _), _, _, _) =>
        isFileFormatSupportedForRead(f, whitelistInLowerCase)

      case LogicalRelation(t, _, _, _) if t.isInstanceOf[DeltaCDFRelation] =>
        whitelistInLowerCase.contains("delta")

      // Matched by exact class name, so a subclass of this relation falls through to the catch-all
      // LogicalRelation case and is rejected.
      case LogicalRelation(r, _, _, _)
        if r.getClass.getName == "net.snowflake.spark.snowflake.SnowflakeRelation" =>
        whitelistInLowerCase.contains("snowflake")

      case LogicalRelation(r, _, _, _)
        if r.getClass.getName == "com.nortevik.spark.redshift.RedshiftRelation" =>
        whitelistInLowerCase.contains("redshift")

      case LogicalRelation(r, _, _, _)
        if r.getClass.getName == "com.nortevik.spark.sqldw.SqlDWRelation" =>
        whitelistInLowerCase.contains("sqldw")

      // A JDBC relation passes only when its dialect is one of three known ones and the matching
      // name ("mysql", "postgresql", "sqlserver") is whitelisted; any other dialect is rejected.
      case LogicalRelation(r: JDBCRelation, _, _, _) =>
        r.getJdbcDialect() match {
          case MySQLDialect if whitelistInLowerCase.contains("mysql") => true
          case PostgresDialect if whitelistInLowerCase.contains("postgresql") => true
          case MsSqlServerDialect if whitelistInLowerCase.contains("sqlserver") => true
          case _ => false
        }
      // Catch-all for every other DSv1 relation; it must follow the specific LogicalRelation cases
      // above.
      case _: LogicalRelation => false
      // A V2 relation with a null table matches no case and so adds no result.
      case d: DataSourceV2Relation if d.table != null =>
        isV2TableSupported(d.table, whitelistInLowerCase)
      // Hive tables are judged by serde and input/output formats, not by the whitelist; all three
      // must be present.
      case m: HiveTableRelation =>
        val format = m.tableMeta.storage
        val isSupported = format != null &&
          ((format.inputFormat, format.outputFormat, format.serde) match {
            case (Some(inputFormat), Some(outputFormat), Some(serde)) =>
              isSerdeAllowed(serde, inputFormat, outputFormat)
            case _ =>
              false
          })
        // Throwing here means a Hive relation never adds false to the results: it either passes or
        // aborts the whole check with its own error.
        if (!isSupported) {
          throw new AnalysisException(
            errorClass = "_LEGACY_ERROR_TEMP_DBR_0162",
            Map("identifier" -> m.tableMeta.identifier.identifier,
              "whitelist" -> s"${whitelist.mkString(", ")}"
            )
          )}
        // Always true at this point, since the false case threw above.
        isSupported
    }
    // One rejected node is enough to make the plan unsupported.
    results.contains(false)
  }

  /**
   * The text and Avro serdes are allowed with any formats; the two columnar serdes only with
   * RCFile on both sides, e.g. ColumnarSerDe with RCFileInputFormat and a text output format is
   * rejected.
   */
  private def isSerdeAllowed(serde: String, inputFormat: String, outputFormat: String): Boolean = {
    val simpleText = "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe"
    val lazyColumnarSerDe = "org.apache.hadoop.hive.serde2.columnar.LazyBinaryColumnarSerDe"
    val columnarSerDe = "org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe"
    val rcfileInputFormat = "org.apache.hadoop.hive.ql.io.RCFileInputFormat"
    val rcfileOutputFormat = "org.apache.hadoop.hive.ql.io.RCFileOutputFormat"
    val avroSerde = "org.apache.hadoop.hive.serde2.avro.AvroSerDe"
    serde match {
      case `simpleText` | `avroSerde` =>
        true
      case `lazyColumnarSerDe` | `columnarSerDe`
        if inputFormat == rcfileInputFormat && outputFormat == rcfileOutputFormat =>
        true
      case _ =>
        false
    }
  }

  /**
   * Used to check unsupported DSv1 Datasources.
   * One caveat is the check on FileFormat for V1 Write Command. Since we cannot instantiate an
   * instance for `FileFormat`, we have to rely on the "shortname" for the check.
   */
  def containsUnsupportedDataSourceWrite(
      plan: LogicalPlan,
      whitelist: Seq[String],
      perfPackEnabledCreation: Boolean = false): Boolean = {
    val whitelistInLowerCase = whitelist.map(_.toLowerCase(Locale.ROOT))
    // Same shape as the read walk: each recognized write node yields allowed or not, and unmatched
    // nodes add nothing.
    val results = plan.collectWithSubqueries {
      // We need this rule since INSERT OVERWRITE DIRECTORY is converted to
      // InsertIntoDataSourceDirCommand instead of InsertIntoHadoopFsRelationCommand.
      case cmd: InsertIntoHadoopFsRelationCommand =>
        // Judged by short name only, so unlike reads a Parquet write is not admitted by a "delta"
        // entry.
        isFileFormatSupportedForWrite(cmd.fileFormat, whitelistInLowerCase)

      // The provider must appear in the whitelist; as for reads, "delta" also admits Parquet.
      case cmd: InsertIntoDataSourceDirCommand =>
        // E.g. provider "Parquet" with whitelist ["DELTA"] lowers to "parquet" and "delta", so the
        // write is allowed.
        val provider = cmd.provider.toLowerCase(Locale.ROOT)
        whitelistInLowerCase.contains(provider) ||
          (provider == "parquet" && whitelistInLowerCase.contains("delta"))

      // The destination is chosen by the data source object's type, or for Snowflake by its class
      // name; any other source is rejected.
      case cmd: SaveIntoDataSourceCommand =>
        cmd.dataSource match {
          case d: DeltaDataSource =>
            whitelistInLowerCase.contains("delta")
          case r if r.getClass.getName == "net.snowflake.spark.snowflake.DefaultSource" =>
            whitelistInLowerCase.contains("snowflake")
          case _: PostgresqlRelationProvider =>
            whitelistInLowerCase.contains("postgresql")
          case _: MysqlRelationProvider =>
            whitelistInLowerCase.contains("mysql")
          case _: SqlServerRelationProvider =>
            whitelistInLowerCase.contains("sqlserver")
          case _ => false
        }

      // Inserts into an existing V1 relation reuse the read side's JDBC dialect and class-name
      // rules; any other relation is rejected.
      case cmd: InsertIntoDataSourceCommand =>
        cmd.logicalRelation.relation match {
          case r: JDBCRelation =>
            r.getJdbcDialect() match {
              case MySQLDialect if whitelistInLowerCase.contains("mysql") => true
              case PostgresDialect if whitelistInLowerCase.contains("postgresql") => true
              case MsSqlServerDialect if whitelistInLowerCase.contains("sqlserver") => true
              case _ => false
            }
           case r if r.getClass.getName == "net.snowflake.spark.snowflake.SnowflakeRelation" =>
            whitelistInLowerCase.contains("snowflake")
          case r if r.getClass.getName == "com.nortevik.spark.redshift.RedshiftRelation" =>
            whitelistInLowerCase.contains("redshift")
          case r if r.getClass.getName == "com.nortevik.spark.sqldw.SqlDWRelation" =>
            whitelistInLowerCase.contains("sqldw")
          case _ => false
        }
      // Streaming table writes are accepted regardless of the whitelist.
      case StreamingTableWrite(d) =>
        true

      // V2 writes are judged by their target table, as in isNamedRelationSupported.
      case v: V2WriteCommand =>
        isNamedRelationSupported(v.table, whitelistInLowerCase)

      // V1 Write Commands
      case c: CreateTableCommand => checkCatalogTable(c.table, whitelistInLowerCase)

      case c: CreateDataSourceTableCommand =>
        // With perfPackEnabledCreation, creation is always accepted.
        if (perfPackEnabledCreation) {
          true
        } else {
          checkCatalogTable(c.table, whitelistInLowerCase)
        }

      case c: CreateTempViewUsing =>
        if (perfPackEnabledCreation) {
          // With perfPackEnabledCreation, creation is always accepted.
          true
        } else {
          // CreateTempViewUsing requires a string format.
          whitelistInLowerCase.contains(c.provider.toLowerCase(Locale.ROOT))
        }

      case c: CreateDataSourceTableAsSelectCommand =>
        checkCatalogTable(c.table, whitelistInLowerCase)

      // Only the new table's provider is checked, not the source table's.
      case c: CreateTableLikeCommand =>
        // CreateTableLike get metadata of the table and create a new one. Here we are only
        // checking the latter, the new target table.
        val provider = c.getNewProvider(SparkSession.active)
        // The check fails here if no provider can be resolved, before the whitelist lookup below.
        assert(provider.isDefined)
        whitelistInLowerCase.contains(provider.get.toLowerCase(Locale.ROOT))

      // Placed before the RunnableCommand catch-all, so if this command is one it is accepted
      // without the CTAS inspection.
      case c: WriteIntoDeltaCommand => true

      case c: RunnableCommand =>
        // Hive CTAS commands are only known by class name here, so inspect the root plan.
        val hiveCTAS = "org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand"
        val optimizedCTAS =
          "org.apache.spark.sql.hive.execution.OptimizedCreateHiveTableAsSelectCommand"
        // Matching is on the root plan's class, not on the matched command c.
        plan.getClass.getCanonicalName match {
          case `optimizedCTAS` =>
            // The Hive command is reached by reflection on its tableDesc member, then its serde
            // decides the format; e.g. a Parquet serde with "parquet" whitelisted is allowed.
            val catalogTable = plan.getClass.getDeclaredMethod("tableDesc")
              .invoke(plan).asInstanceOf[CatalogTable]
            val fileFormat = convertibleFileFormatFromHiveTable(catalogTable)
            fileFormat.isDefined && whitelistInLowerCase.contains(fileFormat.get)
          case `hiveCTAS` => false
          // Any other runnable command is accepted.
          case _ => true
        }

      // Must stay last: any data-writing command not matched above is rejected.
      case c: DataWritingCommand => false
    }
    // As for reads, a single false marks the plan as unsupported.
    results.contains(false)
  }

  private def isFileFormatSupportedForRead(
      f: FileFormat,
      whitelistInLowerCase: Seq[String]): Boolean = {
    f match {
      // Listed before the DataSourceRegister case so Parquet reads also pass when only "delta" is
      // whitelisted.
      case _: ParquetFileFormat =>
        whitelistInLowerCase.contains("parquet") || whitelistInLowerCase.contains("delta")
      // Text reads pass under any of "text", "csv" or "json".
      case _: TextFileFormat =>
        whitelistInLowerCase.contains("text") ||
          whitelistInLowerCase.contains("csv") || whitelistInLowerCase.contains("json")
      // Bloom-filter wrappers are unwrapped recursively and judged by the format underneath.
      case b: BloomFilterFileFormat =>
        isFileFormatSupportedForRead(b.underlyingFormat, whitelistInLowerCase)
      // Other registered formats are compared by short name, e.g. a format whose shortName is
      // "ORC" needs "orc" in the whitelist; unregistered formats are rejected.
      case f: DataSourceRegister =>
        whitelistInLowerCase.contains(f.shortName.toLowerCase(Locale.ROOT))
      case _ => false
    }
  }

  /**
   * Writes have no Parquet-through-delta or text aliases: only the exact short name counts.
   */
  private def isFileFormatSupportedForWrite(
      f: FileFormat,
      whitelistInLowerCase: Seq[String]): Boolean = {
    f match {
      case f: DataSourceRegister =>
        whitelistInLowerCase.contains(f.shortName.toLowerCase(Locale.ROOT))
      case _ => false
    }
  }

  /**
   * File tables are judged by format name, Delta and Unity Catalog tables by fixed names, and any
   * other table type is rejected.
   */
  private def isV2TableSupported(table: Table, whitelistInLowerCase: Seq[String]): Boolean = {
    table match {
      case t: FileTable => whitelistInLowerCase.contains(t.formatName.toLowerCase(Locale.ROOT))
      // RocksDB tables are accepted regardless of the whitelist.
      case _: RocksDBUnsafeTable => true
      case _: DeltaTableV2 => whitelistInLowerCase.contains("delta")
      case _: UnityCatalogTableV2 => whitelistInLowerCase.contains("unity_catalog")
      case _ => false
    }
  }

  /**
   * Only a V2 relation with a non-null table can pass; any other named relation counts as
   * unsupported.
   */
  private def isNamedRelationSupported(
      relation: NamedRelation,
      whitelistInLowerCase: Seq[String]): Boolean = {
    relation match {
      case r: DataSourceV2Relation if r.table != null =>
        isV2TableSupported(r.table, whitelistInLowerCase)
      case _ => false
    }
  }

  private def convertibleFileFormatFromHiveTable(table: CatalogTable): Option[String] = {
    // A missing serde becomes an empty string, which matches nothing and yields None.
    val serde = table.storage.serde.getOrElse("").toLowerCase(Locale.ROOT)
    // Checked in order, so a serde name containing both "parquet" and "orc" maps to "parquet".
    if (serde.contains("parquet")) {
      Some("parquet")
    } else if (serde.contains("avro")) {
      Some("avro")
    } else if (serde.contains("orc")
      && SQLConf.get.getConf(SQLConf.ORC_IMPLEMENTATION) == "native") {
      Some("orc")
    } else {
      None
    }
  }

  /**
   * A non-managed table with a location whose URI scheme is not "jdbc" passes without any provider
   * check, e.g. an external table at an s3 location; managed tables and those without a location
   * are judged by provider.
   */
  private def checkCatalogTable(
      table: CatalogTable, whitelistInLowerCase: Seq[String]): Boolean = (
    table.tableType != CatalogTableType.MANAGED
    && table.storage.locationUri.isDefined
    && table.storage.locationUri.get.getScheme != "jdbc") || {
      assert(
        table.provider.isDefined,
        s"Table provider of ${table.identifier} is supposed to be resolved.")
      // The provider class is looked up and instantiated, so a provider that cannot be found or
      // constructed fails the check with an exception rather than false.
      DataSource.lookupDataSource(table.provider.get, SQLConf.get)
        .newInstance() match {
        case r: DataSourceRegister => r match {
          // File sources, V1 or V2, are compared by their own short name.
          case _: FileDataSourceV2 | _: FileFormat =>
            whitelistInLowerCase.contains(r.shortName.toLowerCase(Locale.ROOT))
          case _: MysqlRelationProvider => whitelistInLowerCase.contains("mysql")
          case _: PostgresqlRelationProvider => whitelistInLowerCase.contains("postgresql")
          case _: SqlServerRelationProvider => whitelistInLowerCase.contains("sqlserver")
          // Remaining registered sources pass only for these three exact short names, compared
          // without lower-casing.
          case _ => r.shortName() match {
            case "snowflake" => whitelistInLowerCase.contains("snowflake")
            case "redshift" => whitelistInLowerCase.contains("redshift")
            case "sqldw" => whitelistInLowerCase.contains("sqldw")
            case _ => false
          }
        }
        // A provider that is not a DataSourceRegister is rejected.
        case _ => false
      }
  }
}
