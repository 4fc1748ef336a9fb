/*
 * Adds more internal column names to column mapping, and maps a single logical attribute to its
 * physical form. An unresolved attribute is first resolved by name against the reference schema.
 * It is then passed to createPhysicalAttributes.
 */
package com.nortevik.sql.transaction.tahoe

import java.util.Locale

import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader._

import org.apache.spark.sql.AnalysisExceptionEdge
import org.apache.spark.sql.catalyst.analysis.{caseInsensitiveResolution, UnresolvedAttribute}
import org.apache.spark.sql.catalyst.expressions.Attribute
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.types.StructTypeEdge._

trait DeltaColumnMappingBaseEdge extends DeltaColumnMappingBase {
  self: DeltaColumnMappingBase =>

  /**
   * Lowercasing with Locale.ROOT here and in isInternalField gives case-insensitive lookups that
   * do not depend on the default locale.
   */
  protected override val DELTA_INTERNAL_COLUMNS = (CDC_COLUMNS_IN_DATA ++ Seq(
    CDC_COMMIT_VERSION,
    CDC_COMMIT_TIMESTAMP,
    DatabricksVectorizedParquetRecordReader.RowIndexGenerator.ROW_INDEX_COLUMN_NAME,
    DatabricksVectorizedParquetRecordReader.SkipRowGenerator.SKIP_COLUMN_NAME))
      .map(_.toLowerCase(Locale.ROOT)).toSet

  /**
   * Row-id columns count as internal even when their name is not in the set.
   */
  override def isInternalField(field: StructField): Boolean =
    DELTA_INTERNAL_COLUMNS.contains(field.name.toLowerCase(Locale.ROOT)) ||
      RowId.RowIdMetadataAttribute.isRowIdColumn(field)

  def resolvePhysicalAttribute(
      attr: Attribute,
      referenceSchema: StructType,
      columnMappingMode: DeltaColumnMappingMode): Attribute = {
    // Without mapping, the attribute comes back as it is, with no schema check, so unknown columns
    // do not throw.
    if (columnMappingMode == NoMapping) {
      return attr
    }
    val resolvedAttr = if (!attr.resolved) {
      val referenceSchemaAttr = referenceSchema.toAttributes
      // The name is split into parts, so dotted or backtick-quoted names resolve. Matching ignores
      // case.
      val nameParts = UnresolvedAttribute.parseAttributeName(attr.name)
      val resolver = caseInsensitiveResolution
      val resolvedOpt = org.apache.spark.sql.catalyst.expressions
        .AttributeSeq(referenceSchemaAttr).resolve(nameParts, resolver)
      resolvedOpt match {
        case Some(resolved: Attribute) => resolved
        // A missing column, or a match that is not a plain Attribute, throws.
        case _ => throw AnalysisExceptionEdge(s"Column ${attr.name} doesn't exist.")
      }
    } else {
      attr
    }
    // One attribute goes in, so head takes its single physical result.
    createPhysicalAttributes(Seq(resolvedAttr), referenceSchema, columnMappingMode).head
  }
}
