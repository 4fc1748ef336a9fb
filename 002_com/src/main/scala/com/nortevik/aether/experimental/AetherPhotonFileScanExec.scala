/*
 * Converts a protobuf description of a file scan into the input data for a native plan. The
 * partition bytes and the missing-file and corrupt-file flags are passed through unchanged. An
 * optional bad-files writer is restored from serialized bytes. When the message carries JSON scan
 * settings, a supplier of JSON readers is built from them. All parts are assembled into one
 * NativePlanInputData that holds a NativeScanInputData.
 */
package com.nortevik.aether.experimental

import java.util.function.Supplier

import scala.collection.JavaConverters._

import com.nortevik.photon.{NativeIOBrokerMetrics, NativeJsonReader, NativePlanInputData, NativeScanInputData, PhotonizedNodeBuilder}
import com.nortevik.photon.proto.PhotonFileScanInputData
import com.nortevik.sql.catalyst.BadFilesWriter
import com.nortevik.sql.io.RowIndexFilterProvider
import com.nortevik.sql.serialization.marshalling.MarshallingContextImpl
import com.nortevik.sql.serialization.protobuf.DataType
import org.apache.commons.lang3.SerializationUtils
import org.apache.hadoop.conf.Configuration

import org.apache.spark.sql.catalyst.json.JSONOptionsEdge.{JSONOptions, JSONOptionsInRead}
import org.apache.spark.sql.catalyst.util.DateTimeUtils
import org.apache.spark.sql.execution.datasources.{FileScanRDDEdge => FileScanRDD}
import org.apache.spark.sql.types.StructType

/**
 * Builds the native plan input data of file-based scans from their protobuf form.
 */
object AetherPhotonFileScanExec extends PhotonizedNodeBuilder {

  def inputDataFromProto(
      protoInputData: PhotonFileScanInputData,
      mshCtx: MarshallingContextImpl,
      hadoopConf: Configuration): NativePlanInputData = {
    // Wraps the bare struct message in a DataType message so that mshCtx can decode it, then casts
    // the result; a non-struct result would throw ClassCastException.
    def structTypeFromProto(
        structType: com.nortevik.sql.serialization.protobuf.StructType): StructType =
      mshCtx.fromProto(DataType.newBuilder().setStructType(structType).build()).asInstanceOf[StructType]

    val utcTimeZoneId = DateTimeUtils.TimeZoneUTC.getID
    val jsonReaderConstructor: Option[Supplier[NativeJsonReader]] = if (protoInputData.hasJsonScanInputData) {
      val jsonScanInputData = protoInputData.getJsonScanInputData
      // Only the date and timestamp formats come from the message, and parsing always uses UTC
      // rather than a session time zone.
      val jsonOptions = new JSONOptionsInRead(
        Map(
          JSONOptions.DATE_FORMAT -> jsonScanInputData.getJsonOptions.getDateFormat,
          JSONOptions.TIMESTAMP_FORMAT -> jsonScanInputData.getJsonOptions.getTimestampFormat
        ),
        utcTimeZoneId,
        ""
      )
      // Each get() builds a fresh reader and decodes both schemas again, because the decoding runs
      // inside the lambda.
      Some[Supplier[NativeJsonReader]](() => new NativeJsonReader(
        jsonOptions,
        structTypeFromProto(jsonScanInputData.getDataSchema),
        structTypeFromProto(jsonScanInputData.getRequiredSchema)))
    } else {
      None
    }

    val badFilesWriterOpt = if (protoInputData.hasBadFilesWriter) {
      // Uses Java deserialization, so malformed bytes make SerializationUtils throw and the whole
      // conversion fails.
      Some(SerializationUtils.deserialize[BadFilesWriter](protoInputData.getBadFilesWriter.toByteArray))
    } else {
      None
    }

    // The file-not-found hint ignores the path it is given, every metric slot is None, and no
    // row-index filters are supplied.
    new NativePlanInputData(
      protoInputData.getSparkPlanId,
      new NativeScanInputData(
        protoInputData.getFilePartitions.toByteArray,
        (_: String) => FileScanRDD.defaultFileNotFoundHint,
        new NativeIOBrokerMetrics(None, None, None, None, None, None, None),
        badFilesWriterOpt,
        protoInputData.getIgnoreMissingFiles,
        protoInputData.getIgnoreCorruptFiles,
        true,
        Map.empty[String, RowIndexFilterProvider].asJava,
        hadoopConf,
        jsonReaderConstructor)
    )
  }
}
