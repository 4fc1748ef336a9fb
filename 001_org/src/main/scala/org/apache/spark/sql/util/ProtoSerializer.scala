// scalastyle:off: filelinelengthchecker

package org.apache.spark.sql.util

// scalastyle:on: filelinelengthchecker

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, ObjectInputStream, ObjectStreamClass}
import java.net.URI
import java.sql.SQLException
import java.util.{Date, Locale, UUID}

import scala.collection.mutable
import scala.collection.JavaConverters._
import scala.language.{existentials, implicitConversions}
import scala.reflect.ClassTag
import scala.util.{DynamicVariable, Left, Right}
import scala.util.control.NonFatal

import com.google.common.cache.Cache
import com.google.protobuf.ByteString
import com.nortevik.service.{PlaceholderTimeTravelInfo, SparkServiceClassSync}
import com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ENABLE_PROCESS_ISOLATION
import com.nortevik.spark.util.{SparkClientContext, SparkServerContext, UsageLogging}
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksSQLConf._
import com.nortevik.sql.expressions._
import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier
import com.nortevik.sql.transaction.tahoe.commands._
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.hadoop.fs.{FileStatus, Path}

import org.apache.spark._
import org.apache.spark.{SparkConf, SparkException}
import org.apache.spark.api.python.{
  PairwiseRDDEdge, PythonAccumulatorV2, PythonBroadcast, PythonFunction => SparkPythonFunction,
  PythonRDD, PythonSecurityUtils, SimplePythonFunction}
import org.apache.spark.api.r._
import org.apache.spark.broadcast.{Broadcast, TorrentBroadcast}
import org.apache.spark.broadcast.BroadcastEdge.{BroadcastEdgeOps, TorrentBroadcastEdgeOps}
import org.apache.spark.internal.Logging
import org.apache.spark.rdd._
import org.apache.spark.rdd.{PartitionCoalescer, RDD}
import org.apache.spark.rdd.RDDEdge.RDDEdgeOps
import org.apache.spark.serializer.Serializer
import org.apache.spark.sql.{types, SaveMode, SparkSession}
import org.apache.spark.sql.catalyst.{
  analysis, expressions, AliasIdentifier, FunctionIdentifier, InternalRow, TableIdentifier}
import org.apache.spark.sql.catalyst.{expressions => sql}
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.analysis.{
  FieldName, FieldPosition, MultiAlias, NamedRelation, NoSuchTableException, PartitionSpec,
  ResolvedFieldName, ResolvedFieldPosition, ResolvedNamespace, ResolvedPartitionSpec, ResolvedStar,
  ResolvedTable, UnresolvedAlias, UnresolvedAttribute, UnresolvedFieldName, UnresolvedFieldPosition,
  UnresolvedFunction, UnresolvedGenerator, UnresolvedHaving, UnresolvedInlineTable,
  UnresolvedNamespace, UnresolvedPartitionSpec, UnresolvedRegex, UnresolvedRelation, UnresolvedStar,
  UnresolvedSubqueryColumnAliases, UnresolvedTable, UnresolvedTableOrView, UnresolvedView}
import org.apache.spark.sql.catalyst.analysis.{
  FieldName => FieldNameV1, FieldPosition => FieldPosV1, PartitionSpec => V2PartitionSpec,
  UnresolvedAttribute => UnresolvedAttributeV1}
import org.apache.spark.sql.catalyst.catalog._
import org.apache.spark.sql.catalyst.catalog.{
  BucketSpec, CatalogColumnStat, CatalogDatabase, CatalogFunction => SparkCatalogFunction,
  CatalogStatistics, CatalogStorageFormat, CatalogTable,
  CatalogTablePartition => SparkCatalogTablePartition, CatalogTableType, FunctionResource,
  FunctionResourceType, HiveTableRelation, SessionCatalog, TemporaryViewRelation,
  UnresolvedCatalogRelation}
import org.apache.spark.sql.catalyst.catalog.{
  CatalogTable => SparkCatalogTable, FunctionResource => SparkFunctionResource}
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.{
  Alias, Attribute, AttributeMap, AttributeReference, ExprId, Expression, ExpressionSet, Generator,
  LateralSubquery, NamedExpression, OuterReference, ScalarSubquery, SortOrder,
  StructFieldsOperation, UnresolvedNamedLambdaVariable, WindowSpecDefinition}
import org.apache.spark.sql.catalyst.expressions.aggregate._
import org.apache.spark.sql.catalyst.expressions.aggregate.First
import org.apache.spark.sql.catalyst.expressions.objects._
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser
import org.apache.spark.sql.catalyst.plans.logical
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlanEdge.LogicalPlanEdgeOps
import org.apache.spark.sql.catalyst.plans.logical.{
  common, exprs, proto, requests, Aggregate, AlterViewAs, AppendColumns, AppendData, AsOfJoin,
  Assignment, AttachDistributedSequence, CTERelationDef, CTERelationRef, CoGroup, CollectMetrics,
  ColumnStat, DeleteAction, DeleteFromTable, DescribeColumn, DescribeNamespace, DescribeRelation,
  DeserializeToObject, DomainJoin, DropNamespace, Except, Expand, Filter, FlatMapCoGroupsInPandas,
  FlatMapGroupsInPandas, FlatMapGroupsInR, FlatMapGroupsWithState, Generate, GlobalLimit, Histogram,
  HistogramBin, InsertAction, InsertIntoDir, InsertIntoStatement, InsertStarAction, Intersect, Join,
  JoinHint, LateralJoin, LocalLimit, LocalRelation, LogicalPlan, MapGroups, MapInPandas,
  MergeAction, MergeIntoTable, OneRowRelation, OverwriteByExpression, OverwritePartitionsDynamic,
  ParsedStatement, Pivot, Project, QualifiedColType, Range, RebalancePartitions, RenameColumn,
  RepartitionByExpression, ScriptInputOutputSchema, ScriptTransformation, SerializeFromObject,
  SetNamespaceLocation, SetNamespaceProperties, ShowNamespaces, ShowTableProperties, ShowTables,
  ShowViews, Sort, Statistics, SubqueryAlias, Tail, TypedFilter, Union, UnresolvedWith,
  UpdateAction, UpdateStarAction, View, Window, WithCTE, WithWindowDefinition}
import org.apache.spark.sql.catalyst.plans.logical.{
  common => proto_common, Assignment => SparkAssignment, DeleteAction => SparkDeleteAction,
  InsertAction => SparkInsertAction, InsertStarAction => SparkInsertStarAction,
  MergeAction => SparkMergeAction, UpdateAction => SparkUpdateAction,
  UpdateStarAction => SparkUpdateStarAction}
import org.apache.spark.sql.catalyst.plans.logical.{common => commonProto}
import org.apache.spark.sql.catalyst.plans.logical.common.{
  ColPosition, FunctionResource => FunctionResourceProto, JavaObject, NonSerializable,
  ObjectMapEntry, RoundRobinPartitioningSpec, SinglePartitioningSpec, StringMapEntryArray,
  StringSeq, TablePartitionSpec, UnknownPartitioningSpec}
import org.apache.spark.sql.catalyst.plans.logical.proto.{
  BroadcastPartitioningSpec, CatalogColumnStatEntry, CatalogFunction => CatalogFunctionProto,
  CatalogTablePartition => CatalogTablePartitionProto, ColumnOption, ColumnStatEntry,
  CteRelationDef, ExpressionSeq, FunctionIdentifier => FunctionIdentifierProto,
  HashPartitioningSpec, IntRowShuffleDependency, MergeIntoClause, NamedExpressionSeq,
  PartitioningSpec, PartitioningSpecCollection, RangePartitioningSpec,
  SQLFunction => SQLFunctionProto, StatEntry, TableCapability, UnaryNode,
  WindowSpecDefinitionMapEntry}
import org.apache.spark.sql.catalyst.plans.logical.proto.SqlExpression.EmbeddedNonSqlExpression
import org.apache.spark.sql.catalyst.plans.logical.proto.WithCteRelations.CteRelation
import org.apache.spark.sql.catalyst.plans.logical.requests.JavaException
import org.apache.spark.sql.catalyst.plans.physical.{
  BroadcastMode, BroadcastPartitioning, HashPartitioning, IdentityBroadcastMode, Partitioning,
  PartitioningCollection, RangePartitioning, RoundRobinPartitioning, SinglePartition,
  UnknownPartitioning}
import org.apache.spark.sql.catalyst.streaming.StreamingRelationV2
import org.apache.spark.sql.catalyst.trees.{CurrentOrigin, Origin => OriginV1}
import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.catalog.{
  CatalogManager, CatalogPlugin, CatalogV2Implicits, CatalogV2Util, Identifier, TableCatalog,
  TableChange}
import org.apache.spark.sql.connector.catalog.CatalogV2Implicits._
import org.apache.spark.sql.connector.catalog.CatalogV2Implicits.MultipartIdentifierHelper
import org.apache.spark.sql.connector.catalog.TableChange._
import org.apache.spark.sql.connector.expressions.{
  ApplyTransform, BucketTransform, DaysTransform, FieldReference, HoursTransform, IdentityTransform,
  MonthsTransform, NamedReference, Transform, YearsTransform}
import org.apache.spark.sql.execution._
import org.apache.spark.sql.execution.{
  CoalescedMapperPartitionSpec, CoalescedPartitionSpec, ExplainMode, ExternalRDD, LogicalRDD,
  PartialMapperPartitionSpec, PartialReducerPartitionSpec, ShufflePartitionSpec}
import org.apache.spark.sql.execution.aggregate._
import org.apache.spark.sql.execution.aggregate.{
  ComplexTypedAggregateExpression, ScalaUDAF, SimpleTypedAggregateExpression}
import org.apache.spark.sql.execution.collect.UnsafeRowBatchUtils
import org.apache.spark.sql.execution.columnar.InMemoryRelation
import org.apache.spark.sql.execution.command.{
  AlterDatabaseSetLocationCommand, AlterTableAddColumnsCommand, AlterTableAddPartitionCommand,
  AlterTableChangeColumnCommand, AlterTableDropPartitionCommand, AlterTableSetPropertiesCommand,
  AlterTableUnsetPropertiesCommand, AnalyzeColumnCommand, AnalyzePartitionCommand,
  AnalyzeTableCommand, AnalyzeTablesCommand, ClearCacheCommand,
  CreateDataSourceTableAsSelectCommand, CreateDataSourceTableCommand, CreateDatabaseCommand,
  CreateTableCommand, DescribeQueryCommand, DescribeTableCommand, ExplainCommand,
  ExternalCommandExecutor, InsertIntoDataSourceDirCommand, LoadDataCommand, RefreshFunctionCommand,
  RepairTableCommand, SetCatalogCommand, SetNamespaceCommand, ShowCatalogsCommand,
  ShowColumnsCommand, ShowCreateTableAsSerdeCommand, ShowCurrentNamespaceCommand,
  ShowPartitionsCommand, ShowTablePropertiesCommand, ShowTablesCommand, ShowViewsCommand,
  TruncateTableCommand}
import org.apache.spark.sql.execution.datasources.{
  CreateTempViewUsing, FileFormat, InsertIntoDataSourceCommand, InsertIntoHadoopFsRelationCommand,
  LogicalRelation, SaveIntoDataSourceCommand}
import org.apache.spark.sql.execution.datasources.v2.{
  DataSourceV2Relation, StreamingDataSourceV2Relation, WriteToDataSourceV2}
import org.apache.spark.sql.execution.joins.HashedRelationBroadcastMode
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.sql.execution.streaming.{StreamingExecutionRelation, StreamingRelation}
import org.apache.spark.sql.execution.streaming.continuous.WriteToContinuousDataSource
import org.apache.spark.sql.execution.streaming.sources.{MemoryPlan, WriteToMicroBatchDataSource}
import org.apache.spark.sql.expressions.{Aggregator, UserDefinedAggregateFunction}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.sources.{BaseRelation, CreatableRelationProvider}
import org.apache.spark.sql.types._
import org.apache.spark.sql.types.{AbstractDataType, DataType, StringType, StructField, StructType}
import org.apache.spark.sql.types.{
  DataType => V1DataType, StructField => V1StructField, StructType => V1StructType}
import org.apache.spark.status.api.v1.{StageData, StageStatus}
import org.apache.spark.status.api.v1.{StageData => SparkStageData}
import org.apache.spark.storage.{BlockData, StorageLevel}
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}
import org.apache.spark.util.{
  AccumulatorContext, AccumulatorV2, CallSite, Clock, ClosureCleaner, SerializableConfiguration,
  SystemClock, Utils}
import org.apache.spark.util.{Utils => SparkUtils}
import org.apache.spark.util.random.RandomSampler

/**
 * Converts Spark logical plans, expressions, data types, RDDs, catalog metadata and arbitrary Java
 * objects into protobuf messages and back, so one process can ship a query or job to another that
 * rebuilds it. The companion object holds implicit Option conversions, classes of optional modules
 * looked up by name, and the session's remembered RDD executions; the class does the conversion
 * work. Serialization descends through serializePlan, serializeExpr and serializeRDD; everything
 * below the outermost call runs with isTopLevel false, so Java objects are written once into a
 * shared SerializationContext and referenced by uuid, and only the outermost message carries that
 * context. Deserialization restores the context first (objects, then RDDs) and then rebuilds the
 * tree, resolving functions against the session catalog while resolveOperators is on. Objects that
 * cannot be written at all stay in the context as live objects that only the same instance can
 * hand back.
 */
object ProtoSerializer extends Logging {
  /**
   * Implicit conversion that lets plain values fill the Option fields of the generated messages.
   * It always wraps with Some, so a null value becomes Some(null) rather than None;
   * serializeStringMap uses Option(v) for values that may be null, so that a null travels as an
   * unset field instead.
   */
  implicit def toOption[T](t: T): Option[T] = Some(t)

  /**
   * Implicit inverse used throughout the readers: it calls get, so an unset field throws
   * NoSuchElementException instead of yielding a default. Fields that may legitimately be absent
   * are read with map or getOrElse instead, as RepairTable's enableAddPartitions is.
   */
  implicit def fromOption[T](t: Option[T]): T = t.get

  /**
   * Unchecked cast used by serializeDataType for the atomic types it matches; an AbstractDataType
   * that is not a concrete DataType would throw ClassCastException here.
   */
  def fromADT(t: AbstractDataType): DataType = t.asInstanceOf[DataType]

  /**
   * Loads a class from a module that may be absent from the classpath, such as Hive, Avro, MLlib
   * or GraphX. A missing class gives null after a debug log, so every val built with it may be
   * null; serializeExpr and cannotCanonicalize compare getClass against these vals, and since
   * getClass is never null those comparisons are simply false then.
   */
  def getClassOrNull(name: String): Class[_] = try {
    Utils.classForName(name)
  } catch {
    case _: ClassNotFoundException =>
      logDebug(s"Class not found: $name")
      null
  }

  /**
   * The Hive commands are held as Class objects and built in deserializePlan0 through
   * getConstructor with explicit parameter types, so those type lists must match the constructors
   * of the loaded classes exactly or NoSuchMethodException is thrown.
   */
  val CreateHiveTableAsSelectCommand: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand")
  val OptimizedCreateHiveTableAsSelectCommand: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.OptimizedCreateHiveTableAsSelectCommand")
  val InsertIntoHiveDirCommand: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.InsertIntoHiveDirCommand")
  val InsertIntoHiveTable: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.InsertIntoHiveTable")

  /**
   * Avro expression classes: compared by exact runtime class in serializeExpr and
   * cannotCanonicalize, and rebuilt in deserializeUnaryExpression through their first public
   * constructor.
   */
  val AvroDataToCatalyst: Class[_] =
    getClassOrNull("org.apache.spark.sql.avro.AvroDataToCatalyst")
  val CatalystDataToAvro: Class[_] =
    getClassOrNull("org.apache.spark.sql.avro.CatalystDataToAvro")

  /**
   * Hive UDF classes: serializeExpr reads name, funcWrapper and children through public accessor
   * methods, and deserializeExpr rebuilds them with a (String, HiveFunctionWrapper, Seq)
   * constructor, with three more arguments for HiveUDAFFunction.
   */
  val HiveGenericUDF: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveGenericUDF")
  val HiveSimpleUDF: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveSimpleUDF")
  val HiveGenericUDTF: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveGenericUDTF")
  val HiveUDAFFunction: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveUDAFFunction")

  /**
   * Used only as the second constructor parameter type when the Hive UDF classes are rebuilt
   * reflectively.
   */
  val HiveFunctionWrapper: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveShim$HiveFunctionWrapper")

  /**
   * Checked in cannotCanonicalize with an exact getClass lookup, so subclasses are not members.
   * When Hive is not on the classpath all four vals are null and the set holds a single null,
   * which no runtime class equals.
   */
  val hiveUdfClasses: Set[Class[_]] =
    Set(HiveGenericUDF, HiveSimpleUDF, HiveGenericUDTF, HiveUDAFFunction)

  /**
   * MLlib classes built reflectively in deserializeRDD0; RandomDataGenerator is not an RDD but the
   * declared type of the generator parameter in the RandomRDD and RandomVectorRDD constructors.
   */
  val RandomRDD: Class[_] =
    getClassOrNull("org.apache.spark.mllib.rdd.RandomRDD")
  val RandomVectorRDD: Class[_] =
    getClassOrNull("org.apache.spark.mllib.rdd.RandomVectorRDD")
  val RandomDataGenerator: Class[_] =
    getClassOrNull("org.apache.spark.mllib.random.RandomDataGenerator")
  val SlidingRDD: Class[_] =
    getClassOrNull("org.apache.spark.mllib.rdd.SlidingRDD")

  /**
   * GraphX RDD classes rebuilt reflectively in deserializeRDD0 from a deserialized partitions RDD,
   * a storage level and one or two class tags.
   */
  val EdgeRDDImpl: Class[_] =
    getClassOrNull("org.apache.spark.graphx.impl.EdgeRDDImpl")
  val VertexRDDImpl: Class[_] =
    getClassOrNull("org.apache.spark.graphx.impl.VertexRDDImpl")

  /**
   * The remembered executions of the session a request is served for. The server sets it around
   * the deserialization of a request's RDDs; unset, no RDD is remembered.
   */
  val rememberedExecutions: DynamicVariable[Option[Cache[String, RememberedExecution]]] =
    new DynamicVariable(None)

  /**
   * True while deserializeShadeAnonObj reads an object stream. DynamicVariable scopes the value to
   * that call on the current thread and puts false back afterwards, so anything that checks it
   * during readObject sees true and code elsewhere sees false.
   */
  val isDeserializing: DynamicVariable[Boolean] = new DynamicVariable(false)

  /**
   * Both forms are always set; deserializeCallSite reads them back with fromOption, so a message
   * without either would throw there.
   */
  def serializeCallSite(callsite: CallSite): common.CallSite =
    common.CallSite(toOption(callsite.shortForm), toOption(callsite.longForm))

  /**
   * Keys are wrapped with Some and values with Option, so a null value travels as an unset field
   * and deserializeStringMap turns it back into null through orNull. Entries follow the map's own
   * iteration order, which for a hash map is not insertion order.
   */
  def serializeStringMap(m: Map[String, String]): Seq[common.StringMapEntry] =
    m.map { case (k, v) => common.StringMapEntry(toOption(k), Option(v)) }.toSeq

  /**
   * Built with toMap, so if two entries share a key the later entry wins. A value field that was
   * never set comes back as null, not as an empty string.
   */
  def deserializeStringMap(entries: Seq[common.StringMapEntry]): Map[String, String] =
    entries.map(e => (e.getKey, e.nullableValue.orNull)).toMap

  /**
   * The optional format classes are split into separate input and output fields;
   * deserializeSerdeInfo rebuilds them only when the input field is present.
   */
  def serializeSerdeInfo(serde: SerdeInfo): common.SerdeInfo = common.SerdeInfo(
    serde.storedAs,
    serde.formatClasses.map(_.input),
    serde.formatClasses.map(_.output),
    serde.serde,
    serializeStringMap(serde.serdeProperties))

  /**
   * The format classes come back only when an input format was sent; the output format is then
   * read with get, so both must be present together.
   */
  def deserializeSerdeInfo(serde: common.SerdeInfo): SerdeInfo = {
    val formatCls = if (serde.inputFormat.isEmpty) None
      else Some(FormatClasses(serde.inputFormat.get, serde.outputFormat.get))
    SerdeInfo(
      serde.fileFormat,
      formatCls,
      serde.serde,
      deserializeStringMap(serde.serdeProperties))
  }

  /**
   * Each key and count is wrapped with Some; deserializeStringLongMap reads them back with getKey
   * and getValue.
   */
  def serializeStringLongMap(m: Map[String, Long]): Seq[common.StringLongMapEntry] =
    m.map { case (k, v) => common.StringLongMapEntry(toOption(k), toOption(v)) }.toSeq

  /**
   * Later entries overwrite earlier ones with the same key through toMap.
   */
  def deserializeStringLongMap(entries: Seq[common.StringLongMapEntry]): Map[String, Long] =
    entries.map(e => (e.getKey, e.getValue)).toMap

  /**
   * Rebuilds a StageData from the few fields serializeStageData sends: stage id, task counts and
   * submission time. Status is fixed to ACTIVE, numeric fields that were not sent are -1 (or 0 for
   * the merger count), and text fields are empty, so callers must not read those as real metrics.
   * Example: stageId 3, numTasks 10 and submissionTime 1000 give those values, a Date 1000 ms
   * after the epoch, and attemptId -1. The required ids are read with fromOption and throw when
   * unset.
   */
  def deserializeStageData(stage: requests.StageData): StageData =
    new StageData(
      status = StageStatus.ACTIVE,
      stageId = fromOption(stage.stageId),
      attemptId = -1,
      numTasks = fromOption(stage.numTasks),
      numActiveTasks = fromOption(stage.numActiveTasks),
      numCompleteTasks = fromOption(stage.numCompleteTasks),
      numFailedTasks = -1,
      numKilledTasks = -1,
      numCompletedIndices = -1,
      submissionTime = stage.submissionTime.map(t => new Date(t)),
      firstTaskLaunchedTime = None,
      completionTime = None,
      failureReason = None,
      executorDeserializeTime = -1L,
      executorDeserializeCpuTime = -1L,
      executorRunTime = -1L,
      executorCpuTime = -1L,
      resultSize = -1L,
      jvmGcTime = -1L,
      resultSerializationTime = -1L,
      memoryBytesSpilled = -1L,
      diskBytesSpilled = -1L,
      peakExecutionMemory = -1L,
      inputBytes = -1L,
      inputRecords = -1L,
      outputBytes = -1L,
      outputRecords = -1L,
      shuffleRemoteBlocksFetched = -1L,
      shuffleLocalBlocksFetched = -1L,
      shuffleFetchWaitTime = -1L,
      shuffleRemoteBytesRead = -1L,
      shuffleRemoteBytesReadToDisk = -1L,
      shuffleLocalBytesRead = -1L,
      shuffleReadBytes = -1L,
      shuffleReadRecords = -1L,
      shuffleCorruptMergedBlockChunks = -1L,
      shuffleMergedFetchFallbackCount = -1L,
      shuffleMergedRemoteBlocksFetched = -1L,
      shuffleMergedLocalBlocksFetched = -1L,
      shuffleMergedRemoteChunksFetched = -1L,
      shuffleMergedLocalChunksFetched = -1L,
      shuffleMergedRemoteBytesRead = -1L,
      shuffleMergedLocalBytesRead = -1L,
      shuffleRemoteReqsDuration = -1L,
      shuffleMergedRemoteReqsDuration = -1L,
      shuffleWriteBytes = -1L,
      shuffleWriteTime = -1L,
      shuffleWriteRecords = -1L,
      name = "",
      description = None,
      details = "",
      schedulingPool = "",
      rddIds = Nil,
      accumulatorUpdates = Nil,
      tasks = None,
      executorSummary = None,
      killedTasksSummary = Map.empty,
      resourceProfileId = -1,
      peakExecutorMetrics = None,
      taskMetricsDistributions = None,
      executorMetricsDistributions = None,
      isShufflePushEnabled = false,
      shuffleMergersCount = 0,
      speculationSummary = None)

  /**
   * Builds a serializer on the active session with no remote client. SparkSession.active throws
   * when no session is active, and the default server conf reads SparkEnv.get, so both must exist
   * when this is called.
   */
  def newInstance(): ProtoSerializer =
    new ProtoSerializer(SparkSession.active, None)

  /**
   * Same as newInstance, but the remote RDD client is passed to the constructor.
   */
  def forClient(client: RemoteRDDClient): ProtoSerializer =
    new ProtoSerializer(SparkSession.active, Some(client))

  /**
   * Static helper that decodes a histogram with a given instance; deserializeCatalogColStat calls
   * it with this.
   */
  def deserializeHistogramWith(
      serializer: ProtoSerializer,
      hist: org.apache.spark.sql.catalyst.plans.logical.proto.Histogram): Histogram = {
    serializer.deserializeHistogram(hist)
  }

  /**
   * Lower bound, upper bound and distinct count are read with the message's get accessors and
   * passed in that order.
   */
  def deserializeHistogramBin(b: org.apache.spark.sql.catalyst.plans.logical.proto.HistogramBin): HistogramBin = {
    HistogramBin(b.getLo, b.getHi, b.getNdv)
  }

  case class RDDRef(rddId: Int)

  /**
   * Default of the client constructor parameter: no remote RDD client.
   */
  def lessinitGreaterDefault2: Option[RemoteRDDClient] = None

  /** The conf of the running server, that is of its SparkEnv. */
  def lessinitGreaterDefault3: SparkConf = SparkEnv.get.conf

  /**
   * Default clock of the constructor. The clock stamps remembered executions when they are stored
   * and each time they are looked up, so passing another Clock controls those stamps.
   */
  def lessinitGreaterDefault4: Clock = new SystemClock()

  /**
   * The string is parsed as a URI before the Path is built, so text that is not a valid URI throws
   * URISyntaxException; deserializeFileStatus uses this for the optional path.
   */
  def pathFromUri(u: String): Path = new Path(new URI(u))

  /**
   * Static helper like deserializeHistogramWith, delegating to the instance's
   * deserializeExpressionEncoder; deserializeExpressionEncoderOpt passes this.
   */
  def deserializeExpressionEncoderWith(
      serializer: ProtoSerializer,
      inputEncoder:
      org.apache.spark.sql.catalyst.plans.logical.proto.ExpressionEncoder
      ): ExpressionEncoder[_] = {
    serializer.deserializeExpressionEncoder(inputEncoder)
  }
}

/**
 * A serializer to (de)serialize Catalyst/DataFrame objects to/from Protocol Buffers.
 */
class ProtoSerializer(
    activeSession: SparkSession,
    client: Option[RemoteRDDClient] = ProtoSerializer.lessinitGreaterDefault2,
    serverConf: SparkConf = ProtoSerializer.lessinitGreaterDefault3,
    clock: Clock = ProtoSerializer.lessinitGreaterDefault4
) extends UsageLogging with Logging {

  import ProtoSerializer._
  import org.apache.spark.sql.catalyst.plans.logical.common
  import org.apache.spark.sql.catalyst.plans.logical.proto

  /**
   * Parses sqlText with the session's parser while ANSI mode is temporarily set to failOnError,
   * defaulting to false, so expressions that take their failOnError default from the conf at
   * construction get that value. The previous setting is read first and written back in finally
   * even when parsing throws. Example: failOnError Some(true) with ANSI off parses under ANSI on
   * and leaves ANSI off again; None parses with ANSI off.
   */
  def parseSqlExpression(sqlText: String, failOnError: Option[Boolean]): Expression = {
    // Read as a string and parsed with toBoolean, so the stored value must be the text true or
    // false.
    val ansiEnabled = activeSession.conf.get(SQLConf.ANSI_ENABLED.key).toBoolean
    try {
      activeSession.conf.set(
        SQLConf.ANSI_ENABLED.key, failOnError.getOrElse(false))
      activeSession.sessionState.sqlParser.parseExpression(sqlText)
    } finally {
      // ensure conf change is undone
      activeSession.conf.set(SQLConf.ANSI_ENABLED.key, ansiEnabled)
    }
  }

  /**
   * Test mode holds only outside a client process and only when the check-serialization conf is
   * true. In that mode serializeNonSerializable also accepts LogicalRelation and LocalRelation,
   * and serializeClosure can pass UDFs through as live objects.
   */
  def inTestMode(): Boolean = {
    !SparkClientContext.clientEnabled &&
      activeSession.conf.get(
        DatabricksSQLConf.SPARK_SERVICE_CHECK_SERIALIZATION.key).toBoolean
  }

  /**
   * Reads the server-enabled conf and parses it with toBoolean, so the key must hold a boolean
   * string.
   */
  def inServerMode: Boolean = {
    activeSession.conf.get(
      DatabricksSQLConf.SPARK_SERVICE_SERVER_ENABLED.key).toBoolean
  }

  def checkHasUdfPermission(): Unit = {}

  /**
   * Calls the public no-argument method named field on obj and casts the result unchecked. It is
   * used for classes from optional modules and for BinaryArithmetic's failOnError. A method that
   * does not exist throws NoSuchMethodException, and a wrong type only fails where the value is
   * used.
   */
  def getByReflection[T](obj: AnyRef, field: String): T = {
    obj.getClass.getMethod(field).invoke(obj).asInstanceOf[T]
  }

  /** Get the current serialization context in proto. */
  def getCurrentContextProto:
  // Builds the context message from the objects that nested serializeObject calls gathered, and
  // from the canonical RDD protos in the order recorded in rddSerializationOrder.
  org.apache.spark.sql.catalyst.plans.logical.proto.SerializationContext = {
    // Requires exactly one stored proto per recorded position; toRddEntry reads each recorded id
    // from canonicalRDDProtos and would throw for an id with no proto.
    assert(
      context.rddSerializationOrder.length == context.canonicalRDDProtos.size)
    new org.apache.spark.sql.catalyst.plans.logical.proto.SerializationContext()
      .withCanonicalObjects(
        context.serializedObjects.toSeq.map(toObjectMapEntry)
      ).withCanonicalRdds(
      context.rddSerializationOrder.map(toRddEntry)
    )
  }

  /** Deserialize the objects in context to form a deserialization context. */
  def deserializeContext(
      in: org.apache.spark.sql.catalyst.plans.logical.proto.SerializationContext): Unit = {
    // Objects are restored before RDDs, because RDD messages may reference serialized objects by
    // uuid and deserializeObject looks them up in deserializedObjects. map is used here only for
    // the side effects of restoreObject and restoreRdd.
    in.canonicalObjects.map(restoreObject)
    in.canonicalRdds.map(restoreRdd)
  }

  /** Runs f with resolveOperators set to resolve, restoring the previous value afterwards. */
  def withResolveOperators[T](resolve: Boolean)(f: => T): T = {
    // The old value is saved before the change and written back in finally, so nested calls with
    // different settings unwind in order even when f throws.
    val oldVal = resolveOperators
    try {
      resolveOperators = resolve
      f
    } finally {
      resolveOperators = oldVal
    }
  }

  /**
   * Same save and restore pattern as withResolveOperators. serializePlan and serializeRDD set the
   * flag to false so that every call beneath them counts as nested, while their own check
   * afterwards sees the caller's value.
   */
  def withTopLevel[T](topLevel: Boolean)(f: => T): T = {
    val oldVal = isTopLevel
    try {
      isTopLevel = topLevel
      f
    } finally {
      isTopLevel = oldVal
    }
  }

  /** Serialize a logical plan into a proto message. */
  def serializePlan(plan: LogicalPlan):
  // Only the outermost call still sees isTopLevel true after the block, so it alone attaches the
  // serialization context, and every uuid-referenced object gathered by its descendants travels in
  // that one message. Nested calls return bare messages that rely on the outer context.
  org.apache.spark.sql.catalyst.plans.logical.proto.LogicalPlan = {
    try {
      // Children are serialized with isTopLevel false, which makes serializeObject store objects
      // in the context by uuid instead of inlining their bytes.
      val ans = withTopLevel(topLevel = false) {
        // A cache id set on the plan is copied into the message; deserializePlan reapplies it with
        // setCacheId.
        if (plan.getCacheId.isDefined) {
          serializePlan0(plan).withCacheId(plan.getCacheId.get)
        } else {
          serializePlan0(plan)
        }
      }
      // Read after withTopLevel has restored the flag, so this is the caller's value and not the
      // false used inside the block.
      if (isTopLevel) {
        ans.withSerializationContext(getCurrentContextProto)
      } else {
        ans
      }
    } catch {
      // A MatchError here comes from a plan, expression, data type or other value with no case in
      // one of the match functions. It is rethrown as a SparkException whose text asks for the
      // operation to be added, with the original error as cause and in the message.
      case serializeFailed: MatchError =>
        throw new SparkException(
          s"""This DataFrame operation is not currently supported by Databricks Connect.
            |
            |Please add this operation to logical.proto and ProtoSerializer.scala.
            |
            |$serializeFailed
            |""".stripMargin, serializeFailed)
    }
  }

  /**
   * The inverse of deserializePlan0 for one node; its children go through serializePlan. A node
   * with no case here goes to serializeNonSerializable, whose MatchError serializePlan reports.
   */
  def serializePlan0(plan: LogicalPlan): proto.LogicalPlan = plan match {
    // Output attributes are sent so the rebuilt Range keeps the same expression ids; numSlices
    // stays optional.
    case r: Range =>
      proto.LogicalPlan().withRange(proto.Range(
        start = r.start,
        end = r.end,
        step = r.step,
        numSlices = r.numSlices,
        outputAttrs = r.output.map(serializeAttr)))
    // Each project item goes through serializeNamedExpr, so aliases keep their expression ids.
    case Project(projectList, child) =>
      proto.LogicalPlan().withProject(proto.Project(
        projectList = projectList.map(serializeNamedExpr),
        child = serializePlan(child)))
    case Filter(condition, child) =>
      proto.LogicalPlan().withFilter(proto.Filter(
        condition = serializeExpr(condition),
        child = serializePlan(child)))
    // The hint is Java-serialized as one object rather than mapped field by field;
    // deserializePlan0 casts it back to JoinHint.
    case Join(left, right, joinType, condition, hint) =>
      proto.LogicalPlan().withJoin(proto.Join(
        left = serializePlan(left),
        right = serializePlan(right),
        joinType = serializeJoinType(joinType),
        condition = condition.map(serializeExpr),
        hint = serializeObject(hint)))
    case SubqueryAlias(alias, child) =>
      proto.LogicalPlan().withSubqueryAlias(proto.SubqueryAlias(
        alias = serializeAliasIdentifier(alias),
        child = serializePlan(child)))
    case LocalLimit(limitExpr, child) =>
      proto.LogicalPlan().withLocalLimit(proto.LocalLimit(
        limitExpr = serializeExpr(limitExpr),
        child = serializePlan(child)))
    case GlobalLimit(limitExpr, child) =>
      proto.LogicalPlan().withGlobalLimit(proto.GlobalLimit(
        limitExpr = serializeExpr(limitExpr),
        child = serializePlan(child)))
    case Sort(order, global, child) =>
      proto.LogicalPlan().withSort(proto.Sort(
        sortOrder = order.map(serializeSortOrder),
        global = global,
        child = serializePlan(child)))
    case Union(children, byName, allowMissingCol) =>
      proto.LogicalPlan().withUnion(proto.Union(
        children = children.map(serializePlan),
        byName = byName,
        allowMissingCol = allowMissingCol))
    case _: OneRowRelation =>
      proto.LogicalPlan().withOneRowRelation(proto.OneRowRelation())
    // Only non-streaming local relations match here; the rows are Java-serialized through the
    // implicit serializeInternalRows. A streaming LocalRelation falls to serializeNonSerializable,
    // which keeps it only in test mode and otherwise throws MatchError.
    case LocalRelation(output, data, false) =>
      proto.LogicalPlan().withLocalRelation(proto.LocalRelation(
        data = serializeInternalRows(data.toArray),
        outputAttrs = output.map(serializeAttr)))
    // Grouping expressions go through serializeExpr and aggregate outputs through
    // serializeNamedExpr, matching the two lists deserializePlan0 reads back.
    case Aggregate(groupingExpressions, aggregateExpressions, child) =>
      proto.LogicalPlan().withAggregate(proto.Aggregate(
        groupingExpressions = groupingExpressions.map(serializeExpr),
        aggregateExpressions = aggregateExpressions.map(serializeNamedExpr),
        child = serializePlan(child)))
    // Options are copied out of the case-insensitive map into a plain map; deserializePlan0 wraps
    // them in a new CaseInsensitiveStringMap, so lookups stay case-insensitive on the receiver.
    case UnresolvedRelation(multipartIdentifier, options, isStreaming) =>
      proto.LogicalPlan().withUnresolvedRelation(proto.UnresolvedRelation(
        options = serializeStringMap(options.asScala.toMap),
        multipartIdentifier = multipartIdentifier,
        isStreaming = isStreaming))
    case Intersect(left, right, isAll) =>
      proto.LogicalPlan().withIntersect(proto.Intersect(
        left = serializePlan(left), right = serializePlan(right), isAll = isAll))
    case Except(left, right, isAll) =>
      proto.LogicalPlan().withExcept(proto.Except(
        left = serializePlan(left), right = serializePlan(right), isAll = isAll))
    case Tail(limitExpr, child) =>
      proto.LogicalPlan().withTail(proto.Tail(
        limitExpr = serializeExpr(limitExpr),
        child = serializePlan(child)))
    // numPartitions is optional and is sent as given, so a repartition without an explicit count
    // stays without one.
    case RepartitionByExpression(partitionExpressions, child, numPartitions) =>
      proto.LogicalPlan().withRepartitionByExpression(proto.RepartitionByExpression(
        child = serializePlan(child),
        partitionExpressions = partitionExpressions.map(serializeExpr),
        numPartitions = numPartitions))
    case Deduplicate(keys, child) =>
      proto.LogicalPlan().withDeduplicate(proto.Deduplicate(
        keys = keys.map(serializeAttr),
        child = serializePlan(child)))
    // The generator must be an expression serializeExpr accepts, and deserializePlan0 casts it
    // back to Generator; the qualifier and unrequired child indexes are plain values.
    case Generate(generator, unrequiredChildIndex, outer, qualifier, generatorOutput, child) =>
      proto.LogicalPlan().withGenerate(proto.Generate(
        generator = serializeExpr(generator),
        unrequiredChildIndex = unrequiredChildIndex,
        outer = outer,
        qualifier = qualifier,
        generatorOutput = generatorOutput.map(serializeAttr),
        child = serializePlan(child)))
    // Each projection row is wrapped in an ExpressionSeq because a protobuf field cannot directly
    // hold a list of lists; deserializeProjection unwraps them in order.
    case Expand(projections, output, child) =>
      proto.LogicalPlan().withExpand(proto.Expand(
        projections = projections.map(p => ExpressionSeq(p.map(serializeExpr))),
        outputAttrs = output.map(serializeAttr),
        child = serializePlan(child)))
    // Window expressions, partition keys and sort orders are sent as three separate lists and read
    // back in the same order.
    case Window(windowExpressions, partitionSpec, orderSpec, child) =>
      proto.LogicalPlan().withWindow(proto.Window(
        projectList = windowExpressions.map(serializeNamedExpr),
        partitionSpec = partitionSpec.map(serializeExpr),
        orderSpec = orderSpec.map(serializeSortOrder),
        child = serializePlan(child)))
    // The view description goes through serializeCatalogTable, so all of the catalog table's
    // fields travel with it.
    case View(desc, isTempView, child) =>
      proto.LogicalPlan().withView(proto.View(
        desc = serializeCatalogTable(desc),
        child = serializePlan(child),
        isTempView = isTempView))
    case UnresolvedHaving(havingCondition, child) =>
      proto.LogicalPlan().withUnresolvedHaving(proto.UnresolvedHaving(
        havingCondition = serializeExpr(havingCondition),
        child = serializePlan(child)))
    case SerializeFromObject(serializer, child) =>
      proto.LogicalPlan().withSerializeFromObject(proto.SerializeFromObject(
        serializer = serializer.map(serializeNamedExpr),
        child = serializePlan(child)))
    case DeserializeToObject(deserializer, outputObjAttr, child) =>
      proto.LogicalPlan().withDeserializeToObject(proto.DeserializeToObject(
        deserializer = serializeExpr(deserializer),
        outputObjAttr = serializeAttr(outputObjAttr),
        child = serializePlan(child)))
    // A table of a TableCatalogClient is loaded again from the server's catalog of that name.
    case DataSourceV2Relation(_: com.nortevik.service.V2TablePlaceholder, output, catalog,
        identifier, options) =>
      // Only the identifier, catalog name, output attributes and options are sent;
      // deserializePlan0 loads the table again from the receiver's catalog by name.
      proto.LogicalPlan().withDataSourceV2Relation(proto.DataSourceV2Relation(
        identifier = identifier.map(serializeIdentifier),
        catalog = catalog.map(_.name),
        outputAttributes = output.map(serializeAttrRef),
        options = serializeStringMap(options.asScala.toMap)))
    case other =>
      serializeNonSerializable(other)
  }


  // Each plan is passed on as AnyRef so that the overload wrapping the object itself is chosen.
  def serializeNonSerializable(plan: LogicalPlan): proto.LogicalPlan = {
    // The match has no default, so a plan with no case throws MatchError, which serializePlan
    // turns into its unsupported-operation error. Streaming and data source v2 nodes first record
    // a category string in SparkClientContext, then are kept as live objects in this serializer's
    // context.
    plan match {
      // With the test-mode guard these two relation types are kept only when check-serialization
      // is on outside a client; otherwise they fall through every case and raise MatchError.
      case l: LogicalRelation if inTestMode() =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(l: AnyRef))
      case oneRowRel: LocalRelation if inTestMode() =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(oneRowRel: AnyRef))
      // The cache case is wrapped without setting encounteredUnsupportedOperation.
      case i: InMemoryRelation =>
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(i: AnyRef))
      case m: MemoryPlan =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(m: AnyRef))
      case f: FlatMapGroupsWithState =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(f: AnyRef))
      case s: StreamingRelationV2 =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case s: StreamingDataSourceV2Relation =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case s: StreamingExecutionRelation =>
        SparkClientContext.encounteredUnsupportedOperation.set("streaming")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case w: WriteToDataSourceV2 =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(w: AnyRef))
      case w: WriteToMicroBatchDataSource =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(w: AnyRef))
      case w: WriteToContinuousDataSource =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(w: AnyRef))
      case s: DataSourceV2Relation =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
      case e: ExternalCommandExecutor =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(e: AnyRef))
      case s: ShowCreateTableAsSerdeCommand =>
        SparkClientContext.encounteredUnsupportedOperation.set("datasource v2")
        proto.LogicalPlan().withNonSerializablePlan(serializeNonSerializable(s: AnyRef))
    }
  }

  /**
   * Path and table name are both optional; deserializeDeltaTableIdent maps them back the same way.
   */
  def serializeDeltaTableIdent(
                                table: DeltaTableIdentifier): proto.DeltaTableIdentifier = {
    proto.DeltaTableIdentifier(
      path = table.path,
      table = table.table.map(serializeTableIdent))
  }

  /**
   * Only the timestamp expression needs serializing; version and creation source are copied as
   * they are.
   */
  def serializePlaceholderTimeTravelInfo(tt: PlaceholderTimeTravelInfo)
  : proto.PlaceholderTimeTravelInfo = {
    proto.PlaceholderTimeTravelInfo(
      timestamp = tt.timestamp.map(serializeExpr),
      version = tt.version,
      creationSource = tt.creationSource
    )
  }

  /**
   * The pair holds column name parts and an options map; deserializeColumnOption is the inverse.
   */
  def serializeColumnOption(opt: (Seq[String], Map[String, String])): proto.ColumnOption = {
    ColumnOption(
      opt._1,
      ProtoSerializer.serializeStringMap(opt._2)
    )
  }

  /**
   * Looks up the message enum value with the same name; fromOption throws when none matches, so a
   * capability with no same-named enum value cannot be sent.
   */
  def serializeTableCapability(
                                tableCapability: org.apache.spark.sql.connector.catalog.TableCapability): TableCapability = {
    val capName = tableCapability.name
    ProtoSerializer.fromOption[TableCapability](TableCapability.values.find(x =>
      hasCapabilityName(capName, x)))
  }

  /**
   * Only FieldReference is handled; any other NamedReference throws MatchError.
   */
  def serializeNamedReference(
                               ref: org.apache.spark.sql.connector.expressions.NamedReference
                             ): common.NamedReference = {
    ref match {
      case fr: FieldReference =>
        common.NamedReference().withFieldReference(common.NamedReference.FieldReference(fr.parts))
    }
  }

  /**
   * Handles identity, bucket and the four date-part transforms; any other transform throws
   * MatchError. deserializeV2Transform rebuilds each one through LogicalExpressions.
   */
  def serializeV2Transform(t: org.apache.spark.sql.connector.expressions.Transform)
  : common.Transform = {
    import org.apache.spark.sql.catalyst.plans.logical.common.Transform
    t match {
      case it: IdentityTransform =>
        Transform().withIdentityTransform(
          Transform.IdentityTransform(
            ProtoSerializer.toOption(serializeNamedReference(it.ref))
          )
        )
      // BucketTransform is matched through its extractor to get the bucket count and both column
      // lists; the sort column list may be empty.
      case BucketTransform(numBuckets, bucketCols, sortCols) =>
        Transform().withBucketTransform(
          Transform.BucketTransform(
            Some(numBuckets),
            bucketCols.map(serializeNamedReference),
            sortCols.map(serializeNamedReference)
          )
        )
      case yt: YearsTransform =>
        Transform().withYearsTransform(
          Transform.YearsTransform(
            ProtoSerializer.toOption(serializeNamedReference(yt.ref))
          )
        )
      case mt: MonthsTransform =>
        Transform().withMonthsTransform(
          Transform.MonthsTransform(
            ProtoSerializer.toOption(serializeNamedReference(mt.ref))
          )
        )
      case dt: DaysTransform =>
        Transform().withDaysTransform(
          Transform.DaysTransform(
            ProtoSerializer.toOption(serializeNamedReference(dt.ref))
          )
        )
      case ht: HoursTransform =>
        Transform().withHoursTransform(
          Transform.HoursTransform(
            ProtoSerializer.toOption(serializeNamedReference(ht.ref))
          )
        )
    }
  }

  /*
   * This is a helper class that contains the serialization methods for logical plans and
   * expressions.
   */

  def serializeV2TablePlaceholder(
      identifier: Identifier,
      table: Table): proto.V2TablePlaceholder = {
    // Captures a connector table's identifier, name, schema, partitioning, properties and
    // capabilities, so deserializeV2TablePlaceholder can build a placeholder table without loading
    // the real one.
    proto.V2TablePlaceholder(
      toOption(serializeIdentifier(identifier)),
      Some(table.name()),
      toOption(serializeStructType(table.schema())),
      table.partitioning().map(serializeV2Transform),
      serializeStringMap(table.properties().asScala.toMap),
      table.capabilities().asScala.toArray.map(serializeCapability)
    )
  }

  /**
   * Namespace parts travel as a list and the name as a required option; deserializeIdentifier
   * rebuilds it with Identifier.of.
   */
  def serializeIdentifier(id: Identifier): proto.Identifier = {
    proto.Identifier(id.namespace(), Some(id.name()))
  }

  /**
   * Name, type and nullability are always set; path, comment and position stay optional and come
   * back as None when absent.
   */
  def serializeQualifiedColType(col: QualifiedColType): common.QualifiedColType = common.QualifiedColType(
    col.path.map(serializeFieldName),
    toOption(col.colName),
    toOption(serializeDataType(col.dataType)),
    toOption(col.nullable),
    col.comment,
    col.position.map(serializeFieldPosition))

  /**
   * First is sent as an empty list and After as a one-element list holding the column name;
   * deserializeColPosition decides by emptiness. Example: after("b") becomes ["b"], first()
   * becomes [].
   */
  def serializeColPosition(pos: ColumnPosition): common.ColPosition = {
    // Any other ColumnPosition throws MatchError.
    val positionProtos = pos match {
      case _: TableChange.First => Seq()
      case a: After => Seq(a.column())
    }
    common.ColPosition(positionProtos)
  }

  /**
   * The pruned partitions are not sent, and the table stats go through the CatalogStatistics
   * overload of serializeStatistics.
   */
  def serializeHiveTable(hiveTable: HiveTableRelation): proto.HiveTableRelation = {
    val HiveTableRelation(
    tableMeta, dataCols, partitionCols, tableStats, _ /* prunedPartitions */) = hiveTable
    proto.HiveTableRelation(
      toOption(serializeCatalogTable(tableMeta)),
      dataCols.map(serializeAttrRef),
      partitionCols.map(serializeAttrRef),
      tableStats.map(serializeStatistics(_))
    )
  }

  /**
   * Mirrors serializePlan: descendants see isTopLevel false and only the outermost call attaches
   * the context. A MatchError is rethrown with the RDD's class in the message.
   */
  def serializeRDD(rdd: RDD[_]): proto.RDD = {
    try {
      val ans = withTopLevel(false) { serializeRDD0(rdd) }
      if (isTopLevel) {
        ans.withSerializationContext(getCurrentContextProto)
      } else {
        ans
      }
    } catch {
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
   * Option(rdd) turns a null parent into None, which deserializeRDDOrNull turns back into null.
   */
  def serializeRDDOrNull(rdd: RDD[_]): Option[proto.RDD] = {
    Option(rdd).map(serializeRDD)
  }

  /**
   * A null list and an empty list are kept apart by the isNull flag: null gives (true, Nil) and an
   * empty Seq gives (false, Nil).
   */
  def serializeRDDListOrNull(rdds: Seq[RDD[_]]): proto.RDDListOrNull = {
    if (rdds == null) {
      proto.RDDListOrNull(toOption(true), Nil)
    } else {
      proto.RDDListOrNull(toOption(false), rdds.map(serializeRDD))
    }
  }

  // Conversions of Spark python functions, identifiers, stage data, save modes, data sources,
  // shuffle, partitioning, broadcast, file format, join and lateral subquery objects into their
  // protobuf messages.

  def serializeRDD0Default2: Option[String] = None

  /**
   * The inverse of deserializeRDD0 for one RDD. uuid names the RDD as a remembered execution; an
   * RDD with no case here is kept as a non-serializable object of this serializer.
   */
  def serializeRDD0(rdd: RDD[_], uuid: Option[String] = serializeRDD0Default2): proto.RDD = {
    // The functions, class tags and settings that the RDD classes keep in private fields.
    def field[T](cls: Class[_], name: String): T = {
      // Reads a field declared on cls rather than on rdd's runtime class, so it also works for
      // subclasses, and setAccessible opens private fields. A renamed field throws
      // NoSuchFieldException, and the cast to T is unchecked.
      val f = cls.getDeclaredField(name)
      f.setAccessible(true)
      f.get(rdd).asInstanceOf[T]
    }
    val ans = rdd match {
      // The data sequence is Java-serialized as one object together with the slice count;
      // preferred locations are not sent, and deserializeRDD0 passes an empty location map.
      case p: ParallelCollectionRDD[_] =>
        proto.RDD().withParallelCollectionRdd(proto.ParallelCollectionRdd(
          data = serializeObject(field[Seq[_]](classOf[ParallelCollectionRDD[_]], "data")),
          numSlices = field[Int](classOf[ParallelCollectionRDD[_]], "numSlices")))
      case _: EmptyRDD[_] =>
        proto.RDD().withEmptyRdd(proto.EmptyRdd())
      // A map that preserves partitioning takes its parent's partitioner.
      case m: MapPartitionsRDD[_, _] =>
        // The parent's element class tag is sent because the receiver needs it as the implicit
        // previous class tag of MapPartitionsRDD.
        proto.RDD().withMapPartitionsRdd(proto.MapPartitionsRdd(
          prevClassTag = serializeClassTag(m.prev.elementClassTag),
          prev = serializeRDDOrNull(m.prev),
          mapFunc = serializeObject(field[AnyRef](classOf[MapPartitionsRDD[_, _]], "f")),
          preservesPartitioning = m.partitioner.isDefined))
      // partitioner.get expects the ShuffledRDD to have a partitioner. The fields evidence$1 to
      // evidence$3 hold the key, value and combiner class tags; serializer, key ordering and
      // aggregator are optional and are set back through setters on the receiver.
      case s: ShuffledRDD[_, _, _] =>
        val c = classOf[ShuffledRDD[_, _, _]]
        proto.RDD().withShuffledRdd(proto.ShuffledRdd(
          partitioner = serializeObject(s.partitioner.get),
          keyClassTag = serializeClassTag(field[ClassTag[_]](c, "evidence$1")),
          valueClassTag = serializeClassTag(field[ClassTag[_]](c, "evidence$2")),
          combinerClassTag = serializeClassTag(field[ClassTag[_]](c, "evidence$3")),
          prev = serializeRDDOrNull(s.prev),
          userSpecifiedSerializer =
            field[Option[Serializer]](c, "userSpecifiedSerializer").map(serializeObject),
          keyOrdering = field[Option[AnyRef]](c, "keyOrdering").map(serializeObject),
          aggregator = field[Option[AnyRef]](c, "aggregator").map(serializeObject),
          mapSideCombine = field[Boolean](c, "mapSideCombine")))
      // Child RDDs are sent as a list that may be null, and the key class tag is read from the
      // evidence$1 field.
      case g: CoGroupedRDD[_] =>
        val c = classOf[CoGroupedRDD[_]]
        // The serializer is written only when it is not the context's default.
        proto.RDD().withCoGroupedRdd(proto.CoGroupedRdd(
          rdds = serializeRDDListOrNull(g.rdds),
          partitioner = serializeObject(g.partitioner.get),
          keyClassTag = serializeClassTag(field[ClassTag[_]](c, "evidence$1")),
          serializer = Some(field[Serializer](c, "serializer"))
            .filter(_ ne SparkEnv.get.serializer).map(serializeObject)))
      // Both union kinds send only their child list; the receiver supplies the element class tag
      // from the RDD message itself.
      case u: UnionRDD[_] =>
        proto.RDD().withUnionRdd(proto.UnionRdd(serializeRDDListOrNull(u.rdds)))
      case u: PartitionerAwareUnionRDD[_] =>
        proto.RDD().withPartitionerAwareUnionRdd(
          proto.PartitionerAwareUnionRdd(serializeRDDListOrNull(u.rdds)))
      // The optional coalescer is Java-serialized, and the parent is read from prev.
      case co: CoalescedRDD[_] =>
        val c = classOf[CoalescedRDD[_]]
        proto.RDD().withCoalescedRdd(proto.CoalescedRdd(
          maxPartitions = field[Int](c, "maxPartitions"),
          partitionCoalescer =
            field[Option[PartitionCoalescer]](c, "partitionCoalescer").map(serializeObject),
          prev = serializeRDDOrNull(co.prev)))
      // The parent is read from the private prev field, and its element class tag is sent because
      // PartitionwiseSampledRDD takes it as an implicit parameter.
      case s: PartitionwiseSampledRDD[_, _] =>
        val c = classOf[PartitionwiseSampledRDD[_, _]]
        val prev = field[RDD[_]](c, "prev")
        proto.RDD().withPartitionwiseSampledRdd(proto.PartitionwiseSampledRdd(
          sampler = serializeObject(field[AnyRef](c, "sampler")),
          preservesPartitioning = s.partitioner.isDefined,
          seed = field[Long](c, "seed"),
          prevClassTag = serializeClassTag(prev.elementClassTag),
          prev = serializeRDDOrNull(prev)))
      // The parent is the RDD of the first dependency.
      case z: ZippedWithIndexRDD[_] =>
        val prev = z.dependencies.head.rdd
        proto.RDD().withZippedWithIndexRdd(proto.ZippedWithIndexRdd(
          prevClassTag = serializeClassTag(prev.elementClassTag),
          prev = serializeRDDOrNull(prev)))
      // Both parents' class tags are sent because CartesianRDD takes them as implicit parameters.
      case x: CartesianRDD[_, _] =>
        proto.RDD().withCartesianRdd(proto.CartesianRdd(
          classTag1 = serializeClassTag(x.rdd1.elementClassTag),
          classTag2 = serializeClassTag(x.rdd2.elementClassTag),
          rdd1 = serializeRDDOrNull(x.rdd1),
          rdd2 = serializeRDDOrNull(x.rdd2)))
      // The zip function is read through a public method named f, and one class tag is sent per
      // input; the receiver picks the two-, three- or four-input class by that count.
      case z: ZippedPartitionsBaseRDD[_] =>
        proto.RDD().withZippedPartitionsRdd(proto.ZippedPartitionsRdd(
          inputRdds = serializeRDDListOrNull(z.rdds),
          inputClassTags = z.rdds.map(r => serializeClassTag(r.elementClassTag)),
          zipFunc = serializeObject(z.getClass.getMethod("f").invoke(z)),
          preservesPartitioning = z.partitioner.isDefined))
      // The configuration is taken out of its broadcast and serialized by value; the receiver
      // checks it and broadcasts it again.
      case _: HadoopRDD[_, _] =>
        val c = classOf[HadoopRDD[_, _]]
        // HadoopRDD keeps no key or value class: they only typed its pairs when it was made.
        proto.RDD().withHadoopRdd(proto.HadoopRdd(
          broadcastedConf = toOption(serializeObject(
            field[Broadcast[SerializableConfiguration]](c, "broadcastedConf").value)),
          initLocalJobConfFuncOpt =
            field[Option[AnyRef]](c, "initLocalJobConfFuncOpt").map(serializeObject),
          inputFormatClass = toOption(serializeClass(field[Class[_]](c, "inputFormatClass"))),
          keyClass = toOption(serializeClass(classOf[AnyRef])),
          valueClass = toOption(serializeClass(classOf[AnyRef])),
          minPartitions = toOption(field[Int](c, "minPartitions"))))
      // Any other RDD is kept as a live object in this serializer's context, so only this instance
      // can rebuild it.
      case other =>
        proto.RDD().withNonSerializableRdd(serializeNonSerializable(other: AnyRef))
    }
    // Every RDD message carries its element class tag, which deserializeRDD0 uses as the implicit
    // ClassTag, and the optional uuid under which the receiver remembers the built RDD.
    ans.withElementClassTag(serializeClassTag(rdd.elementClassTag)).copy(uuid = uuid)
  }

  /**
   * The command bytes are stored as a byte-array object, so they skip Java serialization. A null
   * broadcast list becomes empty, and the accumulator is Java-serialized as an object.
   */
  def serializePythonFunc(func:  SparkPythonFunction): proto.PythonFunction = {
    proto.PythonFunction(
      command = toOption(serializeByteArrayRef(func.command.toArray)),
      envVars = ProtoSerializer.serializeStringMap(func.envVars.asScala.toMap),
      pythonIncludes = func.pythonIncludes.asScala,
      pythonExec = toOption(func.pythonExec),
      pythonVer = toOption(func.pythonVer),
      broadcastVars = if (func.broadcastVars != null) func.broadcastVars.asScala.map(serializeObject(_)) else Nil,
      accumulator = toOption(serializeObject(func.accumulator))
    )
  }

  /**
   * The table name is always set; database and catalog stay optional.
   */
  def serializeTableIdent(identifier: TableIdentifier): common.TableIdentifier = {
    common.TableIdentifier(
      table = toOption(identifier.table),
      database = identifier.database,
      catalog = identifier.catalog
    )
  }

  def serializeTableIdents(idents: Seq[TableIdentifier]): Seq[common.TableIdentifier] = {
    idents.map(serializeTableIdent)
  }

  def serializeAliasIdentifier(identifier: AliasIdentifier): proto.AliasIdentifier = {
    proto.AliasIdentifier(
      name = toOption(identifier.name),
      qualifier = identifier.qualifier
    )
  }

  /**
   * Only the id, task counts and submission time are sent; deserializeStageData fills the rest
   * with -1 or empty values. The submission time travels as epoch milliseconds.
   */
  def serializeStageData(stage: SparkStageData): org.apache.spark.sql.catalyst.plans.logical.requests.StageData = {
    import org.apache.spark.sql.catalyst.plans.logical.requests
    requests.StageData(
      stageId = toOption(stage.stageId),
      numTasks = toOption(stage.numTasks),
      numCompleteTasks = toOption(stage.numCompleteTasks),
      numActiveTasks = toOption(stage.numActiveTasks),
      submissionTime = stage.submissionTime.map(toEpochMillis)
    )
  }

  /**
   * Lower-case names that deserializeSaveMode maps back; the match covers all four modes.
   */
  def serializeSaveMode(mode: SaveMode): String = mode match {
    case SaveMode.Append => "append"
    case SaveMode.Overwrite => "overwrite"
    case SaveMode.ErrorIfExists => "error"
    case SaveMode.Ignore => "ignore"
  }

  /**
   * Keeps the class name, paths, schema, partitioning, bucketing, options and catalog table;
   * deserializeDataSource builds the source again on the receiver's active session.
   */
  def serializeDataSource(source: org.apache.spark.sql.execution.datasources.DataSource):
     proto.DataSource = {
    proto.DataSource(
      className = toOption(source.className),
      paths = source.paths,
      userSpecifiedSchema = source.userSpecifiedSchema.map(serializeStructType),
      partitionColumns = source.partitionColumns,
      bucketSpec = source.bucketSpec.map(serializeBucketSpec),
      options = ProtoSerializer.serializeStringMap(source.options),
      catalogTable = source.catalogTable.map(serializeCatalogTable)
    )
  }

  /**
   * The inverse of serializeShufflePartitionSpec. The data size of a partial reducer spec was not
   * sent, so it comes back as 0.
   */
  def deserializeShufflePartitionSpec(spec: proto.ShufflePartitionSpec): ShufflePartitionSpec =
    // Tries each variant in turn; a message with none set throws MatchError. Example: a coalesced
    // spec with start 2 and end 5 gives CoalescedPartitionSpec(2, 5, size) with the sent size.
    spec match {
      case s if s.coalesced.isDefined =>
        val c = s.getCoalesced
        CoalescedPartitionSpec(
          fromOption(c.startReducerIndex), fromOption(c.endReducerIndex), c.size)
      case s if s.partialReducer.isDefined =>
        val p = s.getPartialReducer
        PartialReducerPartitionSpec(
          fromOption(p.reducerIndex), fromOption(p.startMapIndex), fromOption(p.endMapIndex), 0L)
      case s if s.partialMapper.isDefined =>
        val p = s.getPartialMapper
        PartialMapperPartitionSpec(
          fromOption(p.mapIndex), fromOption(p.startReducerIndex), fromOption(p.endReducerIndex))
      case s if s.coalescedMapper.isDefined =>
        val c = s.getCoalescedMapper
        CoalescedMapperPartitionSpec(
          fromOption(c.startMapIndex), fromOption(c.endMapIndex), fromOption(c.numReducers))
    }

  /**
   * Partial reducer specs drop their data size; the other three variants keep every field.
   */
  def serializeShufflePartitionSpec(spec: ShufflePartitionSpec): proto.ShufflePartitionSpec = {
    spec match {
      case CoalescedPartitionSpec(startReducerIndex, endReducerIndex, size) =>
        proto.ShufflePartitionSpec().withCoalesced(
          proto.CoalescedPartitionSpec(
            startReducerIndex = toOption(startReducerIndex),
            endReducerIndex = toOption(endReducerIndex),
            size = size))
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

  /** The inverse of serializePartitioningSpec. */
  def deserializePartitioningSpec(spec: PartitioningSpec): Partitioning = spec match {
    // Each variant is checked in a fixed order; a message with none set throws MatchError.
    case s if s.unknown.isDefined => UnknownPartitioning(fromOption(s.getUnknown.numPartitions))
    case s if s.roundRobin.isDefined =>
      RoundRobinPartitioning(fromOption(s.getRoundRobin.numPartitions))
    case s if s.single.isDefined => SinglePartition
    case s if s.hash.isDefined =>
      HashPartitioning(s.getHash.exprs.map(deserializeExpr), fromOption(s.getHash.numPartitions))
    case s if s.range.isDefined =>
      RangePartitioning(
        s.getRange.ordering.map(deserializeSortOrder), fromOption(s.getRange.numPartitions))
    // Collections recurse through this method for each member partitioning.
    case s if s.collection.isDefined =>
      PartitioningCollection(s.getCollection.partitionings.map(deserializePartitioningSpec))
    // The broadcast mode is identity when that variant is set and otherwise read as a hashed
    // relation, whose keys and null-aware flag rebuild a HashedRelationBroadcastMode.
    case s if s.broadcast.isDefined =>
      val mode = s.getBroadcast.getMode
      BroadcastPartitioning(
        if (mode.identity.isDefined) {
          IdentityBroadcastMode
        } else {
          HashedRelationBroadcastMode(
            mode.getHash.keys.map(deserializeExpr), fromOption(mode.getHash.isNullAware))
        })
  }

  /**
   * Covers the seven partitioning forms shown; any other Partitioning throws MatchError. Members
   * of a collection recurse through serializeCollectedPartitioning.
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
          exprs = exprs.map(serializeExpr),
          numPartitions = toOption(numPartitions)))

    case RangePartitioning(ordering, numPartitions) =>
      PartitioningSpec().withRange(
        RangePartitioningSpec(
          ordering = ordering.map(serializeSortOrder),
          numPartitions = toOption(numPartitions)))

    case PartitioningCollection(partitionings) =>
      PartitioningSpec().withCollection(
        PartitioningSpecCollection(partitionings.map(serializeCollectedPartitioning)))

    case BroadcastPartitioning(mode) =>
      PartitioningSpec().withBroadcast(
        BroadcastPartitioningSpec(mode = toOption(serializeBroadcastMode(mode))))
  }

  /**
   * Only identity and hashed-relation modes are handled; any other broadcast mode throws
   * MatchError.
   */
  def serializeBroadcastMode(mode: BroadcastMode): proto.BroadcastMode = mode match {
    case IdentityBroadcastMode =>
      proto.BroadcastMode().withIdentity(proto.IdentityBroadcastMode())

    case HashedRelationBroadcastMode(keys, isNullAware) =>
      proto.BroadcastMode().withHash(
        proto.HashedRelationBroadcastMode(
          keys = keys.map(serializeExpr),
          isNullAware = toOption(isNullAware)))
  }

  /**
   * Every format is sent by class name alone, so any state held on that instance does not travel.
   */
  def serializeFileFormat(f: FileFormat): common.FileFormat = f match {
    case _ => common.FileFormat().withFormatName(f.getClass.getName)
  }

  /**
   * Entries follow the map's iteration order, and each value goes through serializeExpr.
   */
  def serializeStringExprMap(m: Map[String, Expression]) : Seq[proto.StringExprMapEntry] =
    m.map(toStringExprMapEntry).toSeq

  /**
   * Same entry shape as serializeStringOptMap; None values stay unset.
   */
  def serializeStringOptMap(m: Map[String, Option[String]]) : Seq[common.StringOptMapEntry] =
    m.map(toStringOptMapEntry).toSeq

  /**
   * Same entry type as serializeStringOptMap, but keeps the sequence's order and any repeated
   * keys.
   */
  def serializeStringOptSeq(m: Seq[(String, Option[String])]) : Seq[common.StringOptMapEntry] =
    m.map(toStringOptSeqEntry).toSeq

  def serializeJoinType(joinType: org.apache.spark.sql.catalyst.plans.JoinType):
      common.JoinType = joinType match {
    // Existence joins carry their exists attribute; using and natural joins wrap an inner join
    // type that recurses through this method.
    case o: org.apache.spark.sql.catalyst.plans.ExistenceJoin =>
      common.JoinType().withExistenceJoin(serializeAttr(o.exists))
    case o: org.apache.spark.sql.catalyst.plans.UsingJoin =>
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
   * The subquery plan goes through serializePlan as a nested call, so its objects join the outer
   * context.
   */
  def serializeLateralSubquery(subquery: LateralSubquery): proto.LateralSubquery = proto.LateralSubquery(
    plan = toOption(serializePlan(subquery.plan)),
    outerAttrs = subquery.outerAttrs.map(serializeExpr),
    exprId = toOption(serializeExprId(subquery.exprId)),
    joinCond = subquery.joinCond.map(serializeExpr)
  )


  /**
   * Cases are tried in order, so specific matches must come before general ones: TryElementAt
   * before RuntimeReplaceable, First and Last before the AggregateFunction case, and the named
   * generators before the Generator case. An expression with no case is sent as SQL text when it
   * can be canonicalized, and otherwise throws MatchError.
   */
  def serializeExpr(expr: Expression): proto.Expression = {
    expr match {
      // Matched ahead of the RuntimeReplaceable case so it is written with its own tag;
      // deserializeBinaryExpression rebuilds it as ElementAt with failOnError false.
      case t: TryElementAt =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(t.left))
          .withRight(serializeExpr(t.right))
          .withTryElementAt(exprs.TryElementAt()))
      // The replacement is sent instead, so the receiver gets the replacement expression rather
      // than the original node.
      case r: RuntimeReplaceable =>
        serializeExpr(r.replacement)
      // First and Last take the unary form with their ignoreNulls flag; matching them here keeps
      // them from reaching the AggregateFunction case, which would Java-serialize the whole
      // object.
      case First(child, ignoreNulls) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withFirst(exprs.First(toOption(ignoreNulls))))
      case Last(child, ignoreNulls) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withLast(exprs.Last(toOption(ignoreNulls))))
      // NthValue sends its input and offset as left and right plus the ignoreNulls flag.
      case nv: expressions.NthValue =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(nv.input))
          .withRight(serializeExpr(nv.offset))
          .withNthValue(exprs.NthValue(toOption(nv.ignoreNulls))))
      // All four parts are sent, including the default expression; deserializeExpr reads
      // ignoreNulls back through fromOption, so it must be set.
      case expressions.Lead(input, offset, default, ignoreNulls) =>
        proto.Expression().withLead(proto.Lead(
          toOption(serializeExpr(input)),
          toOption(serializeExpr(offset)),
          toOption(serializeExpr(default)),
          toOption(ignoreNulls)))
      case expressions.Lag(input, offset, default, ignoreNulls) =>
        proto.Expression().withLag(proto.Lag(
          toOption(serializeExpr(input)),
          toOption(serializeExpr(offset)),
          toOption(serializeExpr(default)),
          toOption(ignoreNulls)))
      // Named expressions such as attributes and aliases go through serializeNamedExpr, and
      // because this case comes early an alias is never sent as SQL text.
      case n: NamedExpression =>
        proto.Expression()
          .withNamedExpr(serializeNamedExpr(n))
      // The target class is sent by name and reloaded with Utils.classForName on the receiver, so
      // it must be loadable there.
      case StaticInvoke(staticObject, dataType, functionName, arguments, inputTypes,
      propagateNull, returnNullable, isDeterministic) =>
        proto.Expression().withStaticInvoke(proto.StaticInvoke(
          toOption(serializeClass(staticObject)),
          toOption(serializeDataType(dataType)),
          toOption(functionName),
          arguments.map(serializeExpr),
          toOption(propagateNull),
          toOption(returnNullable),
          inputTypes.map(serializeDataType),
          toOption(isDeterministic)
        ))
      // The target object is itself an expression and goes through serializeExpr; method input
      // types go through serializeDataType.
      case Invoke(
      targetObject,
      functionName,
      dataType,
      arguments,
      methodInputTypes,
      propagateNull,
      returnNullable,
      isDeterministic) =>
        proto.Expression().withInvoke(proto.Invoke(
          toOption(serializeExpr(targetObject)),
          toOption(functionName),
          toOption(serializeDataType(dataType)),
          arguments.map(serializeExpr),
          toOption(propagateNull),
          toOption(returnNullable),
          methodInputTypes.map(serializeDataType),
          toOption(isDeterministic)))
      // Ordinal, type and nullability are enough to rebuild the bound reference.
      case BoundReference(ordinal, dataType, nullable) =>
        proto.Expression().withBoundReference(proto.BoundReference(
          toOption(ordinal),
          toOption(serializeDataType(dataType)),
          toOption(nullable)))
      case UnresolvedDeserializer(deserializer, inputAttributes) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(deserializer))
          .withUnresolvedDeserializer(exprs.UnresolvedDeserializer(
            inputAttributes.map(serializeAttr))))
      case GetColumnByOrdinal(ordinal, dataType) =>
        proto.Expression().withGetColumnByOrdinal(exprs.GetColumnByOrdinal(toOption(ordinal),
          toOption(serializeDataType(dataType))))
      // The target type is sent as a data type and the walked type path as plain strings.
      case UpCast(child, target, walkedTypePath) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUpCast(exprs.UpCast(toOption(serializeDataType(target)), walkedTypePath)))
      case CreateExternalRow(children, schema) =>
        proto.Expression().withCreateExternalRow(proto.CreateExternalRow(
          children.map(serializeExpr),
          toOption(serializeStructType(schema))
        ))
      case AssertNotNull(child, walkedTypePath) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withAssertNotNull(exprs.AssertNotNull(walkedTypePath)))
      case KnownNotNull(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withKnownNotNull(exprs.KnownNotNull()))
      case KnownNullable(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withKnownNullable(exprs.KnownNullable()))
      case KnownFloatingPointNormalized(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withKnownFloatingPointNormalized(exprs.KnownFloatingPointNormalized()))
      case ExternalMapToCatalyst(
      keyLoopVar,
      keyConverter,
      valueLoopVar,
      valueConverter,
      inputData) =>
        proto.Expression().withExternalMapToCatalyst(proto.ExternalMapToCatalyst(
          toOption(serializeExpr(keyLoopVar)),
          toOption(serializeExpr(keyConverter)),
          toOption(serializeExpr(valueLoopVar)),
          toOption(serializeExpr(valueConverter)),
          toOption(serializeExpr(inputData))))
      case CatalystToExternalMap(
      keyLoopVar,
      keyLambdaFunction,
      valueLoopVar,
      valueLambdaFunction,
      inputData,
      collClass) =>
        proto.Expression().withCatalystToExternalMap(proto.CatalystToExternalMap(
          toOption(serializeExpr(keyLoopVar)),
          toOption(serializeExpr(keyLambdaFunction)),
          toOption(serializeExpr(valueLoopVar)),
          toOption(serializeExpr(valueLambdaFunction)),
          toOption(serializeExpr(inputData)),
          toOption(serializeClass(collClass))))
      case LambdaVariable(name, dataType, nullable, id) =>
        proto.Expression().withLambdaVariable(exprs.LambdaVariable(
          toOption(name),
          toOption(serializeDataType(dataType)),
          toOption(nullable),
          toOption(id)))
      case NewInstance(cls, arguments, inputTypes, propagateNull, dataType, outerPointer) =>
        proto.Expression().withNewInstance(proto.NewInstance(
          toOption(serializeClass(cls)),
          arguments.map(serializeExpr),
          toOption(propagateNull),
          toOption(serializeDataType(dataType)),
          outerPointer.map(serializeObject(_)),
          inputTypes.map(serializeDataType)))
      // Casts to complex types are sent as trees because cannotCanonicalize refuses them as SQL.
      // Only the target type and time zone are written; the fourth field of the cast is not sent.
      case Cast(child, dataType, timeZoneId, _)
        if isComplexType(dataType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withCast(exprs.Cast(
            toOption(serializeDataType(dataType)), timeZoneId)
          ))
      // A null literal of a complex type is sent as the SQL text NULL wrapped in a cast to that
      // type, since there is no value to Java-serialize.
      case Literal(value: Any, dataType: DataType)
        if value == null && isComplexType(dataType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(proto.Expression().withSqlExpr(proto.SqlExpression(toOption("NULL"), Nil)))
          .withCast(exprs.Cast(toOption(serializeDataType(dataType)))))
      // A non-null complex literal has its value Java-serialized together with its type, and
      // deserializeExpr rebuilds Literal from both.
      case Literal(value: Any, dataType: DataType)
        if isComplexType(dataType) =>
        proto.Expression().withLiteral(exprs.Literal(
          toOption(serializeObject(value)),
          toOption(serializeDataType(dataType))))
      // The function is cleaned and Java-serialized through serializeClosure; input encoders are
      // sent as one optional entry per input, and the output encoder only when present.
      case ScalaUDF(function, dataType, children, inputEncoders, outputEncoder, udfName, nullable, udfDeterministic) =>
        proto.Expression().withScalaUdf(proto.ScalaUDF(
          toOption(serializeClosure(function)),
          toOption(serializeDataType(dataType)),
          children.map(serializeExpr),
          inputEncoders.map(serializeEncoderOpt),
          outputEncoder.map(serializeExpressionEncoder(_)),
          udfName,
          toOption(nullable),
          toOption(udfDeterministic)))
      // The mode is sent by name and read back by deserializeExpr; the single result id is wrapped
      // in a one-element list, and the receiver takes its head.
      case AggregateExpression(aggregateFunction, mode, isDistinct, filter, resultIds) =>
        proto.Expression().withAggregateExpression(proto.AggregateExpression(
          toOption(serializeExpr(aggregateFunction)),
          toOption(mode match {
            // The four names written here are the only ones deserializeExpr accepts.
            case Complete => "Complete"
            case Final => "Final"
            case Partial => "Partial"
            case PartialMerge => "PartialMerge"
          }),
          toOption(isDistinct),
          Seq(resultIds).map(serializeResultId),
          filter.map(serializeExpr)))
      // The UDAF object itself is Java-serialized; buffer offsets and the optional name are
      // copied.
      case ScalaUDAF(children, udaf, mutableAggBufferOffset, inputAggBufferOffset, udafName) =>
        proto.Expression().withScalaUdaf(proto.ScalaUDAF(
          children.map(serializeExpr),
          toOption(serializeObject(udaf)),
          toOption(mutableAggBufferOffset),
          toOption(inputAggBufferOffset),
          udafName))
      // The loop variable, lambda and input are trees; the optional custom collection class is
      // sent by name.
      case MapObjects(loopVar, lambdaFunction, inputData, customCollectionCls) =>
        proto.Expression().withMapObjects(proto.MapObjects(
          toOption(serializeExpr(loopVar)),
          toOption(serializeExpr(lambdaFunction)),
          toOption(serializeExpr(inputData)),
          customCollectionCls.map(serializeClass)))
      // The subquery plan goes through serializePlan as a nested call; the last two fields of the
      // node are not sent.
      case ScalarSubquery(plan, outerAttrs, exprId, joinCond, _, _) =>
        proto.Expression().withScalarSubquery(proto.ScalarSubquery(
          toOption(serializePlan(plan)),
          outerAttrs.map(serializeExpr),
          toOption(serializeExprId(exprId)),
          joinCond.map(serializeExpr)))
      // ListQuery also sends its child outputs as attributes so the rebuilt node keeps their
      // expression ids.
      case ListQuery(plan, outerAttrs, exprId, childOutputs, joinCond, _) =>
        proto.Expression().withListQuery(proto.ListQuery(
          toOption(serializePlan(plan)),
          outerAttrs.map(serializeExpr),
          toOption(serializeExprId(exprId)),
          childOutputs.map(serializeAttr),
          joinCond.map(serializeExpr)
        ))
      case Exists(plan, outerAttrs, exprId, joinCond, _) =>
        proto.Expression().withExists(proto.Exists(
          toOption(serializePlan(plan)),
          outerAttrs.map(serializeExpr),
          toOption(serializeExprId(exprId)),
          joinCond.map(serializeExpr)))
      // Arguments are named expressions, so lambda variables keep their ids through
      // serializeNamedExpr.
      case LambdaFunction(function, arguments, hidden) =>
        proto.Expression().withLambdaFunction(proto.LambdaFunction(
          toOption(serializeExpr(function)),
          arguments.map(serializeNamedExpr),
          toOption(hidden)))
      case GetStructField(child, ordinal, name) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withGetStructField(exprs.GetStructField(toOption(ordinal), name)))
      // failOnError is sent; deserializeExpr falls back to the current ANSI setting when the field
      // is unset.
      case GetArrayItem(child, ordinal, failOnError) =>
        proto.Expression().withGetArrayItem(proto.GetArrayItem(
          toOption(serializeExpr(child)), toOption(serializeExpr(ordinal)), Some(failOnError)))
      case GetMapValue(child, key) =>
        proto.Expression().withGetMapValue(proto.GetMapValue(
          toOption(serializeExpr(child)), toOption(serializeExpr(key)), Some(false)))
      // Options are sent as string maps for each CSV and JSON conversion, and the optional time
      // zone is kept.
      case SchemaOfCsv(child, options) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withSchemaOfCsv(exprs.SchemaOfCsv(options = serializeStringMap(options))))
      case StructsToCsv(options, child, timeZoneId) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withStructsToCsv(exprs.StructsToCsv(
            options = serializeStringMap(options),
            timeZoneId = timeZoneId)))
      case StructsToJson(options, child, timeZoneId) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withStructsToJson(exprs.StructsToJson(
            options = serializeStringMap(options),
            timeZoneId = timeZoneId)))
      // The required schema is optional and is sent only when present.
      case CsvToStructs(schema, options, child, timeZoneId, requiredSchema) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withCsvToStructs(exprs.CsvToStructs(toOption(serializeStructType(schema)),
            serializeStringMap(options), timeZoneId, requiredSchema.map(serializeStructType))))
      case JsonToStructs(schema, options, child, timeZoneId) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withJsonToStructs(exprs.JsonToStructs(
            toOption(serializeDataType(schema)), serializeStringMap(options), timeZoneId)))
      case JsonTuple(children) =>
        proto.Expression().withJsonTuple(proto.JsonTuple(children.map(serializeExpr)))
      case SchemaOfJson(child, options) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withSchemaOfJson(exprs.SchemaOfJson(options = serializeStringMap(options))))
      case AtLeastNNonNulls(n, children) =>
        proto.Expression().withAtLeastNNonNulls(proto.AtLeastNNonNulls(
          toOption(n),
          children.map(serializeExpr)))
      // The generator function is Java-serialized, and the children go in the n-ary wrapper.
      case UserDefinedGenerator(elementSchema, function, children) =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(children.map(serializeExpr))
          .withUserDefinedGenerator(exprs.UserDefinedGenerator(
            toOption(serializeStructType(elementSchema)),
            toOption(serializeObject(function)))))
      case GeneratorOuter(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withGeneratorOuter(exprs.GeneratorOuter()))
      case Stack(children) =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(children.map(serializeExpr))
          .withStack(exprs.Stack()))
      case Explode(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withExplode(exprs.Explode()))
      case PosExplode(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withPosExplode(exprs.PosExplode()))
      case Inline(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withInline(exprs.Inline()))
      // The generator name is sent as a function identifier with optional database and catalog.
      case UnresolvedGenerator(name, children) =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(children.map(serializeExpr))
          .withUnresolvedGenerator(exprs.UnresolvedGenerator(
            toOption(serializeFunctionIdent(name)))))
      case WrapOption(child, optType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withWrapOption(exprs.WrapOption(optType = toOption(serializeDataType(optType)))))
      case UnwrapOption(dataType, child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUnwrapOption(exprs.UnwrapOption(
            dataType = toOption(serializeDataType(dataType)))))
      // The pivot values list is Java-serialized as one object, and the buffer offsets are copied.
      case PivotFirst(pivotColumn, valueColumn, pivotColumnValues, mutableAggBufferOffset, inputAggBufferOffset) =>
        proto.Expression().withPivotFirst(proto.PivotFirst(
          toOption(serializeExpr(pivotColumn)),
          toOption(serializeExpr(valueColumn)),
          toOption(serializeObject(pivotColumnValues)),
          toOption(mutableAggBufferOffset),
          toOption(inputAggBufferOffset)))
      // The decimal type and nullOnOverflow flag travel with the child; deserializeUnaryExpression
      // casts the type back to DecimalType.
      case CheckOverflow(child, dataType, nullOnOverflow) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withCheckOverflow(exprs.CheckOverflow(
            dataType = toOption(serializeDataType(dataType)),
            nullOnOverflow = toOption(nullOnOverflow))))
      case CreateNamedStruct(children) =>
        proto.Expression().withCreateNamedStruct(proto.CreateNamedStruct(
          children.map(serializeExpr)))
      case Contains(left, right) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withContains(exprs.Contains()))
      case StartsWith(left, right) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withStartsWith(exprs.StartsWith()))
      case EndsWith(left, right) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withEndsWith(exprs.EndsWith()))
      case PreciseTimestampConversion(child, fromType, toType) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withPreciseTimestampConversion(exprs.PreciseTimestampConversion(
            fromType = toOption(serializeDataType(fromType)),
            toType = toOption(serializeDataType(toType)))))
      case WindowExpression(windowFunction, windowSpec) =>
        proto.Expression().withWindowExpression(proto.WindowExpression(
          toOption(serializeExpr(windowFunction)),
          toOption(serializeExpr(windowSpec))))
      case windowSpec: WindowSpecDefinition =>
        proto.Expression().withWindowSpecDefinition(serializeWindowSpecDefinition(windowSpec))
      case UnspecifiedFrame =>
        proto.Expression().withUnspecifiedFrame(proto.UnspecifiedFrame())
      // Frame type is sent as ROWS or RANGE, the exact strings deserializeExpr matches.
      case SpecifiedWindowFrame(frameType, lower, upper) =>
        proto.Expression().withSpecifiedWindowFrame(proto.SpecifiedWindowFrame(
          toOption(frameType match {
            case RowFrame => "ROWS"
            case RangeFrame => "RANGE"
          }),
          toOption(serializeExpr(lower)),
          toOption(serializeExpr(upper))))
      case UnboundedPreceding =>
        proto.Expression().withUnboundedPreceding(proto.UnboundedPreceding())
      case UnboundedFollowing =>
        proto.Expression().withUnboundedFollowing(proto.UnboundedFollowing())
      case CurrentRow =>
        proto.Expression().withCurrentRow(proto.CurrentRow())
      case sortOrder: SortOrder =>
        proto.Expression().withSortOrder(serializeSortOrder(sortOrder))
      // Precision, scale and the overflow flag are all required on the receiver.
      case MakeDecimal(child, precision, scale, nullOnOverflow) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withMakeDecimal(exprs.MakeDecimal(
            toOption(precision),
            toOption(scale),
            toOption(nullOnOverflow))))
      case UnscaledValue(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withUnscaledValue(exprs.UnscaledValue()))
      // The optional random seed is copied as it is, so an unset seed stays unset.
      case Uuid(randomSeed) =>
        proto.Expression().withUuid(exprs.Uuid(randomSeed = randomSeed))
      case Shuffle(child, randomSeed) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withShuffle(exprs.Shuffle(randomSeed = randomSeed)))
      // GetTimestamp keeps its format child, target type, time zone and failOnError.
      case GetTimestamp(left, right, dataType, timeZoneId, failOnError) =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(left))
          .withRight(serializeExpr(right))
          .withGetTimestamp(exprs.GetTimestamp(
            timeZoneId,
            toOption(failOnError),
            toOption(serializeDataType(dataType)))))
      // The timestamp in milliseconds, the output type and the optional zone are copied.
      case CurrentBatchTimestamp(timestampMs, dataType, timeZoneId) =>
        proto.Expression().withCurrentBatchTimestamp(exprs.CurrentBatchTimestamp(
          toOption(timestampMs),
          toOption(serializeDataType(dataType)),
          timeZoneId))
      // Hive classes are compared by exact runtime class; when Hive is not on the classpath the
      // companion vals are null and this case never matches.
      case h if h.getClass == HiveGenericUDTF =>
        proto.Expression().withHiveGenericUdtF(proto.HiveGenericUDTF(
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(serializeExpr)
        ))
      // Besides name, wrapper and children, the bridge flag and both buffer offsets are read by
      // reflection and sent.
      case h if h.getClass == HiveUDAFFunction =>
        proto.Expression().withHiveUdafFunction(proto.HiveUDAFFunction (
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(serializeExpr),
          isUDAFBridgeRequired = Some(getByReflection(h, "isUDAFBridgeRequired").asInstanceOf[Boolean]),
          mutableAggBufferOffset = Some(getByReflection(h, "mutableAggBufferOffset").asInstanceOf[Int]),
          inputAggBufferOffset = Some(getByReflection(h, "inputAggBufferOffset").asInstanceOf[Int]),
        ))
      case h if h.getClass == HiveSimpleUDF =>
        proto.Expression().withHiveSimpleUdf(proto.HiveSimpleUDF(
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(serializeExpr)
        ))
      case h if h.getClass == HiveGenericUDF =>
        proto.Expression().withHiveGenericUdf(proto.HiveGenericUDF(
          name = Some(getByReflection(h, "name").asInstanceOf[String]),
          funcWrap = toOption(serializeObject(getByReflection(h, "funcWrapper"))),
          children = getByReflection(h, "children").asInstanceOf[Seq[Expression]].map(serializeExpr)
        ))
      // Typed aggregates Java-serialize the Aggregator itself and send every encoder expression as
      // a tree.
      case ComplexTypedAggregateExpression(
        aggregator, inputDeserializer, inputClass, inputSchema, bufferSerializer,
        bufferDeserializer, outputSerializer, dataType, nullable, mutableAggBufferOffset, inputAggBufferOffset) =>
        proto.Expression().withComplexTypedAggregateExpression(proto.ComplexTypedAggregateExpression(
          toOption(serializeObject(aggregator)),
          inputDeserializer.map(serializeExpr),
          inputClass.map(serializeClass),
          inputSchema.map(serializeStructType),
          bufferSerializer.map(serializeExpr),
          toOption(serializeExpr(bufferDeserializer)),
          toOption(serializeExpr(outputSerializer)),
          toOption(serializeDataType(dataType)),
          toOption(nullable),
          toOption(mutableAggBufferOffset),
          toOption(inputAggBufferOffset),
        ))
      case SimpleTypedAggregateExpression(
        aggregator, inputDeserializer, inputClass, inputSchema, bufferSerializer,
        aggBufferAttributes, bufferDeserializer, outputSerializer, outputExternalType,
        dataType, nullable) =>
        proto.Expression().withSimpleTypedAggregateExpression(proto.SimpleTypedAggregateExpression(
          toOption(serializeObject(aggregator)),
          inputDeserializer.map(serializeExpr),
          inputClass.map(serializeClass),
          inputSchema.map(serializeStructType),
          bufferSerializer.map(serializeExpr),
          aggBufferAttributes.map(serializeAttrRef),
          toOption(serializeExpr(bufferDeserializer)),
          outputSerializer.map(serializeExpr),
          toOption(serializeDataType(outputExternalType)),
          toOption(serializeDataType(dataType)),
          toOption(nullable)))
      // In sends its value and each list item as trees.
      case In(child, list) =>
        proto.Expression().withIn(proto.In(
          toOption(serializeExpr(child)),
          list.map(serializeExpr)))
      // The query must be a ListQuery when read back; deserializeExpr casts it.
      case InSubquery(values, query) =>
        proto.Expression().withInSubquery(proto.InSubquery(
          values.map(serializeExpr),
          toOption(serializeExpr(query))))
      case DynamicPruningExpression(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withDynamicPruningExpression(exprs.DynamicPruningExpression()))
      // Setter expressions are keyed by setter name through serializeStringExprMap.
      case InitializeJavaBean(beanInstance, setters) =>
        proto.Expression().withInitializeJavaBean(proto.InitializeJavaBean(
          toOption(serializeExpr(beanInstance)),
          serializeStringExprMap(setters)))
      // The class tag and the kryo flag are sent; the receiver rebuilds the same serializer
      // choice.
      case DecodeUsingSerializer(child, tag, kryo) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withDecodeUsingSerializer(exprs.DecodeUsingSerializer(
            toOption(serializeClassTag(tag)),
            toOption(kryo))))
      case EncodeUsingSerializer(child, kryo) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withEncodeUsingSerializer(exprs.EncodeUsingSerializer(
            toOption(kryo))))
      case GetExternalRowField(child, index, fieldName) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withGetExternalRowField(exprs.GetExternalRowField(
            toOption(index), toOption(fieldName))))
      // The Python function is cleaned before its fields are read; serializePythonFunc then sends
      // the command bytes, environment, includes, broadcasts and accumulator.
      case p: PythonUDF =>
        org.apache.spark.util.ClosureCleaner.clean(p.func)
        proto.Expression().withPythonUdf(proto.PythonUDF(
          toOption(p.name),
          toOption(serializePythonFunc(p.func)),
          toOption(serializeDataType(p.dataType)),
          p.children.map(serializeExpr),
          toOption(p.evalType),
          toOption(p.udfDeterministic),
          toOption(serializeExprId(p.resultId))))
      // Only aggregate functions that isCatalogFunction rejects are Java-serialized whole; a
      // built-in call that the catalog rebuilds identically falls through to the SQL catch-all.
      // Example: sum(x) is looked up as sum with child x and, when the result is equal, is sent as
      // SQL text.
      case agg: AggregateFunction if !isCatalogFunction(agg) =>
        proto.Expression().withCustomAggregateFunction(exprs.CustomAggregateFunction(
          toOption(serializeObject(agg))
        ))
      // Reached only by generators with no earlier case; Explode, PosExplode, Inline, Stack, JSON
      // tuples and user-defined generators are matched above. The generator object is
      // Java-serialized whole.
      case gen: Generator =>
        proto.Expression().withCustomGenerator(exprs.CustomGenerator(
          toOption(serializeObject(gen))
        ))
      // Avro expressions are matched by their class and read through reflection
      case a if a.getClass == AvroDataToCatalyst =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(getByReflection(a, "child").asInstanceOf[Expression]))
          .withAvroDataToCatalyst(exprs.AvroDataToCatalyst(
            jsonFormatSchema = Some(getByReflection(a, "jsonFormatSchema").asInstanceOf[String]),
            options = serializeStringMap(getByReflection(a, "options").asInstanceOf[Map[String, String]])
          )))
      case a if a.getClass == CatalystDataToAvro =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(getByReflection(a, "child").asInstanceOf[Expression]))
          .withCatalystDataToAvro(exprs.CatalystDataToAvro(
            jsonFormatSchema = getByReflection(a, "jsonFormatSchema").asInstanceOf[Option[String]]
          )))
      // Only temporary functions of the active session take this path, and calls with DISTINCT,
      // FILTER or IGNORE NULLS, which their SQL text drops. Other unresolved functions fall to the
      // SQL catch-all.
      case u: UnresolvedFunction if activeSession.sessionState.catalog.isTemporaryFunction(
        CatalogV2Implicits.MultipartIdentifierHelper(u.nameParts).asFunctionIdentifier) ||
        u.isDistinct || u.filter.isDefined || u.ignoreNulls
      =>
        // With resolveOperators on, the function is looked up in the catalog and the result is
        // serialized instead; otherwise the call is sent unresolved with its arguments, distinct
        // flag, filter and ignoreNulls flag.
        if (resolveOperators) {
          serializeExpr(resolveFunctions(u))
        } else {
          proto.Expression().withUnresolvedFunction(proto.UnresolvedFunction(
            u.nameParts, u.arguments.map(serializeExpr), toOption(u.isDistinct),
            u.filter.map(serializeExpr), toOption(u.ignoreNulls)))
        }
      // Sent by pretty name with its argument and lambda expressions; deserializeExpr rebuilds it
      // through a catalog lookup that receives arguments followed by functions, so that order must
      // hold on both sides.
      case func: HigherOrderFunction =>
        proto.Expression().withHigherOrderFunction(proto.HigherOrderFunction(
          toOption(func.prettyName),
          func.arguments.map(serializeExpr),
          func.functions.map(serializeExpr)
        ))
      // The escape character is sent as a one-character string; deserializeBinaryExpression takes
      // its first character.
      case l: Like =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(l.left))
          .withRight(serializeExpr(l.right))
          .withLike(exprs.Like(Some(l.escapeChar.toString))))
      // The four LIKE ALL and LIKE ANY variants send their patterns as strings, which are turned
      // back into UTF8String on the receiver.
      case likeAll: LikeAll =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(likeAll.child))
          .withLikeAll(exprs.LikeAll(patterns = likeAll.patterns.map(likeAllPattern))))
      case notLikeAll: NotLikeAll =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(notLikeAll.child))
          .withNotLikeAll(exprs.NotLikeAll(patterns = notLikeAll.patterns.map(notLikeAllPattern))))
      case likeAny: LikeAny =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(likeAny.child))
          .withLikeAny(exprs.LikeAny(patterns = likeAny.patterns.map(likeAnyPattern))))
      case notLikeAny: NotLikeAny =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(notLikeAny.child))
          .withNotLikeAny(exprs.NotLikeAny(patterns = notLikeAny.patterns.map(notLikeAnyPattern))))
      // Only an InSet whose child cannot be written as SQL is sent as a tree, with each set value
      // Java-serialized; any other InSet reaches the SQL catch-all.
      case InSet(child, hset) if cannotCanonicalize(child) =>
        proto.Expression().withUnaryExpression(proto.UnaryExpression()
          .withChild(serializeExpr(child))
          .withInSet(exprs.InSet(
            hset = hset.map(serializeObject(_)).toSeq)))
      // Each field operation is a WithField or DropField, sent through serializeFieldOp.
      case u: UpdateFields =>
        proto.Expression().withUpdateFields(proto.UpdateFields(
          toOption(serializeExpr(u.structExpr)),
          u.fieldOps.map(serializeFieldOp)
        ))
      // The legacy interval flag is sent; a missing flag reads back as false.
      case s: SubtractDates =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
            .withLeft(serializeExpr(s.left)).withRight(serializeExpr(s.right))
            .withSubtractDates(exprs.SubtractDates(Some(s.legacyInterval))))
      case s: SubtractTimestamps =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(s.left)).withRight(serializeExpr(s.right))
          .withSubtractTimestamps(exprs.SubtractTimestamps(
            Some(s.legacyInterval), s.timeZoneId)))
      // Interval arithmetic sends the interval as left and the number as right, and the receiver
      // rebuilds the node from that pair.
      case m: MultiplyYMInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withMultiplyYmInterval(exprs.MultiplyYMInterval()))
      case m: DivideYMInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withDivideYmInterval(exprs.DivideYMInterval()))
      case m: MultiplyDTInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withMultiplyDtInterval(exprs.MultiplyDTInterval()))
      case m: DivideDTInterval =>
        proto.Expression().withBinaryExpression(proto.BinaryExpression()
          .withLeft(serializeExpr(m.interval)).withRight(serializeExpr(m.num))
          .withDivideDtInterval(exprs.DivideDTInterval()))
      // All children are sent in order, including the optional time zone child;
      // deserializeNaryExpression treats a seventh child as the time zone.
      case m: MakeTimestamp =>
        proto.Expression().withNaryExpression(proto.NaryExpression()
          .withChildren(m.children.map(serializeExpr))
          .withMakeTimestamp(exprs.MakeTimestamp(
            timeZoneId = m.timeZoneId,
            failOnError = toOption(m.failOnError),
            dataType = toOption(serializeDataType(m.dataType)))))
      // Expressions that cannot round-trip through SQL text and have no tree case fail here with
      // MatchError, which serializePlan reports as unsupported.
      case _ =>
        if (cannotCanonicalize(expr)) {
          val e = new MatchError("UnsupportedcheckHeaderColumnNames non-SQL expression: " +
            s"$expr (${expr.getClass})")
          throw e
        }
        // if we cannot serialize the expression, without semantic differences,
        // to tree format, then we return canonicalized SQL
        proto.Expression().withSqlExpr(serializeCanonicalizable(expr))
    }
  }

  /*
   * Helper class for serializing Catalyst plans using proto.
   */

  /**
   * Serializes a `fieldOp` to a proto representation.
   */
  def serializeFieldOperation(
      fieldOp: StructFieldsOperation): proto.StructFieldsOperation =
    // Only WithField and DropField are handled; any other operation throws MatchError.
    fieldOp match {
      case WithField(name, valExpr) =>
        proto.StructFieldsOperation().withWithField(
          proto.WithField(
            ProtoSerializer.toOption(name),
            ProtoSerializer.toOption(serializeExpr(valExpr))
          )
        )
      case DropField(name) =>
        proto.StructFieldsOperation().withDropField(
          proto.DropField(ProtoSerializer.toOption(name))
        )
    }

  /**
   * Only the root is written as SQL text; its children pass through embedNonSqlChildren, which
   * swaps each child that cannot be canonicalized for a uuid-named attribute and records the pair.
   * The root's time zone and failOnError travel as separate fields. Example: upper(c) with
   * resolved attribute c becomes upper over a uuid attribute, and c is sent as a tree under that
   * uuid.
   */
  def serializeCanonicalizable(expr: Expression): proto.SqlExpression = {
    // Children that are embedded as non-SQL expressions are collected here.
    val nonSqlExprs = mutable.Map[Expression, Expression]()

    val expression = expr.mapChildren(embedNonSqlChildren(nonSqlExprs, _))
    proto.SqlExpression(
      ProtoSerializer.toOption(expression.sql),
      nonSqlExprs.map(serializeEmbeddedNonSqlExpr).toSeq,
      getTimeZone(expr),
      getFailOnError(expr))
  }

  /**
   * Checks whether the given expression has to be the root node when serialized as a SQL
   * expression.
   */
  private def mustBeRootSqlExpr(expr: Expression): Boolean = expr match {
    // A `TimeZoneAwareExpression` with timezone set is put at the root.
    case tz: TimeZoneAwareExpression => tz.timeZoneId.isDefined
    case _ => getFailOnError(expr).isDefined
  }

  /**
   * Only time-zone-aware roots carry a zone, and one without a zone set also gives None.
   */
  private def getTimeZone(expr: Expression): Option[String] = expr match {
    case expr: TimeZoneAwareExpression => expr.timeZoneId
    case _ => None
  }

  /**
   * Lists the roots whose error mode travels with their SQL text; for any other root the field
   * stays unset and the receiver parses with ANSI off. BinaryArithmetic's flag is read through a
   * public failOnError method by reflection.
   */
  private def getFailOnError(expr: Expression): Option[Boolean] = expr match {
    case expr: BinaryArithmetic => Some(getByReflection[Boolean](expr, "failOnError"))
    case expr: Cast => Some(expr.ansiEnabled)
    case expr: DateAddInterval => Some(expr.ansiEnabled)
    case expr: ElementAt => Some(expr.failOnError)
    case expr: Elt => Some(expr.failOnError)
    case expr: MakeDate => Some(expr.failOnError)
    case expr: MakeInterval => Some(expr.failOnError)
    case expr: MakeTimestamp => Some(expr.failOnError)
    case expr: ParseUrl => Some(expr.failOnError)
    case expr: ToTimestamp => Some(expr.failOnError)
    case expr: UnaryMinus => Some(expr.failOnError)
    case _ => None
  }

  /**
   * True only when a non-temporary catalog function with the aggregate's pretty name exists and
   * looking it up with the same children gives an equal expression. Temporary functions, unknown
   * names and lookups that fail analysis give false, so such aggregates are Java-serialized
   * instead.
   */
  def isCatalogFunction(agg: AggregateFunction): Boolean = {
    val catalog: SessionCatalog = activeSession.sessionState.catalog
    val ident = FunctionIdentifier(agg.prettyName)
    if (!catalog.functionExists(ident) || catalog.isTemporaryFunction(ident)) {
      return false
    }
    try {
      val func = catalog.lookupFunction(ident, agg.children)
      func == agg
    } catch {
      case _: org.apache.spark.sql.AnalysisException => false
    }
  }

  /**
   * True for expressions whose SQL text cannot be parsed back into the same tree. Complex literals
   * and casts return early from the first match; for anything else the first match's false value
   * is discarded and the second match decides.
   */
  def cannotCanonicalize(expr: Expression): Boolean = {
    // Don't attempt canonicalization of Literals/Casts with complex data types.
    expr match {
      case Literal(_, t) if isComplexType(t) => return true
      case Cast(_, t, _, _) if isComplexType(t) => return true
      case _ => false
    }

    expr match {
      // Each type below either loses information as SQL text or has its own tree case in
      // serializeExpr.
      case UnspecifiedFrame => true
      case _: AggregateExpression => true
      case _: AtLeastNNonNulls => true
      case _: BoundReference => true
      case _: CheckOverflow => true
      case _: Contains => true
      case _: CreateNamedStruct => true
      case _: CsvToStructs => true
      case _: CurrentBatchTimestamp => true
      case _: EndsWith => true
      case _: First => true
      case _: Generator => true
      case _: GetArrayItem => true
      case _: GetMapValue => true
      case _: GetStructField => true
      case _: In => true
      // The child decides for InSet: a child that can be written as SQL lets the whole set go as
      // text.
      case InSet(child, _) => cannotCanonicalize(child)
      case _: InSubquery => true
      case _: DynamicPruning => true
      case _: JsonToStructs => true
      case _: KnownNotNull => true
      case _: KnownNullable => true
      case _: KnownFloatingPointNormalized => true
      case _: LambdaFunction => true
      case _: Last => true
      case _: Like => true
      case _: LikeAll => true
      case _: NotLikeAll => true
      case _: LikeAny => true
      case _: NotLikeAny => true
      case _: MakeDecimal => true
      // Every named expression, including resolved attributes, is refused as text, so
      // embedNonSqlChildren always embeds resolved attributes as trees.
      case _: NamedExpression => true
      case _: NonSQLExpression => true
      case _: NthValue => true
      case _: GetTimestamp => true
      case _: PivotFirst => true
      case _: PreciseTimestampConversion => true
      case _: RuntimeReplaceable => true
      case _: Shuffle => true
      case _: SortOrder => true
      case _: SpecifiedWindowFrame => true
      case _: StartsWith => true
      case _: SchemaOfCsv => true
      case _: StructsToCsv => true
      case _: StructsToJson => true
      case _: SubqueryExpression => true
      case _: UnscaledValue => true
      case _: Uuid => true
      case _: WindowExpression => true
      case _: WindowFrame => true
      case _: WindowSpecDefinition => true
      // Avro expressions are matched by the classes held in the companion object.
      case _ if expr.getClass == ProtoSerializer.AvroDataToCatalyst => true
      case _ if expr.getClass == ProtoSerializer.CatalystDataToAvro => true
      // Calls to temporary functions of the active session are refused as text.
      case UnresolvedFunction(name, _, _, _, _) if activeSession.sessionState.catalog
          .isTemporaryFunction(name.asFunctionIdentifier) => true
      case _ if ProtoSerializer.hiveUdfClasses.contains(expr.getClass) => true
      case _ => false
    }
  }

  /**
   * Types whose literals and casts are not sent as SQL text: object, nested, decimal, interval,
   * timestamp and user-defined types. Other atomic types, such as integers and strings, return
   * false.
   */
  def isComplexType(tpe: DataType): Boolean = tpe match {
    case _: ObjectType => true
    case _: ArrayType => true
    case _: StructType => true
    case _: MapType => true
    case _: DecimalType => true
    case _: CalendarIntervalType => true
    case _: DayTimeIntervalType => true
    case _: YearMonthIntervalType => true
    case _: TimestampType => true
    case _: TimestampNTZType => true
    case _: UserDefinedType[_] => true
    case _ => false
  }

  /**
   * The five action kinds each keep their optional condition; update and insert also send their
   * assignments. Any other MergeAction throws MatchError.
   */
  def serializeMergeAction(
      mergeAction: MergeAction): proto.MergeAction = {
    mergeAction match {
      case DeleteAction(condition) =>
        proto.MergeAction().withDeleteAction(
          proto.MergeAction.DeleteAction(
            condition.map(serializeExpr)
          )
        )

      case UpdateAction(condition, assignments) =>
        proto.MergeAction().withUpdateAction(
          proto.MergeAction.UpdateAction(
            condition.map(serializeExpr),
            assignments.map(serializeAssignment)
          )
        )

      case UpdateStarAction(condition) =>
        proto.MergeAction().withUpdateStarAction(
          proto.MergeAction.UpdateStarAction(
            condition.map(serializeExpr)
          )
        )

      case InsertAction(condition, assignments) =>
        proto.MergeAction().withInsertAction(
          proto.MergeAction.InsertAction(
            condition.map(serializeExpr),
            assignments.map(serializeAssignment)
          )
        )

      case InsertStarAction(condition) =>
        proto.MergeAction().withInsertStarAction(
          proto.MergeAction.InsertStarAction(
            condition.map(serializeExpr)
          )
        )
    }
  }

  /**
   * Key and value are both required on the receiver.
   */
  def serializeAssignment(
      assignment: Assignment): proto.Assignment = {
    proto.Assignment(
      key = toOption(serializeExpr(assignment.key)),
      value = toOption(serializeExpr(assignment.value))
    )
  }

  /**
   * Direction and null ordering are sent as their SQL words, such as ASC and NULLS LAST, which
   * deserializeSortOrder matches exactly.
   */
  def serializeSortOrder(
      order: SortOrder): proto.SortOrder = {
    val SortOrder(child, sortDirection, nullOrdering, sameOrderExprs) = order

    proto.SortOrder(
      child = toOption(serializeExpr(child)),
      sortDirection = toOption(sortDirection.sql),
      nullOrdering = toOption(nullOrdering.sql),
      sameOrderExpressions = sameOrderExprs.map(serializeExpr).toSeq
    )
  }

  /**
   * The frame specification is sent through serializeExpr and cast back to WindowFrame on the
   * receiver.
   */
  def serializeWindowSpecDefinition(
      expr: WindowSpecDefinition): proto.WindowSpecDefinition = {
    proto.WindowSpecDefinition(
      partitionSpec = expr.partitionSpec.map(serializeExpr),
      orderSpec = expr.orderSpec.map(serializeSortOrder),
      frameSpecification = toOption(serializeExpr(expr.frameSpecification))
    )
  }


  /**
   * A null tag becomes a message with no name, which deserializeClassTag turns back into null.
   * Otherwise the runtime class name is sent, for example int for ClassTag.Int.
   */
  def serializeClassTag(classTag: scala.reflect.ClassTag[_]): common.ClassTag =
    if (classTag != null) {
      common.ClassTag(Some(classTag.runtimeClass.getName))
    } else {
      common.ClassTag(None)
    }

  /**
   * Only the class name is sent; the receiver loads it with Utils.classForName.
   */
  def serializeClass(cls: Class[_]): common.JavaClass = {
    common.JavaClass(
      className = toOption(cls.getName)
    )
  }

  /**
   * Atomic types are sent as their SQL names and parsed back by CatalystSqlParser; parameterized
   * and nested types get structured messages. The match has no default, so an unlisted type throws
   * MatchError.
   */
  def serializeDataType(
      dataType: AbstractDataType): common.DataType = dataType match {
    // Example: LongType is sent as BIGINT, which parseDataType reads back as LongType.
    case ByteType | BinaryType | BooleanType | ShortType | StringType | LongType =>
      common.DataType().withSqlRepr(fromADT(dataType).sql)

    case IntegerType | FloatType | DateType | DoubleType | NullType =>
      common.DataType().withSqlRepr(fromADT(dataType).sql)

    // The DecimalType companion, used as an abstract input type, is sent as a general decimal with
    // no precision or scale; deserializeAbstractDataType maps it back.
    case DecimalType =>
      val generalDecimal = common.GeneralDecimalType()
      common.DataType().withGeneralDecimalType(
        generalDecimal
      )

    // A concrete decimal keeps its precision and scale, which deserializeDataType reads with
    // fromOption.
    case dt: org.apache.spark.sql.types.DecimalType =>
      common.DataType().withDecimalType(
        common.DecimalType(
          precision = toOption(dt.precision),
          scale = toOption(dt.scale)
        )
      )

    case dt: org.apache.spark.sql.types.CharType =>
      common.DataType().withCharType(
        common
          .CharType(length = toOption(dt.length))
      )

    case dt: org.apache.spark.sql.types.VarcharType =>
      common.DataType().withVarcharType(
        common
          .VarcharType(length = toOption(dt.length))
      )

    // Element types recurse through this method, so nested arrays of structs are handled.
    case org.apache.spark.sql.types.ArrayType(elementType, containsNulls) =>
      common.DataType().withArrayType(
        common.ArrayType(
          elementType = toOption(serializeDataType(elementType)),
          containsNull = toOption(containsNulls)
        )
      )

    case CalendarIntervalType =>
      common.DataType().withCalendarIntervalType(
        common.CalendarIntervalType()
      )

    // Start and end fields are widened to Int for the message and narrowed back with toByte on the
    // receiver.
    case dt: DayTimeIntervalType =>
      common.DataType().withDayTimeIntervalType(
        common.DayTimeIntervalType(
          startField = toOption(dt.startField.toInt),
          endField = toOption(dt.endField.toInt)
        )
      )

    case dt: YearMonthIntervalType =>
      common.DataType().withYearMonthIntervalType(
        common.YearMonthIntervalType(
          startField = toOption(dt.startField.toInt),
          endField = toOption(dt.endField.toInt)
        )
      )

    case TimestampType =>
      common.DataType().withTimestampType(
        common.TimestampType()
      )

    case TimestampNTZType =>
      common.DataType().withTimestampNTZType(
        common.TimestampNTZType()
      )

    // Structs go through serializeStructType, so each field keeps its metadata.
    case x @ org.apache.spark.sql.types.StructType(_) =>
      common.DataType().withStructType(
        serializeStructType(x)
      )

    // User-defined types are Java-serialized whole, so their classes must exist on the receiver.
    case x: org.apache.spark.sql.types.UserDefinedType[_] =>
      common.DataType().withUserDefinedType(
        serializeObject(x)
      )

    case org.apache.spark.sql.types.MapType(
      keyType,
      valueType,
      valueContainsNull
    ) =>
      // Key and value types recurse, and the value-null flag is required on the receiver.
      common.DataType().withMapType(
        common.MapType(
          keyType = toOption(serializeDataType(keyType)),
          valueType = toOption(serializeDataType(valueType)),
          valueContainsNull = toOption(valueContainsNull)
        )
      )

    case org.apache.spark.sql.types.AnyDataType =>
      common.DataType().withAnyDataType(
        common.AnyDataType()
      )

    case x @ org.apache.spark.sql.types.ObjectType(_) =>
      // Serializing an object class requires UDF permission.
      checkHasUdfPermission()
      common.DataType().withObjectClass(
        serializeClass(x.cls)
      )
  }

  def serializeStructType(
      structType: org.apache.spark.sql.types.StructType): common.StructType = {
    common.StructType(
      fields = structType.fields.map(serializeStructField)
    )
  }

  /**
   * Field metadata is sent as its JSON text and parsed back with Metadata.fromJson.
   */
  def serializeStructField(
      field: org.apache.spark.sql.types.StructField): common.StructField = {
    common.StructField(
      name = toOption(field.name),
      dataType = toOption(serializeDataType(field.dataType)),
      nullable = toOption(field.nullable),
      metadata = toOption(common.Metadata(toOption(field.metadata.json)))
    )
  }


  /**
   * The serde goes through serializeSerde, and external is always set.
   */
  def serializeTableSpec(spec: logical.TableSpec): common.TableSpec = {
    common.TableSpec(
      properties = serializeStringMap(spec.properties),
      provider = spec.provider,
      options = serializeStringMap(spec.options),
      location = spec.location,
      comment = spec.comment,
      serde = spec.serde.map(serializeSerde),
      external = toOption(spec.external))
  }

  /**
   * Both parts of an ExprId are sent, the numeric id and the JVM uuid, so attribute identity
   * survives the trip; deserializeExprId parses the uuid string.
   */
  def serializeExprId(exprId: sql.ExprId): common.ExprId = {
    common.ExprId(id = toOption(exprId.id), jvmId = toOption(exprId.jvmId.toString))
  }

  /**
   * The match has no default, so a named expression with no case here throws MatchError.
   */
  def serializeNamedExpr(expr: sql.NamedExpression): proto.NamedExpression = expr match {
    case a: sql.Attribute => proto.NamedExpression().withAttr(serializeAttr(a))
    // The alias keeps its expression id, qualifier and explicit metadata.
    case alias: sql.Alias =>
      proto.NamedExpression().withAlias(proto.Alias(
        toOption(serializeExpr(alias.child)),
        toOption(alias.name),
        toOption(serializeExprId(alias.exprId)),
        qualifier = alias.qualifier,
        explicitMetadata = alias.explicitMetadata.map(serializeMetadata)))
    // hasTarget keeps a star with no target apart from one whose target list is empty.
    case s: analysis.UnresolvedStar =>
      proto.NamedExpression().withUnresolvedStar(s.target match {
        case Some(target) =>
          exprs.UnresolvedStar(
            hasTarget = toOption(true),
            target = target)

        case None =>
          exprs.UnresolvedStar (
            hasTarget = toOption(false),
            target = Nil)
      })

    case sql.OuterReference(e) =>
      proto.NamedExpression().withOuterReference(proto.OuterReference(toOption(serializeNamedExpr(e))))

    case sql.UnresolvedNamedLambdaVariable(nameParts) =>
      proto.NamedExpression().withUnresolvedNamedLambdaVariable(
        proto.UnresolvedNamedLambdaVariable(nameParts = nameParts))

    case analysis.UnresolvedAlias(child, aliasFunc) =>
      proto.NamedExpression().withUnresolvedAlias(proto.UnresolvedAlias(
        toOption(serializeExpr(child)),
        aliasFunc.map(serializeAliasFunc)))
    case variable: sql.NamedLambdaVariable =>
      proto.NamedExpression().withNamedLambdaVariable(
        exprs.NamedLambdaVariable(
          toOption(variable.name),
          toOption(serializeDataType(variable.dataType)),
          toOption(variable.nullable),
          toOption(serializeExprId(variable.exprId))))

    case analysis.UnresolvedRegex(regexPattern, table, caseSensitive) =>
      proto.NamedExpression().withUnresolvedRegex(proto.UnresolvedRegex(
        toOption(regexPattern),
        table,
        toOption(caseSensitive)))

    case analysis.MultiAlias(child, names) =>
      proto.NamedExpression().withMultiAlias(proto.MultiAlias(toOption(serializeExpr(child)), names))

    case rs: analysis.ResolvedStar =>
      proto.NamedExpression().withResolvedStar(
        proto.ResolvedStar(
          expressions = rs.expressions.map(serializeNamedExpr)))
  }

  /**
   * Only attribute references and unresolved attributes are handled; any other Attribute throws
   * MatchError.
   */
  def serializeAttr(attr: sql.Attribute): common.Attribute = attr match {
    case a: sql.AttributeReference => common.Attribute().withAttrRef(serializeAttrRef(a))
    case analysis.UnresolvedAttribute(nameParts) =>
      common.Attribute().withUnresolved(common.UnresolvedAttribute(nameParts = nameParts))
  }

  /**
   * Metadata travels as JSON, and the expression id and qualifier travel with the name and type.
   */
  def serializeAttrRef(a: sql.AttributeReference): common.AttributeReference = a match {
    case sql.AttributeReference(name, dataType, nullable, metadata) =>
      common.AttributeReference(
        name = toOption(name),
        dataType = toOption(serializeDataType(dataType)),
        nullable = toOption(nullable),
        metadata = toOption(common.Metadata(jsonRepr = toOption(metadata.json))),
        exprId = toOption(serializeExprId(a.exprId)),
        qualifier = a.qualifier)
  }

  /**
   * Implicit, so an Array[InternalRow] can fill an InternalRows field directly, as the
   * LocalRelation case does. The rows are Java-serialized as one array with Utils.serialize.
   */
  implicit def serializeInternalRows(rows: Array[InternalRow]): common.InternalRows = {
    common.InternalRows().withJavaRows(ByteString.copyFrom(Utils.serialize(rows)))
  }

  /**
   * Each row's bytes are one entry, and the schema is sent so decodeRows knows the field count.
   */
  def serializeUnsafeRows(
      unsafeRowData: Array[Array[Byte]], schema: StructType): common.InternalRows = {
    common.InternalRows()
      .withUnsafeRowData(unsafeRowData.toSeq.map(rowBytes))
      .withSchema(serializeStructType(schema))
  }

  /**
   * The identifier, class name and resources are all that is needed for
   * deserializeCatalogFunction.
   */
  def serializeCatalogFunction(f: org.apache.spark.sql.catalyst.catalog.CatalogFunction
      ): CatalogFunctionProto = {
    CatalogFunctionProto(
      identifier = toOption(serializeFunctionIdent(f.identifier)),
      className = toOption(f.className),
      resources = f.resources.map(serializeFunctionResources))
  }


  def serializeFunctionResources(f: FunctionResource): FunctionResourceProto = {
    FunctionResourceProto(
      resourceType = toOption(f.resourceType.resourceType), uri = toOption(f.uri))
  }

  /**
   * Only the function name is required; database and catalog stay optional.
   */
  def serializeFunctionIdent(identifier: FunctionIdentifier): FunctionIdentifierProto = {
    FunctionIdentifierProto(
      funcName = toOption(identifier.funcName),
      database = identifier.database,
      catalog = identifier.catalog
    )
  }

  def serializeBroadcast[T](broadcast: Broadcast[T]): requests.Broadcast = {
    // Only torrent broadcasts are supported: their blocks are read and shipped as bytes.
    val existingBlocks = broadcast.asInstanceOf[TorrentBroadcast[T]].readBlocks()
    // The blocks are copied as bytes together with the broadcast id and class tag.
    requests.Broadcast(
      toOption(broadcast.id),
      existingBlocks.map(blockBytes),
      toOption(serializeClassTag(broadcast.getClassTag)))
  }

  /**
   * The extractor lists every CatalogTable field, so this pattern must change whenever the case
   * class gains or loses one. Statistics go through the CatalogStatistics overload.
   */
  def serializeCatalogTable(table: CatalogTable): proto.CatalogTable = table match {
    case CatalogTable(
      identifier,
      tableType,
      storage,
      schema,
      provider,
      partitionColumnNames,
      bucketSpec,
      owner,
      createTime,
      lastAccessTime,
      createVersion,
      properties,
      stats,
      viewText,
      comment,
      unsupportedFeatures,
      tracksPartitionsInCatalog,
      schemaPreservesCase,
      ignoredProperties,
      viewOriginalText) =>
      proto.CatalogTable(identifier = toOption(serializeTableIdent(identifier)),
        tableType = toOption(tableType.name),
        storage = toOption(serializeStorage(storage)),
        schema = toOption(serializeStructType(schema)),
        provider = provider,
        partitionColumnNames = partitionColumnNames,
        bucketSpec = bucketSpec.map(serializeBucketSpec),
        owner = toOption(owner),
        createTime = toOption(createTime),
        lastAccessTime = toOption(lastAccessTime),
        createVersion = toOption(createVersion),
        properties = serializeStringMap(properties),
        stats = stats.map(serializeStatistics(_)),
        viewText = viewText,
        comment = comment,
        unsupportedFeatures = unsupportedFeatures,
        tracksPartitionsInCatalog = toOption(tracksPartitionsInCatalog),
        schemaPreservesCase = toOption(schemaPreservesCase),
        ignoredProperties = serializeStringMap(ignoredProperties),
        viewOriginalText = viewOriginalText)
  }

  def serializeCatalogTables(tables: Seq[CatalogTable]): Seq[proto.CatalogTable] = {
    tables.map(serializeCatalogTable)
  }

  def serializePartition(
      part: org.apache.spark.sql.catalyst.catalog.CatalogTablePartition): CatalogTablePartitionProto = part match {
    // Partition statistics use the CatalogStatistics overload, and times are copied as they are.
    case org.apache.spark.sql.catalyst.catalog.CatalogTablePartition(
      spec, storage, parameters, createTime, lastAccessTime, stats) =>
      CatalogTablePartitionProto(
        spec = toOption(serializePartitionSpec(spec)),
        storage = toOption(serializeStorage(storage)),
        parameters = serializeStringMap(parameters),
        createTime = toOption(createTime),
        lastAccessTime = toOption(lastAccessTime),
        stats = stats.map(serializeStatistics(_)))
  }

  def serializePartitionSpec(spec: Map[String, String]): common.TablePartitionSpec = {
    common.TablePartitionSpec(serializeStringMap(spec))
  }

  /*
   * A serializer to serialize unresolved and resolved logical plans to protobuf-based format.
   *
   * A serializer to serialize Expressions, LogicalPlans, DataTypes and other information
   * to protobuf format.
   */

  def serializeV2PartitionSpec(spec: PartitionSpec): proto_common.PartitionSpec = {
    spec match {
      // A resolved spec's partition values row is Java-serialized as a one-row array;
      // deserializeV2PartitionSpec takes its first row, or an empty row when none.
      case rps: ResolvedPartitionSpec =>
        val serializedRows = serializeInternalRows(Array(rps.ident))
        proto_common.PartitionSpec().withResolved(
          proto_common.ResolvedPartitionSpec(rps.names,
            toOption(serializedRows), rps.location))
      case ups: UnresolvedPartitionSpec =>
        proto_common.PartitionSpec().withUnresolved(
          proto_common.UnresolvedPartitionSpec(
            Some(serializePartitionSpec(ups.spec)), ups.location))
    }
  }

  /**
   * Unresolved names keep their origin line and start position, which deserializeFieldName
   * restores through CurrentOrigin.
   */
  def serializeFieldName(name: FieldName): proto_common.FieldName = {
    name match {
      case rfn: ResolvedFieldName =>
        proto_common.FieldName().withResolved(
          proto_common.ResolvedFieldName(rfn.path,
            toOption(serializeStructField(rfn.field))))
      case ufn: UnresolvedFieldName =>
        proto_common.FieldName().withUnresolved(
          proto_common.UnresolvedFieldName(ufn.name,
            toOption(proto_common.Origin(ufn.origin.line, ufn.origin.startPosition))))
    }
  }

  /**
   * Both resolved and unresolved positions go through serializeColPosition; the unresolved form
   * also keeps its origin.
   */
  def serializeFieldPosition(position: FieldPosition): proto_common.FieldPosition = {
    position match {
      case rfp: ResolvedFieldPosition =>
        proto_common.FieldPosition().withResolved(
          proto_common.ResolvedFieldPosition(
            toOption(serializeColPosition(rfp.position)) ))
      case ufp: UnresolvedFieldPosition =>
        proto_common.FieldPosition().withUnresolved(
          proto_common.UnresolvedFieldPosition(
            toOption(serializeColPosition(ufp.position)), toOption(
              proto_common.Origin( ufp.origin.line, ufp.origin.startPosition))))
    }
  }

  /**
   * The location URI is sent as text and parsed back with new URI.
   */
  def serializeCatalogDatabase(db: CatalogDatabase): proto.CatalogDatabase = {
    db match {
      case CatalogDatabase(name, description, location, properties) =>
        proto.CatalogDatabase(
          name = toOption(name),
          description = toOption(description),
          locationUri = toOption(location.toString),
          properties = serializeStringMap(properties))
    }
  }

  /**
   * The optional location goes through uriString; formats and serde are plain optional strings.
   */
  def serializeStorage(storage: CatalogStorageFormat): proto.CatalogStorageFormat = {
    storage match {
      case CatalogStorageFormat(locationUri, inputFormat, outputFormat, serde, compressed,
        properties) =>
        proto.CatalogStorageFormat(
          locationUri = locationUri.map(uriString),
          inputFormat = inputFormat, outputFormat = outputFormat, serde = serde,
          compressed = toOption(compressed),
          properties = serializeStringMap(properties))
    }
  }

  /**
   * BigInt sizes and counts are sent as decimal strings, so values beyond the Long range stay
   * exact; deserializeStatistics parses them back with BigInt.
   */
  def serializeStatistics(stats: Statistics): proto.Statistics = {
    stats match {
      case Statistics(sizeInBytes, rowCount, attributeStats, _) =>
        proto.Statistics(
          sizeInBytes = toOption(sizeInBytes.toString()),
          rowCount = rowCount.map(rowCountString),
          attributeStats = serializeAttributeStats(attributeStats))
    }
  }

  /**
   * Each attribute and its column stat become one entry through serializeStatEntry.
   */
  def serializeAttributeStats(attributeStats: AttributeMap[ColumnStat]): Seq[proto.StatEntry] = {
    attributeStats.map {
      entry => serializeStatEntry(entry)
    }.toSeq
  }

  def serializeStatistics(stats: CatalogStatistics): proto.CatalogStatistics = {
    stats match {
      case CatalogStatistics(sizeInBytes, rowCount, colStats) =>
        proto.CatalogStatistics(
          sizeInBytes = toOption(sizeInBytes.toString()),
          rowCount = rowCount.map(catalogRowCountString),
          colStats = serializeCatalogColStats(colStats))
    }
  }

  def serializeColStats(colStats: Map[String, ColumnStat]): Seq[proto.ColumnStatEntry] = {
    colStats.map(entry =>
      serializeColumnStatEntry(entry)).toSeq
  }

  /**
   * Min and max are Java-serialized because their types vary with the column; counts are decimal
   * strings.
   */
  def serializeColStat(colStat: ColumnStat): proto.ColumnStat = {
    proto.ColumnStat(
      distinctCount = colStat.distinctCount.map(distinctCountString),
      min = colStat.min.map { value: Any => serializeObject(value) },
      max = colStat.max.map { value: Any => serializeObject(value) },
      nullCount = colStat.nullCount.map(nullCountString),
      avgLen = colStat.avgLen, maxLen = colStat.maxLen,
      histogram = colStat.histogram.map(serializeHistogram),
      version = toOption(colStat.version))
  }

  /**
   * One entry per column name, in map iteration order.
   */
  def serializeCatalogColStats(
      colStats: Map[String, CatalogColumnStat]): Seq[proto.CatalogColumnStatEntry] = {
    colStats.map(entry =>
      serializeCatalogColumnStatEntry(entry)).toSeq
  }

  /**
   * Catalog column stats already hold min and max as strings, so they are copied unchanged.
   */
  def serializeCatalogColStat(colStat: CatalogColumnStat): proto.CatalogColumnStat = {
    proto.CatalogColumnStat(
      distinctCount = colStat.distinctCount.map(catalogDistinctCountString),
      min = colStat.min, max = colStat.max,
      nullCount = colStat.nullCount.map(catalogNullCountString),
      avgLen = colStat.avgLen, maxLen = colStat.maxLen,
      histogram = colStat.histogram.map(serializeHistogram),
      version = toOption(colStat.version))
  }

  /**
   * Height is copied and each bin goes through serializeHistogramBin.
   */
  def serializeHistogram(hist: Histogram): proto.Histogram = {
    proto.Histogram(height = Some(hist.height),
       bins = hist.bins.map(serializeHistogramBin))
  }

  def serializeBucketSpec(b: BucketSpec): proto_common.BucketSpec = {
    proto_common.BucketSpec(numBuckets = toOption(b.numBuckets),
      bucketColumnNames = b.bucketColumnNames, sortColumnNames = b.sortColumnNames)
  }

  private[sql] def serializeClosure(func: AnyRef): proto_common.JavaObject = {
    // Clean up the closure in place to reduce the size of the serialized UDF.
    // However, if it's in test mode and
    // if it's set to passthrough the actual serialization blob, pass-through the original function.
    if (inTestMode && activeSession.conf
      .get(SPARK_SERVICE_CHECK_SERIALIZATION_PASSTHROUGH_UDFS.key)
      .toBoolean) {
      proto_common.JavaObject().withPassThrough(serializeNonSerializable(func))
    } else {
      ClosureCleaner.clean(func)
      serializeObject(func)
    }
  }

  private[sql] def serializeByteArrayRef(bytes: Array[Byte]): proto_common.JavaObject = {
    // Marks the value as a byte array so its bytes are sent unchanged.
    serializeObject(bytes, isInstanceOfByteArray = true)
  }

  /**
   * Detects byte arrays at runtime, so their bytes are sent unchanged with isByteArray set.
   */
  def serializeObject(obj: Any): proto_common.JavaObject = {
    serializeObject(obj, obj.isInstanceOf[Array[Byte]])
  }

  /**
   * At top level the bytes are inlined. When nested, each distinct object is serialized once: refs
   * maps it to a uuid reference and its bytes go into serializedObjects, which
   * getCurrentContextProto later writes out. Equal objects share one uuid, because refs compares
   * keys with equals and hashCode, and entries are only added.
   */
  def serializeObject(obj: Any, isInstanceOfByteArray: Boolean): proto_common.JavaObject = {
    checkHasUdfPermission()
    if (isTopLevel) {
      // top level object
      proto_common.JavaObject(isByteArray = toOption(isInstanceOfByteArray))
        .withData(
          ByteString.copyFrom(getBytes1(isInstanceOfByteArray, obj)))
    } else {
      if (context.refs.contains(obj)) {
        context.refs(obj)
      } else {
        val uuid: String = UUID.randomUUID().toString
        val ref: proto_common.JavaObject = proto_common.JavaObject().withUuid(uuid)
        context.refs(obj) = ref
        context.serializedObjects(uuid) =
          SerializedObj(getBytes1(isInstanceOfByteArray, obj), isInstanceOfByteArray)
        ref
      }
    }
  }

  /**
   * Each metric becomes a named object entry through serializeMetricEntry.
   */
  def serializeObjectMapEntry(m: Map[String, SQLMetric]): Seq[proto_common.ObjectMapEntry] = {
    m.map { entry =>
      serializeMetricEntry(entry)
    }.toSeq
  }

  /**
   * Writes obj with the service's object output stream, passing the session, the process-isolation
   * setting read from the server conf and the class-sync object; deserializeShadeAnonObj reads the
   * result. The stream is closed before the bytes are taken.
   */
  private[sql] def serializeShadeAnonObj[T](o: T): Array[Byte] = {
    val processIsolation = serverConf.get(ENABLE_PROCESS_ISOLATION)
    val bos = new ByteArrayOutputStream()
    val oos = new SparkServiceObjectOutputStream(activeSession, bos, processIsolation, SparkServiceClassSync)
    oos.writeObject(o)
    oos.close()
    bos.toByteArray
  }

  /**
   * The stack-trace string is always kept. The exception object is added when it can be
   * serialized; a non-fatal failure is logged, a SQLException also sets an unsupported-operation
   * marker, and only the string is returned.
   */
  def serializeException(ex: Throwable): JavaException = {
    val stringRepr: JavaException = JavaException().withExceptionString(
      ExceptionUtils.getStackTrace(ex)
    )
    try {
      stringRepr.withExceptionObject(serializeObject(ex))
    } catch {
      case NonFatal(e2) =>
        logWarning("Could not fully serialize exception", e2)
        ex match {
          case ex: SQLException =>
            SparkClientContext.encounteredUnsupportedOperation.set("sql exception not serializable")
          case _ => // Do nothing.
        }
        stringRepr
    }
  }

  /**
   * The serializer and deserializer trees and the class tag are enough for
   * deserializeExpressionEncoder to rebuild the encoder.
   */
  def serializeExpressionEncoder[T](encoder: ExpressionEncoder[T]): proto.ExpressionEncoder = {
    proto.ExpressionEncoder(objSerializer = toOption(serializeExpr(encoder.objSerializer)),
      objDeserializer = toOption(serializeExpr(encoder.objDeserializer)),
      clsTag = toOption(serializeClassTag(encoder.clsTag)))
  }

  /**
   * An absent encoder gives an empty wrapper, which deserializeExpressionEncoderOpt reads back as
   * None.
   */
  def serializeExpressionEncoderOpt(encoderOpt: Option[ExpressionEncoder[_]]):
      proto.ExpressionEncoderOpt = {
    proto.ExpressionEncoderOpt(
      encoderOpt.map(encoder => serializeExpressionEncoder(encoder)))
  }

  /**
   * Replication is narrowed to Int; a null path becomes an unset field, and deserializeFileStatus
   * passes null back.
   */
  def serializeFileStatus(status: FileStatus): logical.requests.FileStatus = {
    logical.requests.FileStatus(length = Some(status.getLen),
      isDir = Some(status.isDirectory),
      blockReplication = Some(status.getReplication.toInt),
      blockSize = Some(status.getBlockSize),
      modificationTime = Some(status.getModificationTime),
      path = Option(status.getPath).map(pathString))
  }

  /**
   * The definition's child goes through serializePlan as a nested call, and the id is copied.
   */
  def serializeCteRelationDef(cteDef: CTERelationDef): proto.CteRelationDef = {
    proto.CteRelationDef(
      child = toOption(serializePlan(cteDef.child)),
      id = toOption(cteDef.id)
    )
  }

  /**
   * The context is restored before any node is built, since uuid references inside the plan read
   * objects it fills; the cache id is reapplied afterwards.
   */
  def deserializePlan(plan: proto.LogicalPlan): LogicalPlan = {
    plan.serializationContext.foreach { ctx =>
      restoreContext(ctx)
    }
    deserializePlan0(plan).setCacheId(plan.cacheId)
  }

  /**
   * Each case reads the message's single set variant. Required fields are read through fromOption,
   * so an unset one throws NoSuchElementException, and a message with no matching variant throws
   * MatchError.
   */
  def deserializePlan0(plan: proto.LogicalPlan): org.apache.spark.sql.catalyst.plans.logical.LogicalPlan = {
    plan.plan match {
      // A plan kept as a live object by serializeNonSerializable is fetched from this serializer's
      // context, so this works only on the instance that stored it.
      case p if p.isNonSerializablePlan =>
        val r = p.nonSerializablePlan.get
        deserializeNonSerializable(r).asInstanceOf[LogicalPlan]
      case p if p.isExplain =>
        val r = p.explain.get
        // The explained plan is built with resolveOperators off, so functions inside it are not
        // looked up in the catalog while the command is built.
        withResolveOperators(false) {
          ExplainCommand(
            deserializePlan(fromOption(r.query)),
            ExplainMode.fromString(fromOption(r.mode)))
        }
      case p if p.isDescribeQuery =>
        val r = p.describeQuery.get
        DescribeQueryCommand(r.getText, deserializePlan(r.getQuery))
      case p if p.isOverwriteByExpression =>
        val r = p.overwriteByExpression.get
        OverwriteByExpression(
          deserializePlan(fromOption(r.table)).asInstanceOf[NamedRelation],
          deserializeExpr(fromOption(r.deleteExpr)),
          deserializePlan(fromOption(r.query)),
          deserializeStringMap(r.writeOptions),
          fromOption(r.isByName))
      case p if p.isInsertIntoDataSourceDir =>
        val r = p.insertIntoDataSourceDir.get
        InsertIntoDataSourceDirCommand(
          deserializeStorage(fromOption(r.storage)),
          fromOption(r.provider),
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite)
        )
      case p if p.isInsertIntoDir =>
        val r = p.insertIntoDir.get
        InsertIntoDir(
          fromOption(r.isLocal),
          deserializeStorage(fromOption(r.storage)),
          r.provider,
          deserializePlan(fromOption(r.child)),
          fromOption(r.overwrite)
        )
      case p if p.isInsertIntoDataSource =>
        val r = p.insertIntoDataSource.get
        InsertIntoDataSourceCommand(
          deserializePlan(fromOption(r.relation)).asInstanceOf[LogicalRelation],
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite)
        )
      case p if p.isClearCache =>
        ClearCacheCommand
      case p if p.isAnalyzePartition =>
        val r = p.analyzePartition.get
        AnalyzePartitionCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          deserializeStringOptMap(r.partitionSpec),
          fromOption(r.noscan)
        )
      case p if p.isAnalyzeColumn =>
        val r = p.analyzeColumn.get
        // An empty column list is read as no column list at all.
        AnalyzeColumnCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          if (r.columnNames.isEmpty) None
          else Some(r.columnNames),
          fromOption(r.allColumns)
        )
      case p if p.isRepairTable =>
        val r = p.repairTable.get
        // Unset flags default to adding partitions and not dropping them.
        RepairTableCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          r.enableAddPartitions.getOrElse(true),
          r.enableDropPartitions.getOrElse(false),
          fromOption(r.cmd)
        )
      case p if p.isRange =>
        val r = p.range.get
        // Rebuilt as a batch range; isStreaming is always false.
        Range(
          fromOption(r.start),
          fromOption(r.end),
          fromOption(r.step),
          r.numSlices,
          r.outputAttrs.map(deserializeAttr),
          isStreaming = false)
      case p if p.isProject =>
        val r = p.project.get
        Project(
          r.projectList.map(deserializeNamedExpr),
          deserializePlan(fromOption(r.child)))
      case p if p.isJoin =>
        val r = p.join.get
        // The hint comes back as the Java object serializeExpr wrote and is cast to JoinHint.
        Join(
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          deserializeJoinType(fromOption(r.joinType)),
          r.condition.map(deserializeExpr),
          deserializeObject(fromOption(r.hint)).asInstanceOf[JoinHint])
      case p if p.isLateralJoin =>
        val r = p.lateralJoin.get
        LateralJoin(
          deserializePlan(fromOption(r.left)),
          deserializeLateralSubquery(fromOption(r.right)),
          deserializeJoinType(fromOption(r.joinType)),
          r.condition.map(deserializeExpr))
      case p if p.isDomainJoin =>
        val r = p.domainJoin.get
        DomainJoin(
          r.domainAttrs.map(deserializeAttr),
          deserializePlan(fromOption(r.child)),
          deserializeJoinType(fromOption(r.joinType)),
          r.condition.map(deserializeExpr))
      case p if p.isAsOfJoin =>
        val r = p.asOfJoin.get
        AsOfJoin(
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          deserializeExpr(fromOption(r.asOfCondition)),
          r.condition.map(deserializeExpr),
          deserializeJoinType(fromOption(r.joinType)),
          deserializeExpr(fromOption(r.orderExpression)),
          r.toleranceAssertion.map(deserializeExpr))
      case p if p.isFilter =>
        val r = p.filter.get
        Filter(
          deserializeExpr(fromOption(r.condition)),
          deserializePlan(fromOption(r.child)))
      case p if p.isAggregate =>
        val r = p.aggregate.get
        Aggregate(
          r.groupingExpressions.map(deserializeExpr),
          r.aggregateExpressions.map(deserializeNamedExpr),
          deserializePlan(fromOption(r.child)))
      case p if p.isUnresolvedTableValuedFunction =>
        val r = p.unresolvedTableValuedFunction.get
        org.apache.spark.sql.catalyst.analysis.UnresolvedTableValuedFunction(
          deserializeFunctionIdent(fromOption(r.name)),
          r.functionArgs.map(deserializeExpr)
        )
      case p if p.isScriptTransformation =>
        val r = p.scriptTransformation.get
        // The input/output schema is a Java-serialized object cast back to
        // ScriptInputOutputSchema.
        ScriptTransformation(
          fromOption(r.script),
          r.outputAttrs.map(deserializeAttr),
          deserializePlan(fromOption(r.child)),
          deserializeObject(fromOption(r.ioschema)).asInstanceOf[ScriptInputOutputSchema])
      case p if p.isTypedFilter =>
        val r = p.typedFilter.get
        // The function comes back as an untyped object; TypedFilter takes the argument class,
        // schema and deserializer alongside it.
        val func = deserializeObject[AnyRef](fromOption(r.func))
        TypedFilter(
          func,
          deserializeClass(fromOption(r.argumentClass)),
          deserializeStructType(fromOption(r.argumentSchema)),
          deserializeExpr(fromOption(r.deserializer)),
          deserializePlan(fromOption(r.child)))
      case p if p.isAppendColumns =>
        val r = p.appendColumns.get
        // The cast to Any => Any checks only that the object is a Function1; argument types are
        // not checked until it runs.
        val func = deserializeObject(fromOption(r.func)).asInstanceOf[Any => Any]
        AppendColumns(
          func,
          deserializeClass(fromOption(r.argumentClass)),
          deserializeStructType(fromOption(r.argumentSchema)),
          deserializeExpr(fromOption(r.deserializer)),
          r.serializer.map(deserializeNamedExpr),
          deserializePlan(fromOption(r.child)))
      case p if p.isLoadData =>
        val r = p.loadData.get
        LoadDataCommand(
          deserializeTableIdent(fromOption(r.table)),
          fromOption(r.path),
          fromOption(r.isLocal),
          fromOption(r.isOverwrite),
          r.partition.map(deserializePartitionSpec)
        )
      case p if p.isUnresolvedInlineTable =>
        val r = p.unresolvedInlineTable.get
        UnresolvedInlineTable(
          r.names,
          r.rows.map(deserializeInlineRow))
      case p if p.isSubqueryAlias =>
        val r = p.subqueryAlias.get
        SubqueryAlias(
          deserializeAliasIdentifier(fromOption(r.alias)),
          deserializePlan(fromOption(r.child)))
      case p if p.isTemporaryViewRelation =>
        val r = p.temporaryViewRelation.get
        TemporaryViewRelation(
          deserializeCatalogTable(fromOption(r.tableMeta)),
          r.plan.map(deserializePlan))
      case p if p.isView =>
        val r = p.view.get
        View(
          deserializeCatalogTable(fromOption(r.desc)),
          fromOption(r.isTempView),
          deserializePlan(fromOption(r.child)))
      case p if p.isSerializeFromObject =>
        val r = p.serializeFromObject.get
        SerializeFromObject(
          r.serializer.map(deserializeNamedExpr),
          deserializePlan(fromOption(r.child)))
      case p if p.isDeserializeToObject =>
        val r = p.deserializeToObject.get
        DeserializeToObject(
          deserializeExpr(fromOption(r.deserializer)),
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isSaveIntoDataSource =>
        val r = p.saveIntoDataSource.get
        // The provider is created through its no-argument constructor from the sent class and cast
        // to CreatableRelationProvider.
        SaveIntoDataSourceCommand(
          deserializePlan(fromOption(r.query)),
          deserializeClass(fromOption(r.provider))
            .newInstance().asInstanceOf[CreatableRelationProvider],
          deserializeStringMap(r.options),
          deserializeSaveMode(fromOption(r.mode))
        )
      case p if p.isAnalyzeTable =>
        val r = p.analyzeTable.get
        AnalyzeTableCommand(
          deserializeTableIdent(fromOption(r.tableIdent)),
          fromOption(r.noscan)
        )
      case p if p.isMapGroups =>
        val r = p.mapGroups.get
        val func = deserializeObject(fromOption(r.func))
          .asInstanceOf[(Any, Iterator[Any]) => TraversableOnce[Any]]
        // The sixth argument, not carried by the message, is Nil; the function is cast to the
        // map-groups shape.
        MapGroups(
          func,
          deserializeExpr(fromOption(r.keyDeserializer)),
          deserializeExpr(fromOption(r.valueDeserializer)),
          r.groupingAttributes.map(deserializeAttr),
          r.dataAttributes.map(deserializeAttr),
          Nil,
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isCoGroup =>
        val r = p.coGroup.get
        val func = deserializeObject(fromOption(r.func))
          .asInstanceOf[(Any, Iterator[Any], Iterator[Any]) => TraversableOnce[Any]]
        // The two Nil arguments are not carried by the message; both sides' attributes are rebuilt
        // in order.
        CoGroup(
          func,
          deserializeExpr(fromOption(r.keyDeserializer)),
          deserializeExpr(fromOption(r.leftDeserializer)),
          deserializeExpr(fromOption(r.rightDeserializer)),
          r.leftGroup.map(deserializeAttr),
          r.rightGroup.map(deserializeAttr),
          r.leftAttr.map(deserializeAttr),
          r.rightAttr.map(deserializeAttr),
          Nil,
          Nil,
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)))
      case p if p.isTruncateTable =>
        val r = p.truncateTable.get
        TruncateTableCommand(
          deserializeTableIdent(fromOption(r.tableName)),
          r.partitionSpec.map(deserializePartitionSpec)
        )
      case p if p.isFlatMapGroupsInR =>
        val r = p.flatMapGroupsInR.get
        // The R function and package names arrive as raw bytes; broadcasts are deserialized
        // objects cast to Broadcast[Object].
        FlatMapGroupsInR(
          r.getFunc.toByteArray,
          r.getPackageNames.toByteArray,
          r.broadcastVars.map(deserializeObject[Broadcast[_]](_)).toArray
            .asInstanceOf[Array[Broadcast[Object]]],
          deserializeStructType(r.getInputSchema),
          deserializeStructType(r.getOutputSchema),
          deserializeExpr(fromOption(r.keyDeserializer)),
          deserializeExpr(fromOption(r.valueDeserializer)),
          r.groupingAttributes.map(deserializeAttr),
          r.dataAttributes.map(deserializeAttr),
          deserializeAttr(r.getOutputObjAttr),
          deserializePlan(fromOption(r.child)))
      case p if p.isFlatMapCoGroupsInPandas =>
        val r = p.flatMapCoGroupsInPandas.get
        FlatMapCoGroupsInPandas(
          fromOption(r.leftGroupingLen),
          fromOption(r.rightGroupingLen),
          deserializeExpr(fromOption(r.functionExpr)),
          r.outputAttr.map(deserializeAttr),
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right))
        )
      case p if p.isAttachDistributedSequence =>
        val r = p.attachDistributedSequence.get
        AttachDistributedSequence(
          deserializeAttr(fromOption(r.sequenceAttr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isExternalRdd =>
        val r = p.externalRdd.get
        // The RDD is rebuilt through deserializeRDD, which also restores the RDD message's own
        // context.
        ExternalRDD(
          deserializeAttr(fromOption(r.outputObjAttr)),
          deserializeRDD(fromOption(r.rdd)))(activeSession)
      case p if p.isLogicalRdd =>
        val r = p.logicalRdd.get
        // Constraints are deserialized before the node is built and stored only afterwards.
        val c = r.planConstraints.map(deserializeExpr)
        val ret = LogicalRDD(
          r.outputAttrs.map(deserializeAttr),
          deserializeRDD(fromOption(r.rdd)).asInstanceOf[RDD[InternalRow]],
          deserializePartitioningSpec(fromOption(r.outputPartitioning)),
          r.outputOrdering.map(deserializeSortOrder),
          fromOption(r.isStreaming))(activeSession)
        // Statistics and constraints are not constructor arguments: they are stored as tags on the
        // node, and the constraints tag is set only when at least one constraint was sent.
        r.planStatistics.foreach(stat => setPlanStatistics(ret, stat))
        if (!c.isEmpty) {
          ret.setTagValue(LogicalRDDEdge.PLAN_CONSTRAINTS, ExpressionSet(c))
        }
        ret
      case p if p.isGenerate =>
        val r = p.generate.get
        // The generator expression is cast back to Generator, so a different expression type
        // throws ClassCastException.
        Generate(
          deserializeExpr(fromOption(r.generator)).asInstanceOf[Generator],
          r.unrequiredChildIndex,
          fromOption(r.outer),
          r.qualifier,
          r.generatorOutput.map(deserializeAttr),
          deserializePlan(fromOption(r.child)))
      case p if p.isLocalLimit =>
        val r = p.localLimit.get
        LocalLimit(
          deserializeExpr(fromOption(r.limitExpr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isTail =>
        val r = p.tail.get
        Tail(
          deserializeExpr(fromOption(r.limitExpr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isGlobalLimit =>
        val r = p.globalLimit.get
        GlobalLimit(
          deserializeExpr(fromOption(r.limitExpr)),
          deserializePlan(fromOption(r.child)))
      case p if p.isLocalRelation =>
        val r = p.localRelation.get
        // Rows come back through deserializeInternalRows, either Java-serialized or as unsafe row
        // batches.
        LocalRelation(
          r.outputAttrs.map(deserializeAttr),
          deserializeInternalRows(fromOption(r.data)))
      case p if p.isOneRowRelation =>
        OneRowRelation()
      case p if p.isIntersect =>
        val r = p.intersect.get
        Intersect(deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          fromOption(r.isAll))
      case p if p.isExcept =>
        val r = p.except.get
        Except(
          deserializePlan(fromOption(r.left)),
          deserializePlan(fromOption(r.right)),
          fromOption(r.isAll))
      case p if p.isUnion =>
        val r = p.union.get
        Union(r.children.map(deserializePlan),
          fromOption(r.byName),
          fromOption(r.allowMissingCol))
      case p if p.isSort =>
        val r = p.sort.get
        Sort(
          r.sortOrder.map(deserializeSortOrder),
          fromOption(r.global),
          deserializePlan(fromOption(r.child)))
      case p if p.isWithCteRelations =>
        val r = p.withCteRelations.get
        // Each CTE relation becomes a name and SubqueryAlias pair through deserializeCteRelation.
        UnresolvedWith(
          deserializePlan(fromOption(r.child)),
          r.cteRelations.map(deserializeCteRelation)
        )
      case p if p.isWindow =>
        val r = p.window.get
        Window(
          r.projectList.map(deserializeNamedExpr),
          r.partitionSpec.map(deserializeExpr),
          r.orderSpec.map(deserializeSortOrder),
          deserializePlan(fromOption(r.child)))
      case p if p.isExpand =>
        val r = p.expand.get
        Expand(
          r.projections.map(deserializeProjection),
          r.outputAttrs.map(deserializeAttr),
          deserializePlan(fromOption(r.child)))
      case p if p.isRepartitionByExpression =>
        val r = p.repartitionByExpression.get
        RepartitionByExpression(
          r.partitionExpressions.map(deserializeExpr),
          deserializePlan(fromOption(r.child)),
          r.numPartitions)
      case p if p.isRebalancePartitions =>
        val r = p.rebalancePartitions.get
        RebalancePartitions(
          r.partitionExpressions.map(deserializeExpr),
          deserializePlan(fromOption(r.child)))
      case p if p.isDeduplicate =>
        val r = p.deduplicate.get
        Deduplicate(
          r.keys.map(deserializeAttr),
          deserializePlan(fromOption(r.child)))
      case p if p.isCollectMetrics =>
        val r = p.collectMetrics.get
        CollectMetrics(
          fromOption(r.name),
          r.metrics.map(deserializeNamedExpr),
          deserializePlan(fromOption(r.child)))
      case p if p.isCteRelationRef =>
        val r = p.cteRelationRef.get
        // Rebuilt as a batch reference; isStreaming is always false.
        CTERelationRef(
          fromOption(r.cteId),
          fromOption(r.resolved),
          r.outputAttrs.map(deserializeAttr),
          isStreaming = false)
      case p if p.isWithCte =>
        val r = p.withCte.get
        WithCTE(
          deserializePlan(fromOption(r.plan)),
          r.cteDefs.map(deserializeCteDef))
      case p if p.isInsertIntoFs =>
        val r = p.insertIntoFs.get
        // The output path string becomes a Hadoop Path, the file format is rebuilt by object or by
        // class name, and a file index comes back only from this serializer's live objects.
        InsertIntoHadoopFsRelationCommand(
          new Path(fromOption(r.outputPath)),
          deserializeStringMap(r.staticPartitions),
          fromOption(r.ifPartitionNotExists),
          r.partitionColumns.map(deserializeAttr),
          r.bucketSpec.map(deserializeBucketSpec),
          deserializeFileFormat(fromOption(r.fileFormat)),
          deserializeStringMap(r.options),
          deserializePlan(fromOption(r.query)),
          deserializeSaveMode(fromOption(r.mode)),
          r.catalogTable.map(deserializeCatalogTable),
          r.fileIndex.map(deserializeFileIndex),
          r.outputColumnNames
        )
      case p if p.isCreateDsTable =>
        val r = p.createDsTable.get
        CreateDataSourceTableCommand(
          deserializeCatalogTable(fromOption(r.table)),
          fromOption(r.ignoreIfExists))
      case p if p.isCreateDsTableAsSelect =>
        val r = p.createDsTableAsSelect.get
        CreateDataSourceTableAsSelectCommand(
          deserializeCatalogTable(fromOption(r.table)),
          deserializeSaveMode(fromOption(r.mode)),
          deserializePlan(fromOption(r.query)),
          r.outputColumnNames
        )
      case p if p.isCreateDatabase =>
        val r = p.createDatabase.get
        // Database name and the if-not-exists flag are read with get accessors; path and comment
        // stay optional.
        CreateDatabaseCommand(
          r.getDatabaseName,
          r.getIfNotExists,
          r.path,
          r.comment,
          deserializeStringMap(r.props)
        )
      case p if p.isInsertIntoStatement =>
        val r = p.insertIntoStatement.get
        InsertIntoStatement(
          deserializePlan(fromOption(r.table)),
          deserializeStringOptMap(r.partition),
          r.userSpecifiedCols,
          deserializePlan(fromOption(r.query)),
          fromOption(r.overwrite),
          fromOption(r.ifPartitionNotExists))
      case p if p.isDescribeRelation =>
        val r = p.describeRelation.get
        DescribeRelation(
          deserializePlan(fromOption(r.relation)),
          deserializePartitionSpec(fromOption(r.partitionSpec)),
          fromOption(r.isExtended),
          r.outputAttrs.map(deserializeAttr))
      case p if p.isUnresolvedRelation =>
        val r = p.unresolvedRelation.get
        // Options are wrapped in a new CaseInsensitiveStringMap, so key lookups ignore case again.
        UnresolvedRelation(
          r.multipartIdentifier,
          new CaseInsensitiveStringMap(
            deserializeStringMap(r.options).asJava),
          fromOption(r.isStreaming))
      case p if p.isUnresolvedCatalogRelation =>
        val r = p.unresolvedCatalogRelation.get
        UnresolvedCatalogRelation(
          deserializeCatalogTable(fromOption(r.tableMeta)),
          new CaseInsensitiveStringMap(
            deserializeStringMap(r.options).asJava),
          fromOption(r.isStreaming))
      // The Hive command classes are instantiated reflectively.
      case p if p.isCreateHiveTableAsSelect =>
        val r = p.createHiveTableAsSelect.get
        // The constructor is found by exact parameter types; the catalog table, query, output
        // columns and save mode are passed in that order.
        CreateHiveTableAsSelectCommand
          .getConstructor(
            classOf[CatalogTable],
            classOf[LogicalPlan],
            classOf[Seq[Attribute]],
            classOf[SaveMode]).newInstance(
          deserializeCatalogTable(fromOption(r.table)),
          deserializePlan(fromOption(r.query)),
          r.outputColumnNames,
          deserializeSaveMode(fromOption(r.saveMode))).asInstanceOf[LogicalPlan]
      case p if p.isOptimizedCreateHiveTableAsSelect =>
        val r = p.optimizedCreateHiveTableAsSelect.get
        OptimizedCreateHiveTableAsSelectCommand
          .getConstructor(
            classOf[CatalogTable],
            classOf[LogicalPlan],
            classOf[Seq[Attribute]],
            classOf[SaveMode]).newInstance(
          deserializeCatalogTable(fromOption(r.table)),
          deserializePlan(fromOption(r.query)),
          r.outputColumnNames,
          deserializeSaveMode(fromOption(r.saveMode))).asInstanceOf[LogicalPlan]
      case p if p.isInsertIntoHiveDir =>
        val r = p.insertIntoHiveDir.get
        // Boolean flags are boxed with asInstanceOf[AnyRef] because reflective newInstance takes
        // objects.
        InsertIntoHiveDirCommand
          .getConstructor(
            classOf[Boolean],
            classOf[CatalogStorageFormat],
            classOf[LogicalPlan],
            classOf[Boolean],
            classOf[Seq[Attribute]]).newInstance(
          r.getIsLocal.asInstanceOf[AnyRef],
          deserializeStorage(fromOption(r.storage)),
          deserializePlan(fromOption(r.query)),
          r.getOverwrite.asInstanceOf[AnyRef],
          r.outputColumnNames).asInstanceOf[LogicalPlan]
      case p if p.isInsertIntoHiveTable =>
        val r = p.insertIntoHiveTable.get
        // The partition map keeps None values for dynamic partitions, and both flags are boxed for
        // the reflective call.
        InsertIntoHiveTable
          .getConstructor(
            classOf[CatalogTable],
            classOf[Map[String, Option[String]]],
            classOf[LogicalPlan],
            classOf[Boolean],
            classOf[Boolean],
            classOf[Seq[Attribute]]).newInstance(
          deserializeCatalogTable(fromOption(r.table)),
          deserializeStringOptMap(r.partition),
          deserializePlan(fromOption(r.query)),
          r.getOverwrite.asInstanceOf[AnyRef],
          r.getIfPartitionNotExists.asInstanceOf[AnyRef],
          r.outputColumnNames).asInstanceOf[LogicalPlan]
      case p if p.isCreateTable =>
        val r = p.createTable.get
        // The optional query comes back as a plan only when it was sent.
        org.apache.spark.sql.execution.datasources.CreateTable(
          deserializeCatalogTable(fromOption(r.tableDesc)),
          deserializeSaveMode(fromOption(r.saveMode)),
          r.query.map(deserializePlan)
        )
      case p if p.isDescribeTable =>
        val r = p.describeTable.get
        DescribeTableCommand(
          deserializeTableIdent(r.getTable),
          deserializePartitionSpec(r.getPartitionSpec),
          r.getIsExtended,
          r.outputAttrs.map(deserializeAttr))
      case p if p.isMergeIntoTable =>
        val r = p.mergeIntoTable.get
        // The last argument, not carried by the message, is Nil.
        MergeIntoTable(
          deserializePlan(fromOption(r.targetTable)),
          deserializePlan(fromOption(r.sourceTable)),
          deserializeExpr(fromOption(r.mergeCondition)),
          r.matchedActions.map(deserializeMergeAction),
          r.notMatchedActions.map(deserializeMergeAction),
          Nil)
      case p if p.isShowColumns =>
        val r = p.showColumns.get
        ShowColumnsCommand(
          r.databaseName,
          deserializeTableIdent(fromOption(r.tableName)),
          r.outputAttrs.map(deserializeAttr))
      case p if p.isCreateTableCmd =>
        val r = p.createTableCmd.get
        CreateTableCommand(
          deserializeCatalogTable(fromOption(r.table)),
          fromOption(r.ignoreIfExists))
      case p if p.isShowTablesCommand =>
        val r = p.showTablesCommand.get
        ShowTablesCommand(
          r.databaseName,
          r.tableIdentifierPattern,
          r.outputAttrs.map(deserializeAttr),
          fromOption(r.isExtended),
          r.partitionSpec.map(deserializePartitionSpec))
      case p if p.isShowViewsCommand =>
        val r = p.showViewsCommand.get
        ShowViewsCommand(
          fromOption(r.databaseName),
          r.tableIdentifierPattern,
          r.outputAttrs.map(deserializeAttr))
      case p if p.isAlterTableAddPartition =>
        val r = p.alterTableAddPartition.get
        AlterTableAddPartitionCommand(
          deserializeTableIdent(fromOption(r.tableName)),
          r.partitionSpecsAndLocs.map(deserializeSpecAndLoc),
          fromOption(r.ifNotExists))
      case p if p.isAlterViewAs =>
        val r = p.alterViewAs.get
        AlterViewAs(
          deserializePlan(fromOption(r.child)),
          fromOption(r.originalText),
          deserializePlan(fromOption(r.query)))
      case p if p.isShowCurrentNamespaceCommand =>
        ShowCurrentNamespaceCommand()
      case p if p.isSetCatalogCommand =>
        val r = p.setCatalogCommand.get
        SetCatalogCommand(
          fromOption(r.catalogName))
      case p if p.isSetNamespaceCommand =>
        val r = p.setNamespaceCommand.get
        SetNamespaceCommand(
          r.namespace)
      case p if p.isAlterTableDropPartition =>
        val r = p.alterTableDropPartition.get
        AlterTableDropPartitionCommand(
          deserializeTableIdent(fromOption(r.tableName)),
          r.specs.map(deserializePartitionSpec),
          fromOption(r.ifExists),
          fromOption(r.purge),
          fromOption(r.retainData))
      case p if p.isCreateTempViewUsing =>
        val r = p.createTempViewUsing.get
        CreateTempViewUsing(
          deserializeTableIdent(fromOption(r.tableIdent)),
          r.userSpecifiedSchema.map(deserializeStructType),
          fromOption(r.replace),
          fromOption(r.global),
          fromOption(r.provider),
          deserializeStringMap(r.options))
      case p if p.isAlterTableSetProperties =>
        val r = p.alterTableSetProperties.get
        AlterTableSetPropertiesCommand(
          deserializeTableIdent(r.getTableName),
          deserializeStringMap(r.properties),
          r.getIsView)
      case p if p.isAlterTableUnsetProperties =>
        val r = p.alterTableUnsetProperties.get
        AlterTableUnsetPropertiesCommand(
          deserializeTableIdent(r.getTableName),
          r.propKeys,
          r.getIfExists,
          r.getIsView)
      case p if p.isShowTablePropertiesCommand =>
        val r = p.showTablePropertiesCommand.get
        ShowTablePropertiesCommand(
          deserializeTableIdent(r.getTableName),
          r.propertyKey,
          r.outputAttrs.map(deserializeAttr))
      case p if p.isShowPartitions =>
        val r = p.showPartitions.get
        ShowPartitionsCommand(
          deserializeTableIdent(r.getTableName),
          r.outputAttrs.map(deserializeAttr),
          r.spec.map(deserializePartitionSpec)
        )
      case p if p.isDeleteFromTable =>
        val r = p.deleteFromTable.get
        DeleteFromTable(
          deserializePlan(r.getPlan),
          r.condition.map(deserializeExpr)
        )
      case p if p.isFlatMapGroupsInPandas =>
        val r = p.flatMapGroupsInPandas.get
        FlatMapGroupsInPandas(
          r.groupingAttributes.map(deserializeAttr),
          deserializeExpr(r.getFunctionExpr),
          r.outputAttrs.map(deserializeAttr),
          deserializePlan(r.getChild))
      case p if p.isCollectTableSample =>
        val r = p.collectTableSample.get
        com.nortevik.sql.transaction.tahoe.commands.CollectTableSample(
          deserializeDeltaTableIdent(r.getTableId)
        )
      case p if p.isDropTableSample =>
        val r = p.dropTableSample.get
        com.nortevik.sql.transaction.tahoe.commands.DropTableSample(
          deserializeDeltaTableIdent(r.getTableId)
        )
      case p if p.isStreamingRelation =>
        val r = p.streamingRelation.get
        StreamingRelation(
          deserializeDataSource(fromOption(r.dataSource)),
          fromOption(r.sourceName),
          r.outputAttr.map(deserializeAttr))
      case p if p.isHiveTableRelation =>
        val r = p.hiveTableRelation.get
        deserializeHiveTable(r)
      case p if p.isAppendData =>
        val r = p.appendData.get
        AppendData(
          deserializePlan(fromOption(r.table)).asInstanceOf[NamedRelation],
          deserializePlan(fromOption(r.query)),
          deserializeStringMap(r.writeOptions),
          fromOption(r.isByName))

      // The catalog is looked up by the sent name, or the session's v2 catalog is used when none
      // was sent; the table is then loaded again, and a table that is not found throws
      // NoSuchTableException.
      case p if p.isDataSourceV2Relation =>
        val r = p.dataSourceV2Relation.get
        val catalogManager = activeSession.sessionState.catalogManager
        val catalog = r.catalog
          .map(name => lookupCatalog(catalogManager, name))
          .orElse(toOption(catalogManager.v2SessionCatalog))
        val ident = deserializeIdentifier(fromOption(r.identifier))
        val table = CatalogV2Util.loadTable(fromOption(catalog), ident)
          .getOrElse(throw new NoSuchTableException(ident))
        DataSourceV2Relation(
          table,
          r.outputAttributes.map(deserializeAttrRef),
          Some(fromOption(catalog)),
          Some(ident),
          new CaseInsensitiveStringMap(
            deserializeStringMap(r.options).asJava)
        )

      case p if p.isResolvedNamespace =>
        val r = p.resolvedNamespace.get
        ResolvedNamespace(
          activeSession.sessionState.catalogManager.catalog(fromOption(r.catalog)),
          r.namespace)
      // The table is loaded from the named catalog, and fromOption throws when it is not found;
      // the catalog is cast to TableCatalog.
      case p if p.isResolvedTable =>
        val r = p.resolvedTable.get
        val catalog: CatalogPlugin =
          activeSession.sessionState.catalogManager.catalog(fromOption(r.catalog))
        val identifier: Identifier = deserializeIdentifier(fromOption(r.identifier))
        ResolvedTable(
          catalog.asInstanceOf[TableCatalog],
          identifier,
          fromOption(CatalogV2Util.loadTable(catalog, identifier)),
          r.outputAttributes.map(deserializeAttr)
        )
      case p if p.isUnresolvedTableOrView =>
        val r = p.unresolvedTableOrView.get
        UnresolvedTableOrView(
          r.multipartIdentifier,
          r.commandName,
          fromOption(r.allowTempView))
      case p if p.isUnresolvedNamespace =>
        val r = p.unresolvedNamespace.get
        UnresolvedNamespace(r.multipartIdentifier)
      case p if p.isUnresolvedTable =>
        val r = p.unresolvedTable.get
        UnresolvedTable(
          r.multipartIdentifier,
          r.commandName,
          r.relationTypeMismatchHint
        )
      case p if p.isUnresolvedView =>
        val r = p.unresolvedView.get
        UnresolvedView(
          r.multipartIdentifier,
          r.commandName,
          r.allowTemp,
          r.relationTypeMismatchHint
        )
      case p if p.isShowTables =>
        val r = p.showTables.get
        ShowTables(
          deserializePlan(fromOption(r.namespace)),
          r.pattern,
          r.outputAttrs.map(deserializeAttr))
      case p if p.isDropNamespace =>
        val r = p.dropNamespace.get
        DropNamespace(
          deserializePlan(fromOption(r.namespace)),
          fromOption(r.ifExists),
          fromOption(r.cascade))
      case p if p.isDescribeNamespace =>
        val r = p.describeNamespace.get
        DescribeNamespace(
          deserializePlan(fromOption(r.namespace)),
          fromOption(r.extended),
          r.outputAttrs.map(deserializeAttr))
      case p if p.isPivot =>
        val r = p.pivot.get
        Pivot(
          r.groupByExprsOpt.map(deserializeGroupByExprs),
          deserializeExpr(fromOption(r.pivotColumn)),
          r.pivotValues.map(deserializeExpr),
          r.aggregates.map(deserializeExpr),
          deserializePlan(fromOption(r.child))
        )
      case p if p.isWithWindowDefinition =>
        val r = p.withWindowDefinition
        // Window definitions come back as name and spec pairs turned into a map, so a repeated
        // name keeps the last definition.
        WithWindowDefinition(
          fromOption(r).windowDefinitions.map(deserializeWindowDefinition).toMap,
          deserializePlan(fromOption(fromOption(r).child))
        )
      case p if p.isShowViews =>
        val r = p.showViews
        ShowViews(
          deserializePlan(fromOption(fromOption(r).namespace)),
          fromOption(r).pattern,
          fromOption(r).outputAttrs.map(deserializeAttr))
      case p if p.isShowTableProperties =>
        val r = p.showTableProperties
        ShowTableProperties(
          deserializePlan(fromOption(fromOption(r).table)),
          fromOption(r).propertyKey,
          fromOption(r).outputAttrs.map(deserializeAttr)
        )
      case p if p.isRefreshFunctionCommand =>
        val r = p.refreshFunctionCommand
        // Both the database name and the function name are required.
        RefreshFunctionCommand(
          fromOption(r).databaseName,
          fromOption(r).functionName.get
        )
      case p if p.isOverwritePartitionsDynamic =>
        val r = p.overwritePartitionsDynamic.get
        OverwritePartitionsDynamic(
          deserializePlan(fromOption(r.table)).asInstanceOf[NamedRelation],
          deserializePlan(fromOption(r.query)),
          deserializeStringMap(r.writeOptions),
          fromOption(r.isByName))
      case p if p.isShowNamespaces =>
        val r = p.showNamespaces.get
        // The namespace plan is rebuilt first and passed to the command.
        val resolvedNs = deserializePlan(fromOption(r.namespace))
        val cmd = ShowNamespaces(resolvedNs,
          r.pattern,
          r.outputAttrs.map(deserializeAttr))
        cmd
      case p if p.isAlterDatabaseSetLocationCommand =>
        val r = p.alterDatabaseSetLocationCommand.get
        AlterDatabaseSetLocationCommand(
          fromOption(r.databaseName),
          fromOption(r.location))

      case p if p.isAlterNamespaceSetProperties =>
        val r = p.alterNamespaceSetProperties.get
        SetNamespaceProperties(
          deserializePlan(fromOption(r.namespace)),
          deserializeStringMap(r.properties))

      case p if p.isAlterNamespaceSetLocation =>
        val r = p.alterNamespaceSetLocation.get
        SetNamespaceLocation(
          deserializePlan(fromOption(r.namespace)),
          fromOption(r.location)
        )
      case p if p.isUnresolvedHaving =>
        val r = p.unresolvedHaving.get
        UnresolvedHaving(
          deserializeExpr(fromOption(r.havingCondition)),
          deserializePlan(fromOption(r.child))
        )
      case p if p.isMapInPandas =>
        val mip = p.mapInPandas
        MapInPandas(
          deserializeExpr(fromOption(fromOption(mip).functionExpr)),
          fromOption(mip).outputAttr.map(deserializeAttr),
          deserializePlan(fromOption(fromOption(mip).child))
        )
      case p if p.isDescribeColumn =>
        val cmd = p.describeColumn
        DescribeColumn(
          deserializePlan(fromOption(fromOption(cmd).relation)),
          deserializeExpr(fromOption(fromOption(cmd).column)),
          fromOption(fromOption(cmd).isExtended))
      case p if p.isAnalyzeTablesCommand =>
        val cmd = p.analyzeTablesCommand
        AnalyzeTablesCommand(fromOption(cmd).databaseName, fromOption(fromOption(cmd).noscan))
      case p if p.isShowCatalogsCommand =>
        val pattern = fromOption(p.showCatalogsCommand).pattern
        ShowCatalogsCommand(pattern)

      // Commands sharing the unary node message are dispatched by deserializeUnaryNode.
      case p if p.isUnaryNode =>
        val r = p.unaryNode.get
        deserializeUnaryNode(r)
    }
  }


  // Rebuilds a logical plan from a unary proto node, one branch per command.
  def deserializeUnaryNode(r: UnaryNode): LogicalPlan = {
    val params = r.params
    // Each parameter variant is tested in turn; when none is set, MatchError is thrown with the
    // parameters.
    if (params.isAnalyzeColumn) {
      val cmd = params.analyzeColumn.get
      new AnalyzeColumn(
        deserializePlan(fromOption(r.child)),
        if (cmd.columnNames.isEmpty) {
          None
        } else {
          Some(cmd.columnNames)
        },
        fromOption(cmd.allColumns))
    } else if (params.isAnalyzeTable) {
      val cmd = params.analyzeTable.get
      new AnalyzeTable(
        deserializePlan(fromOption(r.child)),
        deserializeStringOptMap(cmd.partitionSpec),
        fromOption(cmd.noscan))
    } else if (params.isAnalyzeTables) {
      val cmd = params.analyzeTables.get
      new AnalyzeTables(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd.noscan))
    } else if (params.isLoadData) {
      val cmd = params.loadData.get
      new logical.LoadData(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd.path),
        fromOption(cmd.isLocal),
        fromOption(cmd.isOverwrite),
        cmd.partition.map(deserializePartitionSpec(_)))
    } else if (params.isShowCreateTable) {
      val cmd = params.showCreateTable.get
      new ShowCreateTable(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd.asSerde))
    } else if (params.isAddPartition) {
      val ap = params.addPartition
      // Unset ifNotExists is read as false.
      new AddPartitions(
        deserializePlan(fromOption(r.child)),
        fromOption(ap).parts.map(deserializeV2PartitionSpec(_)),
        fromOption(ap).ifNotExists.getOrElse(false))
    } else if (params.isDropPartition) {
      val dp = params.dropPartition
      // Unset ifExists and purge are read as false.
      new DropPartitions(
        deserializePlan(fromOption(r.child)),
        fromOption(dp).parts.map(deserializeV2PartitionSpec(_)),
        fromOption(dp).ifExists.getOrElse(false),
        fromOption(dp).purge.getOrElse(false))
    } else if (params.isShowColumns) {
      val cmd = params.showColumns
      new ShowColumns(
        deserializePlan(fromOption(r.child)),
        if (fromOption(cmd).namespace.isEmpty) {
          None
        } else {
          Some(fromOption(cmd).namespace)
        },
        fromOption(cmd).outputAttr.map(deserializeAttr(_)))
    } else if (params.isTruncateTable) {
      new TruncateTable(
        deserializePlan(fromOption(r.child)))
    } else if (params.isTruncatePartition) {
      val cmd = params.truncatePartition
      new TruncatePartition(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).partitionSpec.map(deserializeV2PartitionSpec(_))))
    } else if (params.isShowPartitions) {
      val cmd = params.showPartitions
      new ShowPartitions(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).pattern.map(deserializeV2PartitionSpec(_)),
        fromOption(cmd).outputAttrs.map(deserializeAttr(_)))
    } else if (params.isRenameTable) {
      val cmd = params.renameTable
      new RenameTable(
          deserializePlan(fromOption(r.child)),
          fromOption(cmd).newName,
          fromOption(cmd).getIsView)
    } else if (params.isDropView) {
      val cmd = params.dropView
      new logical.DropView(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).getIfExists
      )
    } else if (params.isShowTableExtended) {
      val cmd = params.showTableExtended
      // A missing pattern is replaced with the text unknown pattern.
      new ShowTableExtended(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).pattern.getOrElse("unknown pattern"),
        fromOption(cmd).partitionSpec.map(deserializeV2PartitionSpec(_)),
        fromOption(cmd).outputAttrs.map(deserializeAttr(_)))
    } else if (params.isRepairTable) {
      val cmd = params.repairTable
      new RepairTable(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).enableAddPartitions),
        fromOption(fromOption(cmd).enableDropPartitions)
      )
    } else if (params.isAlterViewSetProperties) {
      val cmd = params.alterViewSetProperties
      new SetViewProperties(
        deserializePlan(fromOption(r.child)),
        deserializeStringMap(fromOption(cmd).properties))
    } else if (params.isAlterViewUnsetProperties) {
      val cmd = params.alterViewUnsetProperties
      new logical.UnsetViewProperties(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).propertyKeys,
        fromOption(cmd).getIfExists)
    } else if (params.isCacheTable) {
      val cmd = params.cacheTable
      // All cache options are required except the options map, which may be empty.
      new CacheTable(
        deserializePlan(fromOption(r.child)),
        multipartIdentifier = fromOption(cmd).multipartIdentifier,
        isLazy = fromOption(cmd).getIsLazy,
        options = deserializeStringMap(fromOption(cmd).options),
        isAnalyzed = fromOption(cmd).getIsAnalyzed)
    } else if (params.isCacheTableAsSelect) {
      val cmd = params.cacheTableAsSelect
      CacheTableAsSelect(
        fromOption(cmd).getTempViewName,
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).getOriginalText,
        fromOption(cmd).getIsLazy,
        deserializeStringMap(fromOption(cmd).options),
        fromOption(cmd).getIsAnalyzed,
        fromOption(cmd).referredTempFunctions)
    } else if (params.isUncacheTable) {
      val cmd = params.uncacheTable
      UncacheTable(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).getIfExists,
        fromOption(cmd).getIsAnalyzed)
    } else if (params.isRecoverPartitions) {
      RecoverPartitions(deserializePlan(fromOption(r.child)))
    } else if (params.isSerDeProperties) {
      val cmd = params.serDeProperties
      SetTableSerDeProperties(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).serdeClassName,
        fromOption(cmd).serdeProperties.map(deserializeSerdeProperties(_)),
        fromOption(cmd).partitionSpec.map(deserializePartitionSpec(_)))
    } else if (params.isRenamePartition) {
      val cmd = params.renamePartition
      RenamePartitions(
        deserializePlan(fromOption(r.child)),
        deserializeV2PartitionSpec(fromOption(fromOption(cmd).from)),
        deserializeV2PartitionSpec(fromOption(fromOption(cmd).to)))
    } else if (params.isDropColumns) {
      val cmd = params.dropColumns
      // ifExists is not carried by the message and is always false.
      DropColumns(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).columnsToDrop.map(deserializeColumnToDrop(_)),
        ifExists = false)
    } else if (params.isRenameColumn) {
      val cmd = params.renameColumn
      RenameColumn(
        deserializePlan(fromOption(r.child)),
        deserializeFieldName(fromOption(fromOption(cmd).column)),
        fromOption(fromOption(cmd).newName))
    } else if (params.isAlterColumn) {
      val cmd = params.alterColumn
      // The data type, nullability, comment and position stay optional, so only the changed parts
      // of the column are set.
      logical.AlterColumn(
        deserializePlan(fromOption(r.child)),
        deserializeFieldName(fromOption(fromOption(cmd).column)),
        fromOption(cmd).dataType.map(deserializeV1DataType(_)),
        fromOption(cmd).nullable,
        fromOption(cmd).comment,
        fromOption(cmd).position.map(deserializeAlterColumnPosition(_)),
        fromOption(cmd).syncIdentity)
    } else if (params.isAddColumns) {
      val cmd = params.addColumns
      AddColumns(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).columnsToAdd.map(deserializeQualifiedColType(_)))
    } else if (params.isReplaceColumns) {
      val cmd = params.replaceColumns
      ReplaceColumns(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).columnsToAdd.map(deserializeQualifiedColType(_)))
    } else if (params.isSetLocation) {
      val cmd = params.setLocation
      SetTableLocation(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).partitionSpec.map(deserializePartitionSpec(_)),
        fromOption(fromOption(cmd).location))
    } else if (params.isSetProperties) {
      val cmd = params.setProperties
      SetTableProperties(
        deserializePlan(fromOption(r.child)),
        deserializeStringMap(fromOption(cmd).properties))
    } else if (params.isUnsetProperties) {
      val cmd = params.unsetProperties
      UnsetTableProperties(
        deserializePlan(fromOption(r.child)),
        fromOption(cmd).propertyKeys,
        fromOption(cmd).ifExists.getOrElse(false))
    } else if (params.isReturnAnswer) {
      ReturnAnswer(deserializePlan(fromOption(r.child)))
    } else if (params.isMapPartitions) {
      val mp = params.mapPartitions.get
      // The function is cast to Iterator[Any] => Iterator[Any]; the cast checks only that it is a
      // Function1.
      new MapPartitions(
        func = deserializeObject(fromOption(mp.func)).asInstanceOf[Iterator[Any] => Iterator[Any]],
        outputObjAttr = deserializeAttr(fromOption(mp.outputObjAttr)),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isMapPartitionsInR) {
      val mp = params.mapPartitionsInR.get
      // Function and package names come as raw bytes, and broadcasts are deserialized objects cast
      // to Broadcast[Object].
      MapPartitionsInR(
        func = mp.getFunc.toByteArray,
        packageNames = mp.getPackageNames.toByteArray,
        broadcastVars =
          mp.broadcastVars.map(deserializeObject[Broadcast[_]](_)).toArray.asInstanceOf[Array[Broadcast[Object]]],
        inputSchema = deserializeStructType(mp.getInputSchema),
        outputSchema = deserializeStructType(mp.getOutputSchema),
        outputObjAttr = deserializeAttr(mp.getOutputObjAttr),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isMapElements) {
      val me = params.mapElements.get
      new MapElements(
        func = deserializeObject(fromOption(me.func)),
        argumentClass = deserializeClass(fromOption(me.argumentClass)),
        argumentSchema = deserializeStructType(fromOption(me.argumentSchema)),
        outputObjAttr = deserializeAttr(fromOption(me.outputObjAttr)),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isRefreshFunction) {
      RefreshFunction(
        deserializePlan(fromOption(r.child)))
    } else if (params.isResolvedHint) {
      val rh = params.resolvedHint.get
      ResolvedHint(
        deserializePlan(fromOption(r.child)),
        hints = deserializeObject(fromOption(rh.hints)).asInstanceOf[HintInfo])
    } else if (params.isUnresolvedHint) {
      val uh = params.unresolvedHint.get
      UnresolvedHint(
        name = fromOption(uh.name),
        parameters = uh.parameters.map(hintParameter(_)),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isDropFunction) {
      val df = params.dropFunction.get
      DropFunction(deserializePlan(fromOption(r.child)), fromOption(df.ifExists))
    } else if (params.isDescribeFunction) {
      val df = params.describeFunction.get
      DescribeFunction(deserializePlan(fromOption(r.child)), fromOption(df.isExtended))
    } else if (params.isShowFunctions) {
      val sf = params.showFunctions.get
      // The namespace plan is required: fromOption throws when the child is unset.
      ShowFunctions(
        namespace = fromOption(r.child.map(x => deserializePlan(x))),
        userScope = fromOption(sf.userScope),
        systemScope = fromOption(sf.systemScope),
        pattern = sf.pattern,
        output = sf.outputAttrs.map(deserializeAttr(_)))
    } else if (params.isSubquery) {
      val s = params.subquery.get
      Subquery(deserializePlan(fromOption(r.child)), s.getCorrelated)
    } else if (params.isEventTimeWatermark) {
      val etw = params.eventTimeWatermark.get
      EventTimeWatermark(
        eventTime = deserializeAttr(fromOption(etw.eventTime)),
        delay = deserializeObject(fromOption(etw.delay)).asInstanceOf[CalendarInterval],
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isUnresolvedSubqueryColumnAliases) {
      val usca = params.unresolvedSubqueryColumnAliases.get
      UnresolvedSubqueryColumnAliases(
        outputColumnNames = usca.outputColumnNames,
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isRepartition) {
      val rp = params.repartition.get
      Repartition(
        fromOption(rp.numPartitions),
        fromOption(rp.shuffle),
        deserializePlan(fromOption(r.child)))
    } else if (params.isSample) {
      val s = params.sample.get
      Sample(
        lowerBound = fromOption(s.lowerBound),
        upperBound = fromOption(s.upperBound),
        withReplacement = fromOption(s.withReplacement),
        seed = fromOption(s.seed),
        child = deserializePlan(fromOption(r.child)))
    } else if (params.isDistinct) {
      Distinct(deserializePlan(fromOption(r.child)))
    } else if (params.isDropTable) {
      val dt = params.dropTable
      // Unset ifExists and purge are read as false.
      DropTable(
        deserializePlan(fromOption(r.child)),
        fromOption(dt).ifExists.getOrElse(false),
        fromOption(dt).purge.getOrElse(false))
    } else if (params.isCommentOnNamespace) {
      val cmd = params.commentOnNamespace
      CommentOnNamespace(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).comment))
    } else if (params.isCommentOnTable) {
      val cmd = params.commentOnTable
      logical.CommentOnTable(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).comment))
    } else if (params.isCreateNamespace) {
      val cmd = params.createNamespace
      CreateNamespace(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).ifNotExists),
        deserializeStringMap(fromOption(cmd).properties))
    } else if (params.isCreateFunction) {
      val cmd = params.createFunction
      CreateFunction(
        deserializePlan(fromOption(r.child)),
        fromOption(fromOption(cmd).className),
        fromOption(cmd).resources.map(deserializeFunctionResources(_)),
        fromOption(fromOption(cmd).ifExists),
        fromOption(fromOption(cmd).replace))
    } else if (params.isSetCatalogAndNamespace) {
      SetCatalogAndNamespace(
        deserializePlan(fromOption(r.child)))
    } else if (params.isCreateTable) {
      val cmd = params.createTable
      CreateTable(
        deserializePlan(fromOption(r.child)),
        deserializeStructType(fromOption(cmd).getTableSchema),
        fromOption(cmd).partitioning.map(deserializeV2Transform(_)),
        deserializeTableSpec(fromOption(cmd).getTableSpec),
        fromOption(cmd).getIgnoreIfExists)
    } else if (params.isReplaceTable) {
      val cmd = params.replaceTable
      ReplaceTable(
        deserializePlan(fromOption(r.child)),
        deserializeStructType(fromOption(cmd).getTableSchema),
        fromOption(cmd).partitioning.map(deserializeV2Transform(_)),
        deserializeTableSpec(fromOption(cmd).getTableSpec),
        fromOption(fromOption(cmd).orCreate))
    } else {
      throw new MatchError(params)
    }
  }

  /*
   * Provides serialization from a SparkSession to a proto-compatible case class
   */

  def deserializeRDD0(rdd: proto.RDD): RDD[_] = {
    // Rebuilds the RDD for the message's set variant, then reapplies its checkpoint and storage
    // level, then remembers it under its uuid when the session has a remembered-executions cache.
    val sc = activeSession.sparkContext
    val builtRDD = rdd.rdd match {
      // A remembered execution returns the very RDD an earlier request built, after touching its
      // access time; without a cache, or when the uuid is not in it, the request fails with a Lost
      // RDD execution error.
      case g if g.isRememberedExecution =>

        val oldRddOpt: Option[RDD[_]] = getRememberedExecutionsMap() match {
          case Some(map) =>
            Option(map.getIfPresent(rdd.getUuid)).map(touchRememberedRdd)
          case _ => None
        }

        if (oldRddOpt.isEmpty) {
          throw new SparkException("Lost RDD execution: " + rdd.getUuid)
        }
        oldRddOpt.get

      // A local checkpoint is rebuilt over the remembered original's RDD id with the sent
      // partition count, so the original must still be remembered.
      case g if g.isLocalCheckpointRdd =>
        val node = g.localCheckpointRdd.get

        val oldRddOpt: Option[RDD[_]] = getRememberedExecutionsMap() match {
          case Some(map) =>
            Option(map.getIfPresent(node.getOriginalRddUuid)).map(touchRememberedOriginalRdd)
          case _ => None
        }

        val oldRdd = oldRddOpt match {
          case Some(r: RDD[_]) => r
          case _ => throw new SparkException("Lost RDD checkpoint: " + node.getOriginalRddUuid)
        }

        new LocalCheckpointRDD(
          sc,
          oldRdd.id,
          fromOption(node.numPartitions))
      case g if g.isNonSerializableRdd =>
        this.deserializeNonSerializable(
          g.nonSerializableRdd.get).asInstanceOf[RDD[Any]]
      // The checkpoint path is checked for file system safety before an RDD is built over it.
      case g if g.isReliableCheckpointRdd =>
        val node = g.reliableCheckpointRdd.get
        PythonSecurityUtils.checkPathStringFileSystemSafety(sc.conf, sc.hadoopConfiguration,
          fromOption(node.checkpointPath))
        new ReliableCheckpointRDD(
          sc,
          fromOption(node.checkpointPath),
          node.partitioner.map(deserializeObject[Partitioner](_)))
      // Preferred locations are not sent, so the slices are rebuilt with an empty location map.
      case g if g.isParallelCollectionRdd =>
        val node = g.parallelCollectionRdd.get
        implicit val classTag =
          deserializeClassTag(fromOption(rdd.elementClassTag))
        new ParallelCollectionRDD(
          sc,
          deserializeObject[Seq[Any]](fromOption(node.data)),
          fromOption(node.numSlices),
          Map.empty)
      // The output and parent class tags are both needed as implicit arguments, and the function
      // is cast to the three-argument form MapPartitionsRDD stores.
      case g if g.isMapPartitionsRdd =>
        val node = g.mapPartitionsRdd.get
        implicit val classTag =
          deserializeClassTag(fromOption(rdd.elementClassTag))
        implicit val prevClassTag =
          deserializeClassTag(fromOption(node.prevClassTag))
        new MapPartitionsRDD[Any, Any](
          deserializeRDDOrNull(node.prev),
          deserializeObject[Function3[TaskContext, Int, Iterator[Any], Iterator[Any]]](
            fromOption(node.mapFunc)),
          fromOption(node.preservesPartitioning))(classTag, prevClassTag)

      // Optional serializer, key ordering and aggregator are applied after construction through
      // setters, before the RDD is returned; mapSideCombine is always set.
      case g if g.isShuffledRdd =>
        val node = g.shuffledRdd.get
        implicit val keyClassTag = deserializeClassTag(fromOption(node.keyClassTag))
        implicit val valueClassTag = deserializeClassTag(fromOption(node.valueClassTag))
        implicit val combinerClassTag = deserializeClassTag(fromOption(node.combinerClassTag))
        val shuffledRdd = new ShuffledRDD[Any, Any, Any](
          deserializeRDDOrNull(node.prev).asInstanceOf[RDD[Product2[Any, Any]]],
          deserializeObject[Partitioner](fromOption(node.partitioner)))(
          keyClassTag, valueClassTag, combinerClassTag)
        node.userSpecifiedSerializer.foreach { serId =>
          setShuffleSerializer(shuffledRdd, serId)
        }
        node.keyOrdering.foreach { ordering =>
          setShuffleKeyOrdering(shuffledRdd, ordering)
        }
        node.aggregator.foreach { aggregator =>
          setShuffleAggregator(shuffledRdd, aggregator)
        }
        shuffledRdd.setMapSideCombine(fromOption(node.mapSideCombine))
        shuffledRdd
      case g if g.isCoGroupedRdd =>
        val node = g.coGroupedRdd.get
        // A custom serializer is applied only when one was sent, so otherwise the default stays.
        val coGroupedRdd = new CoGroupedRDD[Any](
          deserializeRDDListOrNull(fromOption(node.rdds))
            .asInstanceOf[Seq[RDD[_ <: Product2[Any, _]]]],
          deserializeObject[Partitioner](fromOption(node.partitioner)))(
          deserializeClassTag(fromOption(node.keyClassTag)))

        node.serializer.foreach { serId =>
          setCoGroupSerializer(coGroupedRdd, serId)
        }
        coGroupedRdd
      case g if g.isPythonRdd =>
        val node = g.pythonRdd.get
        // The Python function is rebuilt as a SimplePythonFunction through deserializePythonFunc.
        new PythonRDD(
          deserializeRDDOrNull(node.parent),
          this.deserializePythonFunc(fromOption(node.func)),
          fromOption(node.preservesPartitioning))
      case g if g.isPairwiseRdd =>
        val node = g.pairwiseRdd.get
        PairwiseRDDEdge(deserializeRDDOrNull(node.prev).asInstanceOf[RDD[Array[Byte]]])
      case g if g.isEmptyRdd =>
        implicit val classTag =
          deserializeClassTag(fromOption(rdd.elementClassTag))
        new EmptyRDD[Any](activeSession.sparkContext)
      case g if g.isRandomRdd =>
        val node = g.randomRdd.get
        // The constructor is found by parameter types, with the generator class fourth; size,
        // partition count and seed are boxed for the reflective call.
        val randomRDDConstructor = RandomRDD.getConstructor(
          classOf[SparkContext], // sc
          classOf[Long], // size
          classOf[Int], // numPartitions
          RandomDataGenerator, // rng
          classOf[Long], // seed
          classOf[ClassTag[_]] // evidence$2
        )
        val randomDataGenerator =
          this.deserializeObject[AnyRef](fromOption(node.rng))
        randomRDDConstructor
          .newInstance(
            activeSession.sparkContext,
            node.getSize.asInstanceOf[Object],
            node.getNumPartitions.asInstanceOf[Object],
            randomDataGenerator,
            node.getSeed.asInstanceOf[Object],
            deserializeClassTag(fromOption(rdd.elementClassTag)))
          .asInstanceOf[RDD[Any]]

      case g if g.isRandomVectorRdd =>
        val node = g.randomVectorRdd.get
        val randomDataGenerator =
          this.deserializeObject[AnyRef](fromOption(node.rng))
        // Same reflective pattern as the random RDD, with the vector size added and no class tag.
        val randomVectorRDDConstructor = RandomVectorRDD.getConstructor(
          classOf[SparkContext], // sc
          classOf[Long], // size
          classOf[Int], // vectorSize
          classOf[Int], // numPartitions
          RandomDataGenerator, // rng
          classOf[Long] // seed
        )
        randomVectorRDDConstructor
          .newInstance(
            activeSession.sparkContext,
            node.getSize.asInstanceOf[Object],
            node.getVectorSize.asInstanceOf[Object],
            node.getNumPartitions.asInstanceOf[Object],
            randomDataGenerator,
            node.getSeed.asInstanceOf[Object])
          .asInstanceOf[RDD[Any]]

      case g if g.isSlidingRdd =>
        val node = g.slidingRdd.get
        val parent = deserializeRDDOrNull(node.parent)
        // The window size and step are boxed, and the class tag comes from the node's own element
        // tag field.
        val slidingRDDConstructor = SlidingRDD.getConstructor(
          classOf[RDD[Any]], // parent
          classOf[Int], // windowSize
          classOf[Int], // step
          classOf[ClassTag[Array[Any]]] // evidence$1
        )
        slidingRDDConstructor
          .newInstance(
            parent, // parent
            node.getWindowSize.asInstanceOf[Object],
            node.getStep.asInstanceOf[Object],
            deserializeClassTag(fromOption(node.elementClassTag))
          )
          .asInstanceOf[RDD[Any]]

      case g if g.isVertexRddImpl =>
        val node = g.vertexRddImpl.get
        val deserializedPartitionsRDD =
          this.deserializeRDD(fromOption(node.partitionsRdd))
            .asInstanceOf[RDD[Any]]

        // The partitions RDD goes through deserializeRDD, and the storage level and vertex tag are
        // passed to the reflective constructor.
        val vertexRDDImplConstructor = VertexRDDImpl.getConstructor(
          classOf[RDD[Any]], // _partitionsRDD
          classOf[StorageLevel], // targetStorageLevel
          classOf[ClassTag[_]] // evidence$1
        )
        vertexRDDImplConstructor
          .newInstance(
            deserializedPartitionsRDD,
            this.deserializeObject[StorageLevel](fromOption(node.storageLevel)),
            deserializeClassTag(fromOption(node.vdTag)))
          .asInstanceOf[RDD[Any]]

      case g if g.isEdgeRddImpl =>
        val node = g.edgeRddImpl.get
        val deserializedPartitionsRDD =
          this.deserializeRDD(fromOption(node.partitionsRdd))
            .asInstanceOf[RDD[Any]]

        // Edge RDDs take both the edge and the vertex class tags, in that order.
        val edgeRDDImplConstructor = EdgeRDDImpl.getConstructor(
          classOf[RDD[Any]], // _partitionsRDD
          classOf[StorageLevel], // targetStorageLevel
          classOf[ClassTag[_]], // evidence$1
          classOf[ClassTag[_]] // evidence$2
        )
        edgeRDDImplConstructor
          .newInstance(
            deserializedPartitionsRDD,
            this.deserializeObject[StorageLevel](fromOption(node.storageLevel)),
            deserializeClassTag(fromOption(node.edTag)),
            deserializeClassTag(fromOption(node.vdTag)))
          .asInstanceOf[RDD[Any]]

      case g if g.isZippedPartitionsRdd =>
        val node = g.zippedPartitionsRdd.get
        val rdds = deserializeRDDListOrNull(fromOption(node.inputRdds))
        val in = if (rdds == null) {
          node.inputClassTags.map(deserializeClassTag)
        } else {
          rdds
        }
        val inputTags: Seq[ClassTag[Any]] =
          node.inputClassTags.map(deserializeClassTag)
        val vTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        // The number of inputs picks ZippedPartitionsRDD2, 3 or 4; any other count throws
        // MatchError.
        val zp = in match {
          case Seq(rdd1, rdd2) =>
            val zp2 = new ZippedPartitionsRDD2(
              activeSession.sparkContext,
              deserializeObject[(Iterator[Any], Iterator[Any]) => Iterator[Any]](
                fromOption(node.zipFunc)),
              rdd1.asInstanceOf[RDD[Any]],
              rdd2.asInstanceOf[RDD[Any]],
              fromOption(node.preservesPartitioning))(inputTags(0), inputTags(1), vTag)
            zp2
          case Seq(rdd1, rdd2, rdd3) =>
            val zp3 = new ZippedPartitionsRDD3(
              activeSession.sparkContext,
              deserializeObject[(Iterator[Any], Iterator[Any], Iterator[Any]) => Iterator[Any]](
                fromOption(node.zipFunc)),
              rdd1.asInstanceOf[RDD[Any]],
              rdd2.asInstanceOf[RDD[Any]],
              rdd3.asInstanceOf[RDD[Any]],
              fromOption(node.preservesPartitioning))(inputTags(0), inputTags(1), inputTags(2), vTag)
            zp3
          case Seq(rdd1, rdd2, rdd3, rdd4) =>
            val zp4 = new ZippedPartitionsRDD4(
              activeSession.sparkContext,
              deserializeObject[
                (Iterator[Any], Iterator[Any], Iterator[Any], Iterator[Any]) => Iterator[Any]](
                fromOption(node.zipFunc)),
              rdd1.asInstanceOf[RDD[Any]],
              rdd2.asInstanceOf[RDD[Any]],
              rdd3.asInstanceOf[RDD[Any]],
              rdd4.asInstanceOf[RDD[Any]],
              fromOption(node.preservesPartitioning))(
              inputTags(0),
              inputTags(1),
              inputTags(2),
              inputTags(3),
              vTag)
            zp4
        }
        // Without serialized input RDDs, the rdds field is left null.
        if (rdds == null) {
          zp.asInstanceOf[ZippedPartitionsBaseRDD[_]].rdds = null
        }
        zp
      case g if g.isHadoopRdd =>
        val node = g.hadoopRdd.get
        // The configuration is deserialized, checked for file system safety, and broadcast again
        // on the receiver's context before the HadoopRDD is built.
        val broadcastedConf =
          deserializeObject[SerializableConfiguration](fromOption(node.broadcastedConf))
        PythonSecurityUtils.checkPathStringFileSystemSafety(sc.conf, broadcastedConf.value, "")
        new HadoopRDD(
          sc,
          sc.broadcast(broadcastedConf).asInstanceOf[Broadcast[SerializableConfiguration]],
          node.initLocalJobConfFuncOpt.map(
            deserializeObject[org.apache.hadoop.mapred.JobConf => Unit](_)),
          deserializeClass(fromOption(node.inputFormatClass))
            .asInstanceOf[Class[org.apache.hadoop.mapred.InputFormat[Any, Any]]],
          deserializeClass(fromOption(node.keyClass)).asInstanceOf[Class[Any]],
          deserializeClass(fromOption(node.valueClass)).asInstanceOf[Class[Any]],
          fromOption(node.minPartitions))
      case g if g.isNewHadoopRdd =>
        val node = g.newHadoopRdd.get
        // The configuration value is passed directly to NewHadoopRDD after the same safety check.
        val broadcastedConf =
          deserializeObject[SerializableConfiguration](fromOption(node.configuration))
        PythonSecurityUtils
          .checkPathStringFileSystemSafety(sc.conf, broadcastedConf.value, "")

        new NewHadoopRDD(
          activeSession.sparkContext,
          deserializeClass(fromOption(node.inputFormatClass))
            .asInstanceOf[Class[org.apache.hadoop.mapreduce.InputFormat[Any, Any]]],
          deserializeClass(fromOption(node.keyClass)).asInstanceOf[Class[Any]],
          deserializeClass(fromOption(node.valueClass)).asInstanceOf[Class[Any]],
          broadcastedConf.value)
      case g if g.isCoalescedRdd =>
        val node = g.coalescedRdd.get
        // The optional coalescer is deserialized only when sent.
        new CoalescedRDD[Any](
          deserializeRDDOrNull(node.prev),
          fromOption(node.maxPartitions),
          node.partitionCoalescer.map(deserializeObject[PartitionCoalescer](_)))
      case g if g.isPartitionwiseSampledRdd =>
        val node = g.partitionwiseSampledRdd.get
        implicit val prevClassTag = deserializeClassTag(fromOption(node.prevClassTag))
        implicit val rddClassTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        new PartitionwiseSampledRDD[Any, Any](
          deserializeRDDOrNull(node.prev),
          deserializeObject[RandomSampler[Any, Any]](fromOption(node.sampler)),
          fromOption(node.preservesPartitioning),
          fromOption(node.seed))(prevClassTag, rddClassTag)
      case g if g.isZippedWithIndexRdd =>
        val node = g.zippedWithIndexRdd.get
        implicit val prevClassTag = deserializeClassTag(fromOption(node.prevClassTag))
        new ZippedWithIndexRDD[Any](deserializeRDDOrNull(node.prev))
      case g if g.isPartitionerAwareUnionRdd =>
        val node = g.partitionerAwareUnionRdd.get
        implicit val rddClassTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        // A null children list from the message is passed on as null.
        val children = deserializeRDDListOrNull(fromOption(node.children))
        new PartitionerAwareUnionRDD[Any](activeSession.sparkContext, children)
      case g if g.isUnionRdd =>
        val node = g.unionRdd.get
        implicit val rddClassTag = deserializeClassTag(fromOption(rdd.elementClassTag))
        val children = deserializeRDDListOrNull(fromOption(node.children))
        new UnionRDD[Any](activeSession.sparkContext, children)
      case g if g.isCartesianRdd =>
        val node = g.cartesianRdd.get
        new CartesianRDD(
          activeSession.sparkContext,
          deserializeRDDOrNull(node.rdd1),
          deserializeRDDOrNull(node.rdd2))(
          deserializeClassTag(fromOption(node.classTag1)),
          deserializeClassTag(fromOption(node.classTag2)))
      case g if g.isShuffledRowRdd =>
        val node = g.shuffledRowRdd.get
        // The shuffle dependency is rebuilt from its parent RDD, partitioner, serializer, optional
        // ordering and aggregator; metrics come back as SQLMetric objects and partition specs
        // through deserializeShuffleSpec.
        val dep = node.shuffleDependency
        new ShuffledRowRDD(
          new ShuffleDependency(
            deserializeRDD(fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].rdd))
              .asInstanceOf[RDD[_ <: Product2[Int, InternalRow]]],
            deserializeObject[Partitioner](
              fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].partitioner)),
            deserializeObject[Serializer](
              fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].serializer)),
            fromOption(dep).asInstanceOf[IntRowShuffleDependency]
              .keyOrdering
              .map(deserializeObject[Ordering[Int]](_)),
            fromOption(dep).asInstanceOf[IntRowShuffleDependency]
              .aggregator
              .map(
                deserializeObject[org.apache.spark.Aggregator[Int, InternalRow, InternalRow]](_)),
            fromOption(fromOption(dep).asInstanceOf[IntRowShuffleDependency].mapSideCombine))
            .asInstanceOf[ShuffleDependency[Int, InternalRow, InternalRow]],
          deserializeObjectMapEntry(node.metrics),
          node.partitionSpecs.map(deserializeShuffleSpec).toArray)
      case g if g.isRRdd =>
        val node = g.rRdd.get
        // The R function, serializer names and package names are read from the message, and
        // broadcasts come back as plain objects.
        RRDDEdge.newRRDD(
          deserializeRDDOrNull(node.parent),
          /* func = */ node.getFunc.toByteArray,
          /* deserializer = */ node.getDeserializer,
          /* serializer = */ node.getSerializer,
          packageNames = node.getPackageNames.toByteArray,
          node.broadcastVars.map(deserializeObject[Object](_)).toArray)
      case g if g.isStringRRdd =>
        val node = g.stringRRdd.get
        RRDDEdge.newStringRRDD(
          deserializeRDDOrNull(node.parent),
          /* func = */ node.getFunc.toByteArray,
          /* deserializer = */ node.getDeserializer,
          packageNames = node.getPackageNames.toByteArray,
          node.broadcastVars.map(deserializeObject[Object](_)).toArray)
      case g if g.isPairwiseRRdd =>
        val node = g.pairwiseRRdd.get
        RRDDEdge.newPairwiseRRDD(
          deserializeRDDOrNull(node.parent),
          numPartitions = node.getNumPartitions,
          /* hashFunc = */ node.getHashFunc.toByteArray,
          /* deserializer = */ node.getDeserializer,
          packageNames = node.getPackageNames.toByteArray,
          node.broadcastVars.map(deserializeObject[Object](_)).toArray)
      case g if g.isSqlExecutionRdd =>
        val node = g.sqlExecutionRdd.get
        // A fresh SQLConf receives every sent entry, so the wrapped RDD gets those settings rather
        // than the session's.
        val conf = new SQLConf()
        deserializeStringMap(node.conf).foreach { entry =>
          setConfEntry(conf, entry)
        }

        new SQLExecutionRDD(deserializeRDD(fromOption(node.sqlRdd)).asInstanceOf[RDD[InternalRow]], conf)
    }
    // The checkpoint is restored before the storage level is applied and before the RDD is
    // remembered.
    if (rdd.checkpointRdd.isDefined) {
      builtRDD.asInstanceOf[RDD[Any]]._restoreCheckpointRDD(
        deserializeRDD(rdd.checkpointRdd.get).asInstanceOf[CheckpointRDD[Any]])
    }
    if (rdd.storageLevel.isDefined) {
      builtRDD.persist(this.deserializeObject[StorageLevel](rdd.storageLevel.get))
    }

    // This runs for every RDD rebuilt through deserializeRDD, nested ones included, so each one
    // sent with a uuid is remembered, not only the root.
    getRememberedExecutionsMap().foreach(m =>
      rememberExecution(rdd, builtRDD, m)
    )

    builtRDD
  }

  /**
   * Generic method to deserialize an expression in our intermediate representation.
   */
  def deserializeExpr(expr: proto.Expression): Expression = expr.expr match {
    case r if r.isNamedExpr =>
      deserializeNamedExpr(r.namedExpr.get)
    case r if r.isUnaryExpression =>
      deserializeUnaryExpression(r.unaryExpression.get)
    case r if r.isBinaryExpression =>
      deserializeBinaryExpression(r.binaryExpression.get)
    case r if r.isNaryExpression =>
      deserializeNaryExpression(r.naryExpression.get)
    // ignoreNulls is read through the implicit fromOption, so it must be set.
    case r if r.isLead =>
      Lead(
        input = deserializeExpr(r.lead.get.getChild),
        offset = deserializeExpr(r.lead.get.getOffset),
        default = deserializeExpr(r.lead.get.getDefault),
        ignoreNulls = r.lead.get.ignoreNulls
      )
    case r if r.isLag =>
      Lag(
        input = deserializeExpr(r.lag.get.getChild),
        inputOffset = deserializeExpr(r.lag.get.getOffset),
        default = deserializeExpr(r.lag.get.getDefault),
        ignoreNulls = r.lag.get.ignoreNulls
      )
    // The class is loaded by name, and the input types go through deserializeAbstractDataType,
    // which also accepts AnyDataType and the general decimal.
    case r if r.isStaticInvoke =>
      StaticInvoke(
        staticObject = deserializeClass(r.staticInvoke.get.javaClass),
        dataType = deserializeDataType(r.staticInvoke.get.dataType),
        functionName = r.staticInvoke.get.functionName,
        arguments = r.staticInvoke.get.arguments.map(deserializeExpr),
        inputTypes = r.staticInvoke.get.inputTypes.map(deserializeAbstractDataType),
        propagateNull = r.staticInvoke.get.propagateNull,
        returnNullable = r.staticInvoke.get.returnNullable,
        isDeterministic = r.staticInvoke.get.isDeterministic
      )
    case r if r.isInvoke =>
      Invoke(
        targetObject = deserializeExpr(r.invoke.get.targetObject),
        functionName = r.invoke.get.functionName,
        dataType = deserializeDataType(r.invoke.get.dataType),
        arguments = r.invoke.get.arguments.map(deserializeExpr),
        methodInputTypes = r.invoke.get.methodInputTypes.map(deserializeAbstractDataType),
        propagateNull = r.invoke.get.propagateNull,
        returnNullable = r.invoke.get.returnNullable,
        isDeterministic = r.invoke.get.isDeterministic
      )
    case r if r.isBoundReference =>
      BoundReference(
        ordinal = r.boundReference.get.ordinal,
        dataType = deserializeDataType(r.boundReference.get.dataType),
        nullable = r.boundReference.get.nullable)
    case r if r.isGetColumnByOrdinal =>
      new GetColumnByOrdinal(
        ordinal = r.getColumnByOrdinal.get.ordinal,
        dataType = deserializeDataType(r.getColumnByOrdinal.get.dataType)
      )
    case r if r.isCreateExternalRow =>
      CreateExternalRow(
        children = r.createExternalRow.get.children.map(deserializeExpr),
        schema = deserializeStructType(r.createExternalRow.get.schema)
      )
    case r if r.isExternalMapToCatalyst =>
      ExternalMapToCatalyst(
        keyLoopVar = deserializeExpr(r.externalMapToCatalyst.get.keyLoopVar)
          .asInstanceOf[LambdaVariable],
        keyConverter = deserializeExpr(r.externalMapToCatalyst.get.keyConverter),
        valueLoopVar = deserializeExpr(r.externalMapToCatalyst.get.valueLoopVar)
          .asInstanceOf[LambdaVariable],
        valueConverter = deserializeExpr(r.externalMapToCatalyst.get.valueConverter),
        inputData = deserializeExpr(r.externalMapToCatalyst.get.child)
      )
    case r if r.isCatalystToExternalMap =>
      CatalystToExternalMap(
        keyLoopVar = deserializeExpr(r.catalystToExternalMap.get.keyLoopVar)
          .asInstanceOf[LambdaVariable],
        keyLambdaFunction = deserializeExpr(r.catalystToExternalMap.get.keyLambdaFunction),
        valueLoopVar = deserializeExpr(r.catalystToExternalMap.get.valueLoopVar)
          .asInstanceOf[LambdaVariable],
        valueLambdaFunction = deserializeExpr(r.catalystToExternalMap.get.valueLambdaFunction),
        inputData = deserializeExpr(r.catalystToExternalMap.get.inputData),
        collClass = deserializeClass(r.catalystToExternalMap.get.collClass)
      )
    // The nullable flag is read from the isNull field of the message.
    case r if r.isLambdaVariable =>
      LambdaVariable(
        name = r.lambdaVariable.get.name,
        dataType = deserializeDataType(r.lambdaVariable.get.dataType),
        nullable = r.lambdaVariable.get.isNull,
        id = r.lambdaVariable.get.id)
    case r if r.isNewInstance =>
      NewInstance(
        cls = deserializeClass(r.newInstance.get.javaClass),
        arguments = r.newInstance.get.arguments.map(deserializeExpr),
        inputTypes = r.newInstance.get.inputTypes.map(deserializeAbstractDataType),
        propagateNull = r.newInstance.get.propagateNull,
        dataType = deserializeDataType(r.newInstance.get.dataType),
        outerPointer = r.newInstance.get.outerPointer.map(deserializeObject[Function0[AnyRef]](_))
      )
    case r if r.isScalaUdf =>
      ScalaUDF(
        function = deserializeObject(r.scalaUdf.get.function),
        dataType = deserializeDataType(r.scalaUdf.get.dataType),
        children = r.scalaUdf.get.children.map(deserializeExpr),
        inputEncoders = r.scalaUdf.get.inputEncoders.map(deserializeEncoderOpt),
        outputEncoder = r.scalaUdf.get.outputEncoder.map(deserializeEncoder),
        udfName = r.scalaUdf.get.udfName,
        nullable = r.scalaUdf.get.nullable,
        udfDeterministic = r.scalaUdf.get.udfDeterministic
      )
    case r if r.isAggregateExpression =>
      // The message carries the distinct flag and filter, so only the function is taken.
      val function = resolveFunctions(
        deserializeExpr(r.aggregateExpression.get.aggregateFunction)) match {
        case a: AggregateExpression => a.aggregateFunction
        case f => f.asInstanceOf[AggregateFunction]
      }
      // Mode names must be the strings serializeExpr writes; any other name throws MatchError.
      val mode = r.aggregateExpression.get.getAggregateMode match {
        case "Partial" => Partial
        case "PartialMerge" => PartialMerge
        case "Final" => Final
        case "Complete" => Complete
      }
      // Only the first result id is used.
      AggregateExpression(
        aggregateFunction = function,
        mode = mode,
        isDistinct = r.aggregateExpression.get.isDistinct,
        filter = r.aggregateExpression.get.filter.map(deserializeExpr),
        r.aggregateExpression.get.resultIds.map(deserializeResultId).head
      )
    case r if r.isScalaUdaf =>
      ScalaUDAF(
        children = r.scalaUdaf.get.children.map(deserializeExpr),
        udaf = deserializeObject(r.scalaUdaf.get.udaf).asInstanceOf[UserDefinedAggregateFunction],
        mutableAggBufferOffset = r.scalaUdaf.get.mutableAggBufferOffset,
        inputAggBufferOffset = r.scalaUdaf.get.inputAggBufferOffset,
        udafName = r.scalaUdaf.get.udafName
      )
    // The value is the object that was Java-serialized with the literal.
    case r if r.isLiteral =>
      Literal(
        value = deserializeObject(r.literal.get.value),
        dataType = deserializeDataType(r.literal.get.dataType)
      )
    case r if r.isMapObjects =>
      MapObjects(
        loopVar = deserializeExpr(r.mapObjects.get.loopVar).asInstanceOf[LambdaVariable],
        lambdaFunction = deserializeExpr(r.mapObjects.get.lambdaFunction),
        inputData = deserializeExpr(r.mapObjects.get.inputData),
        customCollectionCls = r.mapObjects.get.customCollectionCls.map(deserializeClass)
      )
    case r if r.isScalarSubquery =>
      ScalarSubquery(
        plan = deserializePlan(r.scalarSubquery.get.plan),
        outerAttrs = r.scalarSubquery.get.outerAttrs.map(deserializeExpr),
        exprId = deserializeExprId(r.scalarSubquery.get.exprId),
        joinCond = r.scalarSubquery.get.joinCond.map(deserializeExpr)
      )
    case r if r.isListQuery =>
      ListQuery(
        plan = deserializePlan(r.listQuery.get.plan),
        outerAttrs = r.listQuery.get.outerAttrs.map(deserializeExpr),
        exprId = deserializeExprId(r.listQuery.get.exprId),
        childOutputs = r.listQuery.get.childOutputs.map(deserializeAttr),
        joinCond = r.listQuery.get.joinCond.map(deserializeExpr)
      )
    case r if r.isExists =>
      Exists(
        plan = deserializePlan(r.exists.get.plan),
        outerAttrs = r.exists.get.outerAttrs.map(deserializeExpr),
        exprId = deserializeExprId(r.exists.get.exprId),
        joinCond = r.exists.get.joinCond.map(deserializeExpr)
      )
    case r if r.isLambdaFunction =>
      LambdaFunction(
        function = deserializeExpr(r.lambdaFunction.get.function),
        arguments = r.lambdaFunction.get.arguments.map(deserializeNamedExpr),
        hidden = r.lambdaFunction.get.hidden
      )
    // Without a sent flag, the current ANSI setting decides.
    case r if r.isGetArrayItem =>
      GetArrayItem(
        child = deserializeExpr(r.getArrayItem.get.child),
        ordinal = deserializeExpr(r.getArrayItem.get.key),
        failOnError = r.getArrayItem.get.failOnError.getOrElse(SQLConf.get.ansiEnabled))
    case r if r.isGetMapValue =>
      GetMapValue(
        child = deserializeExpr(r.getMapValue.get.child),
        key = deserializeExpr(r.getMapValue.get.key))
    case r if r.isJsonTuple =>
      JsonTuple(
        children = r.jsonTuple.get.children.map(deserializeExpr)
      )
    case r if r.isAtLeastNNonNulls =>
      AtLeastNNonNulls(
        n = r.atLeastNNonNulls.get.n,
        children = r.atLeastNNonNulls.get.children.map(deserializeExpr)
      )
    case r if r.isPivotFirst =>
      PivotFirst(
        pivotColumn = deserializeExpr(r.pivotFirst.get.pivotColumn),
        valueColumn = deserializeExpr(r.pivotFirst.get.valueColumn),
        pivotColumnValues = deserializeObject(r.pivotFirst.get.pivotColumnValues)
          .asInstanceOf[Seq[Any]],
        mutableAggBufferOffset = r.pivotFirst.get.mutableAggBufferOffset,
        inputAggBufferOffset = r.pivotFirst.get.inputAggBufferOffset
      )
    case r if r.isCreateNamedStruct =>
      CreateNamedStruct(children = r.createNamedStruct.get.children.map(deserializeExpr))
    // When the function declares its own frame and the spec has a specified frame, the spec's
    // frame is replaced by the function's so the two agree; otherwise the pair is kept as sent.
    case r if r.isWindowExpression =>
      val windowFunction = deserializeExpr(r.windowExpression.get.windowFunction)
      val windowSpec = deserializeExpr(r.windowExpression.get.windowSpec)
        .asInstanceOf[WindowSpecDefinition]
      val wf = (windowFunction, windowSpec) match {
        case (wf: WindowFunction, ws: WindowSpecDefinition)
          if ws.frameSpecification.isInstanceOf[SpecifiedWindowFrame]
            && wf.frame != UnspecifiedFrame =>
          WindowExpression(
            windowFunction = windowFunction,
            windowSpec = windowSpec.copy(frameSpecification = wf.frame))
        case _ =>
          WindowExpression(
            windowFunction = windowFunction,
            windowSpec = windowSpec)
      }
      wf
    case r if r.isWindowSpecDefinition =>
      deserializeWindowSpecDefinition(r.windowSpecDefinition.get)
    case r if r.isUnspecifiedFrame =>
      // The proto message carries no fields; only its presence is read.
      r.unspecifiedFrame.get
      UnspecifiedFrame
    case r if r.isSpecifiedWindowFrame =>
      // Frame type is matched on the exact strings ROWS and RANGE that serializeExpr writes.
      SpecifiedWindowFrame(
        frameType = r.specifiedWindowFrame.get.getFrameType match {
          case "ROWS" => RowFrame
          case "RANGE" => RangeFrame
        },
        lower = deserializeExpr(r.specifiedWindowFrame.get.lower),
        upper = deserializeExpr(r.specifiedWindowFrame.get.upper)
        )
    case r if r.isUnboundedPreceding =>
      UnboundedPreceding
    case r if r.isUnboundedFollowing =>
      UnboundedFollowing
    case r if r.isCurrentRow =>
      CurrentRow
    case r if r.isSortOrder => deserializeSortOrder(r.sortOrder.get)
    case r if r.isUuid =>
      new Uuid(r.uuid.get.seed)
    case r if r.isCurrentBatchTimestamp =>
      CurrentBatchTimestamp(
        timestampMs = r.currentBatchTimestamp.get.timestampMs,
        dataType = deserializeDataType(r.currentBatchTimestamp.get.dataType),
        timeZoneId = r.currentBatchTimestamp.get.timeZoneId
      )
    // Rebuilt through the Hive class's constructor: the name is read with getName and the function
    // wrapper is deserialized as an object.
    case r if r.isHiveGenericUdtF =>
      HiveGenericUDTF
        .getConstructor(classOf[String], HiveFunctionWrapper, classOf[Seq[_]])
        .newInstance(
          r.hiveGenericUdtF.get.getName,
          deserializeObject(r.hiveGenericUdtF.get.funcWrapper),
          r.hiveGenericUdtF.get.children.map(deserializeExpr)
        ).asInstanceOf[Expression]
    // The bridge flag and offsets are ascribed to boxed types so they pass to newInstance as
    // objects.
    case r if r.isHiveUdafFunction =>
      HiveUDAFFunction
        .getConstructor(classOf[String], HiveFunctionWrapper,
          classOf[Seq[_]], classOf[Boolean], classOf[Int], classOf[Int])
        .newInstance(
          r.hiveUdafFunction.get.getName,
          deserializeObject(r.hiveUdafFunction.get.funcWrapper),
          r.hiveUdafFunction.get.children.map(deserializeExpr),
          r.hiveUdafFunction.get.getIsUdafBridgeRequired: java.lang.Boolean,
          r.hiveUdafFunction.get.getMutableAggBufferOffset: java.lang.Integer,
          r.hiveUdafFunction.get.getInputAggBufferOffset: java.lang.Integer
        ).asInstanceOf[Expression]
    case r if r.isHiveGenericUdf =>
      HiveGenericUDF
        .getConstructor(classOf[String], HiveFunctionWrapper, classOf[Seq[_]])
        .newInstance(
          r.hiveGenericUdf.get.getName,
          deserializeObject(r.hiveGenericUdf.get.funcWrapper),
          r.hiveGenericUdf.get.children.map(deserializeExpr)
        ).asInstanceOf[Expression]
    case r if r.isHiveSimpleUdf =>
      HiveSimpleUDF
         .getConstructor(classOf[String], HiveFunctionWrapper, classOf[Seq[_]])
         .newInstance(
           r.hiveSimpleUdf.get.getName,
           deserializeObject(r.hiveSimpleUdf.get.funcWrapper),
           r.hiveSimpleUdf.get.children.map(deserializeExpr)
         ).asInstanceOf[Expression]
    // The Aggregator comes back as a Java object cast to Aggregator[Any, Any, Any]; every encoder
    // part is a tree.
    case r if r.isSimpleTypedAggregateExpression =>
        SimpleTypedAggregateExpression(
          aggregator = deserializeObject(r.simpleTypedAggregateExpression.get.aggregator)
          .asInstanceOf[Aggregator[Any, Any, Any]],
          inputDeserializer =
            r.simpleTypedAggregateExpression.get.inputDeserializer.map(deserializeExpr),
          inputClass = r.simpleTypedAggregateExpression.get.inputClass
            .map(deserializeClass),
          inputSchema = r.simpleTypedAggregateExpression.get.inputSchema
            .map(deserializeStructType),
          bufferSerializer = r.simpleTypedAggregateExpression.get.bufferSerializer
            .map(deserializeExpr),
          bufferDeserializer = deserializeExpr(r.simpleTypedAggregateExpression.get
            .bufferDeserializer),
          aggBufferAttributes = r.simpleTypedAggregateExpression.get.aggBufferAttributes
            .map(deserializeAttrRef),
          outputSerializer = r.simpleTypedAggregateExpression.get.outputSerializer
            .map(deserializeExpr),
          outputExternalType = deserializeDataType(r.simpleTypedAggregateExpression.get
            .outputExternalType),
          dataType = deserializeDataType(r.simpleTypedAggregateExpression.get.dataType),
          nullable = r.simpleTypedAggregateExpression.get.nullable
        )
    case r if r.isComplexTypedAggregateExpression =>
      ComplexTypedAggregateExpression(
        aggregator = deserializeObject(r.complexTypedAggregateExpression.get.aggregator)
          .asInstanceOf[Aggregator[Any, Any, Any]],
        inputDeserializer =
          r.complexTypedAggregateExpression.get.inputDeserializer.map(deserializeExpr),
        inputClass = r.complexTypedAggregateExpression.get.inputClass
          .map(deserializeClass),
        inputSchema = r.complexTypedAggregateExpression.get.inputSchema
          .map(deserializeStructType),
        bufferSerializer = r.complexTypedAggregateExpression.get.bufferSerializer
          .map(deserializeExpr),
        bufferDeserializer = deserializeExpr(r.complexTypedAggregateExpression.get
          .bufferDeserializer),
        outputSerializer = deserializeExpr(r.complexTypedAggregateExpression.get
          .outputSerializer),
        dataType = deserializeDataType(r.complexTypedAggregateExpression.get.dataType),
        nullable = r.complexTypedAggregateExpression.get.nullable,
        mutableAggBufferOffset = r.complexTypedAggregateExpression.get.mutableAggBufferOffset,
        inputAggBufferOffset = r.complexTypedAggregateExpression.get.inputAggBufferOffset
      )

    case r if r.isIn =>
      In(
        value = deserializeExpr(r.in.get.value),
        list = r.in.get.list.map(deserializeExpr)
      )

    case r if r.isInSubquery =>
      InSubquery(
        values = r.inSubquery.get.values.map(deserializeExpr),
        query = deserializeExpr(r.inSubquery.get.query).asInstanceOf[ListQuery]
      )

    case r if r.isInitializeJavaBean =>
      InitializeJavaBean(
        beanInstance = deserializeExpr(r.initializeJavaBean.get.beanInstance),
        setters = deserializeStringExprMap(r.initializeJavaBean.get.setters)
      )

    // The Python function is rebuilt through deserializePythonFunc, and the result id keeps its
    // identity.
    case r if r.isPythonUdf =>
      PythonUDF(
        name = r.pythonUdf.get.name,
        func = deserializePythonFunc(r.pythonUdf.get.func),
        dataType = deserializeDataType(r.pythonUdf.get.dataType),
        children = r.pythonUdf.get.children.map(deserializeExpr),
        evalType = r.pythonUdf.get.evalType,
        udfDeterministic = r.pythonUdf.get.udfDeterministic,
        resultId = deserializeExprId(r.pythonUdf.get.resultId)
      )
    // The whole aggregate object was Java-serialized by serializeExpr, so its class must load
    // here.
    case r if r.isCustomAggregateFunction =>
      deserializeObject(r.customAggregateFunction.get.func).asInstanceOf[AggregateFunction]
    case r if r.isCustomGenerator =>
      deserializeObject(r.customGenerator.get.func).asInstanceOf[Generator]

    // The flags are read with fromOption, so isDistinct and ignoreNulls must be set.
    case r if r.isUnresolvedFunction =>
      UnresolvedFunction(
        nameParts = r.unresolvedFunction.get.nameParts,
        arguments = r.unresolvedFunction.get.children.map(deserializeExpr),
        isDistinct = fromOption(r.unresolvedFunction.get.isDistinct),
        filter = r.unresolvedFunction.get.filter.map(deserializeExpr),
        ignoreNulls = fromOption(r.unresolvedFunction.get.ignoreNulls))

    // Rebuilt through the catalog lookup, which receives the arguments followed by the lambda
    // functions.
    case r if r.isHigherOrderFunction =>
      activeSession.sessionState.catalog.lookupFunction(
        FunctionIdentifier(r.higherOrderFunction.get.name),
        r.higherOrderFunction.get.arguments.map(deserializeExpr) ++
          r.higherOrderFunction.get.functions.map(deserializeExpr)
      )
    // Parses the SQL text with the sent failOnError. Embedded trees then replace each unresolved
    // attribute whose name is one of their uuids, while other attributes stay unresolved;
    // functions are resolved when resolveOperators is on, and the sent time zone is applied to the
    // root alone.
    case r if r.isSqlExpr =>
      val parsed: Expression = parseSqlExpression(r.sqlExpr.get.sqlRepr, r.sqlExpr.get.failOnError)
      val substituted = if (r.sqlExpr.get.embeddedNonSqlExprs.nonEmpty) {
        val exprMap =
          r.sqlExpr.get.embeddedNonSqlExprs.map(deserializeEmbeddedNonSqlExpr).toMap
        parsed.transformDown {
          case a: UnresolvedAttribute =>
            exprMap.getOrElse(a.name, a)
        }
      } else {
        parsed
      }
      // Resolve functions in the SqlExpr, if needed, after the substitution.
      val resolved = if (resolveOperators) resolveFunctions(substituted) else substituted
      resolved match {
        case t: TimeZoneAwareExpression if r.sqlExpr.get.timeZone.isDefined =>
          t.withTimeZone(r.sqlExpr.get.getTimeZone)
        case other => other
      }
    case r if r.isUpdateFields =>
      UpdateFields(
        structExpr = deserializeExpr(r.updateFields.get.structExpr),
        fieldOps = r.updateFields.get.fieldOps.map(deserializeFieldOp))
  }

  /*
   * Converts between Spark catalyst objects and their protobuf messages.
   */

  def deserializeBinaryExpression(e: proto.BinaryExpression): Expression = e.params match {
    // Left and right are read with get, so both must be set; the params variant picks the node,
    // and a variant with no case throws MatchError.
    case b if b.isContains =>
      val r = b.contains.get
      Contains(deserializeExpr(e.left.get), deserializeExpr(e.right.get))
    case b if b.isStartsWith =>
      val r = b.startsWith.get
      StartsWith(deserializeExpr(e.left.get), deserializeExpr(e.right.get))
    case b if b.isEndsWith =>
      val r = b.endsWith.get
      EndsWith(deserializeExpr(e.left.get), deserializeExpr(e.right.get))
    case b if b.isTryElementAt =>
      val r = b.tryElementAt.get
      // try_element_at maps to `ElementAt` with `failOnError` disabled.
      ElementAt(deserializeExpr(e.left.get), deserializeExpr(e.right.get), failOnError = false)
    case b if b.isGetTimestamp =>
      val r = b.getTimestamp.get
      GetTimestamp(deserializeExpr(e.left.get), deserializeExpr(e.right.get),
        deserializeDataType(ProtoSerializer.fromOption(r.dataType)), r.timeZoneId,
        r.failOnError.getOrElse(SQLConf.get.ansiEnabled))
    // The escape string's first character is used; an empty string throws NoSuchElementException.
    case b if b.isLike =>
      val r = b.like.get
      Like(deserializeExpr(e.left.get), deserializeExpr(e.right.get), r.getEscapeChar.head)
    case b if b.isNthValue =>
      val r = b.nthValue.get
      NthValue(deserializeExpr(e.left.get), deserializeExpr(e.right.get),
        ProtoSerializer.fromOption(r.ignoreNulls))
    case b if b.isSubtractDates =>
      val r = b.subtractDates.get
      SubtractDates(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)),
        r.legacyInterval.getOrElse(false))
    case b if b.isSubtractTimestamps =>
      val r = b.subtractTimestamps.get
      SubtractTimestamps(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)),
        r.legacyInterval.getOrElse(false),
        r.timeZoneId)
    case b if b.isMultiplyYmInterval =>
      MultiplyYMInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
    case b if b.isDivideYmInterval =>
      DivideYMInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
    case b if b.isMultiplyDtInterval =>
      MultiplyDTInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
    case b if b.isDivideDtInterval =>
      DivideDTInterval(
        deserializeExpr(ProtoSerializer.fromOption(e.left)),
        deserializeExpr(ProtoSerializer.fromOption(e.right)))
  }

  def deserializeNaryExpression(e: proto.NaryExpression): Expression = e.params match {
    case n if n.isUserDefinedGenerator =>
      val r = n.userDefinedGenerator.get
      UserDefinedGenerator(
        deserializeStructType(ProtoSerializer.fromOption(r.elementSchema)),
        deserializeObject(ProtoSerializer.fromOption(r.function)),
        e.children.map(deserializeExpr)
      )
    case n if n.isStack =>
      val r = n.stack.get
      Stack(e.children.map(deserializeExpr))
    case n if n.isUnresolvedGenerator =>
      val r = n.unresolvedGenerator.get
      UnresolvedGenerator(
        deserializeFunctionIdent(ProtoSerializer.fromOption(r.name)),
        e.children.map(deserializeExpr)
      )
    // Example: seven children give year, month, day, hour, minute, second and a time zone child;
    // six give the same without the time zone.
    case n if n.isMakeTimestamp =>
      val r = n.makeTimestamp.get
      val children = e.children.map(deserializeExpr)
      // A seventh child, when present, is the time zone.
      val timezone = if (children.length == 7) {
        Some(children.last)
      } else {
        None
      }
      MakeTimestamp(children(0), children(1), children(2), children(3), children(4), children(5),
        timezone, r.timeZoneId, ProtoSerializer.fromOption(r.failOnError),
        deserializeDataType(ProtoSerializer.fromOption(r.dataType)))
  }

  /**
   * Only WithField and DropField are recognised; any other variant throws MatchError.
   */
  def deserializeStructFieldsOperation(op: proto.StructFieldsOperation): StructFieldsOperation = {
    op.op match {
      case o if o.isWithField =>
        val r = o.withField.get
        WithField(ProtoSerializer.fromOption(r.name),
          deserializeExpr(ProtoSerializer.fromOption(r.valExpr)))
      case o if o.isDropField =>
        val r = o.dropField.get
        DropField(ProtoSerializer.fromOption(r.name))
    }
  }

  /**
   * Resolves unresolved functions that exist in the session catalog. An aggregate function becomes
   * an aggregate expression that keeps the call's DISTINCT and FILTER, as the analyzer makes it.
   */
  def resolveFunctions(expr: Expression): Expression = {
    val catalog = activeSession.sessionState.catalog
    expr.transformUp {
      // Only names that exist in the catalog are replaced, so unknown functions stay unresolved.
      // transformUp resolves inner calls before the calls that contain them.
      case function: UnresolvedFunction
          if catalog.functionExists(function.nameParts.asFunctionIdentifier) =>
        catalog.lookupFunction(function.nameParts.asFunctionIdentifier, function.arguments) match {
          case agg: AggregateFunction =>
            agg.toAggregateExpression(function.isDistinct, function.filter)
          case other => other
        }
    }
  }

  /**
   * Unknown direction or null-ordering text throws MatchError.
   */
  def deserializeSortOrder(order: proto.SortOrder): SortOrder = SortOrder(
    deserializeExpr(ProtoSerializer.fromOption(order.child)),
    order.getSortDirection match {
      case "ASC" => Ascending
      case "DESC" => Descending
    },
    order.getNullOrdering match {
      case "NULLS FIRST" => NullsFirst
      case "NULLS LAST" => NullsLast
    },
    order.sameOrderExpressions.map(deserializeExpr)
  )


  def deserializeNamedExpr(expr: proto.NamedExpression): NamedExpression =
    expr.expr match {
      case expr if expr.isAlias =>
        // Expression id, qualifier and explicit metadata go in the second parameter list, so the
        // alias keeps its identity.
        val a = expr.alias.get
        Alias(
          child = deserializeExpr(a.child),
          name = a.name)(
            exprId = deserializeExprId(a.exprId),
            qualifier = a.qualifier,
            explicitMetadata = a.explicitMetadata.map(deserializeMetadata)
        )
      case expr if expr.isAttr => deserializeAttr(expr.attr.get)
      case expr if expr.isUnresolvedStar =>
        val s = expr.unresolvedStar.get
        // A star without a target flag comes back with no target, even if the target list is
        // empty.
        UnresolvedStar(
          if (s.hasTarget) Some(s.target) else None
        )
      case expr if expr.isOuterReference =>
        val r = expr.outerReference.get
        OuterReference(deserializeNamedExpr(r.target))
      case expr if expr.isUnresolvedNamedLambdaVariable =>
        val v = expr.unresolvedNamedLambdaVariable.get
        UnresolvedNamedLambdaVariable(v.nameParts)
      case expr if expr.isUnresolvedAlias =>
        val a = expr.unresolvedAlias.get
        UnresolvedAlias(
          deserializeExpr(a.child),
          a.aliasFunc.map(deserializeObject[Function1[Expression, String]](_))
        )
      case expr if expr.isNamedLambdaVariable =>
        val v = expr.namedLambdaVariable.get
        org.apache.spark.sql.catalyst.expressions.NamedLambdaVariable(
          v.name,
          deserializeDataType(v.dataType),
          v.nullable,
          deserializeExprId(v.exprId)
        )
      case expr if expr.isUnresolvedRegex =>
        val s = expr.unresolvedRegex.get
        new UnresolvedRegex(
          regexPattern = s.regexPattern,
          table = s.table,
          caseSensitive = s.caseSensitive
        )
      case expr if expr.isMultiAlias =>
        val s = expr.multiAlias.get
        MultiAlias(
          child = deserializeExpr(s.child),
          names = s.names
        )
      case expr if expr.isResolvedStar =>
        val s = expr.resolvedStar.get
        ResolvedStar(s.expressions.map(deserializeNamedExpr))
    }

  def deserializeAttr(attr: common.Attribute): Attribute = {
    attr.attr match {
      case a if a.isAttrRef =>
        deserializeAttrRef(a.attrRef.get)
      case a if a.isUnresolved =>
        val u = a.unresolved.get
        UnresolvedAttribute(u.nameParts)
    }
  }

  /**
   * UUID.fromString throws IllegalArgumentException on a malformed JVM id.
   */
  def deserializeExprId(exprId: common.ExprId): ExprId =
    ExprId(
        exprId.id,
        UUID.fromString(exprId.jvmId)
    )

  def deserializeAttrRef(a: common.AttributeReference): AttributeReference = {
    AttributeReference(
      name = a.name,
      dataType = deserializeDataType(a.dataType),
      nullable = a.nullable,
      metadata = org.apache.spark.sql.types.Metadata.fromJson(a.metadata.jsonRepr)
    )(
      exprId = deserializeExprId(a.exprId),
      qualifier = a.qualifier
    )
  }

  def deserializeBucketSpec(b: common.BucketSpec): BucketSpec =
    BucketSpec(
      b.numBuckets,
      b.bucketColumnNames,
      b.sortColumnNames
    )

  /**
   * Java-serialized rows are read back as one array; otherwise each unsafe-row batch is decoded
   * with the schema's field count and the batches are concatenated.
   */
  def deserializeInternalRows(rows: common.InternalRows): Array[InternalRow] = {
    if (rows.javaRows.isDefined) {
      SparkUtils.deserialize[Array[InternalRow]](rows.getJavaRows.toByteArray)
    } else {
      rows.unsafeRowData.flatMap(decodeRows(rows, _)).toArray[InternalRow]
    }
  }

  def deserializeCatalogFunction(f: proto.CatalogFunction): SparkCatalogFunction = {
    SparkCatalogFunction(
      deserializeFunctionIdent(f.identifier),
      f.className,
      f.resources.map(deserializeFunctionResources)
    )
  }


  def deserializeFunctionResources(f: common.FunctionResource): SparkFunctionResource =
    SparkFunctionResource(
      FunctionResourceType.fromString(f.resourceType),
      f.uri
    )

  def deserializeAssignment(assignment: proto.Assignment): SparkAssignment =
    SparkAssignment(
      deserializeExpr(assignment.getKey),
      deserializeExpr(assignment.getValue)
    )

  def deserializeMergeAction(mergeAction: proto.MergeAction): SparkMergeAction = {
    mergeAction.action match {
      case a if a.isDeleteAction =>
        val r = a.deleteAction
        SparkDeleteAction(
          condition = fromOption(r).condition.map(deserializeExpr)
        )
      case a if a.isUpdateAction =>
        val r = a.updateAction
        SparkUpdateAction(
          condition = fromOption(r).condition.map(deserializeExpr),
          assignments = fromOption(r).assignments.map(deserializeAssignment)
        )
      case a if a.isUpdateStarAction =>
        val r = a.updateStarAction
        SparkUpdateStarAction(
          condition = fromOption(r).condition.map(deserializeExpr)
        )
      case a if a.isInsertAction =>
        val r = a.insertAction
        SparkInsertAction(
          condition = fromOption(r).condition.map(deserializeExpr),
          assignments = fromOption(r).assignments.map(deserializeAssignment)
        )
      case a if a.isInsertStarAction =>
        val r = a.insertStarAction
        SparkInsertStarAction(
          condition = fromOption(r).condition.map(deserializeExpr)
        )
    }
  }

  def deserializeFunctionIdent(t: proto.FunctionIdentifier): FunctionIdentifier = {
    FunctionIdentifier(t.funcName, t.database, t.catalog)
  }

  def deserializeCatalogTable(t: proto.CatalogTable): SparkCatalogTable = {
    SparkCatalogTable(
      identifier = deserializeTableIdent(t.identifier),
      tableType = t.getTableType match {
        // Only external, managed and view table types are recognised; any other name throws
        // MatchError.
        case tableType if CatalogTableType.EXTERNAL.name == tableType => CatalogTableType.EXTERNAL
        case tableType if CatalogTableType.MANAGED.name == tableType => CatalogTableType.MANAGED
        case tableType if CatalogTableType.VIEW.name == tableType => CatalogTableType.VIEW
      },
      storage = deserializeStorage(t.storage),
      schema = deserializeStructType(t.schema),
      provider = t.provider,
      partitionColumnNames = t.partitionColumnNames,
      bucketSpec = t.bucketSpec.map(deserializeBucketSpec),
      owner = t.owner,
      createTime = t.createTime,
      lastAccessTime = t.lastAccessTime,
      createVersion = t.createVersion,
      properties = deserializeStringMap(t.properties),
      stats = t.stats.map(deserializeStatistics(_)),
      viewText = t.viewText,
      comment = t.comment,
      unsupportedFeatures = t.unsupportedFeatures,
      tracksPartitionsInCatalog = t.tracksPartitionsInCatalog,
      schemaPreservesCase = t.schemaPreservesCase,
      ignoredProperties = deserializeStringMap(t.ignoredProperties),
      viewOriginalText = t.viewOriginalText
    )
  }

  def deserializeCatalogTables(t: Seq[proto.CatalogTable]): Seq[SparkCatalogTable] = {
    t.map(deserializeCatalogTable)
  }

  def deserializePartition(part: proto.CatalogTablePartition): SparkCatalogTablePartition = {
    SparkCatalogTablePartition(
      spec = deserializePartitionSpec(part.spec),
      storage = deserializeStorage(part.storage),
      parameters = deserializeStringMap(part.parameters),
      createTime = part.createTime,
      lastAccessTime = part.lastAccessTime,
      stats = part.stats.map(deserializeStatistics(_))
    )
  }

  // Converts catalyst plans, statistics and encoders to and from their protobuf messages.

  def deserializePartitionSpec(spec: common.TablePartitionSpec): Map[String, String] =
    deserializeStringMap(spec.spec)

  def deserializeV2PartitionSpec(spec: common.PartitionSpec): V2PartitionSpec =
    spec.impl match {
      case impl if impl.isResolved =>
        val resolved = impl.resolved.get
        val values = deserializeInternalRows(resolved.ident.get)
        // An empty row array yields InternalRow.empty; otherwise only the first row is used.
        ResolvedPartitionSpec(resolved.names, if (values.isEmpty) InternalRow.empty else values(0),
          resolved.location)

      case impl if impl.isUnresolved =>
        val unresolved = impl.unresolved.get
        UnresolvedPartitionSpec(deserializePartitionSpec(unresolved.spec.get),
          unresolved.location)
    }

  def deserializeFieldName(name: common.FieldName): FieldNameV1 =
    name.impl match {
      case impl if impl.isResolved =>
        val resolved = impl.resolved.get
        ResolvedFieldName(resolved.path, deserializeStructField(fromOption(resolved.field)))

      case impl if impl.isUnresolved =>
        val unresolved = impl.unresolved.get
        // Rebuild the node under the origin recorded in the message.
        CurrentOrigin.withOrigin(OriginV1(line = fromOption(unresolved.origin).line,
          startPosition = fromOption(unresolved.origin).startPosition)) {
          UnresolvedFieldName(unresolved.name)
        }
    }

  def deserializeFieldPosition(position: common.FieldPosition): FieldPosV1 =
    position.impl match {
      case impl if impl.isResolved =>
        val resolved = impl.resolved.get
        ResolvedFieldPosition(deserializeColPosition(fromOption(resolved.position)))

      case impl if impl.isUnresolved =>
        val unresolved = impl.unresolved.get
        // Rebuild the node under the origin recorded in the message.
        CurrentOrigin.withOrigin(OriginV1(line = fromOption(unresolved.origin).line,
          startPosition = fromOption(unresolved.origin).startPosition)) {
          UnresolvedFieldPosition(deserializeColPosition(fromOption(unresolved.position)))
        }
    }

  def deserializeCatalogDatabase(db: proto.CatalogDatabase): CatalogDatabase =
    // Name, description and location are required; the location string is parsed as a URI.
    CatalogDatabase(
      fromOption(db.name),
      fromOption(db.description),
      new URI(fromOption(db.locationUri)),
      deserializeStringMap(db.properties))

  def deserializeStorage(
    s: proto.CatalogStorageFormat) : CatalogStorageFormat = CatalogStorageFormat(
    s.locationUri.map(parseLocationUri),
    s.inputFormat,
    s.outputFormat,
    s.serde,
    fromOption(s.compressed),
    deserializeStringMap(s.properties))

  /**
   * Sizes and counts are parsed from the decimal strings serializeStatistics writes; a malformed
   * string throws NumberFormatException.
   */
  def deserializeStatistics(s: proto.CatalogStatistics): CatalogStatistics = CatalogStatistics(
    BigInt(fromOption(s.sizeInBytes)),
    s.rowCount.map(BigInt(_)),
    deserializeCatalogColStats(s.colStats))

  def deserializeStatistics(s: proto.Statistics): Statistics = Statistics(
    BigInt(fromOption(s.sizeInBytes)),
    s.rowCount.map(BigInt(_)),
    deserializeAttributeStats(s.attributeStats))

  def deserializeAttributeStats(colStats: Seq[proto.StatEntry]): AttributeMap[ColumnStat] = {
    // Each entry rebuilds an attribute and its column stat, and AttributeMap keys them by
    // expression id.
    AttributeMap(colStats.map(deserializeStatEntry))
  }

  /**
   * Min and max come back as the objects that were Java-serialized; the version is required.
   */
  def deserializeColStat(colStat: proto.ColumnStat): ColumnStat = ColumnStat(
    colStat.distinctCount.map(BigInt(_)),
    colStat.minValue.map(deserializeObject[Any](_)),
    colStat.maxValue.map(deserializeObject[Any](_)),
    colStat.nullCount.map(BigInt(_)),
    colStat.avgLen,
    colStat.maxLen,
    colStat.histogram.map(deserializeColumnHistogram),
    fromOption(colStat.version))

  def deserializeCatalogColStats(colStats: Seq[proto.CatalogColumnStatEntry]): Map[String, CatalogColumnStat] =
    colStats.map(deserializeCatalogColumnStatEntry).toMap

  def deserializeCatalogColStat(colStat: proto.CatalogColumnStat): CatalogColumnStat = CatalogColumnStat(
    colStat.distinctCount.map(BigInt(_)),
    colStat.minValue,
    colStat.maxValue,
    colStat.nullCount.map(BigInt(_)),
    colStat.avgLen,
    colStat.maxLen,
    colStat.histogram.map(deserializeHistogramWith(this, _)),
    fromOption(colStat.version))

  /**
   * Height is read with getHeight and each bin through deserializeHistogramBin.
   */
  def deserializeHistogram(hist: proto.Histogram): Histogram = Histogram(
    hist.getHeight,
    hist.bins.map(deserializeHistogramBin).toArray
  )

  def deserializeFileStatus(status: requests.FileStatus): org.apache.hadoop.fs.FileStatus =
    // A missing path is passed as null.
    new org.apache.hadoop.fs.FileStatus(
      status.getLength,
      status.getIsDir,
      status.getReplication,
      status.getBlockSize,
      status.getModificationTime,
      status.path.map(pathFromUri).orNull)

  def deserializeExpressionEncoder(
    inputEncoder: proto.ExpressionEncoder): ExpressionEncoder[_] =
    new ExpressionEncoder(
      deserializeExpr(inputEncoder.getObjSerializer),
      deserializeExpr(inputEncoder.getObjDeserializer),
      deserializeClassTag(inputEncoder.getClsTag))

  def deserializeExpressionEncoderOpt(
    inputEncoderOpt: proto.ExpressionEncoderOpt): Option[ExpressionEncoder[_]] =
    inputEncoderOpt.encoder.map(deserializeExpressionEncoderWith(this, _))

  def deserializeCteRelationDef(cteDef: proto.CteRelationDef): CTERelationDef =
    CTERelationDef(
      deserializePlan(fromOption(cteDef.child)),
      fromOption(cteDef.id))

  /**
   * Writes one context object with its uuid and byte-array flag; restoreObject reads it back
   * through deserializeObject.
   */
  def toObjectMapEntry(entry: (String, SerializedObj)): common.ObjectMapEntry = {
    val (uuid, serializedObj) = entry
    common.ObjectMapEntry(
      toOption(uuid),
      toOption(
        common.JavaObject(
          toOption(serializedObj.isObjInstanceOfByteArray)
        ).withData(ByteString.copyFrom(serializedObj.bytes))
      )
    )
  }

  /**
   * Reads the stored proto for a recorded RDD id; a recorded id with no stored proto throws, which
   * the assertion in getCurrentContextProto checks for.
   */
  def toRddEntry(i: Int) = {
    val rddProto: proto.RDD = context.canonicalRDDProtos(i).asInstanceOf[proto.RDD]
    proto.RDDEntry(toOption(i), toOption(rddProto))
  }

  /**
   * Each object is stored under its uuid, so uuid references later in the same message resolve.
   */
  def restoreObject(entry: common.ObjectMapEntry): Unit =
    context.deserializedObjects(fromOption(entry.key)) =
      deserializeObject(fromOption(entry.value))

  /**
   * Each canonical RDD is rebuilt through deserializeRDD and stored under its id.
   */
  def restoreRdd(entry: proto.RDDEntry): Unit =
    context.canonicalRDDs(fromOption(entry.rddId)) =
      deserializeRDD(fromOption(entry.rdd))

  def serializeUnresolvedAttr(attr: UnresolvedAttributeV1) = common.UnresolvedAttribute(attr.nameParts)

  // Helpers that delegate to the serializer's instance methods, plus small conversions,
  // used when building the plan protos.

  def serializeColumnPosition(pos: TableChange.ColumnPosition): common.ColPosition = {
    serializeColPosition(pos)
  }

  def toColumnOptionProto(opt: (Seq[String], Map[String, String])): proto.ColumnOption = {
    serializeColumnOption(opt)
  }

  def toStringSeq(c: Seq[String]): common.StringSeq = {
    new common.StringSeq(c)
  }

  def serializeTimeTravelInfo(tt: PlaceholderTimeTravelInfo): proto.PlaceholderTimeTravelInfo = {
    serializePlaceholderTimeTravelInfo(tt)
  }

  def nameOfCatalog(plugin: CatalogPlugin): String = {
    plugin.name()
  }

  def serializeCatalogIdentifier(id: Identifier): proto.Identifier = {
    serializeIdentifier(id)
  }

  /**
   * Each element is serialized through serializeNamedExpr, and map keeps the input order. An
   * empty sequence gives a NamedExpressionSeq built from an empty sequence.
   */
  def serializeNamedExprSeq(exprs: Seq[NamedExpression]): proto.NamedExpressionSeq = {
    new proto.NamedExpressionSeq(exprs.map { e => serializeNamedExpr(e) })
  }

  def serializeWindowDefinition(tuple: (String, WindowSpecDefinition)): proto.WindowSpecDefinitionMapEntry = {
    tuple match {
      case (key, value) => new proto.WindowSpecDefinitionMapEntry(ProtoSerializer.toOption(key),
        ProtoSerializer.toOption(serializeWindowSpecDefinition(value)))
    }
  }

  def toStringMapEntryArray(props: Map[String, String]): common.StringMapEntryArray = {
    new common.StringMapEntryArray(ProtoSerializer.serializeStringMap(props))
  }

  def isApplyTransform(transform: Transform): Boolean = {
    transform.isInstanceOf[ApplyTransform]
  }

  /**
   * Exact, case-sensitive comparison of the enum value's name with the capability name.
   */
  def hasCapabilityName(capName: String, capability: proto.TableCapability): Boolean = {
    capability.name == capName
  }

  def serializeCapability(
      tableCapability: org.apache.spark.sql.connector.catalog.TableCapability): proto.TableCapability = {
    serializeTableCapability(tableCapability)
  }

  def toClassTagProto(classTag: scala.reflect.ClassTag[_]): common.ClassTag = {
    serializeClassTag(classTag)
  }

  def toShufflePartitionSpecProto(spec: ShufflePartitionSpec): proto.ShufflePartitionSpec = {
    serializeShufflePartitionSpec(spec)
  }

  def toEpochMillis(date: Date): Long = date.getTime

  def serializeCollectedPartitioning(part: Partitioning): proto.PartitioningSpec = {
    serializePartitioningSpec(part)
  }

  /*
   * Converts provided elements of Spark Plan, Expression, etc. into their respective serialized
   * Protobuf format and back.
   */

  def blockBytes(b: BlockData): ByteString = ByteString.copyFrom(b.toByteBuffer())

  def uriString(uri: URI): String = uri.toString

  def rowCountString(value: BigInt): String = value.toString()

  /**
   * The key attribute goes through serializeAttr and the stat through serializeColStat.
   */
  def serializeStatEntry(entry: (Attribute, ColumnStat)): StatEntry = entry match {
    case (k, v) => StatEntry(toOption(serializeAttr(k)), toOption(serializeColStat(v)))
  }

  def catalogRowCountString(value: BigInt): String = value.toString()

  def serializeColumnStatEntry(entry: (String, ColumnStat)): ColumnStatEntry = entry match {
    case (k, v) => ColumnStatEntry(toOption(k), toOption(serializeColStat(v)))
  }

  def distinctCountString(value: BigInt): String = value.toString()

  def nullCountString(value: BigInt): String = value.toString()

  def serializeCatalogColumnStatEntry(entry: (String, CatalogColumnStat)): CatalogColumnStatEntry =
    entry match {
      case (k, v) => CatalogColumnStatEntry(toOption(k), toOption(serializeCatalogColStat(v)))
    }

  def catalogDistinctCountString(value: BigInt): String = value.toString()

  def catalogNullCountString(value: BigInt): String = value.toString()

  def serializeHistogramBin(b: HistogramBin): proto.HistogramBin = {
    new proto.HistogramBin(Some(b.lo), Some(b.hi), Some(b.ndv))
  }

  // Byte arrays are used as they are; any other object goes through the shaded serializer.
  private def getBytes1(isInstanceOfByteArray: Boolean, obj: Any): Array[Byte] = {
    if (isInstanceOfByteArray) {
      obj.asInstanceOf[Array[Byte]]
    } else {
      serializeShadeAnonObj(obj)
    }
  }

  /**
   * The metric object is serialized by serializeObject, so nested metrics share the outer context.
   */
  def serializeMetricEntry(entry: (String, SQLMetric)): ObjectMapEntry = entry match {
    case (k, v) => ObjectMapEntry(toOption(k), toOption(serializeObject(v)))
  }

  def pathString(path: Path): String = path.toUri.toString

  def restoreContext(in: proto.SerializationContext): Unit = deserializeContext(in)

  def deserializeUnresolvedAttr(u: common.UnresolvedAttribute): UnresolvedAttribute =
    UnresolvedAttribute(u.nameParts)

  def deserializeInlineRow(es: ExpressionSeq): List[Expression] =
    // Returns a List, while deserializeProjection returns the mapped Seq as is.
    es.expressions.map(deserializeExpr).toList

  def setPlanStatistics(ret: LogicalRDD, s: proto.Statistics): Unit =
    // Runs for its side effect only. It stores the deserialized statistics as a tag on ret under
    // LogicalRDDEdge.PLAN_STATISTICS and replaces any value already stored there.
    ret.setTagValue(LogicalRDDEdge.PLAN_STATISTICS, deserializeStatistics(s))

  /**
   * The definition must deserialize to a SubqueryAlias, or the cast throws ClassCastException.
   */
  def deserializeCteRelation(cte: CteRelation): (String, SubqueryAlias) =
    cte.getAlias -> deserializePlan(fromOption(cte.definition)).asInstanceOf[SubqueryAlias]

  def deserializeProjection(es: ExpressionSeq): Seq[Expression] =
    es.expressions.map(deserializeExpr)

  def deserializeCteDef(cteDef: CteRelationDef): CTERelationDef = deserializeCteRelationDef(cteDef)

  def deserializeFileIndex(
      objRef: NonSerializable): org.apache.spark.sql.execution.datasources.FileIndex =
    // Only a file index kept live by this serializer can be returned.
    deserializeNonSerializable(objRef)
      .asInstanceOf[org.apache.spark.sql.execution.datasources.FileIndex]

  def toSaveMode(mode: String): SaveMode =
    deserializeSaveMode(mode)

  def stringSeqValues(stringSeq: StringSeq): Seq[String] = stringSeq.value

  def parseUri(text: String): URI = new URI(text)

  def deserializeSpecAndLoc(
      loc: org.apache.spark.sql.catalyst.plans.logical.proto.AlterTableAddPartitionCommand.SpecAndLoc) =
    (deserializePartitionSpec(ProtoSerializer.fromOption(loc.spec)), loc.loc)

  def deserializeColumnPosition(pos: ColPosition): TableChange.ColumnPosition =
    deserializeColPosition(pos)

  def deserializeV1StructField(
      field: org.apache.spark.sql.catalyst.plans.logical.common.StructField): V1StructField =
    deserializeStructField(field)

  def toColumnOption(opt: ColumnOption) =
    deserializeColumnOption(opt);

  def deserializeTimeTravelInfo(
      tt: org.apache.spark.sql.catalyst.plans.logical.proto.PlaceholderTimeTravelInfo)
      : PlaceholderTimeTravelInfo =
    deserializePlaceholderTimeTravelInfo(tt)

  def lookupCatalog(catalogManager: CatalogManager, name: String): CatalogPlugin =
    catalogManager.catalog(name)

  /**
   * Decodes each expression in order through deserializeNamedExpr, so the output keeps the proto
   * order, and an empty sequence gives an empty result.
   */
  def deserializeGroupByExprs(exprSeq: NamedExpressionSeq): Seq[NamedExpression] = {
    exprSeq.exprs.map(expr => deserializeNamedExpr(expr))
  }

  def deserializeWindowDefinition(entry: WindowSpecDefinitionMapEntry) = {
    entry.getKey -> deserializeWindowSpecDefinition(ProtoSerializer.fromOption(entry.value))
  }

  def deserializeSerdeProperties(props: StringMapEntryArray): Map[String, String] =
    ProtoSerializer.deserializeStringMap(props.entries)

  def deserializeColumnToDrop(
      name: org.apache.spark.sql.catalyst.plans.logical.common.FieldName): FieldName =
    deserializeFieldName(name)

  def deserializeV1DataType(
      dataType: org.apache.spark.sql.catalyst.plans.logical.common.DataType): V1DataType =
    deserializeDataType(dataType)

  def deserializeAlterColumnPosition(
      position: org.apache.spark.sql.catalyst.plans.logical.common.FieldPosition): FieldPosition =
    deserializeFieldPosition(position)

  /** Hint parameters travel as string map entries; the value is the parameter. */
  def hintParameter(param: common.StringMapEntry): Any = param.getNullableValue

  def deserializeEncoderOpt(
      inputEncoderOpt: logical.proto.ExpressionEncoderOpt): Option[ExpressionEncoder[_]] = {
    deserializeExpressionEncoderOpt(inputEncoderOpt)
  }

  def deserializeEncoder(
      inputEncoder: logical.proto.ExpressionEncoder): ExpressionEncoder[_] = {
    deserializeExpressionEncoder(inputEncoder)
  }

  def deserializeResultId(
      exprId: commonProto.ExprId): ExprId = deserializeExprId(exprId)

  def deserializeEmbeddedNonSqlExpr(
      p: EmbeddedNonSqlExpression) = {
    // Pairs the uuid with the tree it names, for the substitution in deserializeExpr.
    p.uuid -> deserializeExpr(ProtoSerializer.fromOption(p.expr))
  }

  def deserializeFieldOp(
      op: logical.proto.StructFieldsOperation): StructFieldsOperation = {
    deserializeStructFieldsOperation(op)
  }
  // Expressions

  def deserializeMetadata(m: commonProto.Metadata): types.Metadata =
    types.Metadata.fromJson(ProtoSerializer.fromOption(m.jsonRepr))

  def decodeRows(
      rows: commonProto.InternalRows,
      b: ByteString): Iterator[InternalRow] = {
    // The schema supplies only the field count that decodeUnsafeRows needs to read the rows from
    // the bytes.
    UnsafeRowBatchUtils.decodeUnsafeRows(
      new ByteArrayInputStream(b.toByteArray),
      deserializeStructType(rows.schema.get).length)
  }

  /********/
  /* Misc */
  /********/
  def parseLocationUri(x: String): URI = new URI(x)

  def deserializeStatEntry(
      entry: logical.proto.StatEntry): (Attribute, ColumnStat) =
    (deserializeAttr(entry.getKey), deserializeColStat(entry.getValue))

  def deserializeColumnHistogram(hist: logical.proto.Histogram): Histogram =
    deserializeHistogram(hist)

  def deserializeCatalogColumnStatEntry(
      entry: logical.proto.CatalogColumnStatEntry): (String, CatalogColumnStat) =
    entry.getKey -> deserializeCatalogColStat(ProtoSerializer.fromOption(entry.value))

  def deserializeTableIdent(identifier: common.TableIdentifier): TableIdentifier =
    // The table name is required; database and catalog stay optional.
    TableIdentifier(fromOption(identifier.table), identifier.database, identifier.catalog)

  /** The inverse of ProtoSerializer.serializeCallSite. */
  def deserializeCallSite(callSite: common.CallSite): CallSite =
    CallSite(fromOption(callSite.shortForm), fromOption(callSite.longForm))

  /** The inverse of serializeException: the exception object, or the stack-trace string alone. */
  def deserializeException(ex: JavaException): Throwable = {
    if (ex.exceptionObject.isDefined) {
      deserializeObject[Throwable](ex.getExceptionObject)
    } else {
      new SparkException(ex.getExceptionString)
    }
  }

  /** A format sent as its class name is built again with its no-argument constructor. */
  def deserializeFileFormat(f: common.FileFormat): FileFormat = {
    if (f.formatObject.isDefined) {
      deserializeObject[FileFormat](f.getFormatObject)
    } else {
      SparkUtils.classForName(f.getFormatName).getConstructor().newInstance()
        .asInstanceOf[FileFormat]
    }
  }

  def deserializeColumnOption(opt: proto.ColumnOption): (Seq[String], Map[String, String]) =
    (opt.nameParts, ProtoSerializer.deserializeStringMap(opt.options))

  def deserializePlaceholderTimeTravelInfo(
      tt: proto.PlaceholderTimeTravelInfo): PlaceholderTimeTravelInfo = {
    PlaceholderTimeTravelInfo(
      timestamp = tt.timestamp.map(deserializeExpr),
      version = tt.version,
      creationSource = tt.creationSource)
  }

  def deserializeQualifiedColType(col: common.QualifiedColType): QualifiedColType =
    QualifiedColType(
      col.path.map(deserializeFieldName),
      fromOption(col.colName),
      deserializeDataType(fromOption(col.dataType)),
      fromOption(col.nullable),
      col.comment,
      col.position.map(deserializeFieldPosition),
      None)

  def deserializeTableSpec(spec: common.TableSpec): logical.TableSpec =
    logical.TableSpec(
      properties = deserializeStringMap(spec.properties),
      provider = spec.provider,
      options = deserializeStringMap(spec.options),
      location = spec.location,
      comment = spec.comment,
      serde = spec.serde.map(deserializeSerdeInfo),
      external = fromOption(spec.external))

  /** The inverse of serializeV2Transform; references are field references only. */
  def deserializeV2Transform(t: common.Transform): Transform = {
    import org.apache.spark.sql.connector.expressions.LogicalExpressions
    // Each reference must carry a field reference; get throws otherwise.
    def ref(r: common.NamedReference): NamedReference =
      FieldReference(r.reference.fieldReference.get.parts)
    // Any variant not listed throws MatchError.
    t.transform match {
      case p if p.isIdentityTransform =>
        LogicalExpressions.identity(ref(p.identityTransform.get.getRef))
      case p if p.isBucketTransform =>
        val b = p.bucketTransform.get
        LogicalExpressions.bucket(
          b.getNumBuckets, b.bucketCols.map(ref).toArray, b.sortCols.map(ref).toArray)
      case p if p.isYearsTransform => LogicalExpressions.years(ref(p.yearsTransform.get.getRef))
      case p if p.isMonthsTransform =>
        LogicalExpressions.months(ref(p.monthsTransform.get.getRef))
      case p if p.isDaysTransform => LogicalExpressions.days(ref(p.daysTransform.get.getRef))
      case p if p.isHoursTransform => LogicalExpressions.hours(ref(p.hoursTransform.get.getRef))
    }
  }

  /** The inverse of serializeDataSource; the source is built on the active session. */
  def deserializeDataSource(
      source: proto.DataSource): org.apache.spark.sql.execution.datasources.DataSource = {
    org.apache.spark.sql.execution.datasources.DataSource(
      activeSession,
      className = fromOption(source.className),
      paths = source.paths,
      userSpecifiedSchema = source.userSpecifiedSchema.map(deserializeStructType),
      partitionColumns = source.partitionColumns,
      bucketSpec = source.bucketSpec.map(deserializeBucketSpec),
      options = ProtoSerializer.deserializeStringMap(source.options),
      catalogTable = source.catalogTable.map(deserializeCatalogTable))
  }

  /** The inverse of serializeHiveTable; pruned partitions were not sent, so they are None. */
  def deserializeHiveTable(hiveTable: proto.HiveTableRelation): HiveTableRelation = {
    // Pruned partitions were not sent, so the relation is built without them.
    HiveTableRelation(
      deserializeCatalogTable(fromOption(hiveTable.tableMeta)),
      hiveTable.dataCols.map(deserializeAttrRef),
      hiveTable.partitionCols.map(deserializeAttrRef),
      hiveTable.tableStats.map(s => deserializeStatistics(s)))
  }

  /** The inverse of the serializeExpr cases that write a UnaryExpression. */
  def deserializeUnaryExpression(u: proto.UnaryExpression): Expression = {
    // The child is deserialized first and shared by every branch.
    val child = deserializeExpr(fromOption(u.child))
    // A variant with no branch throws MatchError.
    u.params match {
      case p if p.isFirst => First(child, fromOption(p.first.get.ignoreNulls))
      case p if p.isLast => Last(child, fromOption(p.last.get.ignoreNulls))
      case p if p.isUnresolvedDeserializer =>
        UnresolvedDeserializer(
          child, p.unresolvedDeserializer.get.inputAttributes.map(deserializeAttr))
      case p if p.isUpCast =>
        UpCast(
          child,
          deserializeDataType(fromOption(p.upCast.get.target)),
          p.upCast.get.walkedTypePath)
      case p if p.isAssertNotNull => AssertNotNull(child, p.assertNotNull.get.walkedTypePath)
      case p if p.isKnownNotNull => KnownNotNull(child)
      case p if p.isKnownNullable => KnownNullable(child)
      case p if p.isKnownFloatingPointNormalized => KnownFloatingPointNormalized(child)
      case p if p.isCast =>
        Cast(child, deserializeDataType(fromOption(p.cast.get.dataType)), p.cast.get.timeZoneId)
      case p if p.isGetStructField =>
        GetStructField(child, fromOption(p.getStructField.get.ordinal), p.getStructField.get.name)
      case p if p.isSchemaOfCsv =>
        SchemaOfCsv(child, deserializeStringMap(p.schemaOfCsv.get.options))
      case p if p.isStructsToCsv =>
        StructsToCsv(
          deserializeStringMap(p.structsToCsv.get.options), child, p.structsToCsv.get.timeZoneId)
      case p if p.isStructsToJson =>
        StructsToJson(
          deserializeStringMap(p.structsToJson.get.options), child, p.structsToJson.get.timeZoneId)
      case p if p.isCsvToStructs =>
        val c = p.csvToStructs.get
        CsvToStructs(
          deserializeStructType(fromOption(c.schema)),
          deserializeStringMap(c.options),
          child,
          c.timeZoneId,
          c.requiredSchema.map(deserializeStructType))
      case p if p.isJsonToStructs =>
        val j = p.jsonToStructs.get
        JsonToStructs(
          deserializeDataType(fromOption(j.schema)), deserializeStringMap(j.options), child,
          j.timeZoneId)
      case p if p.isSchemaOfJson =>
        SchemaOfJson(child, deserializeStringMap(p.schemaOfJson.get.options))
      // GeneratorOuter requires its child to be a Generator, so any other child throws
      // ClassCastException.
      case p if p.isGeneratorOuter => GeneratorOuter(child.asInstanceOf[Generator])
      case p if p.isExplode => Explode(child)
      case p if p.isPosExplode => PosExplode(child)
      case p if p.isInline => Inline(child)
      case p if p.isWrapOption =>
        WrapOption(child, deserializeDataType(fromOption(p.wrapOption.get.optType)))
      case p if p.isUnwrapOption =>
        UnwrapOption(deserializeDataType(fromOption(p.unwrapOption.get.dataType)), child)
      case p if p.isCheckOverflow =>
        CheckOverflow(
          child,
          deserializeDataType(fromOption(p.checkOverflow.get.dataType)).asInstanceOf[DecimalType],
          fromOption(p.checkOverflow.get.nullOnOverflow))
      case p if p.isPreciseTimestampConversion =>
        PreciseTimestampConversion(
          child,
          deserializeDataType(fromOption(p.preciseTimestampConversion.get.fromType)),
          deserializeDataType(fromOption(p.preciseTimestampConversion.get.toType)))
      case p if p.isMakeDecimal =>
        val m = p.makeDecimal.get
        MakeDecimal(
          child, fromOption(m.precision), fromOption(m.scale), fromOption(m.nullOnOverflow))
      case p if p.isUnscaledValue => UnscaledValue(child)
      case p if p.isShuffle => Shuffle(child, p.shuffle.get.randomSeed)
      case p if p.isDynamicPruningExpression => DynamicPruningExpression(child)
      case p if p.isDecodeUsingSerializer =>
        DecodeUsingSerializer(
          child,
          deserializeClassTag(fromOption(p.decodeUsingSerializer.get.tag)),
          fromOption(p.decodeUsingSerializer.get.kryo))
      case p if p.isEncodeUsingSerializer =>
        EncodeUsingSerializer(child, fromOption(p.encodeUsingSerializer.get.kryo))
      case p if p.isGetExternalRowField =>
        GetExternalRowField(
          child,
          fromOption(p.getExternalRowField.get.index),
          fromOption(p.getExternalRowField.get.fieldName))
      case p if p.isAvroDataToCatalyst =>
        // The Avro expressions are built with the first public constructor, so its parameters must
        // be child, schema and, when reading, options in that order.
        AvroDataToCatalyst.getConstructors.head.newInstance(
          child,
          fromOption(p.avroDataToCatalyst.get.jsonFormatSchema),
          deserializeStringMap(p.avroDataToCatalyst.get.options)).asInstanceOf[Expression]
      case p if p.isCatalystDataToAvro =>
        CatalystDataToAvro.getConstructors.head.newInstance(
          child, p.catalystDataToAvro.get.jsonFormatSchema).asInstanceOf[Expression]
      case p if p.isLikeAll => LikeAll(child, p.likeAll.get.patterns.map(UTF8String.fromString))
      case p if p.isNotLikeAll =>
        NotLikeAll(child, p.notLikeAll.get.patterns.map(UTF8String.fromString))
      case p if p.isLikeAny => LikeAny(child, p.likeAny.get.patterns.map(UTF8String.fromString))
      case p if p.isNotLikeAny =>
        NotLikeAny(child, p.notLikeAny.get.patterns.map(UTF8String.fromString))
      // Each set value comes back as the object that was Java-serialized.
      case p if p.isInSet => InSet(child, p.inSet.get.hset.map(deserializeObject[Any]).toSet)
    }
  }

  def deserializeIdentifier(id: proto.Identifier): Identifier =
    Identifier.of(id.namespace.toArray, fromOption(id.name))

  /** The inverse of serializeV2TablePlaceholder: capabilities are matched back by name. */
  def deserializeV2TablePlaceholder(
      t: proto.V2TablePlaceholder): com.nortevik.service.V2TablePlaceholder =
    // Capabilities are rebuilt with TableCapability.valueOf, which throws IllegalArgumentException
    // on an unknown name.
    new com.nortevik.service.V2TablePlaceholder(
      deserializeIdentifier(fromOption(t.identifier)),
      fromOption(t.name),
      deserializeStructType(fromOption(t.schema)),
      t.partitioning.map(deserializeV2Transform).toArray,
      deserializeStringMap(t.properties).asJava,
      t.capabilities.map(c =>
        org.apache.spark.sql.connector.catalog.TableCapability.valueOf(c.name)).toSet.asJava)

  /**
   * Any name other than the four written by serializeSaveMode throws MatchError.
   */
  def deserializeSaveMode(mode: String): SaveMode = mode match {
    case "append" => SaveMode.Append
    case "overwrite" => SaveMode.Overwrite
    case "error" => SaveMode.ErrorIfExists
    case "ignore" => SaveMode.Ignore
  }

  /**
   * An empty class name stands for a null tag, as serializeClassTag writes it. Primitive names
   * ("int", ...) give the primitive tags.
   */
  def deserializeClassTag(classTag: common.ClassTag): ClassTag[Any] =
    if (classTag.getName.isDefined) {
      ClassTag(org.apache.commons.lang3.ClassUtils.getClass(
        Utils.getContextOrSparkClassLoader, classTag.getName.get))
    } else {
      null
    }

  def deserializeClass(cls: common.JavaClass): Class[_] =
    Utils.classForName(fromOption(cls.className))

  /** Like deserializeDataType, but also gives the abstract types serializeDataType accepts. */
  def deserializeAbstractDataType(dataType: common.DataType): AbstractDataType =
    // Checks the two abstract forms first, so deserializeDataType never sees them.
    if (dataType.anyDataType.isDefined) {
      AnyDataType
    } else if (dataType.generalDecimalType.isDefined) {
      DecimalType
    } else {
      deserializeDataType(dataType)
    }

  /**
   * Tests each variant in turn; the SQL representation is parsed by CatalystSqlParser. A message
   * with none of these set throws SparkException; AnyDataType and the general decimal are handled
   * only by deserializeAbstractDataType.
   */
  def deserializeDataType(dataType: common.DataType): DataType = {
    if (dataType.sqlRepr.isDefined) {
      CatalystSqlParser.parseDataType(dataType.sqlRepr.get)
    } else if (dataType.decimalType.isDefined) {
      val dt = dataType.decimalType.get
      org.apache.spark.sql.types.DecimalType(fromOption(dt.precision), fromOption(dt.scale))
    } else if (dataType.charType.isDefined) {
      org.apache.spark.sql.types.CharType(fromOption(dataType.charType.get.length))
    } else if (dataType.varcharType.isDefined) {
      org.apache.spark.sql.types.VarcharType(fromOption(dataType.varcharType.get.length))
    } else if (dataType.arrayType.isDefined) {
      val dt = dataType.arrayType.get
      org.apache.spark.sql.types.ArrayType(
        deserializeDataType(fromOption(dt.elementType)), fromOption(dt.containsNull))
    } else if (dataType.calendarIntervalType.isDefined) {
      CalendarIntervalType
    } else if (dataType.dayTimeIntervalType.isDefined) {
      val dt = dataType.dayTimeIntervalType.get
      DayTimeIntervalType(fromOption(dt.startField).toByte, fromOption(dt.endField).toByte)
    } else if (dataType.yearMonthIntervalType.isDefined) {
      val dt = dataType.yearMonthIntervalType.get
      YearMonthIntervalType(fromOption(dt.startField).toByte, fromOption(dt.endField).toByte)
    } else if (dataType.timestampType.isDefined) {
      TimestampType
    } else if (dataType.timestampNTZType.isDefined) {
      TimestampNTZType
    } else if (dataType.structType.isDefined) {
      deserializeStructType(dataType.structType.get)
    } else if (dataType.userDefinedType.isDefined) {
      deserializeObject[UserDefinedType[_]](dataType.userDefinedType.get)
    } else if (dataType.mapType.isDefined) {
      val dt = dataType.mapType.get
      org.apache.spark.sql.types.MapType(
        deserializeDataType(fromOption(dt.keyType)),
        deserializeDataType(fromOption(dt.valueType)),
        fromOption(dt.valueContainsNull))
    } else if (dataType.objectClass.isDefined) {
      // Object classes are loaded by name after the same permission check serializeDataType makes.
      checkHasUdfPermission()
      ObjectType(deserializeClass(dataType.objectClass.get))
    } else {
      throw new SparkException(s"Cannot deserialize data type: $dataType")
    }
  }

  def deserializeStructType(
      structType: common.StructType): org.apache.spark.sql.types.StructType =
    org.apache.spark.sql.types.StructType(structType.fields.map(deserializeStructField))

  def deserializeStructField(
      field: common.StructField): org.apache.spark.sql.types.StructField =
    org.apache.spark.sql.types.StructField(
      fromOption(field.name),
      deserializeDataType(fromOption(field.dataType)),
      fromOption(field.nullable),
      Metadata.fromJson(fromOption(fromOption(field.metadata).jsonRepr)))

  /**
   * Reverses serializeObject: inline bytes are read back, a UUID reference is looked up among the
   * objects of the deserialized context, and a pass-through object is taken as it is.
   */
  def deserializeObject[T](obj: proto_common.JavaObject): T = {
    // Inline bytes are the value itself for byte arrays and a Java stream otherwise; a uuid
    // reference needs the context restored first, and an unknown uuid throws
    // NoSuchElementException.
    val value: Any = if (obj.value.isData) {
      val bytes = obj.value.data.get.toByteArray
      if (obj.getIsByteArray) bytes else deserializeShadeAnonObj(bytes)
    } else if (obj.value.isUuid) {
      context.deserializedObjects(obj.value.uuid.get)
    } else {
      deserializeNonSerializable(obj.value.passThrough.get)
    }
    value.asInstanceOf[T]
  }

  /**
   * Reads what serializeShadeAnonObj wrote. Classes come from the context class loader, and
   * lambdas wrapped for process isolation are checked by the security manager and resolved. On
   * the server, a client's accumulator becomes the server accumulator that its id maps to.
   */
  private[sql] def deserializeShadeAnonObj(bytes: Array[Byte]): AnyRef = {
    // enableResolveObject must be on for resolveObject to be called for each object read.
    val ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
      enableResolveObject(true)

      // Classes are loaded from the context or Spark class loader without initialization; when
      // that fails, the default resolution is tried.
      override def resolveClass(desc: ObjectStreamClass): Class[_] = try {
        Class.forName(desc.getName, false, Utils.getContextOrSparkClassLoader)
      } catch {
        case _: ClassNotFoundException => super.resolveClass(desc)
      }

      override def resolveObject(obj: AnyRef): AnyRef = obj match {
        // Lambdas are checked by this serializer's security manager before being resolved into
        // callable objects.
        case lambda: SparkServiceSerializedLambda =>
          securityManager.checkLambda(lambda)
          lambda.resolve()
        // Accumulators are swapped only on a server, where the server shim is set.
        case acc: AccumulatorV2[_, _] if SparkServerContext.serverShim.get != null =>
          serverAccumulator(acc)
        case _ => obj
      }
    }
    // isDeserializing is true only during readObject, and the stream is closed even when reading
    // throws.
    try isDeserializing.withValue(true)(ois.readObject()) finally ois.close()
  }

  /**
   * The driver-side accumulator of the server that takes the updates of a client's accumulator:
   * registered under the server id of the client's id, and kept while the client session lives.
   */
  private def serverAccumulator(acc: AccumulatorV2[_, _]): AccumulatorV2[_, _] = {
    val shim = SparkServerContext.serverShim.get
    val id = shim.mapAccumulatorId(acc.id)
    // An accumulator already registered under the mapped id is reused; otherwise a reset copy gets
    // that id and is registered, so repeated reads of the same client accumulator share one server
    // accumulator.
    val serverAcc = AccumulatorContext.get(id).getOrElse {
      val copy = acc.copyAndReset()
      copy.metadata = acc.metadata.copy(id = id)
      AccumulatorContext.register(copy)
      copy
    }
    // The shim is told about the accumulator on every call, whether it was found or created.
    shim.registerAccumulator(serverAcc)
    serverAcc
  }

  /** Keeps obj in this serializer's context; only this process can take it back. */
  def serializeNonSerializable(obj: AnyRef): proto_common.NonSerializable = {
    // A fresh uuid per call, so storing the same object twice gives two entries; entries are only
    // added.
    val uuid = UUID.randomUUID().toString
    context.nonSerializableObjects(uuid) = obj
    proto_common.NonSerializable(toOption(uuid))
  }

  def deserializeNonSerializable(obj: proto_common.NonSerializable): Any =
    // A uuid not stored by this instance throws NoSuchElementException from the map.
    context.nonSerializableObjects(fromOption(obj.uuid))

  def deserializeRDD(rdd: proto.RDD): RDD[_] = {
    rdd.serializationContext.foreach(deserializeContext)
    deserializeRDD0(rdd)
  }

  /** None, as serializeRDDOrNull writes a null RDD, gives null back. */
  def deserializeRDDOrNull(rdd: Option[proto.RDD]): RDD[Any] =
    // None gives null rather than an empty RDD, matching serializeRDDOrNull.
    rdd.map(deserializeRDD).orNull.asInstanceOf[RDD[Any]]

  def deserializeRDDListOrNull(rdds: proto.RDDListOrNull): Seq[RDD[Any]] =
    // isNull must be set; a null list is returned as null, and otherwise each RDD goes through
    // deserializeRDD.
    if (fromOption(rdds.isNull)) null else rdds.rdds.map(r => deserializeRDD(r).asInstanceOf[RDD[Any]])

  def deserializeStringOptMap(entries: Seq[common.StringOptMapEntry]): Map[String, Option[String]] =
    // Later duplicate keys win through toMap, and unset values stay None.
    entries.map(e => (e.getKey, e.value)).toMap

  def deserializeJoinType(
      joinType: common.JoinType): org.apache.spark.sql.catalyst.plans.JoinType = {
    // Example: sqlJoin leftouter is passed to JoinType, which reads it as a left outer join;
    // existence, using and natural joins have their own variants and recurse for the inner type.
    if (joinType.existenceJoin.isDefined) {
      org.apache.spark.sql.catalyst.plans.ExistenceJoin(deserializeAttr(joinType.existenceJoin.get))
    } else if (joinType.usingJoin.isDefined) {
      val j = joinType.usingJoin.get
      org.apache.spark.sql.catalyst.plans.UsingJoin(
        deserializeJoinType(fromOption(j.tpe)), j.usingColumns)
    } else if (joinType.naturalJoin.isDefined) {
      org.apache.spark.sql.catalyst.plans.NaturalJoin(
        deserializeJoinType(fromOption(joinType.naturalJoin.get.tpe)))
    } else {
      org.apache.spark.sql.catalyst.plans.JoinType(fromOption(joinType.sqlJoin))
    }
  }

  def deserializeDeltaTableIdent(table: proto.DeltaTableIdentifier): DeltaTableIdentifier =
    DeltaTableIdentifier(path = table.path, table = table.table.map(deserializeTableIdent))

  def deserializeWindowSpecDefinition(
      expr: proto.WindowSpecDefinition): WindowSpecDefinition =
    WindowSpecDefinition(
      expr.partitionSpec.map(deserializeExpr),
      expr.orderSpec.map(deserializeSortOrder),
      deserializeExpr(fromOption(expr.frameSpecification)).asInstanceOf[WindowFrame])

  /** Reverses serializeColPosition: no column is First, one column is After it. */
  def deserializeColPosition(pos: common.ColPosition): ColumnPosition =
    if (pos.positionProtos.isEmpty) {
      TableChange.ColumnPosition.first()
    } else {
      TableChange.ColumnPosition.after(pos.positionProtos.head)
    }

  def serializeEncoderOpt(e: Option[ExpressionEncoder[_]]): proto.ExpressionEncoderOpt =
    serializeExpressionEncoderOpt(e)
  def serializeResultId(id: ExprId): common.ExprId = serializeExprId(id)
  def likeAllPattern(pattern: UTF8String): String = pattern.toString
  def notLikeAllPattern(pattern: UTF8String): String = pattern.toString
  def likeAnyPattern(pattern: UTF8String): String = pattern.toString
  def notLikeAnyPattern(pattern: UTF8String): String = pattern.toString
  def serializeFieldOp(op: StructFieldsOperation): proto.StructFieldsOperation =
    serializeFieldOperation(op)

  /**
   * A resolved child that cannot be canonicalized is replaced by an attribute named by a fresh
   * uuid and kept in nonSqlExprs under that attribute; the receiver parses the uuid back as an
   * unresolved attribute and puts the child in its place. Unresolved children stay in the SQL
   * text, and any other child is searched the same way below it.
   */
  def embedNonSqlChildren(
      nonSqlExprs: mutable.Map[Expression, Expression], child: Expression): Expression = {
    if (child.resolved && cannotCanonicalize(child)) {
      // The new attribute copies the child's type and nullability, so the surrounding SQL still
      // types the same, and its name is a random uuid.
      val ref = AttributeReference(UUID.randomUUID().toString, child.dataType, child.nullable)()
      nonSqlExprs(ref) = child
      ref
    } else {
      child.mapChildren(embedNonSqlChildren(nonSqlExprs, _))
    }
  }

  def serializeEmbeddedNonSqlExpr(entry: (Expression, Expression)): EmbeddedNonSqlExpression =
    // The key was built by embedNonSqlChildren as an AttributeReference, so the cast holds, and
    // its name is the uuid.
    EmbeddedNonSqlExpression(
      toOption(entry._1.asInstanceOf[AttributeReference].name), toOption(serializeExpr(entry._2)))

  def rowBytes(row: Array[Byte]): ByteString = ByteString.copyFrom(row)
  def serializeSerde(s: SerdeInfo): common.SerdeInfo = serializeSerdeInfo(s)
  def toStringOptMapEntry(entry: (String, Option[String])): common.StringOptMapEntry =
    common.StringOptMapEntry(toOption(entry._1), entry._2)
  def toStringOptSeqEntry(entry: (String, Option[String])): common.StringOptMapEntry =
    common.StringOptMapEntry(toOption(entry._1), entry._2)
  /** A remembered RDD that a request names again is marked as accessed now. */
  def touchRememberedRdd(execution: RememberedExecution): RDD[_] = {
    // The access time is updated on every lookup, using the serializer's clock.
    execution.lastAccessTime = clock.getTimeMillis()
    execution.rdd
  }

  def touchRememberedOriginalRdd(execution: RememberedExecution): RDD[_] = {
    execution.lastAccessTime = clock.getTimeMillis()
    execution.rdd
  }

  def setShuffleSerializer(rdd: ShuffledRDD[_, _, _], serializer: common.JavaObject): Unit =
    rdd.setSerializer(deserializeObject[Serializer](serializer))

  def setShuffleKeyOrdering(rdd: ShuffledRDD[Any, _, _], ordering: common.JavaObject): Unit =
    rdd.setKeyOrdering(deserializeObject[Ordering[Any]](ordering))

  def setShuffleAggregator(
      rdd: ShuffledRDD[Any, Any, Any], aggregator: common.JavaObject): Unit =
    rdd.setAggregator(deserializeObject[org.apache.spark.Aggregator[Any, Any, Any]](aggregator))

  def setCoGroupSerializer(rdd: CoGroupedRDD[_], serializer: common.JavaObject): Unit =
    rdd.setSerializer(deserializeObject[Serializer](serializer))

  def deserializeShuffleSpec(spec: proto.ShufflePartitionSpec): ShufflePartitionSpec =
    deserializeShufflePartitionSpec(spec)

  def setConfEntry(conf: SQLConf, entry: (String, String)): Unit =
    conf.setConfString(entry._1, entry._2)

  /** An RDD sent with a uuid is remembered under it, so later requests can name it. */
  def rememberExecution(
      rdd: proto.RDD, builtRDD: RDD[_], executions: Cache[String, RememberedExecution]): Unit =
    // Only messages with a uuid are stored; the entry's time is the clock's current time.
    rdd.uuid.foreach { uuid =>
      executions.put(uuid, new RememberedExecution(builtRDD, clock.getTimeMillis()))
    }

  /** The remembered executions of the session being served, when a request set them. */
  def getRememberedExecutionsMap(): Option[Cache[String, RememberedExecution]] =
    ProtoSerializer.rememberedExecutions.value

  /** The inverse of serializePythonFunc. */
  def deserializePythonFunc(func: proto.PythonFunction): SparkPythonFunction =
    // The command was stored as a byte-array object and comes back as bytes; broadcasts and the
    // accumulator are deserialized objects.
    SimplePythonFunction(
      command = deserializeObject[Array[Byte]](fromOption(func.command)).toSeq,
      envVars = ProtoSerializer.deserializeStringMap(func.envVars).asJava,
      pythonIncludes = func.pythonIncludes.asJava,
      pythonExec = fromOption(func.pythonExec),
      pythonVer = fromOption(func.pythonVer),
      broadcastVars = func.broadcastVars
        .map(b => deserializeObject[Broadcast[PythonBroadcast]](b)).asJava,
      accumulator = deserializeObject[PythonAccumulatorV2](fromOption(func.accumulator)))

  def toStringExprMapEntry(entry: (String, Expression)): proto.StringExprMapEntry =
    proto.StringExprMapEntry(toOption(entry._1), toOption(serializeExpr(entry._2)))

  def deserializeStringExprMap(entries: Seq[proto.StringExprMapEntry]): Map[String, Expression] =
    // Later duplicate keys win through toMap.
    entries.map(e => (e.getKey, deserializeExpr(e.getValue))).toMap

  def deserializeObjectMapEntry(entries: Seq[proto_common.ObjectMapEntry]): Map[String, SQLMetric] =
    // Each metric comes back as the SQLMetric object that was serialized.
    entries.map(e => (e.getKey, deserializeObject[SQLMetric](e.getValue))).toMap

  def deserializeAliasIdentifier(identifier: proto.AliasIdentifier): AliasIdentifier =
    AliasIdentifier(fromOption(identifier.name), identifier.qualifier)

  def deserializeLateralSubquery(subquery: proto.LateralSubquery): LateralSubquery =
    // The subquery plan goes through deserializePlan and keeps its expression id.
    LateralSubquery(
      deserializePlan(fromOption(subquery.plan)),
      subquery.outerAttrs.map(deserializeExpr),
      deserializeExprId(fromOption(subquery.exprId)),
      subquery.joinCond.map(deserializeExpr))

  def serializeAliasFunc(aliasFunc: Expression => String): proto_common.JavaObject =
    serializeClosure(aliasFunc)

  def serializeMetadata(m: types.Metadata): common.Metadata =
    common.Metadata(jsonRepr = toOption(m.json))

  /**
   * Built from the server conf and consulted for every lambda read in deserializeShadeAnonObj.
   */
  private val securityManager = ProtoSerDeSecurityManager.fromConf(serverConf)

  /**
   * Per-instance state shared by both directions: live objects by uuid, uuid references per
   * serialized object, objects restored from a message, bytes waiting to be written into the
   * context, canonical RDD protos, rebuilt RDDs and their write order. Entries are only added by
   * this class, so an instance keeps them across calls.
   */
  class SerializationContext(
        val nonSerializableObjects: mutable.Map[String, Any] = mutable.Map(),
        val refs: mutable.Map[Any, JavaObject] = mutable.Map(),
        val deserializedObjects: mutable.Map[String, Any] = mutable.Map(),
        val serializedObjects: mutable.Map[String, SerializedObj] = mutable.Map(),
      val canonicalRDDProtos: mutable.Map[Int, proto.RDD] = mutable.Map(),
      val canonicalRDDs: mutable.Map[Int, org.apache.spark.rdd.RDD[_]] = mutable.Map(),
      val rddSerializationOrder: mutable.ArrayBuffer[Int] = mutable.ArrayBuffer()
  )

  /**
   * One context per serializer, so uuids mean something only to the instance that created or
   * restored them.
   */
  private val context = new SerializationContext()

  /**
   * The bytes plus the flag that tells deserializeObject whether to skip Java deserialization.
   */
  case class SerializedObj(bytes: Array[Byte], isObjInstanceOfByteArray: Boolean)

  /**
   * When true, unresolved functions are looked up in the catalog while serializing and after SQL
   * text is parsed; withResolveOperators changes it for a block.
   */
  private var resolveOperators = true

  /**
   * True until serializePlan or serializeRDD enters its nested block; decides whether
   * serializeObject inlines bytes or writes uuid references.
   */
  private var isTopLevel = true
}
