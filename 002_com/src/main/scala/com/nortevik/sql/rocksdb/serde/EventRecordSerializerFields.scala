/*
 * Encodes the attributes of an EventRecord with Kryo. The fields table pairs each attribute with a
 * one-byte tag, a type code and getter/setter functions. The case classes below turn those
 * accessors into readField and writeField functions, one class per wire type. On write, isDefined
 * is checked first, then writeField takes the value through get and emits only the payload, never
 * the tag or type byte. On read, readField decodes the payload from Input and stores it through
 * set, and every setter in the table wraps the value in Some, so every field that is read becomes
 * defined.
 */
package com.nortevik.sql.rocksdb.serde

import com.esotericsoftware.kryo.io.{Input, Output}

/**
 * Serialization for FileEvent
 *
 * event.eventTypeByte: Byte,                      -> field tag 0
 * event.eventTime,                                -> field tag 1
 * event.size.get,                                 -> field tag 2
 * event.sequencer.get,                            -> field tag 3
 * event.isIncrementalListing,                     -> field tag 4
 * event.discoveryTimeDelta,                       -> field tag 5
 * event.commitTimeDelta,                          -> field tag 6
 * event.deletionEndTimeDelta,                     -> field tag 7
 * event.isCorrupt.exists(x => x),                 -> field tag 8
 * event.isMissing.exists(x => x),                 -> field tag 9
 * event.permissionError.exists(x => x),           -> field tag 10
 * event.expectationFailed                         -> field tag 11
 *
 * To keep things simple, the name of each field is the same as the name
 * of the attribute in the record.
 */
trait EventRecordSerializerFields extends com.nortevik.sql.rocksdb.serde.EventRecordSerializerUtil {

  /* FIELDS SERIALIZATION SECTION */

  private[nortevik] val fields: Array[EventRecordField[_]] = Array(
    ByteEventRecordField(
      name = "eventTypeByte",
      tag = 0,
      isDefined = _.eventTypeByte.isDefined,
      alwaysKnown = true,
      get = _.eventTypeByte.get,
      set = (record, value) => record.eventTypeByte = Some(value)
    ),
    LongEventRecordField(
      name = "eventTime",
      tag = 1,
      isDefined = _.eventTime.isDefined,
      alwaysKnown = true,
      get = _.eventTime.get,
      set = (record, value) => record.eventTime = Some(value)
    ),
    LongEventRecordField(
      name = "size",
      tag = 2,
      isDefined = _.size.isDefined,
      alwaysKnown = true,
      get = _.size.get,
      set = (record, value) => record.size = Some(value)
    ),
    StringEventRecordField(
      name = "sequencer",
      tag = 3,
      isDefined = _.sequencer.isDefined,
      alwaysKnown = true,
      get = _.sequencer.get,
      set = (record, value) => record.sequencer = Some(value)
    ),
    BooleanEventRecordField(
      name = "isIncrementalListing",
      tag = 4,
      isDefined = _.isIncrementalListing.isDefined,
      alwaysKnown = true,
      get = _.isIncrementalListing.get,
      set = (record, value) => record.isIncrementalListing = Some(value)
    ),
    LongEventRecordField(
      name = "discoveryTimeDelta",
      tag = 5,
      isDefined = _.discoveryTimeDelta.isDefined,
      alwaysKnown = true,
      get = _.discoveryTimeDelta.get,
      set = (record, value) => record.discoveryTimeDelta = Some(value)
    ),
    LongEventRecordField(
      name = "commitTimeDelta",
      tag = 6,
      isDefined = _.commitTimeDelta.isDefined,
      alwaysKnown = true,
      get = _.commitTimeDelta.get,
      set = (record, value) => record.commitTimeDelta = Some(value)
    ),
    LongEventRecordField(
      name = "deletionEndTimeDelta",
      tag = 7,
      isDefined = _.deletionEndTimeDelta.isDefined,
      alwaysKnown = true,
      get = _.deletionEndTimeDelta.get,
      set = (record, value) => record.deletionEndTimeDelta = Some(value)
    ),
    NoneEventRecordField(
      name = "isCorrupt",
      tag = 8,
      isDefined = _.isCorrupt.exists(identity),
      alwaysKnown = true,
      set = (record, _) => record.isCorrupt = Some(true)
    ),
    NoneEventRecordField(
      name = "isMissing",
      tag = 9,
      isDefined = _.isMissing.exists(identity),
      alwaysKnown = true,
      set = (record, _) => record.isMissing = Some(true)
    ),
    NoneEventRecordField(
      name = "permissionError",
      tag = 10,
      isDefined = _.permissionError.exists(identity),
      alwaysKnown = true,
      set = (record, _) => record.permissionError = Some(true)
    ),
    StringEventRecordField(
      name = "expectationFailed",
      tag = 11,
      isDefined = _.expectationFailed.isDefined,
      alwaysKnown = true,
      get = _.expectationFailed.get,
      set = (record, value) => record.expectationFailed = Some(value)
    )
  )

  /**
   * Common shape of one serializable attribute. T is the in-memory type that get returns and set
   * accepts, and readField/writeField close over them, so a caller can loop over fields of mixed
   * types without knowing T.
   */
  private[nortevik] abstract class EventRecordField[T] {
    /**
     * Matches the EventRecord attribute name, as the header comment states. Neither readField nor
     * writeField uses it.
     */
    val name: String

    // identifier to uniquely identify the field
    val tag: Byte

    // type of the field value
    val typ: Byte

    // whether the field is set
    val isDefined: EventRecord => Boolean

    // when deserializing, whether the field is guaranteed to be defined
    val alwaysKnown: Boolean = false

    // deserialize the field: set the corresponding field in the record
    val readField: (EventRecord, Input) => Unit

    // serialize the field value
    val writeField: (EventRecord, Output) => Unit

    /**
     * Stores a decoded value into the record. The table's setters wrap it in Some, and the flag
     * fields store Some(true) whatever value they get.
     */
    val set: (EventRecord, T) => Unit
    /**
     * The table's getters call .get on an Option, so they must only run after isDefined returned
     * true; on None they throw NoSuchElementException.
     */
    val get: EventRecord => T
  }

  /**
   * Used for sequencer and expectationFailed; the string goes through Kryo's own string format
   * with no length prefix added here.
   */
  private[serde] case class StringEventRecordField(
       name: String,
       tag: Byte,
       isDefined: EventRecord => Boolean,
       override val alwaysKnown: Boolean = false,
       get: EventRecord => String,
       set: (EventRecord, String) => Unit)
    extends EventRecordField[String] {
    override val typ: Byte = FieldTypes.STRING_TYPE
    /**
     * Reads back exactly what writeString produced; the two must stay paired.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readString())
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeString(get(record))
  }

  /**
   * Used for eventTime, size and the three time deltas in the table.
   */
  private[serde] case class LongEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Long,
      set: (EventRecord, Long) => Unit) extends EventRecordField[Long] {
    override val typ: Byte = FieldTypes.LONG_TYPE
    /**
     * The optimizePositive flag must be true here as in writeField, or the varint bytes decode to
     * a different number.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readVarLong(true))
    /**
     * Variable-length encoding tuned for non-negative values: 100 fits in one byte, but a negative
     * value such as -1 takes the longest form; NegativeLongEventRecordField covers values that can
     * be negative.
     */
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeVarLong(get(record), true)
  }

  /**
   * Same layout as LongEventRecordField, but it suits longs that may be negative.
   */
  private[serde] case class NegativeLongEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Long,
       set: (EventRecord, Long) => Unit)
    extends EventRecordField[Long] {
    override val typ: Byte = FieldTypes.NEGATIVE_LONG_TYPE
    /**
     * Must use false like writeField; mixing the flags corrupts the value.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readVarLong(false))
    /**
     * optimizePositive = false zigzag-encodes the value, so small magnitudes of either sign stay
     * short: -3 maps to 5 and fits in one byte.
     */
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeVarLong(get(record), false)
  }

  private[serde] case class IntEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Int,
      set: (EventRecord, Int) => Unit) extends EventRecordField[Int] {
    override val typ: Byte = FieldTypes.INT_TYPE
    /**
     * Positive-optimized varint like the long field, so negative ints take the longest form.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readVarInt(true))
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeVarInt(get(record), true)
  }

  private[serde] case class DoubleEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Double,
      set: (EventRecord, Double) => Unit) extends EventRecordField[Double] {
    override val typ: Byte = FieldTypes.DOUBLE_TYPE
    /**
     * Fixed-width eight bytes with no varint compression, read back with readDouble.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readDouble())
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeDouble(get(record))
  }

  private[serde] case class BooleanEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Boolean,
      set: (EventRecord, Boolean) => Unit) extends EventRecordField[Boolean] {
    /**
     * No entry in the table uses this type; isIncrementalListing uses BooleanEventRecordField.
     */
    override val typ: Byte = FieldTypes.BOOLEAN_TYPE
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readBoolean())
    /**
     * Kryo stores a boolean as a single byte.
     */
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeBoolean(get(record))
  }

  private[serde] case class ByteEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Byte,
      set: (EventRecord, Byte) => Unit) extends EventRecordField[Byte] {
    override val typ: Byte = FieldTypes.BYTE_TYPE
    /**
     * One raw byte with no varint step; eventTypeByte in the table uses this.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, input) => set(record, input.readByte())
    override val writeField: (EventRecord, Output) => Unit =
      (record, output) => output.writeByte(get(record))
  }

  private[serde] case class ByteArrayEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Array[Byte],
      set: (EventRecord, Array[Byte]) => Unit) extends EventRecordField[Array[Byte]] {
    override val typ: Byte = FieldTypes.BYTE_ARRAY_TYPE

    /**
     * Layout is a length prefix followed by exactly that many bytes, so an empty array costs one
     * byte for the zero length and nothing else.
     */
    override val readField: (EventRecord, Input) => Unit = (record, input) => {
      val size = input.readVarInt(true)
      // Takes exactly size bytes, leaving the stream positioned at whatever follows this field.
      set(record, input.readBytes(size))
    }
    override val writeField: (EventRecord, Output) => Unit = (record, output) => {
      val bytes = get(record)
      // The length goes first as a positive-optimized varint so readField knows how many bytes to
      // take.
      output.writeVarInt(bytes.length, true)
      output.writeBytes(bytes)
    }
  }

  /**
   * Flag-only field whose presence alone carries the value. isCorrupt, isMissing and
   * permissionError use exists(identity), so None and Some(false) both count as not defined and
   * write nothing. Reading the tag always sets Some(true), so a false flag never appears after a
   * round trip.
   */
  private[serde] case class NoneEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      final override val get: EventRecord => Unit = _ => (),
      set: (EventRecord, Unit) => Unit) extends EventRecordField[Unit] {
    override val typ: Byte = FieldTypes.NONE_TYPE
    /**
     * Consumes no bytes from Input; the Unit argument only fills set's signature.
     */
    override val readField: (EventRecord, Input) => Unit =
      (record, _) => set(record, ())
    /**
     * Writes no payload at all.
     */
    override val writeField: (EventRecord, Output) => Unit = (_, _) => ()
  }

  private[serde] case class MultipleLongEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Array[Long],
      set: (EventRecord, Array[Long]) => Unit) extends EventRecordField[Array[Long]] {
    override val typ: Byte = FieldTypes.MULTIPLE_LONG_TYPE
    /**
     * Mirrors writeField: a positive-optimized count, then that many longs.
     */
    override val readField: (EventRecord, Input) => Unit = (record, input) => {
      val size = input.readVarInt(true)
      set(record, input.readLongs(size))
    }
    override val writeField: (EventRecord, Output) => Unit =  (record, output) => {
      val values = get(record)
      // values.size is the array length that readLongs in readField depends on to know how many
      // elements follow.
      output.writeVarInt(values.size, true)
      output.writeLongs(values)
    }
  }

  private[serde] case class MultipleDoubleEventRecordField(
      name: String,
      tag: Byte,
      isDefined: EventRecord => Boolean,
      override val alwaysKnown: Boolean = false,
      get: EventRecord => Array[Double],
      set: (EventRecord, Array[Double]) => Unit) extends EventRecordField[Array[Double]] {
    override val typ: Byte = FieldTypes.MULTIPLE_DOUBLE_TYPE
    /**
     * Mirrors writeField: a count, then that many doubles.
     */
    override val readField: (EventRecord, Input) => Unit = (record, input) => {
      val size = input.readVarInt(true)
      set(record, input.readDoubles(size))
    }
    override val writeField: (EventRecord, Output) => Unit = (record, output) => {
      val values = get(record)
      // The count goes first so readDoubles in readField knows how many values follow; an empty
      // array writes only the zero count.
      output.writeVarInt(values.size, true)
      output.writeDoubles(values)
    }
  }

}
