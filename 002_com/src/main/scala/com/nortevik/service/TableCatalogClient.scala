/*
 * Implements a Spark TableCatalog that forwards listing and loading of tables to the current
 * session's client. Each request is a CatalogOperationV2 tagged with this catalog's name, and
 * ProtoSerializer converts identifiers and table placeholders in both directions. initialize must
 * run first, because it sets the name that every request carries. Create, alter, drop and rename
 * are rejected with SparkRuntimeException.
 */
package com.nortevik.service

import java.util.{Map => JMap}

import org.apache.spark.SparkExceptionEdge.SparkRuntimeException
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperationV2
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperationV2.{ListTables, LoadTable}
import org.apache.spark.sql.connector.catalog.{Identifier, Table, TableCatalog, TableChange}
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.util.{CaseInsensitiveStringMap, ProtoSerializer}

class TableCatalogClient extends TableCatalog {
  /**
   * Stays null until initialize is called, and name() returns it unchanged.
   */
  private var _name: String = _

  override def listTables(namespace: Array[String]): Array[Identifier] = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperationV2(
      new CatalogOperationV2(Some(name)).withListTables(ListTables(namespace.toSeq))
    )
    val seq = resp.getListTablesResponse.identifier
    val serializer = ProtoSerializer.newInstance()
    // Each returned identifier is decoded on its own, in the order the response lists them.
    seq.map(serializer.deserializeIdentifier).toArray
  }

  override def loadTable(ident: Identifier): Table = {
    val resp = SparkClientManager.getForCurrentSession().catalogOperationV2(
      new CatalogOperationV2(Some(name)).withLoadTable(
        LoadTable(
          Some(ProtoSerializer.newInstance().serializeIdentifier(ident))
        )
      )
    )
    // tablePlaceholder.get throws NoSuchElementException if the response carries no placeholder.
    ProtoSerializer.newInstance().deserializeV2TablePlaceholder(
      resp.getLoadTableResponse.tablePlaceholder.get
    )
  }

  override def name(): String = _name

  override def initialize(name: String, options: CaseInsensitiveStringMap): Unit = {
    _name = name
  }

  override def createTable(
      ident: Identifier,
      schema: StructType,
      partitions: Array[Transform],
      properties: JMap[String, String]): Table = {
    // Nothing is sent to the session client, and the call fails with an error class and no message
    // parameters.
    throw new SparkRuntimeException("_LEGACY_ERROR_TEMP_DBR_0152", Map().empty)
  }

  override def alterTable(ident: Identifier, changes: TableChange*): Table = {
    throw new SparkRuntimeException("_LEGACY_ERROR_TEMP_DBR_0142", Map().empty)
  }

  // We don't support DropTable and RenameTable
  override def dropTable(ident: Identifier): Boolean = {
    throw new SparkRuntimeException("_LEGACY_ERROR_TEMP_DBR_0290", Map().empty)
  }

  override def renameTable(oldIdent: Identifier, newIdent: Identifier): Unit = {
    throw new SparkRuntimeException("_LEGACY_ERROR_TEMP_DBR_0290", Map().empty)
  }
}
