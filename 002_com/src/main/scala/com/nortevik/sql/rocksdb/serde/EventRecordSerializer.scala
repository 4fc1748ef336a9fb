package com.nortevik.sql.rocksdb.serde

import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.streaming.StructuredStreamingIdAwareLogging
import com.esotericsoftware.kryo.{Kryo, KryoException, Serializer}
import com.esotericsoftware.kryo.io.{Input, Output}

import org.apache.spark.network.util.ByteUnit
import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.SparkSession

object EventRecordSerializer extends EventRecordSerializerFields {
  private[nortevik] val tagMap: Map[Byte, EventRecordField[_]] =
    fields.map(f => (f.tag, f)).toMap
  // Covers all possible tags, but O(1) lookup time!
  private val tagMapRaw: Array[EventRecordField[_]] = {
    (0 to Byte.MaxValue).map { i =>
      tagMap.getOrElse(i.toByte, null)
    }.toArray
  }
}

trait EventRecordSerializerUtil {
  import Constants._

  protected def serializer: Serializer[EventRecord] = new EventRecordSerializer

  /**
   * Kryo, Input and Output keep mutable state, so each thread gets its own. With registration
   * required, only EventRecord can be written or read.
   */
  protected lazy val kryoPool: ThreadLocal[Kryo] = ThreadLocal.withInitial { () =>
    val k = new Kryo()
    k.setReferences(false)
    k.register(classOf[EventRecord], serializer)
    k.setRegistrationRequired(true)
    k
  }

  private val runtimeConfig = SparkSession.getActiveSession.map(_.conf)

  /**
   * KiB to KiB leaves the number unchanged, so the setting is used directly as a byte count. The
   * default 1048576 gives a 1 MiB buffer per thread.
   */
  private val bufferSizeBytes = ByteUnit.KiB.toKiB(runtimeConfig
    .map(_.get(DatabricksSQLConf.ROCKS_DB_OPTIMIZED_SERIALIZATION_BUFFER_SIZE))
    .getOrElse(1048576L)).toInt

  // Pool input so that we don't need to re-allocate the 1MB buffers per fileEvent.
  private val inputPool: ThreadLocal[Input] = ThreadLocal.withInitial { () =>
    new Input(bufferSizeBytes)
  }

  // Pool output so that we don't need to re-allocate the 1MB buffers per fileEvent.
  private val outputPool: ThreadLocal[Output] = ThreadLocal.withInitial { () =>
    // The buffer never grows past this size, so a record that does not fit raises a KryoException,
    // which serialize wraps.
    new Output(bufferSizeBytes)
  }

  private def kryo: Kryo = kryoPool.get()
  private def input: Input = inputPool.get()
  private def output: Output = outputPool.get()

  def serialize(record: EventRecord): Array[Byte] = {
    output.clear()
    try {
      kryo.writeObject(output, record)
    } catch {
      case ke: KryoException =>
        throw new EventRecordSerializationException(s"Failed to serialize entry: $record", ke)
    }
    // toBytes copies the bytes up to the current position, so the caller keeps its data when the
    // pooled buffer is cleared for the next record.
    output.toBytes
  }

  private[sql] def deserializeRecord(value: Array[Byte]): EventRecord = {
    input.setBuffer(value)
    try {
      kryo.readObject(input, classOf[EventRecord])
    } catch {
      case ke: KryoException =>
        throw new EventRecordSerializationException(
          s"Failed to deserialize entry: ${value.mkString(", ")}",
          ke
        )
    }
  }

  private[sql] def deserialize(value: Array[Byte]): Option[EventRecord] = {
    // An empty array has no version byte and takes the logging branch, returning None.
    value.headOption match {
      case Some(VERSION_BYTE_KRYO_CUSTOM) =>
        Some(deserializeRecord(value))
      case Some(VERSION_BYTE_JSON) =>
        FileEvent.deserializeEventFromJson(value).map(EventRecord(_))
      case versionOpt =>
        // If we have a different version or no version, just ignore these entries.
        EventRecord.logInfo(s"Cannot read serialization with version: $versionOpt. If this was a " +
          s"critical event, the Auto Loader protocol version should have been advanced and this " +
          s"job should not have started.")
        None
    }
  }

  /** Use this API for all FileEvent reads from RocksDB. */
  def deserialize(key: Array[Byte], value: Array[Byte]): (String, Option[FileEvent]) = {
    val keyResult = FileEvent.deserializeKey(key)
    // Unlike the one-argument deserialize, any value without the Kryo-Custom byte, even an empty
    // one, is parsed as JSON.
    val valueResult = value.headOption match {
      case Some(VERSION_BYTE_KRYO_CUSTOM) =>
        deserializeRecord(value).toEvent(keyResult)
      case _ =>
        FileEvent.deserializeEventFromJson(value)
    }
    (keyResult, valueResult)
  }
}

class EventRecordSerializer
  extends Serializer[EventRecord]
  with StructuredStreamingIdAwareLogging {
  import EventRecordSerializer._
  import FieldTypes._
  import Constants._

  // Returns whether a bitmask was written. Without one, every defined field carries its own tag.
  private [nortevik] def writeHeader(output: Output, record: EventRecord): Boolean = {
    // We only write headers for full records. PartialRecords are an edge case and will never
    // apply to a huge amount of entries, so we won't bother optimizing that path.
    if (!record.partialRecord) {
      // Always start with a "Kryo-Custom" tag. This makes sure we can add versions or completely
      // switch serializers in the future.
      output.writeByte(VERSION_BYTE_KRYO_CUSTOM)

      // Bitmask records only work for fields that are always set, regardless of version.
      var bitmask: Long = 0
      // Known fields go into the bitmask here, but write emits their values in `fields` order.
      // readBitmask reads them from the lowest tag up, so `fields` must list them in ascending tag
      // order.
      fields.foreach { field =>
        // Because we know which fields are always defined, we can serialize these fields without
        // putting their tag in the serialization stream. Note that their type is also already
        // known by the serialization version.
        // Note: We could do version-less serialization by always putting the alwaysDefined fields
        // in the bitmask. However, we'd need a new serialization entry for those, which also
        // must contain the length of the bitmask. This complicates deserialization, so we limit
        // the use of bitmasks to buckets very clearly defined by the serialization version here.
        if (field.alwaysKnown && field.isDefined(record)) {
          // The Bitmask can only cover `BITMASK_MAX_TAG` entries.
          // If we ever get anywhere close to that, it should be easy to create a bit extension.
          if (field.tag > BITMASK_MAX_TAG) {
            throw new EventRecordSerializationException("Known field is too large for bitmask!")
          }
          // Bit n marks tag n. For example, known tags 0 and 3 give 0b1001 = 9.
          bitmask = bitmask | (1 << field.tag.toLong)
        }
      }
      output.writeVarLong(bitmask, true)
      true
    } else {
      false
    }
  }

  private [nortevik] def fields = EventRecordSerializer.fields

  override def write(kryo: Kryo, output: Output, record: EventRecord): Unit = {
    val knownFieldsInBitmask = writeHeader(output, record)
    // Iterate over all fields to populate the new data.
    fields.foreach { field =>
      if (field.isDefined(record)) {
        // We don't have to write the tag if it alwaysKnown and the bitmask is on.
        if (!field.alwaysKnown || !knownFieldsInBitmask) {
          output.writeByte(field.tag)
        }
        // If a field is not alwaysKnown, we don't know what type it should have. Write the type.
        if (!field.alwaysKnown) {
          output.writeByte(field.typ)
        }
        field.writeField(record, output)
      }
    }
  }

  private [nortevik] def readBitmask(input: Input, record: EventRecord): Unit = {
    // A header byte at the very end of the input yields no bitmask and no known fields.
    if (input.available() != 0) {
      var bitmask = input.readVarLong(true)
      // We fill in the always known values based on the deserialized bitmask.
      var bitmaskOffset: Byte = 0
      while (bitmask > 0) {
        if ((bitmask & 1) != 0) {
          val field = tagMapRaw(bitmaskOffset)
          if (field == null) {
            throw new IllegalStateException(s"Unknown offset in bitmap: $bitmaskOffset!" +
              s" Bitmasks should only contain fields with a known type.")
          }
          field.readField(record, input)
        }
        bitmask = bitmask >>> 1
        bitmaskOffset = (bitmaskOffset + 1).toByte
      }
    }
  }

  // TODO: we should make Kryo not require a default constructor for classes. This affects this
  // entire class (i.e. no constructor args and we have to instantiate classes with setters) and
  // FileEvent.
  override def read(kryo: Kryo, input: Input, typ: Class[EventRecord]): EventRecord = {
    val record = new EventRecord()
    while (input.available() != 0) {
      val tag = input.readByte()
      // The version byte and the delimiter are matched before field tags, so no field may use
      // either value as its tag.
      tag match {
        case VERSION_BYTE_KRYO_CUSTOM =>
          readBitmask(input, record)
        case RESERVED_TAG_DELIMITER =>
          // Old byte used to be a version-specific delimiter. Ignore and continue.
        case tag =>
          // Non-bitmask tags (or any tag for versions before)
          val field = tagMapRaw(tag)
          if (field == null) {
            // Field is unknown, skip over the contents.
            val fieldType = input.readByte()
            // Only these types can be skipped. Any other type byte fails with a MatchError,
            // because the length of the value is unknown.
            fieldType match {
              case LONG_TYPE =>
                input.readVarLong(true)
              case NEGATIVE_LONG_TYPE =>
                input.readVarLong(false)
              case INT_TYPE =>
                input.readVarInt(true)
              case DOUBLE_TYPE =>
                input.readDouble()
              case STRING_TYPE =>
                input.readString()
              case BOOLEAN_TYPE =>
                input.readBoolean()
              case BYTE_TYPE =>
                input.readByte()
              case NONE_TYPE =>
                // nothing to do
              case BYTE_ARRAY_TYPE =>
                val size = input.readVarInt(true)
                input.readBytes(size)
              case MULTIPLE_LONG_TYPE =>
                val size = input.readVarInt(true)
                input.readLongs(size)
              case MULTIPLE_DOUBLE_TYPE =>
                val size = input.readVarInt(true)
                input.readDoubles(size)
            }
          } else {
            if (!field.alwaysKnown) {
              // Discard the field type. We know it from the field.
              input.readByte()
            }
            field.readField(record, input)
          }
      }
    }
    record
  }
}
