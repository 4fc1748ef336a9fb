/*
 * Checks which fields the format treats as internal columns added to the rows it reads, and how
 * table attributes and schemas are mapped to the names and ids stored in data files. The shared
 * field mapped carries a physical name and a column id, from which NameMapping and IdMapping
 * derive attributes and renameColumns derives a renamed schema.
 */
package com.nortevik.sql.transaction.tahoe

import com.nortevik.sql.io.parquet.DatabricksVectorizedParquetRecordReader
import com.nortevik.sql.transaction.tahoe.commands.cdc.CDCReader
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.analysis.UnresolvedAttribute
import org.apache.spark.sql.catalyst.expressions.AttributeReference
import org.apache.spark.sql.types.{ArrayType, LongType, MetadataBuilder, StructField, StructType}

/**
 * The columns that the table format adds to the rows it reads, and the attributes of table
 * columns as the data files name them.
 */
class DeltaColumnMappingSuite {

  /**
   * The logical name Id differs in case and text from the physical name col-1a2b, so each mapped
   * result is told apart from the input.
   */
  private val mapped = StructField("Id", LongType, nullable = true, new MetadataBuilder()
    .putString(DeltaColumnMapping.COLUMN_MAPPING_PHYSICAL_NAME_KEY, "col-1a2b")
    .putLong(DeltaColumnMapping.COLUMN_MAPPING_ID_KEY, 7L)
    .build())

  private val schema = StructType(Seq(mapped))

  @Test
  def addedColumnsAreInternalInAnyCase(): Unit = {
    // The change-data commit version column counts as internal even in upper case, so that match
    // ignores case.
    assertTrue(DeltaColumnMapping.isInternalField(
      StructField(CDCReader.CDC_COMMIT_VERSION.toUpperCase, LongType)))
    assertTrue(DeltaColumnMapping.isInternalField(StructField(
      DatabricksVectorizedParquetRecordReader.SkipRowGenerator.SKIP_COLUMN_NAME, LongType)))
    // Any field whose metadata carries the row-id key counts as internal, whatever its name.
    val rowIds = new MetadataBuilder()
      .putBoolean(RowId.RowIdMetadataAttribute.ROW_ID_METADATA_COL_ATTR_KEY, true).build()
    assertTrue(DeltaColumnMapping.isInternalField(StructField("ids", LongType, true, rowIds)))
    assertFalse(DeltaColumnMapping.isInternalField(StructField("id", LongType)))
  }

  @Test
  def attributesTakeThePhysicalNamesOfTheirFields(): Unit = {
    val unresolved = UnresolvedAttribute("id")
    // Without mapping the input comes back as the very same instance.
    assertSame(unresolved,
      DeltaColumnMapping.resolvePhysicalAttribute(unresolved, schema, NoMapping))

    // id matches the field Id, so the lookup ignores case; name mapping takes the physical name
    // but adds no Parquet field id.
    val byName = DeltaColumnMapping.resolvePhysicalAttribute(unresolved, schema, NameMapping)
    assertEquals("col-1a2b", byName.name)
    assertFalse(byName.metadata.contains(DeltaColumnMapping.PARQUET_FIELD_ID_METADATA_KEY))

    // Id mapping also stores the column id, 7, under the Parquet field-id key.
    val byId = DeltaColumnMapping.resolvePhysicalAttribute(
      AttributeReference("Id", LongType)(), schema, IdMapping)
    assertEquals("col-1a2b", byId.name)
    assertEquals(7L, byId.metadata.getLong(DeltaColumnMapping.PARQUET_FIELD_ID_METADATA_KEY))

    val e = assertThrows(classOf[AnalysisException], () =>
      DeltaColumnMapping.resolvePhysicalAttribute(UnresolvedAttribute("nope"), schema, NameMapping))
    assertEquals("Column nope doesn't exist.", e.getMessage)
  }

  @Test
  def renamedSchemasNameEveryNestedColumnAsTheDataFilesDo(): Unit = {
    // A mapped field at top level, a field with no mapping metadata, and the mapped field again
    // inside an array of structs.
    val nested = StructType(Seq(
      mapped,
      StructField("plain", LongType),
      StructField("items", ArrayType(StructType(Seq(mapped))))))
    val renamed = DeltaColumnMapping.renameColumns(nested)
    // The unmapped field keeps its name, and renaming goes down into the struct inside the array.
    assertEquals(Seq("col-1a2b", "plain", "items"), renamed.fieldNames.toSeq)
    assertEquals(Seq("col-1a2b"),
      renamed("items").dataType.asInstanceOf[ArrayType].elementType
        .asInstanceOf[StructType].fieldNames.toSeq)
  }
}
