// Conversions of Spark python functions, identifiers, stage data, save modes, data sources,
// shuffle, partitioning, broadcast, file format, join and lateral subquery objects into their
// protobuf messages.
package org.apache.spark.sql.util

import java.util.Locale

import scala.collection.JavaConverters._

import com.nortevik.sql.io.skipping.BloomFilterFileFormat
import com.nortevik.spark.util.UsageLogging

import org.apache.spark.api.python.{PythonFunction => SparkPythonFunction}
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.catalyst.AliasIdentifier
import org.apache.spark.sql.catalyst.TableIdentifier
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.expressions.LateralSubquery
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.catalyst.plans.logical.proto.BroadcastPartitioningSpec
import org.apache.spark.sql.catalyst.plans.logical.proto.HashPartitioningSpec
import org.apache.spark.sql.catalyst.plans.logical.proto.RangePartitioningSpec
import org.apache.spark.sql.catalyst.plans.logical.proto.PartitioningSpec
import org.apache.spark.sql.catalyst.plans.logical.proto.PartitioningSpecCollection
import org.apache.spark.sql.catalyst.plans.logical.common
import org.apache.spark.sql.catalyst.plans.logical.common.UnknownPartitioningSpec
import org.apache.spark.sql.catalyst.plans.logical.common.RoundRobinPartitioningSpec
import org.apache.spark.sql.catalyst.plans.logical.common.SinglePartitioningSpec
import org.apache.spark.sql.execution.ShufflePartitionSpec
import org.apache.spark.sql.catalyst.plans.physical.BroadcastMode
import org.apache.spark.sql.catalyst.plans.physical.BroadcastPartitioning
import org.apache.spark.sql.catalyst.plans.physical.HashPartitioning
import org.apache.spark.sql.catalyst.plans.physical.IdentityBroadcastMode
import org.apache.spark.sql.catalyst.plans.physical.Partitioning
import org.apache.spark.sql.catalyst.plans.physical.PartitioningCollection
import org.apache.spark.sql.catalyst.plans.physical.RangePartitioning
import org.apache.spark.sql.catalyst.plans.physical.RoundRobinPartitioning
import org.apache.spark.sql.catalyst.plans.physical.SinglePartition
import org.apache.spark.sql.catalyst.plans.physical.UnknownPartitioning
import org.apache.spark.sql.execution.datasources.FileFormat
import org.apache.spark.sql.execution.CoalescedPartitionSpec
import org.apache.spark.sql.execution.PartialReducerPartitionSpec
import org.apache.spark.sql.execution.PartialMapperPartitionSpec
import org.apache.spark.sql.execution.CoalescedMapperPartitionSpec
import org.apache.spark.sql.execution.joins.HashedRelationBroadcastMode

import org.apache.spark.status.api.v1.{StageData => SparkStageData}

import org.apache.spark.sql.util.ProtoSerializer.toOption

class ProtoSerializer extends UsageLogging with Logging {

  def serializeRDD0Default2: Option[String] = None

  def serializePythonFunc(func:  SparkPythonFunction): proto.PythonFunction = {
    // A null broadcastVars list becomes an empty list rather than failing. The command bytes are
    // copied into an array before serialization.
    proto.PythonFunction(
      command = toOption(serializeByteArrayRef(func.command.toArray)),
      envVars = ProtoSerializer.serializeStringMap(func.envVars.asScala.toMap),
      pythonIncludes = func.pythonIncludes.asScala,
      pythonExec = toOption(func.pythonExec),
      pythonVer = toOption(func.pythonVer),
      broadcastVars = if (func.broadcastVars != null) func.broadcastVars.asScala.map(anonfunSerializePythonFunc1) else Nil,
      accumulator = toOption(serializeObject(func.accumulator))
    )
  }

  /**
   * Only the table name is wrapped; the database and catalog are already optional and pass through
   * as they are.
   */
  def serializeTableIdent(identifier: TableIdentifier): common.TableIdentifier = {
    common.TableIdentifier(
      table = toOption(identifier.table),
      database = identifier.database,
      catalog = identifier.catalog
    )
  }

  def serializeTableIdents(idents: Seq[TableIdentifier]): Seq[common.TableIdentifier] = {
    idents.map(anonfunSerializeTableIdents1)
  }

  def serializeAliasIdentifier(identifier: AliasIdentifier): proto.AliasIdentifier = {
    proto.AliasIdentifier(
      name = toOption(identifier.name),
      qualifier = identifier.qualifier
    )
  }

  /**
   * A stage with no submission time keeps the field empty instead of getting a default.
   */
  def serializeStageData(stage: SparkStageData): org.apache.spark.sql.catalyst.plans.logical.requests.StageData = {
    import org.apache.spark.sql.catalyst.plans.logical.requests
    requests.StageData(
      stageId = toOption(stage.stageId),
      numTasks = toOption(stage.numTasks),
      numCompleteTasks = toOption(stage.numCompleteTasks),
      numActiveTasks = toOption(stage.numActiveTasks),
      submissionTime = stage.submissionTime.map(anonfunSerializeStageData1)
    )
  }

  /**
   * These are the mode strings DataFrameWriter.mode accepts. ErrorIfExists is sent as "error", not
   * as its enum name.
   */
  def serializeSaveMode(mode: SaveMode): String = mode match {
    case SaveMode.Append => "append"
    case SaveMode.Overwrite => "overwrite"
    case SaveMode.ErrorIfExists => "error"
    case SaveMode.Ignore => "ignore"
  }

  /**
   * Schema, bucket spec and catalog table stay empty when the data source has none.
   */
  def serializeDataSource(source: org.apache.spark.sql.execution.datasources.DataSource):
     proto.DataSource = {
    proto.DataSource(
      className = toOption(source.className),
      paths = source.paths,
      userSpecifiedSchema = source.userSpecifiedSchema.map(anonfunSerializeDataSource1),
      partitionColumns = source.partitionColumns,
      bucketSpec = source.bucketSpec.map(anonfunSerializeDataSource2),
      options = ProtoSerializer.serializeStringMap(source.options),
      catalogTable = source.catalogTable.map(anonfunSerializeDataSource3)
    )
  }

  def serializeShufflePartitionSpec(spec: ShufflePartitionSpec): proto.ShufflePartitionSpec = {
    spec match {
      // The size goes through unchanged, without toOption, unlike the two reducer indices beside
      // it.
      case CoalescedPartitionSpec(startReducerIndex, endReducerIndex, size) =>
        proto.ShufflePartitionSpec().withCoalesced(
          proto.CoalescedPartitionSpec(
            startReducerIndex = toOption(startReducerIndex),
            endReducerIndex = toOption(endReducerIndex),
            size = size))
      // The fourth field of PartialReducerPartitionSpec is dropped here, so the message carries
      // only the reducer index and the map index range.
      case PartialReducerPartitionSpec(reducerIndex, startMapIndex, endMapIndex, _) =>
        proto.ShufflePartitionSpec().withPartialReducer(
          proto.PartialReducerPartitionSpec(
            reducerIndex = toOption(reducerIndex),
            startMapIndex = toOption(startMapIndex),
            endMapIndex = toOption(endMapIndex)))
      case PartialMapperPartitionSpec(mapIndex, startReducerIndex, endReducerIndex) =>
        proto.ShufflePartitionSpec().withPartialMapper(
          proto.PartialMapperPartitionSpec(
            mapIndex = toOption(mapIndex),
            startReducerIndex = toOption(startReducerIndex),
            endReducerIndex = toOption(endReducerIndex)))
      case CoalescedMapperPartitionSpec(startMapIndex, endMapIndex, numReducers) =>
        proto.ShufflePartitionSpec().withCoalescedMapper(
          proto.CoalescedMapperPartitionSpec(
            startMapIndex = toOption(startMapIndex),
            endMapIndex = toOption(endMapIndex),
            numReducers = toOption(numReducers)
          ))
    }
  }

  /**
   * Only the partitionings listed here are handled; any other Partitioning throws a
   * scala.MatchError.
   */
  def serializePartitioningSpec(part: Partitioning): PartitioningSpec = part match {
    case UnknownPartitioning(numPartitions) =>
      PartitioningSpec().withUnknown(
        UnknownPartitioningSpec(numPartitions = toOption(numPartitions)))

    case RoundRobinPartitioning(numPartitions) =>
      PartitioningSpec().withRoundRobin(
        RoundRobinPartitioningSpec(numPartitions = toOption(numPartitions)))

    case SinglePartition =>
      PartitioningSpec().withSingle(SinglePartitioningSpec())

    case HashPartitioning(exprs, numPartitions) =>
      PartitioningSpec().withHash(
        HashPartitioningSpec(
          exprs = exprs.map(anonfunSerializePartitioningSpec1),
          numPartitions = toOption(numPartitions)))

    case RangePartitioning(ordering, numPartitions) =>
      PartitioningSpec().withRange(
        RangePartitioningSpec(
          ordering = ordering.map(anonfunSerializePartitioningSpec2),
          numPartitions = toOption(numPartitions)))

    case PartitioningCollection(partitionings) =>
      PartitioningSpec().withCollection(
        PartitioningSpecCollection(partitionings.map(anonfunSerializePartitioningSpec3)))

    case BroadcastPartitioning(mode) =>
      PartitioningSpec().withBroadcast(
        BroadcastPartitioningSpec(mode = toOption(serializeBroadcastMode(mode))))
  }

  /**
   * Only identity and hashed-relation broadcast modes are handled; any other BroadcastMode throws
   * a scala.MatchError.
   */
  def serializeBroadcastMode(mode: BroadcastMode): proto.BroadcastMode = mode match {
    case IdentityBroadcastMode =>
      proto.BroadcastMode().withIdentity(proto.IdentityBroadcastMode())

    case HashedRelationBroadcastMode(keys, isNullAware) =>
      proto.BroadcastMode().withHash(
        proto.HashedRelationBroadcastMode(
          keys = keys.map(anonfunSerializeBroadcastMode1),
          isNullAware = toOption(isNullAware)))
  }

  /**
   * Only BloomFilterFileFormat is sent as a serialized object; every other format is sent by class
   * name alone, so any state held on that instance does not travel.
   */
  def serializeFileFormat(f: FileFormat): common.FileFormat = f match {
    case s: BloomFilterFileFormat => common.FileFormat().withFormatObject(serializeObject(s))
    case _ => common.FileFormat().withFormatName(f.getClass.getName)
  }

  /**
   * Entries follow the map's iteration order, which is not insertion order for larger immutable
   * maps, so the output order must not be relied on.
   */
  def serializeStringExprMap(m: Map[String, Expression]) : Seq[proto.StringExprMapEntry] =
    m.map(anonfunSerializeStringExprMap1).toSeq

  def serializeStringOptMap(m: Map[String, Option[String]]) : Seq[common.StringOptMapEntry] =
    m.map(anonfunSerializeStringOptMap1).toSeq

  /**
   * Unlike the map variant, a sequence input keeps its order and any duplicate keys.
   */
  def serializeStringOptSeq(m: Seq[(String, Option[String])]) : Seq[common.StringOptMapEntry] =
    m.map(anonfunSerializeStringOptSeq1).toSeq

  def serializeJoinType(joinType: org.apache.spark.sql.catalyst.plans.JoinType):
      common.JoinType = joinType match {
    // Existence, using and natural joins must match before the catch-all case, because their SQL
    // name alone would lose the exists attribute, the using columns or the inner join type.
    case o: org.apache.spark.sql.catalyst.plans.ExistenceJoin =>
      common.JoinType().withExistenceJoin(serializeAttr(o.exists))
    case o: org.apache.spark.sql.catalyst.plans.UsingJoin =>
      // The inner join type is serialized through this same method, so the nesting is kept.
      common.JoinType().withUsingJoin(common.UsingJoin(
        tpe = toOption(serializeJoinType(o.tpe)),
        usingColumns = o.usingColumns
      ))
    case o: org.apache.spark.sql.catalyst.plans.NaturalJoin =>
      common.JoinType().withNaturalJoin(common.NaturalJoin(
        tpe = toOption(serializeJoinType(o.tpe))
      ))
    // Plain joins are sent by their SQL name, lower-cased and without spaces
    case o => common.JoinType().withSqlJoin(o.sql.toLowerCase(Locale.ROOT).replace(" ", ""))
  }

  /**
   * A lateral subquery without a join condition leaves joinCond empty.
   */
  def serializeLateralSubquery(subquery: LateralSubquery): proto.LateralSubquery = proto.LateralSubquery(
    plan = toOption(serializePlan(subquery.plan)),
    outerAttrs = subquery.outerAttrs.map(anonfunSerializeLateralSubquery1),
    exprId = toOption(serializeExprId(subquery.exprId)),
    joinCond = subquery.joinCond.map(anonfunSerializeLateralSubquery2)
  )

}
