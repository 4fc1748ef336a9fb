/*
 * Turns a Spark ColumnarBatch into one flat byte array and back, so batches can travel through
 * Java serialization. The companion's encode walks each column depth-first and writes, for every
 * vector, a type-specific payload, then one null byte per row and a 4-byte null count. Nested
 * structs, arrays and maps recurse with a path of child ordinals that keys running child offsets
 * in an EncoderState. A SerializableColumnarBatch holds the bytes either on-heap or in native
 * memory, and decodeInto must read fields in exactly the order encode wrote them.
 */
package com.nortevik.photon

import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import scala.collection.mutable.ArrayBuffer
import scala.collection.mutable.{HashMap => MutableHashMap, Map => MutableMap}

import org.apache.spark.TaskContext
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVector
import org.apache.spark.sql.execution.vectorized.OffHeapColumnVectorEdgeImplicits._
import org.apache.spark.sql.types._
import org.apache.spark.sql.vectorized.ColumnarArrayEdge._
import org.apache.spark.sql.vectorized.ColumnarBatch
import org.apache.spark.unsafe.Platform
import org.apache.spark.util.KnownSizeEstimationEdge.KnownSizeEstimation
import org.apache.spark.util.{UtilsEdge => Utils}

/**
 * A serializable wrapper for ColumnarBatches.
 */
@SerialVersionUID(0L)
case class SerializableColumnarBatch(
    var serializedBytes: Array[Byte],
    numRows: Int,
    var nativeMemory: Long = 0L,
    var nativeMemorySize: Int = 0,
    forceUseOffHeap: Boolean = false)
  extends Serializable with KnownSizeEstimation with AutoCloseable {

  // Exactly one representation is live: a non-zero nativeMemory means the bytes sit off-heap and
  // serializedBytes must be null; a zero address means the on-heap array carries the data.
  if (nativeMemory != 0L) {
    require(serializedBytes == null,
      "Can only specify one of serializedBytes or nativeMemory.")
  } else {
    require(serializedBytes != null,
      "serializedBytes must be non-NULL if nativeMemory is 0.")
  }

  /**
   * Reports the size of whichever representation is live, native byte count or array length, so
   * callers estimating memory see the same number either way.
   */
  override def estimatedSize: Long = {
    if (nativeMemory != 0L) {
      nativeMemorySize
    } else {
      serializedBytes.length
    }
  }

  /**
   * After the default fields are read, a non-empty payload is moved to native memory when
   * forceUseOffHeap is set or the object is deserialized inside a running task (TaskContext.get()
   * is non-null). The on-heap array is then dropped so the constructor's one-representation rule
   * still holds. Empty payloads stay on-heap.
   */
  private def readObject(in: ObjectInputStream): Unit = Utils.tryOrIOException {
    in.defaultReadObject()
    if (serializedBytes.nonEmpty && (forceUseOffHeap || TaskContext.get() != null)) {
      nativeMemory = Platform.allocateMemory(serializedBytes.length)
      nativeMemorySize = serializedBytes.length
      Platform.copyMemory(
        serializedBytes, Platform.BYTE_ARRAY_OFFSET,
        null, nativeMemory,
        serializedBytes.length)
      serializedBytes = null
    }
  }

  /**
   * Default serialization only writes serializedBytes, so native data is first copied into a byte
   * array and the native fields zeroed; the receiver therefore always gets the on-heap form and
   * decides for itself in readObject whether to go off-heap.
   */
  private def writeObject(out: ObjectOutputStream): Unit = Utils.tryOrIOException {
    // Write an on-heap copy of the data, then restore the previous state.
    val (previousSerializedBytes, previousNativeMemory, previousMemorySize) =
      (serializedBytes, nativeMemory, nativeMemorySize)
    serializedBytes = asOnHeap()
    nativeMemory = 0L
    nativeMemorySize = 0
    out.defaultWriteObject()
    // Restoring the saved fields keeps this object's own native block owned and usable; without
    // this the address would be lost and the block never freed.
    serializedBytes = previousSerializedBytes
    nativeMemory = previousNativeMemory
    nativeMemorySize = previousMemorySize
  }

  /**
   * Returns the payload as a byte array, copying nativeMemorySize bytes out of native memory when
   * off-heap; in the on-heap case it returns the held array itself, not a copy.
   */
  private def asOnHeap(): Array[Byte] = {
    if (nativeMemory != 0L) {
      val bytes = new Array[Byte](nativeMemorySize)
      Platform.copyMemory(null, nativeMemory, bytes, Platform.BYTE_ARRAY_OFFSET, nativeMemorySize)
      bytes
    } else {
      serializedBytes
    }
  }

  /**
   * Frees native memory if the object is collected without an explicit close.
   */
  final override def finalize(): Unit = {
    close()
  }

  /**
   * Zeroing the address after freeing makes a second close, or finalize after close, a no-op
   * instead of a double free.
   */
  final override def close(): Unit = {
    if (nativeMemory != 0) {
      Platform.freeMemory(nativeMemory)
      nativeMemory = 0
      nativeMemorySize = 0
    }
  }

  /**
   * Reads one vector of length rows starting at offset in bytes and appends them after c's current
   * elements, returning the position just past what it consumed. Appending rather than overwriting
   * matters because array and map children receive one call per parent row and accumulate across
   * them.
   */
  private def decodeInto(
      bytes: Array[Byte],
      offset: Int,
      length: Int,
      c: OffHeapColumnVector): Int = {
    var pos = offset

    c.reserve(c.getElementsAppended + length)
    c.dataType() match {
      case BooleanType | ByteType =>
        c.putBytes(c.getElementsAppended, length, bytes, pos)
        pos += length

      case ShortType =>
        c.putShorts(c.getElementsAppended, length, bytes, pos)
        pos += 2 * length

      case IntegerType | DateType | Decimal4Type(_) =>
        c.putInts(c.getElementsAppended, length, bytes, pos)
        pos += 4 * length

      case FloatType =>
        c.putFloats(c.getElementsAppended, length, bytes, pos)
        pos += 4 * length

      case LongType | TimestampType | Decimal8Type(_) =>
        c.putLongs(c.getElementsAppended, length, bytes, pos)
        pos += 8 * length

      case DoubleType =>
        c.putDoubles(c.getElementsAppended, length, bytes, pos)
        pos += 8 * length

      // Lengths, then offsets, then a 4-byte total and the raw bytes. Offsets were written as
      // running positions within the child data, so they line up with arrayData after appendBytes
      // adds this call's bytes to its end.
      case StringType | Decimal16Type(_) | BinaryType =>
        Platform.copyMemory(
          bytes, Platform.BYTE_ARRAY_OFFSET + pos,
          null, c.getLengthDataPointer + 4 * c.getElementsAppended,
          4 * length)
        pos += 4 * length

        Platform.copyMemory(
          bytes, Platform.BYTE_ARRAY_OFFSET + pos,
          null, c.getOffsetDataPointer + 4 * c.getElementsAppended,
          4 * length)
        pos += 4 * length

        val dataLen = Platform.getInt(bytes, Platform.BYTE_ARRAY_OFFSET + pos)
        pos += 4
        c.arrayData().appendBytes(dataLen, bytes, pos)
        pos += dataLen

      // Each field is a full sub-vector with its own null trailer, decoded in ordinal order; the
      // struct's own nulls follow after all fields.
      case StructType(fields) =>
        fields.zipWithIndex.foreach { case (_, ordinal) =>
          val childColumn = c.getChild(ordinal).asInstanceOf[OffHeapColumnVector]
          pos = decodeInto(bytes, pos, length, childColumn)
        }

      // A length of -1 marks a null array, which has no child data in the stream; other rows carry
      // their elements as a separate encoded block, so the child decode runs once per non-null
      // row.
      case t: ArrayType =>
        Platform.copyMemory(
          bytes, Platform.BYTE_ARRAY_OFFSET + pos,
          null, c.getLengthDataPointer + 4 * c.getElementsAppended,
          4 * length)
        pos += 4 * length

        Platform.copyMemory(
          bytes, Platform.BYTE_ARRAY_OFFSET + pos,
          null, c.getOffsetDataPointer + 4 * c.getElementsAppended,
          4 * length)
        pos += 4 * length

        for (i <- 0 until length) {
          val idx = c.getElementsAppended + i
          val arrayLength = c.getArrayLength(idx)

          if (arrayLength >= 0) {
            pos = decodeInto(
              bytes,
              pos,
              arrayLength,
              c.arrayData().asInstanceOf[OffHeapColumnVector])
          }
        }

      // Same as arrays, except each non-null row holds two blocks, keys into child 0 and then
      // values into child 1, in the order encode wrote them.
      case _ : MapType =>
        Platform.copyMemory(
          bytes, Platform.BYTE_ARRAY_OFFSET + pos,
          null, c.getLengthDataPointer + 4 * c.getElementsAppended,
          4 * length)
        pos += 4 * length

        Platform.copyMemory(
          bytes, Platform.BYTE_ARRAY_OFFSET + pos,
          null, c.getOffsetDataPointer + 4 * c.getElementsAppended,
          4 * length)
        pos += 4 * length

        for (i <- 0 until length) {
          val idx = c.getElementsAppended + i
          val mapLength = c.getArrayLength(idx)

          if (mapLength >= 0) {
            pos = decodeInto(
              bytes,
              pos,
              mapLength,
              c.getChild(0).asInstanceOf[OffHeapColumnVector])
            pos = decodeInto(
              bytes,
              pos,
              mapLength,
              c.getChild(1).asInstanceOf[OffHeapColumnVector])
          }
        }

      case _ =>
        throw new UnsupportedOperationException("Unsupported data type " + c.dataType())
    }

    // Every vector ends with one null byte per row, copied straight into the null buffer at the
    // append position, then a 4-byte count added to the running null total.
    Platform.copyMemory(
      bytes, Platform.BYTE_ARRAY_OFFSET + pos,
      null, c.getNullsPointer + c.getElementsAppended,
      length)
    pos += length

    c.setNumNulls(c.numNulls() + Platform.getInt(bytes, Platform.BYTE_ARRAY_OFFSET + pos))
    pos += 4

    // Advancing the append count last keeps getElementsAppended pointing at this call's first row
    // for every write above.
    c.setElementsAppended(c.getElementsAppended + length)
    pos
  }

  /**
   * Fills the reused batch: each top-level column is reset, so nested children restart from zero,
   * then decoded with numRows rows in column order.
   */
  protected def decodeInto(cb: ColumnarBatch): Unit = {
    // The columns given to this method are allocated with batchSize rows in decodingIterator, so
    // more rows would not fit.
    assert(numRows <= SerializableColumnarBatch.batchSize)
    cb.setNumRows(numRows)

    var pos = 0
    var colIdx = 0
    val numCols = cb.numCols()

    val onHeapBytes = asOnHeap()
    while (colIdx < numCols) {
      val c = cb.column(colIdx).asInstanceOf[OffHeapColumnVector]
      c.reset()
      pos = decodeInto(onHeapBytes, pos, numRows, c)
      // A mismatch here means the byte stream and the column layout disagree.
      assert(c.getElementsAppended == numRows)
      colIdx += 1
    }
  }

}

object SerializableColumnarBatch extends Serializable {

  /**
   * Scratch space shared by one encode call: a byte buffer for bulk copies and running write
   * offsets per nested path.
   */
  class EncoderState(initialCapacity: Int) {
    /**
     * Eight bytes per element fits the widest fixed-size value, so any copy of up to capacity
     * elements fits.
     */
    private var array: Array[Byte] = new Array[Byte](initialCapacity * 8)
    private val writeOffsets: MutableMap[List[Int], Int] =
      new MutableHashMap[List[Int], Int]()

    /**
     * Grows by replacing the buffer without copying its old contents, so callers must fetch
     * getArray again after reserve and must not expect earlier bytes to survive.
     */
    def reserve(newCapacity: Int): Unit = {
      if (array.length < newCapacity * 8) {
        array = new Array[Byte](newCapacity * 8)
      }
    }

    def getArray(): Array[Byte] = {
      array
    }

    def setWriteOffset(path: Seq[Int], newWriteOffset: Int): Unit = {
      writeOffsets.update(path.toList, newWriteOffset)
    }

    /**
     * Paths are turned into immutable lists so a mutable path buffer can be used as a key. A path
     * seen for the first time starts at offset 0.
     */
    def getWriteOffsetOrInitializeToZero(path: Seq[Int]): Int = {
      writeOffsets.getOrElseUpdate(path.toList, 0)
    }

    /**
     * Called between top-level columns: each starts with an empty path, and nested paths such as
     * [0] would otherwise continue from the previous column's offsets, while the decoder resets
     * every column to zero.
     */
    def clearWriteOffsets(): Unit = {
      writeOffsets.clear()
    }
  }

  private val batchSize: Int = 4096

  def encode(cb: ColumnarBatch): SerializableColumnarBatch = {
    val out = new ByteArrayOutputStream()

    // decodeInto rejects batches longer than batchSize, so the limit is checked at encode time as
    // well.
    assert(cb.numRows() <= batchSize)

    val encoderState = new EncoderState(batchSize)
    var colIdx = 0
    // Each column is encoded in full, with its own nested data, before the next, matching the
    // column-by-column decode.
    while (colIdx < cb.numCols()) {
      encode(
        cb.column(colIdx),
        new ArrayBuffer[Int](),
        0,
        cb.numRows(),
        out,
        encoderState)
      encoderState.clearWriteOffsets()
      colIdx += 1
    }

    out.flush()
    out.close()

    // Built with the on-heap form only; nativeMemory defaults to 0, which the constructor's check
    // requires here.
    new SerializableColumnarBatch(out.toByteArray(), cb.numRows())
  }

  /**
   * Writes numRows 4-byte lengths (-1 for a null row) and then numRows 4-byte starting offsets
   * into the child data. Example: rows [1,2], null, [3] give lengths [2,-1,1] and offsets [0,2,2];
   * the running offset 3 is stored under path for the parent's next call.
   */
  private def encodeArrayOrMapLengthsAndOffsets(
      dataType: DataType,
      c: org.apache.spark.sql.vectorized.ColumnVector,
      path: Seq[Int],
      offset: Int,
      numRows: Int,
      out: ByteArrayOutputStream,
      encoderState: EncoderState): Unit = {
    encoderState.reserve(numRows)
    val tmp = encoderState.getArray()
    val lengths = new Array[Int](numRows)
    var i = 0
    while (i < numRows) {
      if (c.isNullAt(offset + i)) {
        lengths(i) = -1
      } else {
        dataType match {
          case _: ArrayType =>
            lengths(i) = c.getArray(offset + i).numElements()
          case _: MapType =>
            lengths(i) = c.getMap(offset + i).numElements()
          case _ =>
            throw new IllegalArgumentException("Unsupported type")
        }
      }
      i += 1
    }
    Platform.copyMemory(
      lengths,
      Platform.INT_ARRAY_OFFSET,
      tmp,
      Platform.BYTE_ARRAY_OFFSET,
      numRows * 4L)
    out.write(tmp, 0, numRows * 4)

    // Write child data offsets
    val offsets = new Array[Int](numRows)
    i = 0
    // Continues from where the previous call on the same path stopped, because array children of a
    // nested vector share one child vector on decode.
    var curOffset = encoderState.getWriteOffsetOrInitializeToZero(path)
    while (i < numRows) {
      offsets(i) = curOffset
      // Null rows keep the current offset and add nothing.
      if (lengths(i) >= 0) {
        curOffset += lengths(i)
      }
      i += 1
    }
    encoderState.setWriteOffset(path, curOffset)
    Platform.copyMemory(
      offsets,
      Platform.INT_ARRAY_OFFSET,
      tmp,
      Platform.BYTE_ARRAY_OFFSET,
      numRows * 4L)
    out.write(tmp, 0, numRows * 4)
  }

  /**
   * Writes one vector's rows offset to offset+numRows-1 using the layout decodeInto reads, with
   * path naming the child position within the top-level column.
   */
  private def encode(
      c: org.apache.spark.sql.vectorized.ColumnVector,
      path: ArrayBuffer[Int],
      offset: Int,
      numRows: Int,
      out: ByteArrayOutputStream,
      encoderState: EncoderState): Unit = {
    // tmp must be refetched after reserve, since reserve may swap in a larger buffer.
    encoderState.reserve(numRows)
    val tmp = encoderState.getArray()
    c.dataType() match {
      case BooleanType | ByteType =>
        out.write(c.getBytes(offset, numRows))

      case ShortType =>
        val shorts = c.getShorts(offset, numRows)
        Platform.copyMemory(
          shorts,
          Platform.SHORT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          2L * numRows)
        out.write(tmp, 0, 2 * numRows)

      case IntegerType | DateType | Decimal4Type(_) =>
        val ints = c.getInts(offset, numRows)
        Platform.copyMemory(
          ints,
          Platform.INT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          4L * numRows)
        out.write(tmp, 0, 4 * numRows)

      case FloatType =>
        val floats = c.getFloats(offset, numRows)
        Platform.copyMemory(
          floats,
          Platform.FLOAT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          4L * numRows)
        out.write(tmp, 0, 4 * numRows)

      case LongType | TimestampType | Decimal8Type(_) =>
        val longs = c.getLongs(offset, numRows)
        Platform.copyMemory(
          longs,
          Platform.LONG_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          8L * numRows)
        out.write(tmp, 0, 8 * numRows)

      case DoubleType =>
        val doubles = c.getDoubles(offset, numRows)
        Platform.copyMemory(
          doubles,
          Platform.DOUBLE_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          8L * numRows)
        out.write(tmp, 0, 8 * numRows)

      // Example: "ab", null, "xyz" give lengths [2,0,3], offsets [0,2,2], total 5, data bytes of
      // "ab" then "xyz", null bytes [0,1,0] and count 1. Null rows count as length 0, so they take
      // no space and write no data.
      case StringType | BinaryType =>
        var i = 0
        val lengths = new Array[Int](numRows)
        while (i < numRows) {
          if (c.isNullAt(offset + i)) {
            lengths(i) = 0
          } else {
            if (c.dataType() == StringType) {
              lengths(i) = c.getUTF8String(offset + i).numBytes()
            } else {
              lengths(i) = c.getBinary(offset + i).length
            }
          }
          i += 1
        }
        Platform.copyMemory(
          lengths,
          Platform.INT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          4L * numRows)
        out.write(tmp, 0, 4 * numRows)

        val offsets = new Array[Int](numRows)
        i = 0
        // Offsets run on from earlier calls on this path but totalBytes counts only this call, as
        // the decoder appends exactly totalBytes per call.
        var curOffset = encoderState.getWriteOffsetOrInitializeToZero(path)
        var totalBytes = 0
        while (i < numRows) {
          offsets(i) = curOffset
          curOffset += lengths(i)
          totalBytes += lengths(i)
          i += 1
        }
        Platform.copyMemory(
          offsets,
          Platform.INT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          4L * numRows)
        out.write(tmp, 0, 4 * numRows)
        encoderState.setWriteOffset(path, curOffset)

        Platform.putInt(tmp, Platform.BYTE_ARRAY_OFFSET, totalBytes)
        out.write(tmp, 0, 4)
        i = 0
        while (i < numRows) {
          if (!c.isNullAt(offset + i)) {
            if (c.dataType() == StringType) {
              c.getUTF8String(offset + i).writeTo(out)
            } else {
              out.write(c.getBinary(offset + i))
            }
          }
          i += 1
        }

      // Each non-null value is stored as the two's-complement bytes of its unscaled value, so
      // lengths vary per row and use the same lengths, offsets, total and data layout as strings.
      case Decimal16Type(DecimalType(precision, scale)) =>
        var i = 0
        val lengths = new Array[Int](numRows)
        val decimals = new Array[Array[Byte]](numRows)
        while (i < numRows) {
          if (c.isNullAt(offset + i)) {
            lengths(i) = 0
            decimals(i) = null
          } else {
            decimals(i) = c
              .getDecimal(offset + i, precision, scale)
              .toJavaBigDecimal
              .unscaledValue()
              .toByteArray
            lengths(i) = decimals(i).length
          }
          i += 1
        }
        Platform.copyMemory(
          lengths,
          Platform.INT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          4L * numRows)
        out.write(tmp, 0, 4 * numRows)

        val offsets = new Array[Int](numRows)
        i = 0
        var curOffset = encoderState.getWriteOffsetOrInitializeToZero(path)
        var totalBytes = 0
        while (i < numRows) {
          offsets(i) = curOffset
          curOffset += lengths(i)
          totalBytes += lengths(i)
          i += 1
        }
        Platform.copyMemory(
          offsets,
          Platform.INT_ARRAY_OFFSET,
          tmp,
          Platform.BYTE_ARRAY_OFFSET,
          4L * numRows)
        out.write(tmp, 0, 4 * numRows)
        encoderState.setWriteOffset(path, curOffset)

        Platform.putInt(tmp, Platform.BYTE_ARRAY_OFFSET, totalBytes)
        out.write(tmp, 0, 4)
        i = 0
        while (i < numRows) {
          if (!c.isNullAt(offset + i)) {
            out.write(decimals(i), 0, decimals(i).length)
          }
          i += 1
        }

      // Pushes the field ordinal onto path around each child so nested offsets of different fields
      // are kept apart, then pops it to leave path unchanged for the caller.
      case StructType(fields) =>
        var ordinal = 0
        fields.foreach {
          case field =>
            path += ordinal
            encode(
              c.getChild(ordinal),
              path,
              offset,
              numRows, out,
              encoderState)
            path.remove(path.size - 1)
            ordinal += 1
        }

      // After the lengths and offsets, each non-null row's elements are encoded as their own
      // block, under child ordinal 0, starting at that array's offset in the shared element
      // vector.
      case (t: ArrayType) =>
        encodeArrayOrMapLengthsAndOffsets(
          t,
          c,
          path,
          offset,
          numRows,
          out,
          encoderState)
        path += 0
        var i = 0
        while (i < numRows) {
          if (!c.isNullAt(offset + i)) {
            val array = c.getArray(offset + i)
            encode(
              array.arrayData(),
              path,
              array.getOffset,
              array.numElements(),
              out,
              encoderState)
          }
          i += 1
        }
        path.remove(path.size - 1)

      // Keys are encoded under ordinal 1's sibling 0 and values under 1, key block then value
      // block for each non-null row, so the two children keep separate running offsets.
      case (t: MapType) =>
        encodeArrayOrMapLengthsAndOffsets(
          t,
          c,
          path,
          offset,
          numRows,
          out,
          encoderState)
        var i = 0

        while (i < numRows) {
          if (!c.isNullAt(offset + i)) {
            val map = c.getMap(offset + i)

            path += 0
            encode(
              map.keyArray().arrayData(),
              path,
              map.keyArray().getOffset,
              map.numElements(),
              out,
              encoderState)

            path.remove(path.size - 1)
            path += 1
            encode(
              map.valueArray().arrayData(),
              path,
              map.valueArray().getOffset,
              map.numElements(),
              out,
              encoderState)
            path.remove(path.size - 1)
          }

          i += 1
        }
      case _ =>
        throw new UnsupportedOperationException(
          "Unsupported data type " + c.dataType())
    }

    // Trailer for every vector type: one byte per row, 1 for null, then the 4-byte count of nulls
    // the decoder adds to numNulls.
    var numNulls = 0
    var i = 0
    while (i < numRows) {
      val nullByte: Byte = if (c.isNullAt(offset + i)) 1 else 0
      out.write(nullByte)
      numNulls += nullByte
      i += 1
    }

    Platform.putInt(tmp, Platform.BYTE_ARRAY_OFFSET, numNulls)
    out.write(tmp, 0, 4)
  }

  /**
   * Decode a set of batches.
   */
  def decodingIterator(
      batches: Array[SerializableColumnarBatch],
      schema: StructType)
    : CloseableIterator[ColumnarBatch] = {
    decodingIterator(CloseableIterator.fromIterator(batches.iterator), schema)
  }

  /**
   * Decode an iterator of batches.  Note that the returned iterator will re-use the same
   * underlying ColumnarBatch memory.  In other words, the user of the iterator must immediately
   * process or copy the returned batches before advancing the iterator.
   */
  def decodingIterator(
      batches: CloseableIterator[SerializableColumnarBatch],
      schema: StructType)
    : CloseableIterator[ColumnarBatch] = {
    // One set of off-heap columns sized to batchSize is allocated for the schema and decoded into
    // for every element, so each returned batch is the same object overwritten on the next step.
    // cb.close() is passed to onClose so the shared columns are released together with the
    // iterator.
    val vectors = OffHeapColumnVector.allocateColumns(batchSize, schema)
    val cb = new ColumnarBatch(vectors.toArray)
    batches.map { serBatch =>
      serBatch.decodeInto(cb)
      cb
    }.onClose(cb.close())
  }
}
