package org.apache.spark.sql.util

import java.util.Date

import scala.util.DynamicVariable

import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.plans.logical._
import org.apache.spark.sql.catalyst.plans.logical.common
import org.apache.spark.sql.types.{AbstractDataType, DataType}
import org.apache.spark.status.api.v1.{StageData, StageStatus}
import org.apache.spark.util.{CallSite, Utils}

object ProtoSerializer extends Logging {

  /**
   * Always wraps in Some, even for null, unlike Option(t), which would give None.
   */
  def toOption[T](t: T): Option[T] = Some(t)

  /**
   * Throws NoSuchElementException on None, so a missing required field fails at this point.
   */
  def fromOption[T](t: Option[T]): T = t.get

  /**
   * Throws ClassCastException when t is not a DataType.
   */
  def fromADT(t: AbstractDataType): DataType = t.asInstanceOf[DataType]

  /**
   * Returns null instead of throwing when the class is not on the classpath, so every class val
   * below may be null and callers must check before use. Only ClassNotFoundException is caught;
   * other loading errors still propagate.
   */
  def getClassOrNull(name: String): Class[_] = try {
    Utils.classForName(name)
  } catch {
    case _: ClassNotFoundException =>
      logDebug(s"Class not found: $name")
      null
  }

  val CreateHiveTableAsSelectCommand: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.CreateHiveTableAsSelectCommand")
  val OptimizedCreateHiveTableAsSelectCommand: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.OptimizedCreateHiveTableAsSelectCommand")
  val InsertIntoHiveDirCommand: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.InsertIntoHiveDirCommand")
  val InsertIntoHiveTable: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.execution.InsertIntoHiveTable")

  val AvroDataToCatalyst: Class[_] =
    getClassOrNull("org.apache.spark.sql.avro.AvroDataToCatalyst")
  val CatalystDataToAvro: Class[_] =
    getClassOrNull("org.apache.spark.sql.avro.CatalystDataToAvro")

  val HiveGenericUDF: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveGenericUDF")
  val HiveSimpleUDF: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveSimpleUDF")
  val HiveGenericUDTF: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveGenericUDTF")
  val HiveUDAFFunction: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveUDAFFunction")

  val HiveFunctionWrapper: Class[_] =
    getClassOrNull("org.apache.spark.sql.hive.HiveShim$HiveFunctionWrapper")

  /**
   * Absent classes add null members here, and several nulls collapse into one, so this set can
   * have fewer than four elements.
   */
  val hiveUdfClasses: Set[Class[_]] =
    Set(HiveGenericUDF, HiveSimpleUDF, HiveGenericUDTF, HiveUDAFFunction)

  val RandomRDD: Class[_] =
    getClassOrNull("org.apache.spark.mllib.rdd.RandomRDD")
  val RandomVectorRDD: Class[_] =
    getClassOrNull("org.apache.spark.mllib.rdd.RandomVectorRDD")
  val RandomDataGenerator: Class[_] =
    getClassOrNull("org.apache.spark.mllib.random.RandomDataGenerator")
  val SlidingRDD: Class[_] =
    getClassOrNull("org.apache.spark.mllib.rdd.SlidingRDD")

  val EdgeRDDImpl: Class[_] =
    getClassOrNull("org.apache.spark.graphx.impl.EdgeRDDImpl")
  val VertexRDDImpl: Class[_] =
    getClassOrNull("org.apache.spark.graphx.impl.VertexRDDImpl")

  /**
   * Defaults to false. Scope changes with withValue apply only to the current thread and its
   * block.
   */
  val isDeserializing: DynamicVariable[Boolean] = new DynamicVariable(false)

  def serializeCallSite(callsite: CallSite): common.CallSite =
    common.CallSite(toOption(callsite.shortForm), toOption(callsite.longForm))

  def serializeStringMap(m: Map[String, String]): Seq[common.StringMapEntry] =
    // Keys always become Some, but a null value becomes None. deserializeStringMap turns that None
    // back into null.
    m.map { case (k, v) => common.StringMapEntry(toOption(k), Option(v)) }.toSeq

  def deserializeStringMap(entries: Seq[common.StringMapEntry]): Map[String, String] =
    // If a key repeats, the last entry wins.
    entries.map(e => (e.getKey, e.nullableValue.orNull)).toMap

  def serializeSerdeInfo(serde: SerdeInfo): common.SerdeInfo = common.SerdeInfo(
    serde.storedAs,
    serde.formatClasses.map(_.input),
    serde.formatClasses.map(_.output),
    serde.serde,
    serializeStringMap(serde.serdeProperties))

  def deserializeSerdeInfo(serde: common.SerdeInfo): SerdeInfo = {
    // Only inputFormat decides whether format classes exist. If inputFormat is set but
    // outputFormat is empty, the .get below throws.
    val formatCls = if (serde.inputFormat.isEmpty) None
      else Some(FormatClasses(serde.inputFormat.get, serde.outputFormat.get))
    SerdeInfo(
      serde.fileFormat,
      formatCls,
      serde.serde,
      deserializeStringMap(serde.serdeProperties))
  }

  def serializeStringLongMap(m: Map[String, Long]): Seq[common.StringLongMapEntry] =
    m.map { case (k, v) => common.StringLongMapEntry(toOption(k), toOption(v)) }.toSeq

  def deserializeStringLongMap(entries: Seq[common.StringLongMapEntry]): Map[String, Long] =
    entries.map(e => (e.getKey, e.getValue)).toMap

  def deserializeStageData(stage: requests.StageData): StageData =
    // Only the ID, task counts and submission time are read from the request. Status is always
    // ACTIVE, and every other field gets -1, empty or None. Missing stageId or task counts throw
    // in fromOption.
    new StageData(
      status = StageStatus.ACTIVE,
      stageId = fromOption(stage.stageId),
      attemptId = -1,
      numTasks = fromOption(stage.numTasks),
      numActiveTasks = fromOption(stage.numActiveTasks),
      numCompleteTasks = fromOption(stage.numCompletedTasks),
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
      executorMetricsDistributions = None)

  /**
   * SparkSession.active throws when no session is active.
   */
  def newInstance(): ProtoSerializer =
    new ProtoSerializer(SparkSession.active, None)

  def forClient(client: RemoteRDDClient): ProtoSerializer =
    new ProtoSerializer(SparkSession.active, Some(client))
}
