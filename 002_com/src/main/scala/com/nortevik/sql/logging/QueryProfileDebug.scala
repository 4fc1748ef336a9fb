/*
 * Converts the diagnostics recorded while logging a query profile (id, app and execution ids, byte
 * count, logging overhead in nanoseconds and an optional error) to and from its protobuf message,
 * and to and from Base64 text. toProto and fromProto map the same fields one by one in opposite
 * directions. The Base64 helpers each build a fresh marshalling context and wrap that conversion
 * with ProtoUtils.
 */
package com.nortevik.sql.logging

import java.util.UUID

import com.nortevik.sql.serialization.marshalling._
import com.google.protobuf.CodedInputStream

/** Debug information about logging the profile of a query execution. */
case class QueryProfileDebug(
    id: UUID,
    appId: String,
    executionId: String,
    numBytes: Long,
    loggingOverheadNs: Long,
    error: Option[String])

object QueryProfileDebug
    extends Marshaller[QueryProfileDebug, com.nortevik.sql.serialization.protobuf.QueryProfileDebug] {

  override def toProto(
      p: QueryProfileDebug,
      ctx: MarshallingContext): com.nortevik.sql.serialization.protobuf.QueryProfileDebug = {
    val bld = com.nortevik.sql.serialization.protobuf.QueryProfileDebug.newBuilder()
    bld.setId(UUIDMarshaller.toProto(p.id, ctx))
    bld.setAppId(ctx.toProto(p.appId, ctx.noRedactor))
    bld.setExecutionId(ctx.toProto(p.executionId, ctx.noRedactor))
    bld.setNumBytes(p.numBytes)
    bld.setLoggingOverheadNs(p.loggingOverheadNs)
    // A None error leaves the field unset, and fromProto checks hasError to turn that back into
    // None.
    p.error.foreach(err => bld.setError(ctx.toProto(err, ctx.noRedactor)))
    bld.build()
  }

  override def fromProto(
      p: com.nortevik.sql.serialization.protobuf.QueryProfileDebug,
      ctx: MarshallingContext): QueryProfileDebug = {
    QueryProfileDebug(
      UUIDMarshaller.fromProto(p.getId, ctx),
      ctx.fromProto(p.getAppId),
      ctx.fromProto(p.getExecutionId),
      p.getNumBytes,
      p.getLoggingOverheadNs,
      if (p.hasError) {
        Some(ctx.fromProto(p.getError))
      } else {
        None
      }
    )
  }

  /** Serialize to Base64 encoded protobuf */
  def toProtoBase64(p: QueryProfileDebug): String = {
    // The same context flags as in fromProtoBase64, so both directions use matching settings.
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = true)
    ProtoUtils.toBase64(QueryProfileDebug.toProto(p, ctx))
  }

  /** Parse from Base64 encoded protobuf */
  def fromProtoBase64(a: String): QueryProfileDebug = {
    val ctx = new MarshallingContextImpl(shouldCompressPlans = true, shouldLogLiterals = true)
    QueryProfileDebug.fromProto(
      ProtoUtils.fromBase64(
        a,
        com.nortevik.sql.serialization.protobuf.QueryProfileDebug.parseFrom(_: CodedInputStream)),
      ctx
    )
  }

}
