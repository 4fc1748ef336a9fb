package com.nortevik.photon.util

import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets.UTF_8
import java.text.SimpleDateFormat

import com.nortevik.photon.PhotonParquetWriterTestUtils
import com.nortevik.photon.RandomDataPattern
import com.nortevik.sql.DatabricksSQLConf.PHOTON_PARQUET_WRITER_ENABLED
import org.apache.hadoop.fs.Path

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.internal.SharedStateEdge._
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.AtomicTypeEdge.AtomicType

/**
 * Utility for testing compatibility of Photon Parquet writer with various other systems (listed in
 * `CompatibleSystems` below).
 *
 * This class provides functions for creating a set of Parquet tables with various characteristics
 * that exercise possible compatibility issues and various queries over these tables. Results of
 * these queries can be compared with the results from corresponding tables written by the regular
 * Parquet-mr based writer.
 *
 * The queries are written as `SQL worksheets` to the location provided as `rootDir`.
 */
class PhotonParquetWriterCompatibilityTest(
    override val spark: SparkSession,
    val rootDir: Path) extends PhotonParquetWriterTestUtils {

  private val hadoopConf = spark.sessionState.newHadoopConf()
  private val fs = rootDir.getFileSystem(hadoopConf)
  private val DATABASE_NAME = "photon_parquet_writer_compatibility"
  // Name of the Snowflake stage pointing to `rootDir`, see `genPreparationStatements`.
  private val SNOWFLAKE_STAGE_NAME = s"PUBLIC.${DATABASE_NAME}_stage"

  /**
   * List of systems that we expect the Parquet files to be compatible with.
   */
  object CompatibleSystems extends Enumeration {
    val DBR = Value
    val SPARK = Value
    val SNOWFLAKE = Value
    val REDSHIFT = Value
    val PRESTO = Value
    val HIVE = Value
    val IMPALA = Value
  }

  /**
   * Represents a single table in the compatibility test.
   *
   * It may generate `CREATE TABLE` statements in various system dialects suitable for reading
   * a certain table.
   *
   * @param baseTableName base name of this table. The actual table names for particular tables in
   *                      Photon/Parquet-mr will be built of this by adding suffixes.
   * @param parquetMrTablePath path to the table written by the regular Parquet writer.
   * @param photonTablePath path to the table written by the Photon writer.
   * @param schema schema of this table.
   * @param timestampType which Parquet type (`INT96`, `TIMESTAMP_MICROS` or `TIMESTAMP_MILLIS`)
   *                      is used for storing timestamp values.
   */
  case class Table(
      baseTableName: String,
      parquetMrTablePath: Path,
      photonTablePath: Path,
      schema: StructType,
      timestampType: SQLConf.ParquetOutputTimestampType.Value) {

    /** Table name for the Parquet-mr written table. */
    val parquetMrTableName = s"${baseTableName}_parquet_mr"
    /** Table name for the Photon written table. */
    val photonTableName = s"${baseTableName}_photon"

    /**
     * Generates `CREATE TABLE` statements for both the Parquet-mr written table and the Photon
     * written one in the dialect of `system`.
     *
     * Additionally, generated statements include dropping both tables if they already exist, and
     * a simple `SELECT` query from both tables just to check that they are accessible.
     */
    def genCreateTableStatements(system: CompatibleSystems.Value): Seq[String] = {
      val fields = schema.fields.map(f => s"${f.name} ${genSqlType(f.dataType, system)}")

      // Each Table yields six statements: DROP, CREATE and SELECT for each of its two tables.
      Seq(parquetMrTableName -> parquetMrTablePath, photonTableName -> photonTablePath)
        .flatMap {
          case (tableName, tablePath) =>
            val createTableStatement =
              s"""CREATE ${externalKeyword(system)} TABLE $tableName (
                 |${fields.map(indent(_, 2)).mkString(",\n")}
                 |)
                 |${genLocationClause(tablePath, system)}""".stripMargin

            Seq(s"DROP TABLE IF EXISTS $tableName", createTableStatement,
              s"SELECT * FROM $tableName LIMIT 5")
        }
    }

    /**
     * Returns the keyword to be added right after the `CREATE` keyword when defining an
     * "external table".
     */
    private def externalKeyword(system: CompatibleSystems.Value): String = system match {
      // An empty keyword leaves two spaces after `CREATE`, which SQL ignores.
      case CompatibleSystems.DBR | CompatibleSystems.SPARK | CompatibleSystems.PRESTO => ""
      case CompatibleSystems.REDSHIFT | CompatibleSystems.SNOWFLAKE | CompatibleSystems.HIVE |
           CompatibleSystems.IMPALA => "EXTERNAL"
    }

    /**
     * Returns SQL name of `dataType` in the given `system`'s SQL dialect.
     */
    private def genSqlType(dataType: DataType, system: CompatibleSystems.Value): String =
      dataType match {
        case BooleanType => "BOOLEAN"
        // Redshift has no TINYINT, so bytes widen to SMALLINT.
        case ByteType => if (system == CompatibleSystems.REDSHIFT) "SMALLINT" else "TINYINT"
        case ShortType => "SMALLINT"
        case IntegerType => "INT"
        case LongType => "BIGINT"
        case DateType => "DATE"
        case TimestampType => "TIMESTAMP"
        case FloatType =>
          if (system == CompatibleSystems.REDSHIFT || system == CompatibleSystems.PRESTO) {
            "REAL"
          } else {
            "FLOAT"
          }
        case DoubleType => if (system == CompatibleSystems.REDSHIFT) "FLOAT8" else "DOUBLE"
        case t: DecimalType => s"DECIMAL(${t.precision}, ${t.scale})"
        case StringType =>
          if (system == CompatibleSystems.DBR ||
            system == CompatibleSystems.SPARK ||
            system == CompatibleSystems.HIVE ||
            system == CompatibleSystems.IMPALA) {
            "STRING"
          } else {
            "VARCHAR"
          }
        case BinaryType =>
          if (system == CompatibleSystems.REDSHIFT) {
            "VARCHAR(40)"
          } else if (system == CompatibleSystems.PRESTO) {
            "VARBINARY"
          } else if (system == CompatibleSystems.IMPALA) {
            // Impala tables declare binary columns as strings.
            "STRING"
          } else {
            "BINARY"
          }
        case t: StructType =>
          if (system == CompatibleSystems.SNOWFLAKE) {
            "VARIANT"
          } else if (system == CompatibleSystems.PRESTO) {
            // Presto ROW fields are `name type`, while STRUCT fields in other dialects use `name:
            // type`.
            val fields = t.fields.map(f => s"${f.name} ${genSqlType(f.dataType, system)}")
            s"""ROW(
               |${fields.map(indent(_, 2)).mkString(",\n")}
               |)""".stripMargin
          } else {
            val fields = t.fields.map(f => s"${f.name}: ${genSqlType(f.dataType, system)}")
            s"""STRUCT<
               |${fields.map(indent(_, 2)).mkString(",\n")}
               |>""".stripMargin
          }
        case t: ArrayType =>
          if (system == CompatibleSystems.SNOWFLAKE) {
            "ARRAY" // Snowflake arrays are untyped.
          } else if (system == CompatibleSystems.PRESTO) {
            s"ARRAY(${genSqlType(t.elementType, system)})"
          } else {
            s"ARRAY<${genSqlType(t.elementType, system)}>"
          }
        case t: MapType =>
          if (system == CompatibleSystems.SNOWFLAKE) {
            if (t.keyType == StringType) {
              "OBJECT"
            } else {
              // Snowflake OBJECTs are only allowed to have strings as keys so we fallback to
              // VARIANT for other key types.
              "VARIANT"
            }
          } else if (system == CompatibleSystems.PRESTO) {
            s"MAP(${genSqlType(t.keyType, system)}, ${genSqlType(t.valueType, system)})"
          } else {
            s"MAP<${genSqlType(t.keyType, system)}, ${genSqlType(t.valueType, system)}>"
          }
      }

    /**
     * Returns the `LOCATION` clause required by various system dialects to specify the path to the
     * table being defined.
     */
    private def genLocationClause(
        tablePath: Path, system: CompatibleSystems.Value): String = {
      val resolvedTablePath = resolvePath(tablePath)
      // `relativize` gives the path below `rootDir`, for example `primitive_types/photon`. A path
      // outside `rootDir` comes back unchanged, but every table here is written under it.
      val relativeTablePath = new Path(rootDir.toUri.relativize(tablePath.toUri))
      system match {
        // DBR gets the path as written, while the other systems get the physical-storage path from
        // `resolvePath`.
        case CompatibleSystems.DBR => s"USING PARQUET\nLOCATION '$tablePath'"
        case CompatibleSystems.SPARK => s"USING PARQUET\nLOCATION '$resolvedTablePath'"
        case CompatibleSystems.REDSHIFT | CompatibleSystems.HIVE =>
          s"STORED AS PARQUET\nLOCATION '$resolvedTablePath'"

        case CompatibleSystems.IMPALA =>
          // Impala reads the tables relative to a fixed absolute root path.
          s"STORED  AS PARQUET\nLOCATION '/photon-parquet-writer-compatibility/$relativeTablePath'"

        // The stage URL is `rootDir`, so locations are relative to it.
        case CompatibleSystems.SNOWFLAKE =>
          s"""WITH LOCATION = @$SNOWFLAKE_STAGE_NAME/$relativeTablePath
             |FILE_FORMAT = (TYPE = parquet BINARY_AS_TEXT = false)""".stripMargin

        case CompatibleSystems.PRESTO =>
          s"""WITH (
             |  external_location = '$resolvedTablePath',
             |  format = 'PARQUET'
             |)""".stripMargin
      }
    }
  }

  object Table {

    /**
     * Writes two tables with contents of a DataFrame generated according to the given `columns`
     * and `numRows` - one with the regular Parquet-mr writer and another with Photon writer.
     * The tables are written under subdirectories `parquet-mr` and `photon` of
     * `rootDir/baseTableName`.
     */
    private def writeTables(
        baseTableName: String,
        columns: Seq[ColumnDescriptor],
        numRows: Int,
        timestampType: SQLConf.ParquetOutputTimestampType.Value =
          SQLConf.ParquetOutputTimestampType.INT96
    ): Table = {
      // `idColumn` is prepended because every select and filter subquery uses `id as pk` to pair
      // Photon rows with Parquet-mr rows.
      val df = createRandomDataFrame(idColumn +: columns, numRows)
      val tablePath = new Path(rootDir, baseTableName)

      val parquetMrPath = new Path(tablePath, "parquet-mr")
      withSQLConf(PHOTON_PARQUET_WRITER_ENABLED.key -> "false") {
        // Both writers write the same `df`, so rows with equal `id` should match field by field.
        df.write.mode("overwrite").parquet(parquetMrPath.toString)
      }

      val photonPath = new Path(tablePath, "photon")
      withSQLConf(PHOTON_PARQUET_WRITER_ENABLED.key -> "true") {
        df.write.mode("overwrite").parquet(photonPath.toString)
      }

      Table(baseTableName, parquetMrPath, photonPath, df.schema, timestampType)
    }

    /**
     * Calls `writeTables` 3 times:
     *   - with default Parquet writer settings
     *   - with small page size to test multiple pages per column chunk.
     *   - with small row group size to test multiple row groups per file.
     */
    private def writeTablesWithSmallAndLargePagesAndRowGroups(
        baseTableName: String,
        columns: Seq[ColumnDescriptor],
        numRows: Int,
        timestampType: SQLConf.ParquetOutputTimestampType.Value): Seq[Table] =
      Seq(
        writeTables(baseTableName, columns, numRows, timestampType),

        withSQLConf(
          "parquet.page.size" -> "64"
        ) {
          writeTables(baseTableName + "_small_pages", columns, numRows, timestampType)
        },

        withSQLConf(
          "parquet.block.size" -> "64"
        ) {
          writeTables(baseTableName + "_small_rowgroups", columns, numRows, timestampType)
        }
      )

    /**
     * Constructs `ColumnDescriptor`s for all supported patterns over `columnTypes` and calls
     * `writeTablesWithSmallAndLargePagesAndRowGroups` to write them.
     */
    private def generateTables(
        baseTableName: String,
        columnTypes: Seq[DataType],
        timestampType: SQLConf.ParquetOutputTimestampType.Value =
          SQLConf.ParquetOutputTimestampType.INT96
    ): Seq[Table] = {
      // Column names number all (type, pattern) pairs consecutively. If the first type had two
      // patterns and the second three, they would be `column_0` through `column_4`.
      val columns: Seq[ColumnDescriptor] = columnTypes
        .flatMap { dataType =>
          RandomDataPattern.supportedPatternsForType(dataType).map(pattern => dataType -> pattern)
        }
        .zipWithIndex
        .map {
          case ((dataType, pattern), i) =>
            new ColumnDescriptor(s"column_$i", dataType, nullable = true, pattern = pattern)
        }

      writeTablesWithSmallAndLargePagesAndRowGroups(
        baseTableName, columns, numRows = 10000, timestampType)
    }

    /**
     * Writes Parquet tables with primitive (non-struct/array/map) types.
     */
    private def generatePrimitiveTypesTables(): Seq[Table] = {
      val columnTypes = Seq[AtomicType](
        BooleanType, ByteType, ShortType, IntegerType, LongType, DateType, StringType, BinaryType,
        FloatType, DoubleType)
      generateTables("primitive_types", columnTypes)
    }

    /**
     * Writes Parquet tables with decimal types.
     *
     * These save decimals both as INT32, INT64 and FIXED_LEN_BYTE_ARRAY depending on the precision.
     */
    private def generateDecimalTypesTables(): Seq[Table] = {
      // With Spark's default non-legacy layout, precision up to 9 is stored as INT32, up to 18 as
      // INT64, and above that as FIXED_LEN_BYTE_ARRAY. (1,1) therefore goes to INT32, (10,5) to
      // INT64, and (37,0) and (38,38) to FIXED_LEN_BYTE_ARRAY.
      val columnTypes = Seq(
        DecimalType(1, 1),
        DecimalType(37, 0),
        DecimalType(10, 5),
        DecimalType(38, 38)
      )
      generateTables("decimal_types", columnTypes)
    }

    private def generateTimestampTypeTables(): Seq[Table] = {
      supportedTimestampTypes.flatMap { timestampType =>
        // Both writers in `generateTables` run under this setting, so both tables use the same
        // physical timestamp type. `Table` records the type so that Hive can be limited to INT96.
        // The base name becomes, for example, `timestamps_int96`.
        withSQLConf(SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE.key -> timestampType.toString) {
          generateTables(
            baseTableName = "timestamps_" + timestampType.toString.toLowerCase,
            columnTypes = Seq(TimestampType),
            timestampType = timestampType)
        }
      }
    }

    /**
     * Writes Parquet tables with array/map/struct types.
     */
    private def generateNestedTypesTables(): Seq[Table] = {
      val dataTypes: Seq[DataType] = Seq(
        ArrayType(StringType),
        ArrayType(ArrayType(IntegerType)),
        MapType(StringType, LongType),
        MapType(DateType, BooleanType),
        MapType(IntegerType, MapType(DateType, TimestampType)),
        StructType(Seq(
          StructField("a", IntegerType),
          StructField("b", StructType(Seq(
            StructField("a", StringType),
            StructField("b", LongType, nullable = false)
          )))
        ))
      )

      dataTypes.zipWithIndex.map {
        case (dataType, i) =>
          val column = ColumnDescriptor(
            "column_0", dataType, nullable = true, pattern = RandomDataPattern.Random)
          // Nested tables get a single `column_0`, 1000 rows, INT96 timestamps, and no small-page
          // or small-row-group variants.
          writeTables(s"nested_types_$i", Seq(column), numRows = 1000)
      }
    }

    /**
     * Generate Parquet tables of various column types and with various characteristics
     * (eg. with several pages per column chunk, with multiple row groups) with both Photon and
     * Parquet-mr writers.
     */
    def generateAllTables(): Seq[Table] = {
      generatePrimitiveTypesTables() ++
        generateDecimalTypesTables() ++
        generateTimestampTypeTables() ++
        generateNestedTypesTables()
    }
  }

  object Query {
    private val PRESTO_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    /**
     * Number of random rows of a table whose values are used as filter arguments.
     */
    val numDifferentFilters = 3

    case class ComparisonSubquery(
        query: String, primaryKeys: Seq[String], comparisonFields: Seq[String])

    /**
     * Generates an expression that yields true iff photon and pmr values are equal, treating
     * NULL values as regular values (in contrast to standard `EqualTo` expression which treats NULL
     * values using 3-valued logic).
     *
     * These semantics are implemented in SQL by the `IS NOT DISTINCT FROM` operator.
     */
    private def genIsNotDistinctFrom(
        photon: String, pmr: String, system: CompatibleSystems.Value): String = {
      val left = s"t1.$photon"
      val right = s"t2.$pmr"
      // Hive is given its null-safe equality operator `<=>`.
      if (system == CompatibleSystems.HIVE) {
        s"$left <=> $right"
      } else {
        s"$left IS NOT DISTINCT FROM $right"
      }
    }

    /**
     * Analogous to `genIsNotDistinctFrom` but negated.
     */
    private def genIsDistinctFrom(
        photon: String, pmr: String, system: CompatibleSystems.Value): String = {
      val left = s"t1.$photon"
      val right = s"t2.$pmr"
      if (system == CompatibleSystems.HIVE) {
        s"!($left <=> $right)"
      } else {
        s"$left IS DISTINCT FROM $right"
      }
    }

    /**
     * Returns a query for finding all differences between the results of `photonQuery` and
     * `parquetMrQuery` (assuming that these are equivalent aside of output names).
     * This comparison considers NULL values as equal (in contrast to standard `EqualTo` predicate
     * which produces NULL if any of the arguments is NULL).
     *
     * The queries must have certain columns referenced by the parameters of this function.
     *
     * All differences between the results of these queries (or missing rows) will be returned
     * by the generated query.
     */
    private def genComparisonQuery(
        photonQuery: ComparisonSubquery,
        parquetMrQuery: ComparisonSubquery,
        system: CompatibleSystems.Value): String = {
      val joinConditions =
        // `zip` stops at the shorter list. Both subqueries here are built with the same key lists,
        // so no key is dropped.
        photonQuery.primaryKeys.zip(parquetMrQuery.primaryKeys)
          .map {
            case (photon, pmr) => genIsNotDistinctFrom(photon, pmr, system)
          }

      val photonFields = photonQuery.primaryKeys ++ photonQuery.comparisonFields
      val parquetMrFields = photonQuery.primaryKeys ++ photonQuery.comparisonFields
      val inequalityChecks =
        photonFields.zip(parquetMrFields)
          .map {
            case (photon, pmr) => genIsDistinctFrom(photon, pmr, system)
          }

      // The full outer join on null-safe key equality keeps rows present on only one side. Those
      // rows have NULL keys on the other side, so the key checks in WHERE report them too. An
      // empty result means the two tables agree.
      s"""SELECT
         |  *
         |FROM
         |  (
         |${indent(photonQuery.query, 4)}
         |  ) t1
         |FULL OUTER JOIN
         |  (
         |${indent(parquetMrQuery.query, 4)}
         |  ) t2
         |ON
         |${indent(joinConditions.mkString("\nAND "), 2)}
         |WHERE
         |${indent(inequalityChecks.mkString("\nOR "), 2)}""".stripMargin
    }

    /**
     * Returns the (possibly nested) fields to be selected for the column at `path`, together with
     * the `LEFT OUTER JOIN` clauses needed for unnesting it.
     *
     * Each element pairs the (path, alias) tuples of the selected fields with the join clauses.
     * Structs are flattened into their fields for Impala and Hive, while arrays and maps are
     * unnested (with their positions or keys) only for Impala. For other types the result has
     * exactly one field and no join clauses.
     *
     * @param path path to the `dataType` column.
     * @param depth current nesting depth, used for generating unique nested table aliases.
     */
    private def genUnnestedColumns(
        path: String,
        dataType: DataType,
        system: CompatibleSystems.Value,
        depth: Int = 0
    ): Seq[(Seq[(String, String)], Seq[String])] = {
      dataType match {
        case s: StructType
            if system == CompatibleSystems.IMPALA || system == CompatibleSystems.HIVE =>
          // Struct fields are selected in a flattened form.
          s.fields.flatMap {
            // Every flattened leaf becomes a separate element, and so a separate comparison query.
            // A struct `a INT, b STRUCT<a, b>` yields three queries.
            f => genUnnestedColumns(s"$path.${f.name}", f.dataType, system, depth)
          }

        case a: ArrayType if system == CompatibleSystems.IMPALA =>
          val resultAlias = s"p$depth"
          // Each level gets its own alias `p$depth` (`p0`, `p1`, ...). These never clash with the
          // outer table alias `p`. The recursion continues from the joined alias's `item`, so
          // nested arrays chain joins `p.col p0`, then `p0.item p1`.
          genUnnestedColumns(s"$resultAlias.item", a.elementType, system, depth + 1)
            .map {
              case (fields, nestedTables) =>
                ((s"$resultAlias.pos" -> s"pos$depth") +: fields) ->
                  (s"\n  LEFT OUTER JOIN $path $resultAlias" +: nestedTables)
            }

        case m: MapType if system == CompatibleSystems.IMPALA =>
          val fieldAlias = s"pos$depth"
          val resultAlias = s"p$depth"
          genUnnestedColumns(s"$resultAlias.value", m.valueType, system, depth + 1)
            .map {
              case (fields, nestedTables) =>
                ((s"$resultAlias.key" -> s"key$depth") +: fields) ->
                  (s"\n  LEFT OUTER JOIN $path $resultAlias" +: nestedTables)
            }

        // The alias is the last path segment, so `p.column_3` becomes `column_3`. Flattened struct
        // leaves may share an alias such as `a`, but each one is in its own query.
        case _ => Seq(Seq(path -> path.split("\\.").last) -> Seq())
      }
    }

    /** Returns all SELECT queries that should be performed for a given table. */
    private def genSelectQueries(
        table: Table,
        system: CompatibleSystems.Value): Seq[String] = {
      def createSubquery(tableName: String, aliasedFields: Seq[String], nestedTables: Seq[String],
          nestedFields: Seq[(String, String)]): ComparisonSubquery =
        ComparisonSubquery(
          s"""SELECT
                     |  id as pk,
                     |${indent(aliasedFields.mkString(",\n"), 2)}
                     |FROM
                     |  $tableName p${nestedTables.mkString}""".stripMargin,
          primaryKeys = "pk" +: nestedFields.map(_._2).dropRight(1),
          comparisonFields = nestedFields.map(_._2))

      // One comparison query is produced per unnested element of each top-level field, including
      // `id`.
      table.schema.flatMap { field =>
        genUnnestedColumns(s"p.${field.name}", field.dataType, system).map {
          case (nestedFields, nestedTables) =>
            val aliasedFields = nestedFields.map {
              case (path, alias) => s"$path as $alias"
            }
            genComparisonQuery(
              createSubquery(table.photonTableName, aliasedFields, nestedTables, nestedFields),
              createSubquery(table.parquetMrTableName, aliasedFields, nestedTables, nestedFields),
              system)
        }
      }
    }

    /**
     * Returns all types of aggregates to be checked for given `schema`.
     *
     * The returned tuples consist of:
     *   - 'path' to the column to be aggregated. Path to nested fields is constructed by
     *     concatenating field names with ".", like in `SELECT` clause.
     *   - the name of the aggregate expression.
     */
    private def genAggregates(
        schema: StructType,
        system: CompatibleSystems.Value): Seq[(String, String)] =
      schema.fields.flatMap {
        field => field.dataType match {
          case _: AtomicType =>
            Seq(
              field.name -> "COUNT",
              field.name -> "MIN",
              field.name -> "MAX")

          case s: StructType =>
            // Subfield paths are prefixed with the parent name, so `b.a` in `column_0` becomes
            // `column_0.b.a`.
            val subfieldAggs = genAggregates(s, system).map {
              case (subfield, agg) => s"${field.name}.$subfield" -> agg
            }
            if (system != CompatibleSystems.IMPALA) {
              // Struct columns themselves are not counted in Impala.
              subfieldAggs :+ (field.name -> "COUNT")
            } else {
              subfieldAggs
            }

          // Map and array columns are not aggregated in Impala.
          case _: MapType | _: ArrayType if system == CompatibleSystems.IMPALA => Seq()

          // Non-atomic columns that reach this case (structs' own fields excluded) get only COUNT.
          case _ => Seq(field.name -> "COUNT")
        }
      }

    /**
     * Returns all queries comparing aggregates between Photon and Parquet-mr written tables.
     */
    private def genAggregateQueries(
        table: Table, system: CompatibleSystems.Value): Seq[String] = {
      // The constant `pk` of 1 gives each side exactly one row, so the join pairs the two
      // aggregates directly.
      def createSubquery(tableName: String, agg: String, field: String): ComparisonSubquery =
        ComparisonSubquery(
          s"""SELECT
               |  1 as pk,
               |  $agg($field) as agg
               |FROM
               |  $tableName
               |""".stripMargin,
          primaryKeys = Seq("pk"),
          comparisonFields = Seq("agg"))

      // One query per (column, aggregate) pair. An atomic column gives three: COUNT, MIN and MAX.
      genAggregates(table.schema, system).map {
        case (field, agg) =>
          genComparisonQuery(
            createSubquery(table.photonTableName, agg, field),
            createSubquery(table.parquetMrTableName, agg, field),
            system)
      }
    }

    /**
     * Generates a SQL literal with `value` of a given `dataType` that should be accepted by the
     * comparison operators for that type in `system`'s dialect of SQL.
     */
    private def genLiteral(
        value: Any, dataType: DataType, system: CompatibleSystems.Value): String =
      dataType match {
        case BooleanType | ByteType | ShortType | IntegerType | LongType =>
          String.valueOf(value)

        case DateType =>
          // This relies on the collected value's `toString` being a date form the dialect parses.
          s"date '$value'"

        case TimestampType =>
          if (system == CompatibleSystems.PRESTO) {
            // SimpleDateFormat keeps only milliseconds, so the literal is never later than the
            // stored value. The source row still passes the `>=` filter.
            s"timestamp '${PRESTO_TIMESTAMP_FORMAT.format(value)}'"
          } else if (system == CompatibleSystems.IMPALA) {
            // Impala takes the timestamp constant as a plain string literal.
            s"'$value'"
          } else {
            s"timestamp '$value'"
          }

        case StringType =>
          s"'$value'"

        case BinaryType =>
          // Each byte becomes two uppercase hex digits. Bytes `0x0A, -1` give `X'0AFF'`.
          s"X'${value.asInstanceOf[Array[Byte]].map("%02X".format(_)).mkString("")}'"

        case FloatType =>
          if (system == CompatibleSystems.DBR || system == CompatibleSystems.SPARK) {
            // The 'd' suffix makes DBR and Spark parse the literal as a double.
            s"${value}d"
          } else {
            String.valueOf(value)
          }

        case DoubleType =>
          if (system == CompatibleSystems.DBR || system == CompatibleSystems.SPARK) {
            // The 'd' suffix makes DBR and Spark parse the literal as a double.
            s"${value}d"
          } else {
            String.valueOf(value)
          }

        case _: DecimalType =>
          if (system == CompatibleSystems.PRESTO) {
            s"decimal '$value'"
          } else {
            String.valueOf(value)
          }
      }

    /**
     * Returns list of all filter conditions to be checked for given `schema` with `filterValues`.
     *
     * The returned tuples consist of:
     *   - 'path' to the filtered column. Path to nested fields is constructed by concatenating
     *            field names with ".", like in `SELECT` clause.
     *   - the filter expression.
     *
     * The filter expressions use `filterValues` as the arguments for comparison (greater than or
     * equal). These values should be randomly picked rows from the table being queried, so that
     * the filter produces non-empty results. NULL values produce `IS NULL` filters.
     */
    private def genFilters(
        filterValues: Row,
        schema: StructType,
        system: CompatibleSystems.Value): Seq[(String, String)] =
      schema.fields.zipWithIndex.flatMap {
        case (field, i) =>
          // Each field's index in the schema is also its index in `filterValues`. This holds
          // because the row is read from a table written with this schema.
          if (filterValues.isNullAt(i)) {
            Seq(field.name -> "IS NULL")
          } else {
            field.dataType match {
              case s: StructType =>
                val filters = genFilters(filterValues.getStruct(i), s, system)
                  .map {
                    case (subfield, filter) => s"${field.name}.$subfield" -> filter
                  }
                if (system == CompatibleSystems.IMPALA) {
                  filters
                } else {
                  // A struct also gets an `IS NOT NULL` check on itself, alongside its subfield
                  // filters.
                  filters :+ (field.name -> "IS NOT NULL")
                }

              // Array and map columns are not filtered in Impala.
              case _: ArrayType | _: MapType if system == CompatibleSystems.IMPALA => Seq()

              case _: ArrayType | _: MapType =>
                Seq(field.name -> "IS NOT NULL")

              case BinaryType if system == CompatibleSystems.IMPALA =>
                // Binary values are not compared in Impala.
                Seq(field.name -> "IS NOT NULL")

              // `>=` against a value taken from an existing row guarantees that row passes the
              // filter, so the result is non-empty.
              case _ =>
                Seq(
                  field.name ->
                    (">= " + genLiteral(filterValues(i), field.dataType, system)))
            }
          }
      }

    /**
     * Returns all queries testing filter pushdown for a given table.
     */
    private def genFilterQueries(
        table: Table, system: CompatibleSystems.Value): Seq[String] = {
      // Load Photon DataFrame just for collecting random values for filters.
      val df: DataFrame = spark.read.parquet(table.photonTablePath.toString)
      // The whole Photon table is collected and shuffled, so filter values differ between runs.
      // With fewer than `numDifferentFilters` rows, fewer filter sets are produced. The same
      // values are applied to both tables.
      val filterRows: Seq[Row] = scala.util.Random.shuffle(df.collect().toSeq)
        .take(numDifferentFilters)

      // With no comparison fields, only `pk` is compared. This checks that both tables return the
      // same set of ids for the filter.
      def createSubquery(tableName: String, field: String, filter: String): ComparisonSubquery =
        ComparisonSubquery(
          s"""SELECT
                 |  id as pk,
                 |  $field
                 |FROM
                 |  $tableName
                 |WHERE
                 |  $field $filter""".stripMargin,
          primaryKeys = Seq("pk"),
          comparisonFields = Seq())

      filterRows.flatMap { filterValues =>
        genFilters(filterValues, table.schema, system).map {
          case (field, filter) =>
            genComparisonQuery(
              createSubquery(table.photonTableName, field, filter),
              createSubquery(table.parquetMrTableName, field, filter),
              system)
        }
      }
    }

    /** Returns all queries to be executed. */
    def genQueries(table: Table, system: CompatibleSystems.Value): Seq[String] = {
      val queries =
        genSelectQueries(table, system) ++
        genAggregateQueries(table, system) ++
        genFilterQueries(table, system)
      queries
    }
  }

  private def indent(multiLineString: String, numSpaces: Int) =
    // Every line gets the prefix, so `indent("a\nb", 2)` is `"  a\n  b"`. Trailing empty lines are
    // dropped by `split`.
    multiLineString.split("\n").map(s"${" " * numSpaces}" + _).mkString("\n")

  /** Resolves the path on the actual physical storage where it is going to be accessed. */
  private def resolvePath(path: Path): Path = {
    spark.sharedState.logStore.resolvePathOnPhysicalStorage(
      path, spark.sessionState.newHadoopConf())
  }

  /** A helper for running `f` in a context where `pairs` of SQL Configurations are set. */
  private def withSQLConf[T](pairs: (String, String)*)(f: => T): T = {
    val conf = SQLConf.get
    val (keys, values) = pairs.unzip
    // Previous values are captured before anything is set. Keys that were absent are unset
    // afterwards rather than set to a default.
    val currentValues = keys.map(key => if (conf.contains(key)) Some(conf.getConfString(key)) else None)

    (keys, values).zipped.foreach { (k, v) =>
      conf.setConfString(k, v)
    }
    // Restoring in `finally` keeps a failing write from leaking settings into later tables.
    try f finally {
      keys.zip(currentValues).foreach {
        case (key, Some(value)) => conf.setConfString(key, value)
        case (key, None) => conf.unsetConf(key)
      }
    }
  }

  def genAllTables(): Seq[Table] = Table.generateAllTables()

  /** Writes `worksheet` to `dest`. */
  private def writeWorksheet(worksheet: String, dest: Path): Unit = {
    val out = fs.create(dest)
    val writer = new OutputStreamWriter(out, UTF_8)
    try {
      writer.write(worksheet)
    } finally {
      writer.close()
      out.close()
    }
  }

  /**
   * Whether `dataType` is supported when querying with Hive.
   */
  private def isTypeSupportedByHive(dataType: DataType): Boolean =
    dataType match {
      case _: DecimalType => false
      case _: ArrayType | _ : MapType => false
      case s: StructType => s.fields.forall(field => isTypeSupportedByHive(field.dataType))
      case _ => true
    }

  /**
   * Whether `table` is supported when querying system.
   */
  private def isTableSupported(table: Table, system: CompatibleSystems.Value): Boolean = system match {
    case CompatibleSystems.HIVE =>
        // Hive only gets tables without decimals, arrays or maps, written with INT96 timestamps.
        table.schema.forall(field => isTypeSupportedByHive(field.dataType)) &&
          table.timestampType == SQLConf.ParquetOutputTimestampType.INT96

    case _ => true
  }

  /**
   * Generates a "SQL worksheet" with all the statements and queries for checking compatibility
   * with `system` and writes it to `rootDir`.
   */
  private def genWorksheet(tables: Seq[Table], system: CompatibleSystems.Value): String = {
    // Unsupported tables are left out of both the CREATE statements and the queries, so no query
    // refers to a missing table.
    val supportedTables = tables.filter(isTableSupported(_, system))

    val preparationStatements = genPreparationStatements(system)
    val createTableStatements =
      supportedTables.flatMap(table => table.genCreateTableStatements(system))
    val comparisonQueries = supportedTables.flatMap(table => Query.genQueries(table, system))

    val allStatements = preparationStatements ++ createTableStatements ++ comparisonQueries

    // We end each SQL command with ";" and separate commands by an empty line for better
    // readability.
    val worksheet = allStatements.map(_ + ";").mkString("\n\n")

    // The file name is the lowercased system, such as `snowflake.sql`. `fs.create` replaces an
    // existing file.
    writeWorksheet(worksheet, new Path(rootDir, system.toString.toLowerCase() + ".sql"))
    worksheet
  }

  def genAllWorksheets(tables: Seq[Table]): Map[CompatibleSystems.Value, String] =
    // One worksheet per system, seven in all, each regenerating filter values on its own.
    CompatibleSystems.values.map { system =>
      system -> genWorksheet(tables, system)
    }.toMap

  /**
   * Statements that need to be executed at the beginning of a SQL worksheet in order run any
   * later commands.
   */
  private def genPreparationStatements(system: CompatibleSystems.Value): Seq[String] = {
    // `USE` must come before the CREATE statements and queries, which name tables without the
    // database.
    val common =
      Seq(
        s"CREATE SCHEMA IF NOT EXISTS $DATABASE_NAME",
        s"USE $DATABASE_NAME"
      )
    val systemSpecific =
      // The stage must exist before the CREATE TABLE statements that reference it, which is why it
      // sits among the preparation statements.
      if (system == CompatibleSystems.SNOWFLAKE) {
        Seq(
          // Disable caching of Snowflake query results.
          "ALTER SESSION SET USE_CACHED_RESULT=FALSE",

          // Create stage pointing to the rootDir so that we can use it in `CREATE TABLE`
          // statements.
          s"""CREATE OR REPLACE STAGE $SNOWFLAKE_STAGE_NAME
             |  url='${resolvePath(rootDir)}'
             |  credentials=(aws_key_id='...' aws_secret_key='...')""".stripMargin
        )
      } else {
        Seq()
      }
    common ++ systemSpecific
  }
}
