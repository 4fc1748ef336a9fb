// Stand-in for the private Spark fork, which added to CatalogTable the catalog service's id of the
// table, a test for view-like tables, and fields of its own: view dependencies, constraints, Delta
// runtime properties, pipeline, row filter, column masks, access point, predictive optimization
// flag and encryption details. Stock Spark 3.4 has none of them. The ids are read from the ignored
// properties under which the catalog keeps them; the further fields are carried in the ignored
// properties too (each under its own key, Java-serialized and Base64-encoded), so that copies of
// the table keep them. Callers build tables with the fork's fields through
// `import org.apache.spark.sql.catalyst.catalog.{CatalogTableEdge => CatalogTable}` (the type
// CatalogTable stays the stock class), read them and copy tables with new row filters and column
// masks (`copyEdge`) after importing
// `org.apache.spark.sql.catalyst.catalog.CatalogTableEdge.CatalogTableEdgeOps`. The fork's further
// table types (materialized views, streaming tables, unknown tables) come from
// CatalogTableTypeEdge, which callers import as
// `org.apache.spark.sql.catalyst.catalog.{CatalogTableTypeEdge => CatalogTableType}`, so that
// patterns such as `case CatalogTableType.STREAMING_TABLE =>` keep a stable identifier.
package org.apache.spark.sql.catalyst.catalog

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectOutputStream}
import java.util.{Base64, UUID}

import com.nortevik.sql.catalyst.plans.logical.TableConstraint
import com.nortevik.sql.managedcatalog.{AutoMaintenanceFlag, EffectiveAutoMaintenanceFlag, TableId}
import com.nortevik.sql.managedcatalog.dependency.{Dependency, DependencyList}
import com.nortevik.sql.util.{ColumnMasks, RowFilter}
import com.nortevik.unity.EncryptionDetails

import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.types.StructType

object CatalogTableEdge {

  /** The ignored property that carries the catalog service's id of the table. */
  val UNITY_CATALOG_RESOURCE_ID = "unityCatalog.resourceId"

  /** The ignored property that carries the catalog service's generation of the table. */
  val UNITY_CATALOG_GENERATION = "unityCatalog.generation"

  /**
   * The ignored property (and DSv2 table property) that names the storage credential given WITH
   * CREDENTIAL for the table's location.
   */
  val UNITY_CATALOG_STORAGE_CREDENTIAL_NAME = "unityCatalog.storageCredentialName"

  /** The table type of materialized views, which stock Spark does not name. */
  val MATERIALIZED_VIEW = CatalogTableType("MATERIALIZED_VIEW")

  /** The table type of streaming tables, which stock Spark does not name. */
  val STREAMING_TABLE = CatalogTableType("STREAMING_TABLE")

  /** The table type of tables whose type the catalog does not know. */
  val UNKNOWN_TABLE = CatalogTableType("UNKNOWN_TABLE")

  implicit class CatalogTableEdgeOps(table: CatalogTable) {

    /** Views and materialized views: their rows are not read from storage of their own. */
    def isViewLike: Boolean =
      table.tableType == CatalogTableType.VIEW || table.tableType == MATERIALIZED_VIEW

    /** The catalog service's id of the table; None for tables that it does not hold. */
    def tableId: Option[TableId] =
      table.ignoredProperties.get(UNITY_CATALOG_RESOURCE_ID).map(id => TableId(UUID.fromString(id)))

    /** The objects the view depends on, as the catalog keeps them. */
    def viewDependencyList: Option[DependencyList] =
      EdgeFields.get[DependencyList](table.ignoredProperties, "viewDependencyList")

    /** The objects the view depends on. */
    def viewDependencies: Option[Set[Dependency]] = viewDependencyList.map(_.deps)

    /** The table's constraints; empty when it has none. */
    def tableConstraints: Set[TableConstraint] =
      EdgeFields.get[Set[TableConstraint]](table.ignoredProperties, "tableConstraints")
        .getOrElse(Set.empty)

    /** The properties Delta keeps with the table in the catalog. */
    def deltaRuntimeProperties: DeltaRuntimeProperties =
      EdgeFields.get[DeltaRuntimeProperties](table.ignoredProperties, "deltaRuntimeProperties")
        .getOrElse(DeltaRuntimeProperties.empty)

    /** The pipeline that defines the table, if one does. */
    def pipelineUuid: Option[PipelineUUID] =
      EdgeFields.get[PipelineUUID](table.ignoredProperties, "pipelineUUID")

    /** The row filter of the table. */
    def rowFilter: Option[RowFilter] =
      EdgeFields.get[RowFilter](table.ignoredProperties, "rowFilter")

    /** The column masks of the table. */
    def columnMasks: Option[ColumnMasks] =
      EdgeFields.get[ColumnMasks](table.ignoredProperties, "columnMasks")

    /** The access point through which the table's storage is reached. */
    def accessPoint: Option[String] = EdgeFields.get[String](table.ignoredProperties, "accessPoint")

    /**
     * The predictive optimization flag to set on the table when it is altered: the one a user
     * gave, None to leave the catalog's flag as it is. The flag in force, which the catalog
     * returns with the table, is kept apart from it.
     */
    def enableAutoMaintenance: Option[AutoMaintenanceFlag] =
      EdgeFields.get[AutoMaintenanceFlag](table.ignoredProperties, "userProvidedMaintenanceFlag")

    /** Whether predictive optimization is in force for the table, as the catalog returned it. */
    def isAutoMaintenanceEnabled: Boolean =
      EdgeFields.get[EffectiveAutoMaintenanceFlag](
        table.ignoredProperties, "effectiveAutoMaintenanceFlag").exists(_.flag.flag == "ENABLE")

    def isMaterializedView: Boolean = table.tableType == MATERIALIZED_VIEW

    def isStreamingTable: Boolean = table.tableType == STREAMING_TABLE

    /** The Delta table that holds the rows of a streaming table. */
    def getSTBackingTable: TableIdentifier =
      EdgeFields.get[TableIdentifier](table.ignoredProperties, "stBackingTable").getOrElse(
        throw new IllegalStateException(s"${table.identifier} has no backing table."))

    /** How the table's storage is encrypted. */
    def encryptionDetails: Option[EncryptionDetails] =
      EdgeFields.get[EncryptionDetails](table.ignoredProperties, "encryptionDetails")

    /**
     * The fork's `copy` of the table with its column masks, row filter and user-given predictive
     * optimization flag (the fork's `columnMaskProps`, `rowFilterProps` and
     * `userProvidedMaintenanceFlag` fields) set as given, the other fields kept.
     */
    def copyEdge(
        columnMaskProps: Option[ColumnMasks] = columnMasks,
        rowFilterProps: Option[RowFilter] = rowFilter,
        userProvidedMaintenanceFlag: Option[AutoMaintenanceFlag] = enableAutoMaintenance)
        : CatalogTable = {
      val keys = Seq("columnMasks", "rowFilter", "userProvidedMaintenanceFlag")
        .map(EdgeFields.PREFIX + _)
      table.copy(ignoredProperties = table.ignoredProperties -- keys ++ EdgeFields.encode(
        "columnMasks" -> columnMaskProps, "rowFilter" -> rowFilterProps,
        "userProvidedMaintenanceFlag" -> userProvidedMaintenanceFlag))
    }
  }

  /**
   * A table with the stock fields of CatalogTable, as its constructor takes them, and the fork's
   * fields carried in its ignored properties.
   */
  def apply(
      identifier: TableIdentifier,
      tableType: CatalogTableType,
      storage: CatalogStorageFormat,
      schema: StructType,
      provider: Option[String] = None,
      partitionColumnNames: Seq[String] = Seq.empty,
      bucketSpec: Option[BucketSpec] = None,
      owner: String = "",
      createTime: Long = System.currentTimeMillis,
      lastAccessTime: Long = -1,
      createVersion: String = "",
      properties: Map[String, String] = Map.empty,
      stats: Option[CatalogStatistics] = None,
      viewText: Option[String] = None,
      comment: Option[String] = None,
      unsupportedFeatures: Seq[String] = Seq.empty,
      tracksPartitionsInCatalog: Boolean = false,
      schemaPreservesCase: Boolean = true,
      ignoredProperties: Map[String, String] = Map.empty,
      viewOriginalText: Option[String] = None,
      viewDependencyList: Option[DependencyList] = None,
      tableConstraints: Set[TableConstraint] = Set.empty,
      deltaRuntimeProperties: DeltaRuntimeProperties = DeltaRuntimeProperties.empty,
      pipelineUUID: Option[PipelineUUID] = None,
      rowFilter: Option[RowFilter] = None,
      columnMasks: Option[ColumnMasks] = None,
      accessPoint: Option[String] = None,
      enableAutoMaintenance: Option[EffectiveAutoMaintenanceFlag] = None,
      encryptionDetails: Option[EncryptionDetails] = None,
      stBackingTable: Option[TableIdentifier] = None): CatalogTable = {
    val edgeFields = EdgeFields.encode(
      "viewDependencyList" -> viewDependencyList,
      "tableConstraints" -> Some(tableConstraints).filter(_.nonEmpty),
      "deltaRuntimeProperties" -> Some(deltaRuntimeProperties).filter(_.propertyMap.nonEmpty),
      "pipelineUUID" -> pipelineUUID,
      "rowFilter" -> rowFilter,
      "columnMasks" -> columnMasks,
      "accessPoint" -> accessPoint,
      "effectiveAutoMaintenanceFlag" -> enableAutoMaintenance,
      "encryptionDetails" -> encryptionDetails,
      "stBackingTable" -> stBackingTable)
    CatalogTable(identifier, tableType, storage, schema, provider, partitionColumnNames,
      bucketSpec, owner, createTime, lastAccessTime, createVersion, properties, stats, viewText,
      comment, unsupportedFeatures, tracksPartitionsInCatalog, schemaPreservesCase,
      ignoredProperties ++ edgeFields, viewOriginalText)
  }
}

/**
 * The fork's fields of a catalog object, carried in one of its stock string maps: each under its
 * own key, as the Java-serialized value in Base64.
 */
private[catalog] object EdgeFields {
  val PREFIX = "spark.sql.edge."

  def encode(fields: (String, Option[Any])*): Map[String, String] = fields.collect {
    case (name, Some(value)) =>
      val bytes = new ByteArrayOutputStream()
      val out = new ObjectOutputStream(bytes)
      out.writeObject(value)
      out.close()
      (PREFIX + name) -> Base64.getEncoder.encodeToString(bytes.toByteArray)
  }.toMap

  def get[T](carrier: Map[String, String], name: String): Option[T] =
    carrier.get(PREFIX + name).map { encoded =>
      val in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder.decode(encoded)))
      try in.readObject().asInstanceOf[T] finally in.close()
    }
}

/**
 * The properties Delta keeps with a table in the catalog, such as the hints for its snapshot.
 */
case class DeltaRuntimeProperties(propertyMap: Map[String, String])

object DeltaRuntimeProperties {
  val empty: DeltaRuntimeProperties = DeltaRuntimeProperties(Map.empty)
}

/**
 * The id of the pipeline that defines a table.
 */
case class PipelineUUID(uuid: UUID)

/** The stock table types of CatalogTableType with the fork's further ones beside them. */
object CatalogTableTypeEdge {
  val EXTERNAL = CatalogTableType.EXTERNAL
  val MANAGED = CatalogTableType.MANAGED
  val VIEW = CatalogTableType.VIEW
  val MATERIALIZED_VIEW = CatalogTableEdge.MATERIALIZED_VIEW
  val STREAMING_TABLE = CatalogTableEdge.STREAMING_TABLE
  val UNKNOWN_TABLE = CatalogTableEdge.UNKNOWN_TABLE
}

/**
 * The fork's constants on the CatalogTable companion, for callers that name them
 * `CatalogTable.X` with the stock CatalogTable imported; they import
 * `org.apache.spark.sql.catalyst.catalog.CatalogTableObjectEdge.CatalogTableObjectEdgeOps`.
 */
object CatalogTableObjectEdge {
  implicit class CatalogTableObjectEdgeOps(companion: CatalogTable.type) {
    def UNITY_CATALOG_STORAGE_CREDENTIAL_NAME: String =
      CatalogTableEdge.UNITY_CATALOG_STORAGE_CREDENTIAL_NAME
  }
}
