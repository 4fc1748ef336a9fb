package org.apache.spark.sql.util

import java.io.ByteArrayOutputStream
import java.sql.SQLException
import java.util.UUID

import scala.util.control.NonFatal

import com.nortevik.service.SparkServiceClassSync
import com.nortevik.spark.DatabricksSparkConf.PythonSecurity.ENABLE_PROCESS_ISOLATION
import com.nortevik.spark.util.{SparkClientContext, UsageLogging}
import com.nortevik.sql.DatabricksSQLConf._
import com.google.protobuf.ByteString
import org.apache.commons.lang3.exception.ExceptionUtils

import org.apache.hadoop.fs.FileStatus

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.analysis._
import org.apache.spark.sql.catalyst.catalog.{BucketSpec, CatalogColumnStat, CatalogDatabase, CatalogStatistics, CatalogStorageFormat}
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.expressions.AttributeMap
import org.apache.spark.sql.catalyst.plans.logical.{CTERelationDef, ColumnStat, Histogram, LogicalPlan, Statistics}
import org.apache.spark.sql.catalyst.plans.logical
import org.apache.spark.sql.catalyst.plans.logical.proto
import org.apache.spark.sql.catalyst.plans.logical.requests.JavaException
import org.apache.spark.sql.catalyst.plans.logical.{common => proto_common}
import org.apache.spark.sql.execution.metric.SQLMetric
import org.apache.spark.util.ClosureCleaner

/**
 * A serializer to serialize unresolved and resolved logical plans to protobuf-based format.
 *
 * A serializer to serialize Expressions, LogicalPlans, DataTypes and other information
 * to protobuf format.
 */
class ProtoSerializer
  extends UsageLogging with Logging {
  import ProtoSerializer._

  def serializeV2PartitionSpec(spec: PartitionSpec): proto_common.PartitionSpec = {
    // Only resolved and unresolved specs are handled. Any other subtype throws MatchError, and the
    // same holds for the field name and position matches below.
    spec match {
      case rps: ResolvedPartitionSpec =>
        // The single partition ident is wrapped in a one-element array, because
        // serializeInternalRows takes a batch.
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

  def serializeCatalogDatabase(db: CatalogDatabase): proto.CatalogDatabase = {
    db match {
      case CatalogDatabase(name, description, location, properties, catalogName) =>
        proto.CatalogDatabase(
          name = toOption(name),
          description = toOption(description),
          locationUri = toOption(location.toString),
          properties = serializeStringMap(properties),
          catalogName = catalogName)
    }
  }

  def serializeStorage(storage: CatalogStorageFormat): proto.CatalogStorageFormat = {
    storage match {
      case CatalogStorageFormat(locationUri, inputFormat, outputFormat, serde, compressed,
        properties) =>
        proto.CatalogStorageFormat(
          locationUri = locationUri.map(anonfunSerializeStorage1),
          inputFormat = inputFormat, outputFormat = outputFormat, serde = serde,
          compressed = toOption(compressed),
          properties = serializeStringMap(properties))
    }
  }

  def serializeStatistics(stats: Statistics): proto.Statistics = {
    stats match {
      case Statistics(sizeInBytes, rowCount, attributeStats) =>
        proto.Statistics(
          sizeInBytes = toOption(sizeInBytes.toString()),
          rowCount = rowCount.map(anonfunSerializeStatistics1),
          attributeStats = serializeAttributeStats(attributeStats))
    }
  }

  def serializeAttributeStats(attributeStats: AttributeMap[ColumnStat]): Seq[proto.StatEntry] = {
    // Output order follows the map's iteration order, not any column order. The same applies to
    // the other map-to-Seq helpers.
    attributeStats.map {
      entry => anonfunSerializeAttributeStats1(entry)
    }.toSeq
  }

  def serializeStatistics(stats: CatalogStatistics): proto.CatalogStatistics = {
    stats match {
      case CatalogStatistics(sizeInBytes, rowCount, colStats) =>
        proto.CatalogStatistics(
          sizeInBytes = toOption(sizeInBytes.toString()),
          rowCount = rowCount.map(anonfunSerializeStatistics2),
          colStats = serializeCatalogColStats(colStats))
    }
  }

  def serializeColStats(colStats: Map[String, ColumnStat]): Seq[proto.ColumnStatEntry] = {
    colStats.map(entry =>
      anonfunSerializeColStats1(entry)).toSeq
  }

  def serializeColStat(colStat: ColumnStat): proto.ColumnStat = {
    proto.ColumnStat(
      distinctCount = colStat.distinctCount.map(anonfunSerializeColStat1),
      min = colStat.min.map { value: Any => serializeObject(value) },
      max = colStat.max.map { value: Any => serializeObject(value) },
      nullCount = colStat.nullCount.map(anonfunSerializeColStat4),
      avgLen = colStat.avgLen, maxLen = colStat.maxLen,
      histogram = colStat.histogram.map(anonfunSerializeColStat5),
      version = toOption(colStat.version))
  }

  def serializeCatalogColStats(
      colStats: Map[String, CatalogColumnStat]): Seq[proto.CatalogColumnStatEntry] = {
    colStats.map(entry =>
      anonfunSerializeCatalogColStats1(entry)).toSeq
  }

  def serializeCatalogColStat(colStat: CatalogColumnStat): proto.CatalogColumnStat = {
    proto.CatalogColumnStat(
      distinctCount = colStat.distinctCount.map(anonfunSerializeCatalogColStat1),
      min = colStat.min, max = colStat.max,
      nullCount = colStat.nullCount.map(anonfunSerializeCatalogColStat2),
      avgLen = colStat.avgLen, maxLen = colStat.maxLen,
      histogram = colStat.histogram.map(anonfunSerializeCatalogColStat3),
      version = toOption(colStat.version))
  }

  def serializeHistogram(hist: Histogram): proto.Histogram = {
    proto.Histogram(height = Some(hist.height),
       bins = hist.bins.map(anonfunSerializeHistogram1))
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
      // The closure is cleaned in place, so cleaning has to happen before serializeObject reads
      // it.
      ClosureCleaner.clean(func)
      serializeObject(func)
    }
  }

  private[sql] def serializeByteArrayRef(bytes: Array[Byte]): proto_common.JavaObject = {
    // Forces the byte-array flag to true, whatever the runtime check would give.
    serializeObject(bytes, isInstanceOfByteArray = true)
  }

  def serializeObject(obj: Any): proto_common.JavaObject = {
    // A null obj is not an Array[Byte], so it is flagged as not a byte array.
    serializeObject(obj, obj.isInstanceOf[Array[Byte]])
  }

  /**
   * checkHasUdfPermission runs before either branch, so top-level and nested objects need the same
   * permission.
   */
  def serializeObject(obj: Any, isInstanceOfByteArray: Boolean): proto_common.JavaObject = {
    checkHasUdfPermission()
    // A top-level object carries its bytes inline. A nested object becomes a UUID reference, and
    // its bytes go once into context.serializedObjects.
    if (isTopLevel) {
      // top level object
      proto_common.JavaObject(isByteArray = toOption(isInstanceOfByteArray))
        .withData(
          ByteString.copyFrom(getBytes1(isInstanceOfByteArray, obj)))
    } else {
      // An object already in context.refs reuses its earlier reference, so repeated objects are
      // stored once. Only the first occurrence gets a fresh UUID and has its bytes computed.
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

  def serializeObjectMapEntry(m: Map[String, SQLMetric]): Seq[proto_common.ObjectMapEntry] = {
    m.map { entry =>
      anonfunSerializeObjectMapEntry1(entry)
    }.toSeq
  }

  private[sql] def serializeShadeAnonObj[T](o: T): Array[Byte] = {
    val processIsolation = serverConf.get(ENABLE_PROCESS_ISOLATION)
    val bos = new ByteArrayOutputStream()
    val oos = new SparkServiceObjectOutputStream(activeSession, bos, processIsolation, SparkServiceClassSync)
    oos.writeObject(o)
    // The stream is closed before the buffer is read, so buffered object data is flushed into bos.
    oos.close()
    bos.toByteArray
  }

  private[sql] def serializeException(ex: Throwable): JavaException = {
    val stringRepr: JavaException = JavaException().withExceptionString(
      ExceptionUtils.getStackTrace(ex)
    )
    // The stack-trace string is built first, so there is always a usable result. If the exception
    // object itself cannot be serialized, only the string is returned.
    try {
      stringRepr.withExceptionObject(serializeObject(ex))
    } catch {
      case NonFatal(e2) =>
        logWarning("Could not fully serialize exception", e2)
        ex match {
          // SQLExceptions that fail to serialize are also recorded as an unsupported operation on
          // the client context. Other types are only logged.
          case ex: SQLException =>
            SparkClientContext.encounteredUnsupportedOperation.set("sql exception not serializable")
          case _ => // Do nothing.
        }
        stringRepr
    }
  }

  def serializeExpressionEncoder[T](encoder: ExpressionEncoder[T]): proto.ExpressionEncoder = {
    proto.ExpressionEncoder(objSerializer = toOption(serializeExpr(encoder.objSerializer)),
      objDeserializer = toOption(serializeExpr(encoder.objDeserializer)),
      clsTag = toOption(serializeClassTag(encoder.clsTag)))
  }

  def serializeExpressionEncoderOpt(encoderOpt: Option[ExpressionEncoder[_]]):
      proto.ExpressionEncoderOpt = {
    proto.ExpressionEncoderOpt(
      encoderOpt.map(encoder => anonfunSerializeExpressionEncoderOpt1(encoder)))
  }

  def serializeFileStatus(status: FileStatus): logical.requests.FileStatus = {
    logical.requests.FileStatus(length = Some(status.getLen),
      isDir = Some(status.isDirectory),
      blockReplication = Some(status.getReplication.toInt),
      blockSize = Some(status.getBlockSize),
      modificationTime = Some(status.getModificationTime),
      path = Option(status.getPath).map(anonfunSerializeFileStatus1))
  }

  def serializeCteRelationDef(cteDef: CTERelationDef): proto.CteRelationDef = {
    proto.CteRelationDef(
      child = toOption(serializePlan(cteDef.child)),
      id = toOption(cteDef.id)
    )
  }

  /**
   * The serialization context is applied first so that whatever it registers exists before
   * deserializePlan0 reads the plan body. The cache id is then copied onto the rebuilt plan.
   */
  def deserializePlan(plan: proto.LogicalPlan): LogicalPlan = {
    plan.serializationContext.foreach { ctx =>
      anonfunDeserializePlan1(ctx)
    }
    deserializePlan0(plan).setCacheId(plan.cacheId)
  }
}
