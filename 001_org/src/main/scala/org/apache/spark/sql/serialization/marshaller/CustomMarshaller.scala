package org.apache.spark.sql.serialization.marshaller

import org.apache.spark.sql.catalyst.catalog.CatalogColumnStat
import org.apache.spark.sql.catalyst.plans.logical.Histogram
import org.apache.spark.sql.serialization.protobuf

/**
 * Writes the objects of one Scala type as a protobuf type, and reads them back, for the types a
 * [[CustomizedMapping]] names.
 */
abstract class CustomMarshaller {
  def toProtobufAny(obj: Any): Any
  def fromProtobufAny(proto: Any): Any
}

/** A [[CustomMarshaller]] from `S` to `P`. */
abstract class TypedCustomMarshaller[S, P] extends CustomMarshaller {
  def toProtobuf(obj: S): P
  def fromProtobuf(proto: P): S

  override def toProtobufAny(obj: Any): Any = toProtobuf(obj.asInstanceOf[S])
  override def fromProtobufAny(proto: Any): Any = fromProtobuf(proto.asInstanceOf[P])
}

/**
 * The column statistics of a table, by column name, as the entries of a repeated field (each
 * entry written through its own mapping).
 */
class ColumnStatMapMarshaller
  extends TypedCustomMarshaller[Map[String, CatalogColumnStat],
    Seq[protobuf.CatalogStatistics.MapEntry]] {

  override def toProtobuf(
      colStats: Map[String, CatalogColumnStat]): Seq[protobuf.CatalogStatistics.MapEntry] =
    colStats.toSeq.sortBy(_._1).map { case (column, stat) =>
      Marshaller.toProtobuf[MapEntry, protobuf.CatalogStatistics.MapEntry](MapEntry(column, stat))
    }

  override def fromProtobuf(
      entries: Seq[protobuf.CatalogStatistics.MapEntry]): Map[String, CatalogColumnStat] =
    entries.map { entry =>
      val read = Marshaller.fromProtobuf[protobuf.CatalogStatistics.MapEntry, MapEntry](entry)
      read.key -> read.value
    }.toMap

  private type MapEntry = com.nortevik.sql.util.SchemaExport.CatalogColumnStatMapEntry
  private val MapEntry = com.nortevik.sql.util.SchemaExport.CatalogColumnStatMapEntry
}

/**
 * What is not exported yet (a histogram): written as an empty TODO message, read back as null.
 */
class TodoMarshaller extends TypedCustomMarshaller[Histogram, protobuf.TODO] {
  override def toProtobuf(histogram: Histogram): protobuf.TODO = protobuf.TODO.getDefaultInstance
  override def fromProtobuf(proto: protobuf.TODO): Histogram = null
}

/**
 * The statistics of a column: counts of any size as decimal strings, and the histogram through
 * [[TodoMarshaller]] (not exported yet, so it reads back as None).
 */
class CatalogColumnStatMarshaller
  extends TypedCustomMarshaller[CatalogColumnStat, protobuf.CatalogColumnStat] {

  override def toProtobuf(stat: CatalogColumnStat): protobuf.CatalogColumnStat = {
    val builder = protobuf.CatalogColumnStat.newBuilder().setVersion(stat.version)
    stat.distinctCount.foreach(c => builder.setDistinctCount(c.toString))
    stat.min.foreach(builder.setMin)
    stat.max.foreach(builder.setMax)
    stat.nullCount.foreach(c => builder.setNullCount(c.toString))
    stat.avgLen.foreach(builder.setAvgLen)
    stat.maxLen.foreach(builder.setMaxLen)
    stat.histogram.foreach { h =>
      builder.setHistogram(Marshaller.toProtobuf[Histogram, protobuf.TODO](h))
    }
    builder.build()
  }

  override def fromProtobuf(proto: protobuf.CatalogColumnStat): CatalogColumnStat =
    CatalogColumnStat(
      distinctCount = Some(proto).filter(_.hasDistinctCount).map(p => BigInt(p.getDistinctCount)),
      min = Some(proto).filter(_.hasMin).map(_.getMin),
      max = Some(proto).filter(_.hasMax).map(_.getMax),
      nullCount = Some(proto).filter(_.hasNullCount).map(p => BigInt(p.getNullCount)),
      avgLen = Some(proto).filter(_.hasAvgLen).map(_.getAvgLen),
      maxLen = Some(proto).filter(_.hasMaxLen).map(_.getMaxLen),
      histogram = Some(proto).filter(_.hasHistogram)
        .flatMap(p => Option(Marshaller.fromProtobuf[protobuf.TODO, Histogram](p.getHistogram))),
      version = if (proto.hasVersion) proto.getVersion else CatalogColumnStat.VERSION)
}
