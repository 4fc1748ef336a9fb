package org.apache.spark.sql.util

import com.nortevik.spark.util.UsageLogging
import org.apache.spark.SparkException
import org.apache.spark.internal.Logging
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.catalyst.catalog.HiveTableRelation
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.catalog.TableChange._
import org.apache.spark.sql.util.ProtoSerializer._

import scala.collection.JavaConverters._

/**
 * This is a helper class that contains the serialization methods for logical plans and
 * expressions.
 */
class ProtoSerializer extends UsageLogging with Logging {
  import org.apache.spark.sql.catalyst.plans.logical.proto

  def serializeV2TablePlaceholder(
      identifier: Identifier,
      table: Table): proto.V2TablePlaceholder = {
    proto.V2TablePlaceholder(
      toOption(serializeIdentifier(identifier)),
      Some(table.name()),
      toOption(serializeStructType(table.schema())),
      table.partitioning().map(anonfunSerializeV2TablePlaceholder1),
      serializeStringMap(table.properties().asScala.toMap),
      table.capabilities().asScala.toArray.map(anonfunSerializeV2TablePlaceholder2)
    )
  }

  def serializeIdentifier(id: Identifier): proto.Identifier = {
    proto.Identifier(id.namespace(), Some(id.name()))
  }

  def serializeQualifiedColType(col: QualifiedColType): common.QualifiedColType = common.QualifiedColType(
    col.path.map(anonfunSerializeQualifiedColType1),
    toOption(col.colName),
    toOption(serializeDataType(col.dataType)),
    toOption(col.nullable),
    col.comment,
    col.position.map(anonfunSerializeQualifiedColType2))

  def serializeColPosition(pos: ColumnPosition): common.ColPosition = {
    // First becomes an empty sequence and After a one-element sequence holding its column name.
    // Any other ColumnPosition throws a MatchError.
    val positionProtos = pos match {
      case _: First => Seq()
      case a: After => Seq(a.column())
    }
    common.ColPosition(positionProtos)
  }

  def serializeHiveTable(hiveTable: HiveTableRelation): proto.HiveTableRelation = {
    // The pruned partitions are dropped and never serialized.
    val HiveTableRelation(
    tableMeta, dataCols, partitionCols, tableStats, _ /* prunedPartitions */) = hiveTable
    proto.HiveTableRelation(
      toOption(serializeCatalogTable(tableMeta)),
      dataCols.map(anonfunSerializeHiveTable1),
      partitionCols.map(anonfunSerializeHiveTable2),
      tableStats.map(anonfunSerializeHiveTable3)
    )
  }

  def serializeRDD(rdd: RDD[_]): proto.RDD = {
    try {
      val ans = withTopLevel(false) { serializeRDD0(rdd) }
      // This check runs after the withTopLevel(false) block, so it sees the caller's level rather
      // than the one set for serializeRDD0.
      if (isTopLevel) {
        ans.withSerializationContext(getCurrentContextProto())
      } else {
        ans
      }
    } catch {
      // Only a MatchError, which an RDD class with no matching case raises, is rewrapped here with
      // the class name and kept as the cause; other exceptions pass through unchanged.
      case serializeFailed: scala.MatchError =>
        throw new SparkException(
          s"""RDD operation ${rdd.getClass} is not currently supported by Databricks Connect.
            |
            |Please add this operation to logical.proto and ProtoSerializer.scala.
            |
            |${serializeFailed}
            |""".stripMargin,
          serializeFailed
        )
    }
  }

  /**
   * A null RDD gives None instead of a serialized message.
   */
  def serializeRDDOrNull(rdd: RDD[_]): Option[proto.RDD] = {
    Option(rdd).map(anonfunSerializeRDDOrNull1)
  }

  def serializeRDDListOrNull(rdds: Seq[RDD[_]]): proto.RDDListOrNull = {
    // A null list sets the flag to true and carries no elements, so it stays distinct from an
    // empty Seq, which gives (false, Nil).
    if (rdds == null) {
      proto.RDDListOrNull(toOption(true), Nil)
    } else {
      proto.RDDListOrNull(toOption(false), rdds.map(anonfunSerializeRDDListOrNull1))
    }
  }

}
