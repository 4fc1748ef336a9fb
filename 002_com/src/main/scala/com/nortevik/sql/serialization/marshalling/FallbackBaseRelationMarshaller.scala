package com.nortevik.sql.serialization.marshalling

import com.nortevik.sql.serialization.protobuf
import org.apache.spark.sql.execution.datasources.HadoopFsRelation
import org.apache.spark.sql.sources.BaseRelation
import org.apache.spark.sql.types.StructType

/**
 * Writes the relation of a scan as a placeholder, as FallbackBaseRelationSQLMarshaller does for
 * the flat form: its class name, a short description (the file format for file relations), its
 * file index if it has one, and its schema. It is read back as an UnknownBaseRelation.
 */
object FallbackBaseRelationMarshaller
  extends Marshaller[BaseRelation, protobuf.UnknownBaseRelation] {

  override def toProto(
      a: BaseRelation,
      ctx: MarshallingContext): protobuf.UnknownBaseRelation = {
    // The name and description are derived as for the flat form.
    val flat = FallbackBaseRelationSQLMarshaller.toSQLStruct(a)
    val location = a match {
      case h: HadoopFsRelation => Some(h.location)
      case ubr: UnknownBaseRelation => ubr.location
      case _ => None
    }
    val bld = protobuf.UnknownBaseRelation.newBuilder()
      .setName(ctx.toProto(flat.name, ctx.noRedactor))
      .setDesc(ctx.toProto(flat.desc, ctx.noRedactor))
      .setSchema(ctx.toProto(a.schema))
    location.foreach(l => bld.setFileIndex(FallbackFileIndexMarshaller.toProto(l, ctx)))
    bld.build()
  }

  override def fromProto(
      b: protobuf.UnknownBaseRelation,
      ctx: MarshallingContext): UnknownBaseRelation = {
    UnknownBaseRelation(
      ctx.fromProto(b.getName),
      ctx.fromProto(b.getDesc),
      when(b.hasFileIndex, FallbackFileIndexMarshaller.fromProto(b.getFileIndex, ctx)),
      ctx.fromProto(b.getSchema).asInstanceOf[StructType])
  }
}
