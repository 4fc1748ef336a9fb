package com.nortevik.service

import com.nortevik.sql.DatabricksSQLConf

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.{InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.analysis.NoSuchPartitionException
import org.apache.spark.sql.catalyst.catalog.{CatalogTable, CatalogTablePartition}
import org.apache.spark.sql.catalyst.catalog.CatalogTypes.TablePartitionSpec
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.catalyst.plans.logical.dbutils.DbUtilsOperation
import org.apache.spark.sql.catalyst.plans.logical.requests.{CatalogOperation, CatalogOperationV2}
import org.apache.spark.sql.catalyst.plans.logical.requests.CatalogOperation.{GetPartition, GetTable, GetTablesByName}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.util.ProtoSerializer

/**
 * The Spark Service operations that a client session runs on the cluster: catalog and dbutils
 * requests. Tables named without a database are looked up in the session's current database.
 */
trait SparkClient {
  protected def sparkSession: SparkSession

  def catalogOperation(op: CatalogOperation): CatalogOperation.Response

  def catalogOperationV2(op: CatalogOperationV2): CatalogOperationV2.Response

  def dbutilsOperation(op: DbUtilsOperation): DbUtilsOperation.Response

  /** Runs `plan` on the server and returns its result rows. */
  def executePlan(plan: LogicalPlan): Array[InternalRow]

  /** Releases what the client holds; it is not used afterwards. */
  def shutdown(): Unit

  private def dbOf(name: TableIdentifier): String =
    name.database.getOrElse(sparkSession.sessionState.catalog.getCurrentDatabase)

  def getTableMetadata(name: TableIdentifier): CatalogTable = {
    val resp = catalogOperation(CatalogOperation().withGetTable(
      GetTable(db = Some(dbOf(name)), table = Some(name.table))))
    ProtoSerializer.newInstance().deserializeCatalogTable(resp.resp.getTableResponse.get.getTable)
  }

  /** The tables of `names`, which all name the database of the first. */
  def getTablesByName(names: Seq[TableIdentifier]): Seq[CatalogTable] = {
    val resp = catalogOperation(CatalogOperation().withGetTablesByName(
      GetTablesByName(db = Some(dbOf(names.head)), tables = names.map(_.table))))
    ProtoSerializer.newInstance().deserializeCatalogTables(
      resp.resp.getTablesByNameResponse.get.tables)
  }

  def getPartition(tableName: TableIdentifier, spec: TablePartitionSpec): CatalogTablePartition = {
    val serializer = ProtoSerializer.newInstance()
    val resp = catalogOperation(CatalogOperation().withGetPartition(GetPartition(
      db = Some(dbOf(tableName)),
      table = Some(tableName.table),
      spec = Some(serializer.serializePartitionSpec(spec)))))
    serializer.deserializePartition(resp.resp.getPartitionResponse.get.part.getOrElse(
      throw new NoSuchPartitionException(dbOf(tableName), tableName.table, spec)))
  }
}

object SparkClient {

  /**
   * Whether a session setting of the client applies on the server: the runtime settings of SQL
   * and of the runtime, except the client's own connection settings and its catalog plugins (a
   * client names the classes that reach the server's catalogs).
   */
  def isSupportedSetting(key: String): Boolean = {
    (key.startsWith("spark.sql.") || key.startsWith("spark.databricks.")) &&
      !key.startsWith("spark.databricks.service.") &&
      !key.startsWith("spark.sql.catalog.") &&
      !SQLConf.isStaticConfigKey(key)
  }
}
