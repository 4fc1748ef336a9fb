/*
 * Converts Spark scan nodes, file indexes, table identifiers, logical plans and scan source
 * options to protobuf messages and back, storing scans in a generic "unknown" form. tryToProto
 * picks the filters, schema and options each supported scan type exposes and hands them to
 * buildUnknownDataSourceScanExecProto. That method writes expression lists and relation metadata
 * under fixed tags, and buildPlan reads the same tags back to rebuild either a Photon or a plain
 * unknown scan. Row-based scans carry source Filter objects, which createAttributeLookup and
 * filterToExpression first turn into Catalyst expressions. Source options pass through a fixed key
 * table that drops unlisted keys and hashes values flagged as sensitive. The file index and
 * logical plan conversions throw MarshallingException unless ctx.allowUnknowns() is set; the scan
 * conversions return None in that case, except for scans that are already
 * UnknownDataSourceScanExec.
 */
package com.nortevik.sql.serialization.marshalling

import java.util.Locale

import com.nortevik.photon.{PhotonJsonFileScanExec, PhotonParquetFileScanExec, PhotonizedNode}
import com.nortevik.sql.serialization.protobuf
import com.nortevik.sql.serialization.protobuf.{ChildExpressionList, ScanSourceOptions, ScanSourceOptionsKey}
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.{Attribute, Expression, Literal, XXH64}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.util.CaseInsensitiveMap
import org.apache.spark.sql.execution.{DataSourceScanExec, FileSourceScanExec, RowDataSourceScanExec, SparkPlan}
import org.apache.spark.sql.execution.datasources._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources._
import org.apache.spark.sql.types.{BooleanType, StructType}
import org.apache.spark.unsafe.Platform

import scala.collection.JavaConverters._
import scala.util.Try
import org.apache.spark.sql.catalyst.{expressions => exprs}
import org.apache.spark.sql.types.StructTypeEdge._

// Handles FileSourceScanExec, Photon Parquet and JSON file scans, RowDataSourceScanExec
// and UnknownDataSourceScanExec.
object FallbackDataSourceScanExecMarshaller
  extends SingleTagSparkPlanMarshaller[SparkPlan]
    with PartialMarshaller[SparkPlan, protobuf.SparkPlan] {

  // All supported scan nodes are stored under a single tag.
  override def tag: protobuf.SparkPlan.Tag =
    protobuf.SparkPlan.Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC

  /**
   * Returns None for any node not matched below, and for the first four scan types when
   * ctx.allowUnknowns() is false.
   */
  override def tryToProto(
      a: SparkPlan,
      ctx: MarshallingContext): Option[protobuf.SparkPlan] = a match {

    // FileSourceScanExec exposes no required data filters, so Nil is passed; source options come
    // from the relation.
    case fsse: FileSourceScanExec if ctx.allowUnknowns() =>
      Option(
        buildUnknownDataSourceScanExecProto(
          fsse,
          fsse.partitionFilters,
          fsse.dataFilters,
          Nil,
          fsse.requiredSchema,
          fsse.relation.options,
          ctx))
    // Special case for Photon scans.
    case photonScan: PhotonParquetFileScanExec if ctx.allowUnknowns() =>
      // Of the file scans here, only the Parquet Photon scan supplies its own requiredDataFilters.
      Option(
        buildUnknownDataSourceScanExecProto(
          photonScan,
          photonScan.partitionFilters,
          photonScan.dataFilters,
          photonScan.requiredDataFilters,
          photonScan.requiredSchema,
          photonScan.relation.options,
          ctx
        )
      )
    // The JSON Photon scan passes Nil, so the REQUIRED_DATA_FILTERS list written for it is empty.
    case photonScan: PhotonJsonFileScanExec if ctx.allowUnknowns() =>
      Option(
        buildUnknownDataSourceScanExecProto(
          photonScan,
          photonScan.partitionFilters,
          photonScan.dataFilters,
          Nil,
          photonScan.requiredSchema,
          photonScan.relation.options,
          ctx
        )
      )
    // A row scan holds data source Filter objects rather than expressions, so they are rebuilt by
    // looking up attribute names in the scan's output; one lookup function serves all filters.
    case rsse: RowDataSourceScanExec if ctx.allowUnknowns() =>
      val toAttribute = createAttributeLookup(rsse.output)
      // flatMap silently drops filters that cannot be converted: with output [a] and filters
      // EqualTo("a", 1), EqualTo("zzz", 2), only a = 1 is written.
      val convertedFilters =
        rsse.filters.toSeq.flatMap(filterToExpression(_, toAttribute))
      // A row scan has no partition filters or source options, and its required schema is derived
      // from its output attributes.
      Option(
        buildUnknownDataSourceScanExecProto(
          rsse,
          Nil,
          convertedFilters,
          Nil,
          StructType.fromAttributes(rsse.output),
          Map.empty,
          ctx))
    // This case has no allowUnknowns guard, so an already-unknown scan can always be written out
    // again; its requiredDataFilters are written only if it is also a PhotonizedNode.
    case us: UnknownDataSourceScanExec =>
      Option(
        buildUnknownDataSourceScanExecProto(
          us,
          us.partitionFilters,
          us.dataFilters,
          us.requiredDataFilters,
          us.requiredSchema,
          Map.empty,
          ctx
        )
      )
    case _ => None
  }

  /**
   * Writes output, partition filters and data filters as child expression lists under tags that
   * buildPlan later consumes by the same tags.
   */
  private def buildUnknownDataSourceScanExecProto(
      scan: DataSourceScanExec,
      partitionFilters: Seq[Expression],
      dataFilters: Seq[Expression],
      requiredDataFilters: Seq[Expression],
      requiredSchema: StructType,
      sourceOptions: Map[String, String],
      ctx: MarshallingContext): protobuf.SparkPlan = {
    val bld = newProtoBuilder(scan, ctx)
    // This flag decides both whether REQUIRED_DATA_FILTERS is written and which scan class
    // buildPlan recreates, so both sides stay consistent.
    val isPhotonScan = scan.isInstanceOf[PhotonizedNode]
    val writer = expressionWriter(bld, ctx)
      .writeExpressions(ChildExpressionList.Tag.OUTPUT, scan.output)
      .writeExpressions(ChildExpressionList.Tag.PARTITION_FILTERS, partitionFilters)
      .writeExpressions(ChildExpressionList.Tag.DATA_FILTERS, dataFilters)

    // Required data filters are an attribute of photon scans only
    if (isPhotonScan) {
      writer
        .writeExpressions(ChildExpressionList.Tag.REQUIRED_DATA_FILTERS, requiredDataFilters)
    }

    // Source options go through SourceOptionsMarshaller, which keeps only keys from its fixed
    // table.
    val scanBuilder =
      bld.getUnknownDataSourceScanExecBuilder
        .setRelation(FallbackBaseRelationMarshaller.toProto(scan.relation, ctx))
        .setRequiredSchema(ctx.toProto(requiredSchema))
        .setSupportsColumnar(scan.supportsColumnar)
        .setIsPhotonScan(isPhotonScan)
        .setSourceOptions(SourceOptionsMarshaller.toProto(sourceOptions, ctx))

    // The catalog table sub-message is created only when an identifier exists, and buildPlan
    // checks hasCatalogTable to tell None from Some.
    if (scan.tableIdentifier.isDefined) {
      val id = scan.tableIdentifier.get
      scanBuilder.getCatalogTableBuilder
        .setIdentifier(TableIdentifierMarshaller.toProto(id, ctx))
    }

    bld.build()
  }

  /**
   * Decodes only when unknowns are allowed, the tag matches and the payload is actually set, so a
   * tagged message without the payload yields None.
   */
  override def tryFromProto(
      b: protobuf.SparkPlan,
      ctx: MarshallingContext): Option[SparkPlan] = {
    if (ctx.allowUnknowns()
      && b.getTag == protobuf.SparkPlan.Tag.UNKNOWN_DATA_SOURCE_SCAN_EXEC
      && b.hasUnknownDataSourceScanExec) Some(fromProto(b, ctx))
    else None
  }

  override protected def buildPlan(
      b: protobuf.SparkPlan,
      ctx: MarshallingContext): SparkPlan = {
    // Expression lists are read back through the consumer by the same tags used in
    // buildUnknownDataSourceScanExecProto.
    withSparkPlanChildConsumer(b, ctx) { consumer =>
      val unknown = b.getUnknownDataSourceScanExec
      val table = when(unknown.hasCatalogTable, unknown.getCatalogTable)
        .map(c => TableIdentifierMarshaller.fromProto(c.getIdentifier, ctx))
      // A missing flag counts as false, so such messages rebuild the non-Photon scan.
      val isPhotonScan = unknown.hasIsPhotonScan && unknown.getIsPhotonScan
      if (isPhotonScan) {
        // The Photon variant takes required data filters but no supportsColumnar argument, so the
        // stored columnar flag is ignored on this branch.
        PhotonUnknownDataSourceScanExec(
          tableIdentifier = table,
          relation = FallbackBaseRelationMarshaller.fromProto(unknown.getRelation, ctx),
          requiredSchema = ctx.fromProto(unknown.getRequiredSchema).asInstanceOf[StructType],
          partitionFilters = consumer
            .consumeExpressions(ChildExpressionList.Tag.PARTITION_FILTERS),
          dataFilters =
            consumer.consumeExpressions(ChildExpressionList.Tag.DATA_FILTERS),
          requiredDataFilters =
            consumer.consumeExpressions(ChildExpressionList.Tag.REQUIRED_DATA_FILTERS),
          output = consumer.consumeExpressions(ChildExpressionList.Tag.OUTPUT),
          sourceOptions = SourceOptionsMarshaller.fromProto(unknown.getSourceOptions, ctx)
        )
      } else {
        // This branch does not consume REQUIRED_DATA_FILTERS and uses the stored supportsColumnar
        // value.
        UnknownDataSourceScanExec(
          tableIdentifier = table,
          relation = FallbackBaseRelationMarshaller.fromProto(unknown.getRelation, ctx),
          requiredSchema = ctx.fromProto(unknown.getRequiredSchema).asInstanceOf[StructType],
          partitionFilters = consumer
            .consumeExpressions(ChildExpressionList.Tag.PARTITION_FILTERS),
          dataFilters =
            consumer.consumeExpressions(ChildExpressionList.Tag.DATA_FILTERS),
          output = consumer.consumeExpressions(ChildExpressionList.Tag.OUTPUT),
          supportsColumnar = unknown.getSupportsColumnar,
          sourceOptions = SourceOptionsMarshaller.fromProto(unknown.getSourceOptions, ctx)
        )
      }
    }
  }

  /**
   * Creates a lookup function from attribute name to the attribute.
   * Names are matched case-insensitively unless analysis is case sensitive.
   */
  def createAttributeLookup(
      attributes: Seq[Attribute]): String => Option[Attribute] = {
    // toMap keeps the last attribute for a repeated key; with case-insensitive analysis, output
    // [Id, id] collapses to one key "id" mapped to the second attribute.
    val map =
      if (SQLConf.get.caseSensitiveAnalysis) {
        attributes.map(a => a.name -> a).toMap
      } else {
        attributes
          .map(a => a.name.toLowerCase(Locale.ROOT) -> a)
          .toMap
      }
    // The returned function lowercases lookup names with Locale.ROOT to match the keys, so "ID"
    // finds the attribute stored under "id"; the setting is read when the lookup is created, not
    // on each call.
    if (SQLConf.get.caseSensitiveAnalysis) map.get
    else name => map.get(name.toLowerCase(Locale.ROOT))
  }

  /**
   * Converts the given data source filter to an expression. Returns [[None]] if an attribute
   * or a value of the filter cannot be converted.
   *
   * The `toAttribute` parameter is a function to lookup attributes by name, as created by
   * [[createAttributeLookup]] on the scan's `output` field. When converting several filters
   * of the same scan, create it once and reuse it.
   */
  def filterToExpression(
      filter: Filter,
      toAttribute: String => Option[Attribute]): Option[exprs.Expression] = {

    // Yields None when the name is not in the output or the value cannot become a Literal.
    def zipAttributeAndValue(name: String, value: Any): Option[(Attribute, Literal)] = {
      zip(toAttribute(name), toLiteral(value))
    }

    // Recursive translation: And and Or need both sides converted, so an And with one
    // unconvertible side becomes None as a whole rather than keeping the convertible side.
    def translate(filter: Filter): Option[exprs.Expression] = filter match {
      case And(left, right) =>
        zip(translate(left), translate(right)).map(exprs.And.tupled)
      case Or(left, right) =>
        zip(translate(left), translate(right)).map(exprs.Or.tupled)
      case Not(child) =>
        translate(child).map(exprs.Not)
      case EqualTo(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.EqualTo.tupled)
      case EqualNullSafe(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.EqualNullSafe.tupled)
      case IsNull(attribute) =>
        toAttribute(attribute).map(exprs.IsNull)
      case IsNotNull(attribute) =>
        toAttribute(attribute).map(exprs.IsNotNull)
      // Every value must convert; for values [1, v] where v fails, literals has length 1 against
      // 2, so the whole In becomes None.
      case In(attribute, values) =>
        val literals = values.toSeq.flatMap(toLiteral)
        if (literals.length == values.length) {
          toAttribute(attribute).map(exprs.In(_, literals))
        } else {
          None
        }
      case GreaterThan(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.GreaterThan.tupled)
      case GreaterThanOrEqual(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.GreaterThanOrEqual.tupled)
      case LessThan(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.LessThan.tupled)
      case LessThanOrEqual(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.LessThanOrEqual.tupled)
      // The three string predicates map to Contains, StartsWith and EndsWith, with the filter
      // value as the literal pattern.
      case StringContains(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.Contains.tupled)
      case StringStartsWith(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.StartsWith.tupled)
      case StringEndsWith(attribute, value) =>
        zipAttributeAndValue(attribute, value).map(exprs.EndsWith.tupled)
      // AlwaysTrue and AlwaysFalse need no attribute lookup and become plain boolean literals.
      case _: AlwaysTrue =>
        Some(Literal(true, BooleanType))
      case _: AlwaysFalse =>
        Some(Literal(false, BooleanType))
    }

    translate(filter)
  }

  /**
   * Option.zip gives a collection of at most one pair; headOption turns it into Some pair only
   * when both inputs are defined.
   */
  private def zip[A, B](a: Option[A], b: Option[B]): Option[(A, B)] = {
    a.zip(b).headOption
  }

  /**
   * Literal(value) throws for values it cannot represent, and Try turns that into None, which
   * filterToExpression uses to reject the filter.
   */
  private def toLiteral(value: Any): Option[Literal] = {
    Try(Literal(value)).toOption
  }
}

/**
 * Keeps only a summary of a file index: its class simple name, size, root paths, partition schema
 * and optional metadata timing, rebuilt as UnknownFileIndex.
 */
object FallbackFileIndexMarshaller
  extends Marshaller[FileIndex, protobuf.UnknownFileIndex] {

  override def toProto(
      a: FileIndex,
      ctx: MarshallingContext): protobuf.UnknownFileIndex = {
    if (!ctx.allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert FileIndex to proto message: $a")
    }
    // The class name is written without redaction while each root path goes through the secrets
    // redactor.
    val bld = protobuf.UnknownFileIndex
      .newBuilder()
      .setName(ctx.toProto(a.getClass.getSimpleName, ctx.noRedactor))
      .setSizeInBytes(a.sizeInBytes)
      .addAllRootPaths(a.rootPaths.map(p => ctx.toProto(p.toString, ctx.secretsRedactor)).asJava)
      .setPartitionSchema(DataTypeMarshaller.toProto(a.partitionSchema, ctx))

    // The timing value is optional, so it is set only when present, and fromProto checks
    // hasMetadataOpsTimeNs to restore None.
    a.metadataOpsTimeNs.foreach(bld.setMetadataOpsTimeNs)
    bld.build()
  }

  override def fromProto(
      b: protobuf.UnknownFileIndex,
      ctx: MarshallingContext): FileIndex = {
    if (!ctx.allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert proto message to FileIndex: $b")
    }

    val name = ctx.fromProto(b.getName)
    val sizeInBytes = b.getSizeInBytes
    val metadataOpsTimeNs = when(b.hasMetadataOpsTimeNs, b.getMetadataOpsTimeNs)
    // Each decoded path string is passed through toRedactedPath, not parsed back into the original
    // path object.
    val rootPaths = b.getRootPathsList.asScala.map(p => toRedactedPath(ctx.fromProto(p)))
    val partitionSchema = ctx.fromProto(b.getPartitionSchema).asInstanceOf[StructType]

    UnknownFileIndex(
      name,
      rootPaths,
      partitionSchema,
      sizeInBytes,
      metadataOpsTimeNs
    )
  }
}

/**
 * The table name is always set; database and catalog are optional, written only when present and
 * restored through has checks. All three parts go through the secrets redactor.
 */
object TableIdentifierMarshaller
  extends Marshaller[TableIdentifier, protobuf.TableIdentifier] {
  override def toProto(
      a: TableIdentifier,
      ctx: MarshallingContext): protobuf.TableIdentifier = {
    val bld =
      protobuf.TableIdentifier.newBuilder().setTable(ctx.toProto(a.table, ctx.secretsRedactor))
    a.database.foreach(x => bld.setDatabase(ctx.toProto(x, ctx.secretsRedactor)))
    a.catalog.foreach(x => bld.setCatalog(ctx.toProto(x, ctx.secretsRedactor)))
    bld.build()
  }

  override def fromProto(
      b: protobuf.TableIdentifier,
      ctx: MarshallingContext): TableIdentifier = {
    TableIdentifier(
      ctx.fromProto(b.getTable),
      when(b.hasDatabase, ctx.fromProto(b.getDatabase)),
      when(b.hasCatalog, ctx.fromProto(b.getCatalog))
    )
  }
}

/**
 * Keeps only the node name and output attributes of a plan, so fromProto yields an
 * UnknownLogicalPlan with no children or other detail.
 */
object FallbackLogicalPlanMarshaller
  extends Marshaller[LogicalPlan, protobuf.UnknownLogicalPlan] {

  override def toProto(
      a: LogicalPlan,
      ctx: MarshallingContext): protobuf.UnknownLogicalPlan = {
    if (!ctx.allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert LogicalPlan to proto message: $a")
    }
    val bld = protobuf.UnknownLogicalPlan
      .newBuilder()
      .setName(ctx.toProto(a.nodeName, ctx.noRedactor))
      .addAllOutput(a.output.map(ctx.toProto(_)).asJava)
    bld.build()
  }

  override def fromProto(
      b: protobuf.UnknownLogicalPlan,
      ctx: MarshallingContext): UnknownLogicalPlan = {
    if (!ctx.allowUnknowns()) {
      throw new MarshallingException(s"Cannot convert proto message to LogicalPlan: $b")
    }
    UnknownLogicalPlan(
      ctx.fromProto(b.getName),
      b.getOutputList.asScala.map(ctx.fromProto[exprs.Attribute]))
  }
}

/**
 * Converts scan reader options through a fixed table of known keys, hashing values marked as
 * sensitive before writing them.
 */
object SourceOptionsMarshaller {

  /**
   * redact true means the value is replaced by a hash in toProto.
   */
  case class SourceOption(protoVal: ScanSourceOptionsKey, redact: Boolean)

  /**
   * Case-insensitive lookup lets "MULTILINE" or "multiLine" in the input match the "multiline"
   * entry.
   */
  private val stringToPbMapping: CaseInsensitiveMap[SourceOption] = CaseInsensitiveMap(
    Map(
      "allowComments" -> SourceOption(ScanSourceOptionsKey.ALLOW_COMMENTS, redact = false),
      "allowSingleQuotes" -> SourceOption(ScanSourceOptionsKey.ALLOW_SINGLE_QUOTES, redact = false),
      "allowNumericLeadingZeros" -> SourceOption(
        ScanSourceOptionsKey.ALLOW_NUMERIC_LEADING_ZEROES,
        redact = false),
      "allowUnquotedFieldNames" -> SourceOption(ScanSourceOptionsKey.ALLOW_UNQUOTED_FIELD_NAMES,
        redact = false),
      "badRecordsPath" -> SourceOption(ScanSourceOptionsKey.BAD_RECORDS_PATH, redact = true),
      "charset" -> SourceOption(ScanSourceOptionsKey.CHARSET, redact = false),
      "columnNameOfCorruptRecord" -> SourceOption(ScanSourceOptionsKey.COLUMN_NAME_CORRUPT_RECORD,
        redact = true),
      "comment" -> SourceOption(ScanSourceOptionsKey.COMMENT, redact = false),
      "dateFormat" -> SourceOption(ScanSourceOptionsKey.DATE_FORMAT, redact = false),
      "datetimeRebaseMode" -> SourceOption(ScanSourceOptionsKey.DATETIME_REBASE_MODE, redact = false),
      "dropFieldIfAllNull" -> SourceOption(ScanSourceOptionsKey.DROP_FIELD_IF_ALL_NULL,
        redact = false),
      "encoding" -> SourceOption(ScanSourceOptionsKey.ENCODING, redact = false),
      "enforceSchema" -> SourceOption(ScanSourceOptionsKey.ENFORCE_SCHEMA, redact = false),
      "header" -> SourceOption(ScanSourceOptionsKey.HEADER, redact = false),
      "ignoreCorruptFiles" -> SourceOption(ScanSourceOptionsKey.IGNORE_CORRUPT_FILES,
        redact = false),
      "ignoreLeadingWhiteSpace" -> SourceOption(ScanSourceOptionsKey.IGNORE_LEADING_WHITESPACE,
        redact = false),
      "ignoreTrailingWhiteSpace" -> SourceOption(ScanSourceOptionsKey.IGNORE_TRAILING_WHITESPACE,
        redact = false),
      "inferSchema" -> SourceOption(ScanSourceOptionsKey.INFER_SCHEMA, redact = false),
      "int96RebaseMode" -> SourceOption(ScanSourceOptionsKey.INT_96_REBASE_MODE, redact = false),
      "lineSep" -> SourceOption(ScanSourceOptionsKey.LINE_SEPARATOR, redact = false),
      "mergeSchema" -> SourceOption(ScanSourceOptionsKey.MERGE_SCHEMA, redact = false),
      "mode" -> SourceOption(ScanSourceOptionsKey.MODE, redact = false),
      "multiline" -> SourceOption(ScanSourceOptionsKey.MULTI_LINE, redact = false),
      "nullValue" -> SourceOption(ScanSourceOptionsKey.NULL_VALUE, redact = false),
      "nanValue" -> SourceOption(ScanSourceOptionsKey.NAN_VALUE, redact = false),
      "preferDate" -> SourceOption(ScanSourceOptionsKey.PREFER_DATE, redact = false),
      "prefersDecimal" -> SourceOption(ScanSourceOptionsKey.PREFERS_DECIMAL, redact = false),
      "primitivesAsString" -> SourceOption(ScanSourceOptionsKey.PRIMITIVES_AS_STRING,
        redact = false),
      "quote" -> SourceOption(ScanSourceOptionsKey.QUOTE, redact = false),
      "rescuedDataColumn" -> SourceOption(ScanSourceOptionsKey.RESCUED_DATA_COLUMN, redact = true),
      "samplingRatio" -> SourceOption(ScanSourceOptionsKey.SAMPLING_RATIO, redact = false),
      "sep" -> SourceOption(ScanSourceOptionsKey.SEPARATOR, redact = false),
      "timeZone" -> SourceOption(ScanSourceOptionsKey.TIME_ZONE, redact = false),
      "timestampFormat" -> SourceOption(ScanSourceOptionsKey.TIMESTAMP_FORMAT, redact = false),
      "timestampNTZFormat" -> SourceOption(ScanSourceOptionsKey.TIMESTAMP_NTZ_FORMAT,
        redact = false),
      "unescapedQuoteHandling" -> SourceOption(ScanSourceOptionsKey.UNESCAPED_QUOTE_HANDLING,
        redact = false)))


  // Reverse map
  private val pbToStringMapping: Map[ScanSourceOptionsKey, String] =
  // Each table entry maps to a distinct enum value, so inverting the table loses no entries.
  stringToPbMapping.map{ case (key, value) => value.protoVal -> key }.toMap

  /**
   * Keys not in the table are dropped: {"header" -> "true", "path" -> "/x"} writes one HEADER
   * entry with "true".
   */
  def toProto(m: Map[String, String], ctx: MarshallingContext): ScanSourceOptions = {
    val bld = ScanSourceOptions.newBuilder()
    bld.addAllEntries(
      m.map {case (key, value) =>
        stringToPbMapping.get(key) match {
          case Some(sourceOption) =>
            // Hash if sensitive
            val valueToWrite = if (sourceOption.redact) {
              val bytes = value.getBytes("UTF-8")
              XXH64.hashUnsafeBytes(bytes, Platform.BYTE_ARRAY_OFFSET, bytes.length, 0).toString
            } else value
            Some(protobuf.ScanSourceOptionsEntry.newBuilder()
              .setKey(sourceOption.protoVal)
              .setValue(ctx.toProto(valueToWrite, ctx.secretsRedactor))
              .build())
          case None => None
        }
      }.filter(_.isDefined).map(_.get).toSeq.asJava
    )
    bld.build()
  }

  /**
   * A key missing from the reverse table falls back to its enum name, and toMap keeps the last
   * entry for a repeated key; hashed values come back as hash strings.
   */
  def fromProto(m: ScanSourceOptions, ctx: MarshallingContext): Map[String, String] = {
    m.getEntriesList.asScala.map {
      e => pbToStringMapping.getOrElse(e.getKey, e.getKey.name()) -> ctx.fromProto(e.getValue)
    }.toMap
  }
}
