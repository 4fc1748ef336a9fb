package org.apache.spark.sql.util

import java.net.URI

import scala.collection.mutable

import com.nortevik.spark.util.UsageLogging
import org.apache.hadoop.fs.Path

import org.apache.spark.SparkConf
import org.apache.spark.internal.Logging
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.catalyst.plans.logical.{Histogram, HistogramBin}
import org.apache.spark.sql.catalyst.plans.logical.common.JavaObject
import org.apache.spark.util.Clock

object ProtoSerializer {
  /**
   * Delegates to the given serializer so the call uses that instance's state.
   */
  def anonfunDeserializeCatalogColStat3(
      serializer: ProtoSerializer,
      hist: org.apache.spark.sql.catalyst.plans.logical.proto.Histogram): Histogram = {
    serializer.deserializeHistogram(hist)
  }

  def anonfunDeserializeHistogram1(b: org.apache.spark.sql.catalyst.plans.logical.proto.HistogramBin): HistogramBin = {
    HistogramBin(b.getLo, b.getHi, b.getNdv)
  }

  case class RDDRef(rddId: Int)

  /**
   * Parsing through URI first means percent escapes in u are decoded, not escaped again as
   * Path(String) would do; a malformed string throws URISyntaxException.
   */
  def anonfunDeserializeFileStatus1(u: String): Path = new Path(new URI(u))

  def anonfunDeserializeExpressionEncoderOpt1(
      serializer: ProtoSerializer,
      inputEncoder:
      org.apache.spark.sql.catalyst.plans.logical.proto.ExpressionEncoder
      ): ExpressionEncoder[_] = {
    serializer.deserializeExpressionEncoder(inputEncoder)
  }
}

class ProtoSerializer(
    activeSession: SparkSession,
    client: Option[RemoteRDDClient] = ProtoSerializer.lessinitGreaterDefault2,
    serverConf: SparkConf = ProtoSerializer.lessinitGreaterDefault3,
    clock: Clock = ProtoSerializer.lessinitGreaterDefault4
) extends UsageLogging with Logging {

  import org.apache.spark.sql.catalyst.plans.logical.proto

  private val securityManager = ProtoSerDeSecurityManager.fromConf(serverConf)

  /**
   * The refs map compares keys with equals and hashCode, so two equal objects share one JavaObject
   * entry.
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
   * There is one context per serializer, so its maps accumulate state across every call on this
   * instance.
   */
  private val context = new SerializationContext()

  case class SerializedObj(bytes: Array[Byte], isObjInstanceOfByteArray: Boolean)

  private var resolveOperators = true

  private var isTopLevel = true
}
