/*
 * Keeps per-operator execution metrics for a natively executed plan as Spark accumulators whose
 * value can be redirected to an off-heap long while native code runs. PhotonMetric chooses, by its
 * metric type, how raw values are read, added and merged, with -1 marking a value nothing has set
 * yet. PhotonMetricsManager collects one plan's metrics and gives each an 8-byte slot. In a task,
 * its bind allocates the off-heap buffer and points every metric at its slot; unbind copies the
 * slots back on heap and frees the buffer, so the two calls must be paired. PhotonMetrics holds
 * the type strings, the shared sentinel and factory helpers that build, register and key each
 * metric by name and native tag.
 */
package com.nortevik.photon

import java.io.{ObjectInput, ObjectOutput}

import com.nortevik.photon.proto.ExecNodeMetric
import org.apache.spark.SparkContext
import org.apache.spark.sql.execution.{
  FileSourceScanExecEdge => FileSourceScanExec,
  FileSourceScanLikeEdge => FileSourceScanLike
}
import org.apache.spark.sql.execution.metric.{SQLMetricEdge => SQLMetric}
import org.apache.spark.unsafe.Platform
import org.apache.spark.unsafe.memory.{MemoryAllocator, MemoryBlock}
import org.apache.spark.util.AccumulatorV2
import org.apache.spark.util.{AccumulatorV2Edge => AccumulatorV2}

// Photon-specific version of a SQL (v1) accumulator. The value can optionally live in
// off-heap memory while the metric is bound to a native address.
class PhotonMetric(
    metricType: String, metricTag: ExecNodeMetric.Tag, initValue: Long = 0L,
    experimental: Boolean = false)
  extends SQLMetric(metricType, initValue, experimental) {

  import PhotonMetrics._

  /**
   * Absolute off-heap address of this metric's value while bound; None means the on-heap field
   * holds the value. Set by bind and cleared by unbind, and every read and write below checks it
   * first, so a second bind or an unbind while unbound trips an assertion.
   */
  private var offHeapMemAddr: Option[Long] = None

  /**
   * Builds an unbound copy whose starting value is the current raw value, taken from the bound
   * slot if there is one. The copy is not bound, so later writes to the slot do not reach it.
   */
  override def copy(): PhotonMetric = {
    val newAcc = new PhotonMetric(metricType, metricTag, internalValue)
    // Sets the copy's zero value to this metric's constructor initValue rather than the copied
    // value, so isZero and reset on the copy compare with the original baseline. For example, a
    // size metric copied at 500 still resets to -1, not 500.
    newAcc._zeroValue = initValue
    newAcc
  }

  /**
   * Goes through this.set rather than super.set, so a bound metric resets the off-heap slot the
   * native side reads and not only the on-heap field.
   */
  override def reset(): Unit = this.set(_zeroValue)

  /**
   * Redirects all later reads and writes to memoryAddr. It copies no value itself;
   * PhotonMetricsManager.bind writes the current value into the slot before calling this,
   * otherwise reads would see an unwritten slot.
   */
  def bind(memoryAddr: Long): Unit = {
    assert(offHeapMemAddr.isEmpty)
    offHeapMemAddr = Some(memoryAddr)
  }

  def unbind(): Unit = {
    assert(offHeapMemAddr.isDefined)
    // Reads the slot while still bound and stores the result with super.set: this.set would write
    // straight back to the address, and the on-heap field would keep its old value once the
    // address is dropped on the next line.
    super.set(Platform.getLong(null, offHeapMemAddr.get))
    // From here on, reads and writes use the on-heap field again, and the metric can be bound to a
    // new address.
    offHeapMemAddr = None
  }

  /**
   * For example, a size metric still at its initial -1 reports 0, while a min metric that nothing
   * has set reports -1, which callers can recognize as MIN_MAX_SENTINEL_VALUE.
   */
  override def value: Long = {
    val res = internalValue
    // Negative values are reported as 0, except for min and max metrics,
    // where a negative value is used as a sentinel.
    if (metricType == MIN_METRIC || metricType == MAX_METRIC) {
      res
    } else if (res < 0) {
      0
    } else {
      res
    }
  }

  /**
   * Raw value with no clamping, sentinels included. Merge, add, isZero and the manager's bind use
   * it so they can tell an unset metric from a real zero.
   */
  def internalValue: Long = offHeapMemAddr match {
    // With a null base object, Platform.getLong treats memoryAddr as an absolute address; the same
    // holds for the putLong calls below.
    case Some(memoryAddr) => Platform.getLong(null, memoryAddr)
    case None => _value
  }

  // Writes to the bound off-heap address if there is one, else to the on-heap value.
  override def set(v: Long): Unit = offHeapMemAddr match {
    case Some(memoryAddr) => Platform.putLong(null, memoryAddr, v)
    case None => super.set(v)
  }

  /**
   * Combines another copy into this one. The rule is chosen by this metric's type, not the
   * other's: min and max keep the extreme of the values that were set, and every other type sums.
   */
  override def merge(other: AccumulatorV2[Long, Long]): Unit = {
    other match {
      // Min and max metrics use MIN_MAX_SENTINEL_VALUE (-1) to mark an unset value.
      case o: PhotonMetric if metricType == MIN_METRIC =>
        // For a min metric: if this is -1 and the other is 7, the result is 7; if this is 3 and
        // the other is 7, this stays 3. An other at -1 leaves this unchanged, so tasks that never
        // set the metric do not pull the minimum down to -1.
        if (o.internalValue != MIN_MAX_SENTINEL_VALUE &&
          (internalValue == MIN_MAX_SENTINEL_VALUE || o.value < value)) {
          set(o.value)
        }
      // Mirrors the min case: if this is 3 and the other is 7, the result is 7. An unset other is
      // skipped, and an unset this takes the other's value.
      case o: PhotonMetric if metricType == MAX_METRIC =>
        if (o.internalValue != MIN_MAX_SENTINEL_VALUE &&
          (internalValue == MIN_MAX_SENTINEL_VALUE || o.value > value)) {
          set(o.value)
        }
      // Sum rule for all other types, average and count included. Only positive values are added,
      // so another copy still at -1 or 0 changes nothing. If this one is still -1, add first moves
      // it to 0, so -1 merged with 100 gives 100.
      case o: PhotonMetric =>
        if (o.value > 0) add(o.value)
      // Anything that is not a PhotonMetric is rejected, including a plain SQLMetric.
      case _ =>
        throw new UnsupportedOperationException(
          s"Cannot merge ${this.getClass.getName} with ${other.getClass.getName}")
    }
  }

  /**
   * Compares the raw value, so a size or timing metric still at -1 and a min or max metric still
   * at the sentinel both count as zero, as does a metric that was added to and then reset.
   */
  override def isZero(): Boolean = internalValue == _zeroValue

  /**
   * Adds v to the raw value, writing through set, so a bound metric updates its off-heap slot.
   */
  override def add(v: Long): Unit = {
    // A negative value marks an uninitialized metric; start from zero before adding.
    if (internalValue < 0L) {
      // Without this step the unset marker would be counted: -1 plus 5 would give 4 instead of 5.
      set(0L)
    }
    // Reads internalValue again after the possible reset, so it sees 0 rather than the old
    // negative value.
    set(internalValue + v)
  }

  /**
   * The ExecNodeMetric tag given at construction; the serialization proxy writes it out and
   * restores it into the rebuilt metric.
   */
  def getTag: ExecNodeMetric.Tag = metricTag

  /**
   * Returns the bound address, or None when the metric is unbound, which lets a caller check
   * whether reads currently go to off-heap memory.
   */
  def getOffHeapMemAddr(): Option[Long] = offHeapMemAddr
}

/**
 * Holds the serialization proxy used when a PhotonMetric is serialized. That proxy carries the
 * type, tag and the two on-heap longs, and never the off-heap binding.
 */
object PhotonMetric extends Serializable {
  class SerializationProxy(acc: PhotonMetric)
    extends AccumulatorV2.SerializationProxy[PhotonMetric](acc) {
    def this() = this(null) // For deserialization only

    override protected def serializeName: Boolean = false

    /**
     * Writes the type, the tag, the zero value and the on-heap value, in that order; readState
     * must read them back in exactly the same order.
     */
    override protected def writeState(acc: PhotonMetric, out: ObjectOutput): Unit = {
      out.writeObject(acc.metricType)
      out.writeObject(acc.getTag)
      out.writeLong(acc._zeroValue)
      out.writeLong(acc._value)
    }

    /**
     * Rebuilds the metric from the stream in writeState's order. It uses the two-argument
     * constructor, and the initial value that constructor applies is replaced by the zero and
     * current values read next.
     */
    override protected def readState(in: ObjectInput): PhotonMetric = {
      val metricType = in.readObject().asInstanceOf[String]
      val tag = in.readObject().asInstanceOf[ExecNodeMetric.Tag]
      val photonMetric = new PhotonMetric(metricType, tag)
      photonMetric._zeroValue = in.readLong()
      photonMetric._value = in.readLong()
      // PhotonMetric could potentially be bound to an off heap memory address.
      // We don't want to serialize this.
      photonMetric.offHeapMemAddr = None
      photonMetric
    }
  }
}

/**
 * The PhotonMetrics of the operators of one native plan. While the plan is serialized each
 * operator adds its metrics and gets their slots (`addMetric`); in each task `bind` points every
 * metric at its 8-byte slot of an off-heap buffer the native side writes into, and `unbind` copies
 * the values back into the metrics and frees the buffer once the plan is done.
 */
class PhotonMetricsManager extends Serializable {

  /**
   * Metrics in slot order: a metric's index here is its slot in the off-heap buffer, so entries
   * must not be reordered or removed while a buffer is bound. This list is serialized with the
   * manager, unlike the transient memory block below it.
   */
  private val photonMetrics = scala.collection.mutable.ArrayBuffer.empty[PhotonMetric]

  // Owned by the task that bound the metrics.
  @transient private var metricsValsMemoryBlock: MemoryBlock = null

  /** Adds the metric, once, and returns its slot in the buffer. */
  def addMetric(metric: PhotonMetric): Int = {
    // Identity lookup with eq, not equality: the same instance added twice gets the same slot, so
    // adding A, B, A returns 0, 1, 0. The scan is linear in the number of metrics already added.
    val index = photonMetrics.indexWhere(_ eq metric)
    if (index >= 0) {
      index
    } else {
      // A new metric goes at the end, so slot numbers already handed out stay valid.
      photonMetrics += metric
      photonMetrics.size - 1
    }
  }

  /**
   * Allocates the buffer and binds each metric to its slot, which starts at the metric's current
   * value (e.g. -1 for a size metric that nothing has set).
   */
  def bind(): Unit = {
    // With no metrics nothing is allocated and the block stays null, so getMetricsBufferPtr and
    // getNumMetrics both report 0.
    if (photonMetrics.nonEmpty) {
      // A second bind without an unbind in between fails here instead of allocating another
      // buffer.
      assert(metricsValsMemoryBlock == null)
      // One 8-byte long per metric, so 3 metrics allocate 24 bytes; multiplying by 8L keeps the
      // size computation in Long.
      metricsValsMemoryBlock = MemoryAllocator.UNSAFE.allocate(photonMetrics.size * 8L)
      photonMetrics.zipWithIndex.foreach { case (metric, i) =>
        // Slot i lives at base + 8 * i: with 3 metrics, the slots start at offsets 0, 8 and 16
        // from the base address.
        val address = metricsValsMemoryBlock.getBaseOffset + i * 8L
        // The current raw value goes into the slot before the metric is bound, because once bound
        // every read comes from the slot. This carries values such as -1 for unset size metrics
        // into the buffer the native side starts from.
        Platform.putLong(null, address, metric.internalValue)
        metric.bind(address)
      }
    }
  }

  /** Copies the values into the metrics and frees the buffer; a second call does nothing. */
  def unbind(): Unit = {
    // A null block means the manager was never bound, has no metrics or was already unbound; in
    // all three cases the call does nothing.
    if (metricsValsMemoryBlock != null) {
      // Each metric copies its slot back on heap before the buffer is freed; reversing these two
      // steps would read freed memory.
      photonMetrics.foreach(_.unbind())
      MemoryAllocator.UNSAFE.free(metricsValsMemoryBlock)
      // Clearing the field makes a repeated unbind do nothing and allows a later bind.
      metricsValsMemoryBlock = null
    }
  }

  /** The buffer's address, or 0 when there are no metrics. */
  def getMetricsBufferPtr(): Long = {
    // Also 0 before bind and after unbind, not only when there are no metrics.
    if (metricsValsMemoryBlock == null) 0L else metricsValsMemoryBlock.getBaseOffset
  }

  /**
   * Reports 0 whenever the buffer is absent, even if metrics were added, so a caller never pairs a
   * non-zero count with a 0 pointer.
   */
  def getNumMetrics(): Int = if (metricsValsMemoryBlock == null) 0 else photonMetrics.size
}

/**
 * Each helper below that returns a pair gives the metric's map key together with a newly created
 * and registered metric. Calling the same helper twice therefore yields two separate accumulators.
 */
object PhotonMetrics {
  // metricType used to describe the kind of action the metric performs.
  // This allows for a UI to process the metric correctly from just the type
  val SUM_METRIC = "sum"
  val SIZE_METRIC = "size"
  val TIMING_METRIC = "timing"
  val NS_TIMING_METRIC = "nsTiming"
  val AVERAGE_METRIC = "average"
  val COUNT_METRIC = "count"
  val MIN_METRIC = "minimum"
  /**
   * Marks a min or max metric that no task has set: PhotonMetric.merge skips it and value reports
   * it unchanged. Because it is a real number, a genuine -1 could not be told apart from it.
   */
  val MIN_MAX_SENTINEL_VALUE: Long = -1L
  val MAX_METRIC = "maximum"
  /////////////////////////////////////////////////////////////////////////////////
  // Create Metric Helpers
  /////////////////////////////////////////////////////////////////////////////////

  def createMetric(
      sc: SparkContext,
      name: String,
      tag: ExecNodeMetric.Tag,
      experimental: Boolean = false): PhotonMetric = {
    // Sum metric starting at 0. With countFailedValues = false, Spark does not count values from
    // failed tasks into the total.
    val acc = new PhotonMetric(SUM_METRIC, tag, 0L, experimental)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  /**
   * Create a metric for reporting minimum statistics.
   * Do not use for values that can be negative.
   */
  def createMinMetric(
      sc: SparkContext,
      name: String,
      tag: ExecNodeMetric.Tag,
      experimental: Boolean = false): PhotonMetric = {
    // Starts at the sentinel, so the first value merged in always wins and later ones replace it
    // only when smaller.
    val acc = new PhotonMetric(MIN_METRIC, tag, MIN_MAX_SENTINEL_VALUE, experimental)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  /**
   * Create a metric for reporting maximum statistics.
   * Do not use for values that can be negative.
   */
  def createMaxMetric(
      sc: SparkContext,
      name: String,
      tag: ExecNodeMetric.Tag,
      experimental: Boolean = false): PhotonMetric = {
    // Starts at the sentinel like the min creator, but merge keeps the larger of the values that
    // were set.
    val acc = new PhotonMetric(MAX_METRIC, tag, MIN_MAX_SENTINEL_VALUE, experimental)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  def createSizeMetric(
      sc: SparkContext,
      name: String,
      tag: ExecNodeMetric.Tag,
      experimental: Boolean = false): PhotonMetric = {
    // Starts at -1, so value shows 0 and add begins from 0 until something is recorded; merge adds
    // only positive sizes.
    val acc = new PhotonMetric(SIZE_METRIC, tag, -1L, experimental)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  def createTimingMetric(sc: SparkContext, name: String, tag: ExecNodeMetric.Tag): PhotonMetric = {
    // Millisecond-style timing type starting at -1 like the size metric. Unlike most creators it
    // takes no experimental flag, so the constructor default applies.
    val acc = new PhotonMetric(TIMING_METRIC, tag, -1L)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  def createNsTimingMetric(
      sc: SparkContext,
      name: String,
      tag: ExecNodeMetric.Tag,
      experimental: Boolean = false): PhotonMetric = {
    // Nanosecond timing starting at -1; like every type other than min and max, it is summed on
    // merge.
    val acc = new PhotonMetric(NS_TIMING_METRIC, tag, -1L, experimental)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  // Creates an average metric. Note that this averaging is lost if metrics are combined; i.e. the
  // value of this metric should not be trusted during intermediate computation.
  def createAverageMetric(sc: SparkContext, name: String, tag: ExecNodeMetric.Tag): PhotonMetric = {
    // Starts at 0. Merge falls into the generic branch and adds positive values, so two tasks
    // reporting 4 and 6 combine to 10.
    val acc = new PhotonMetric(AVERAGE_METRIC, tag)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  def createCountMetric(sc: SparkContext, name: String, tag: ExecNodeMetric.Tag): PhotonMetric = {
    // Count metric starting at 0 and summed on merge; like the timing and average creators, it
    // takes no experimental flag.
    val acc = new PhotonMetric(COUNT_METRIC, tag)
    acc.register(sc, name = Some(name), countFailedValues = false)
    acc
  }

  /////////////////////////////////////////////////////////////////////////////////
  // Photon Metrics
  /////////////////////////////////////////////////////////////////////////////////
  def numOutputRowsMetric(sc: SparkContext): (String, PhotonMetric) =
    "numOutputRows" ->
      createMetric(sc, "number of output rows", ExecNodeMetric.Tag.NUM_OUTPUT_ROWS)

  def numOutputBatchesMetric(sc: SparkContext): (String, PhotonMetric) =
    "numOutputBatches" ->
      createMetric(sc, "number of output batches", ExecNodeMetric.Tag.NUM_OUTPUT_BATCHES)

  /**
   * Sum metric whose merged value is the total each task reported.
   */
  def numTasks(sc: SparkContext): (String, PhotonMetric) =
    "numTasks" -> createMetric(sc, "tasks total", ExecNodeMetric.Tag.NUM_TASKS)

  /**
   * Max metric, so the merged value is the largest value any task reported. Tasks that left it at
   * -1 are skipped.
   */
  def shufflePartitioningType(sc: SparkContext): (String, PhotonMetric) =
    "shufflePartitioningType" -> createMaxMetric(
      sc,
      "shuffle partitioning type",
      ExecNodeMetric.Tag.SHUFFLE_PARTITIONING_TYPE,
      experimental = true)

  /**
   * Min metric despite measuring time: the merged value is the smallest time any task reported,
   * not a total.
   */
  def samplingAndRangeBoundaryCalculationTime(sc: SparkContext): (String, PhotonMetric) =
    "samplingAndRangeBoundaryCalculationTime" -> createMinMetric(
      sc, "sampling and range boundary calculation time in ns",
      ExecNodeMetric.Tag.SHUFFLE_SAMPLING_AND_RANGE_BOUNDARY_CALC_TIME_NS)
  def shufflePartitionExpressionEvalTime(sc: SparkContext): (String, PhotonMetric) =
    "shufflePartitionExpressionEvalTime" -> createNsTimingMetric(
      sc, "shuffle partition expression evaluation time",
      ExecNodeMetric.Tag.SHUFFLE_PARTITION_EXPR_EVAL_TIME_NS)
  /**
   * Nanosecond timing like the partition expression time above, kept under its own key and tag.
   */
  def shuffleChecksumExpressionEvalTime(sc: SparkContext): (String, PhotonMetric) =
    "shuffleChecksumExpressionEvalTime" -> createNsTimingMetric(
      sc, "shuffle checksum expression evaluation time in NS",
      ExecNodeMetric.Tag.SHUFFLE_CHECKSUM_EXPR_EVAL_TIME_NS)

  // Agg
  def permanentAggVarlenPoolSizeBytes(sc: SparkContext): (String, PhotonMetric) =
    "permanentAggVarlenPoolSizeBytes" -> createMaxMetric(
      sc,
      "permanent agg varlen pool size in bytes",
      ExecNodeMetric.Tag.PERMANENT_AGG_VARLEN_POOL_SIZE_BYTES
    )

  def numEarlyClose(sc: SparkContext): (String, PhotonMetric) =
    "numEarlyClose" -> createMetric(sc, "num early close", ExecNodeMetric.Tag.NUM_EARLY_CLOSE)

  // common metrics
  def cumulativeTime(sc: SparkContext): (String, PhotonMetric) =
    "cumulTime" -> createNsTimingMetric(
      sc, "cumulative time",
      ExecNodeMetric.Tag.CUMULATIVE_TIME)
  /**
   * Uses the same nanosecond timing type as cumulativeTime but is marked experimental.
   */
  def exclusiveTime(sc: SparkContext): (String, PhotonMetric) =
    "exclusiveTime" -> createNsTimingMetric(
      sc, "exclusive time",
      ExecNodeMetric.Tag.EXCLUSIVE_TIME,
      experimental = true)

  // HashedRelation
  def buildTime(sc: SparkContext): (String, PhotonMetric) =
    "buildTime" -> createNsTimingMetric(sc, "time in hash build", ExecNodeMetric.Tag.BUILD_TIME)

  def produceTime(sc: SparkContext): (String, PhotonMetric) =
    "prodTime" -> createNsTimingMetric(sc, "time in produce", ExecNodeMetric.Tag.PRODUCE_TIME)
  /**
   * Sum of rows that an aggregation passed through, per the label, added across tasks.
   */
  def numPassthroughRows(sc: SparkContext): (String, PhotonMetric) =
    "numPassthroughRows" -> createMetric(sc, "passthrough output rows",
      ExecNodeMetric.Tag.AGG_NUM_PASSTHROUGH_ROWS)

  def numHashLookups(sc: SparkContext): (String, PhotonMetric) =
    "numHashLookups" -> createMetric(sc, "num hash lookups", ExecNodeMetric.Tag.NUM_HASH_LOOKUPS)
  /**
   * Average metric: merging adds the per-task values, so tasks reporting 2 and 3 merge to 5.
   */
  def avgHashProbesPerRow(sc: SparkContext): (String, PhotonMetric) =
    "avgHashProbesPerRow" -> createAverageMetric(sc, "avg hash probes per row",
      ExecNodeMetric.Tag.AVG_HASH_PROBES_PER_ROW)
  /**
   * Same average type as above, so its merged value is also a sum of per-task values.
   */
  def avgHashProbeStepsPerBatch(sc: SparkContext): (String, PhotonMetric) =
    "avgHashProbeStepsPerBatch" -> createAverageMetric(sc, "avg hash probe steps per batch",
      ExecNodeMetric.Tag.AVG_HASH_PROBE_STEPS_PER_BATCH)
  def numProbeRowsSuspended(sc: SparkContext): (String, PhotonMetric) =
    "numProbeRowsSuspended" -> createMetric(sc, "num probe rows suspended",
      ExecNodeMetric.Tag.NUM_PROBE_ROWS_SUSPENDED)
  def numAggregatedBatchesDense(sc: SparkContext): (String, PhotonMetric) =
    "numAggregatedBatchesDense" -> createMetric(sc, "num batches aggregated in dense mode",
      ExecNodeMetric.Tag.NUM_AGGREGATED_BATCHES_DENSE)
  def numAggregatedBatchesSparse(sc: SparkContext): (String, PhotonMetric) =
    "numAggregatedBatchesSparse" -> createMetric(sc, "num batches aggregated in sparse mode",
      ExecNodeMetric.Tag.NUM_AGGREGATED_BATCHES_SPARSE)
  /**
   * Size metric: reports 0 until some task records a positive size, and sums across tasks.
   */
  def hashedRelationSize(sc: SparkContext): (String, PhotonMetric) =
    "hashedRelationSize" -> createSizeMetric(sc, "hashed relation size",
      ExecNodeMetric.Tag.HASHED_RELATION_SIZE)
  def numResizes(sc: SparkContext): (String, PhotonMetric) =
    "numResizes" -> createMetric(sc, "Number of times hash table was resized",
      ExecNodeMetric.Tag.NUM_RESIZES)
  def resizeTime(sc: SparkContext): (String, PhotonMetric) =
    "resizeTime" -> createNsTimingMetric(sc, "Time spent in resizing hash table",
      ExecNodeMetric.Tag.RESIZE_TIME)
  /**
   * Min and max sizes come in pairs for the first three variable-length keys, each an experimental
   * min or max metric, so each pair holds the smallest and largest size any task reported.
   */
  def varLenKey1MinSize(sc: SparkContext): (String, PhotonMetric) =
    "varLenKey1MinSize" -> createMinMetric(sc, "Minimum size of 1st varlen key",
      ExecNodeMetric.Tag.VAR_LEN_KEY_1_MIN_SIZE, experimental = true)
  def varLenKey1MaxSize(sc: SparkContext): (String, PhotonMetric) =
    "varLenKey1MaxSize" -> createMaxMetric(sc, "Maximum size of 1st varlen key",
      ExecNodeMetric.Tag.VAR_LEN_KEY_1_MAX_SIZE, experimental = true)
  def varLenKey2MinSize(sc: SparkContext): (String, PhotonMetric) =
    "varLenKey2MinSize" -> createMinMetric(sc, "Minimum size of 2nd varlen key",
      ExecNodeMetric.Tag.VAR_LEN_KEY_2_MIN_SIZE, experimental = true)
  def varLenKey2MaxSize(sc: SparkContext): (String, PhotonMetric) =
    "varLenKey2MaxSize" -> createMaxMetric(sc, "Maximum size of 2nd varlen key",
      ExecNodeMetric.Tag.VAR_LEN_KEY_2_MAX_SIZE, experimental = true)
  def varLenKey3MinSize(sc: SparkContext): (String, PhotonMetric) =
    "varLenKey3MinSize" -> createMinMetric(sc, "Minimum size of 3rd varlen key",
      ExecNodeMetric.Tag.VAR_LEN_KEY_3_MIN_SIZE, experimental = true)
  def varLenKey3MaxSize(sc: SparkContext): (String, PhotonMetric) =
    "varLenKey3MaxSize" -> createMaxMetric(sc, "Maximum size of 3rd varlen key",
      ExecNodeMetric.Tag.VAR_LEN_KEY_3_MAX_SIZE, experimental = true)
  /**
   * Max metric: merging keeps the largest bytes-per-row value any task reported.
   */
  def maxBytesPerRow(sc: SparkContext): (String, PhotonMetric) =
    "maxBytesPerRow" -> createMaxMetric(sc, "max bytes per row",
      ExecNodeMetric.Tag.MAX_BYTES_PER_ROW, experimental = true)
  /**
   * Size metric starting at -1, so it displays as 0 until bytes are recorded.
   */
  def bytesCopied(sc: SparkContext): (String, PhotonMetric) =
    "bytesCopied" -> createSizeMetric(sc, "bytes copied",
      ExecNodeMetric.Tag.BYTES_COPIED, experimental = true)
  def varLenBytesCopied(sc: SparkContext): (String, PhotonMetric) =
    "varLenBytesCopied" -> createSizeMetric(sc, "var-len bytes copied",
      ExecNodeMetric.Tag.VAR_LEN_BYTES_COPIED, experimental = true)

  def bufferingTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "bufferingTimeNs" -> createNsTimingMetric(sc, "buffering time",
      ExecNodeMetric.Tag.BUFFERING_TIME_NS, experimental = true)
  def pivotingTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "pivotingTimeNs" -> createNsTimingMetric(sc, "pivoting time",
      ExecNodeMetric.Tag.PIVOTING_TIME_NS, experimental = true)
  /**
   * Size metric, summed across tasks like the other byte sizes.
   */
  def bufferedRelationSize(sc: SparkContext): (String, PhotonMetric) =
    "bufferedRelationSize" -> createSizeMetric(sc, "buffered relation size",
      ExecNodeMetric.Tag.BUFFERED_RELATION_SIZE)

  def lockWaitTime(sc: SparkContext): (String, PhotonMetric) =
    "lockWaitTime" -> createNsTimingMetric(sc, "lock wait time",
      ExecNodeMetric.Tag.LOCK_WAIT_TIME)

  /**
   * Compressed and uncompressed byte counts for reads and writes are separate size metrics, each
   * summed across tasks.
   */
  def numBytesRead(sc: SparkContext): (String, PhotonMetric) =
    "numBytesRead" -> createSizeMetric(sc, "num bytes read", ExecNodeMetric.Tag.NUM_BYTES_READ)

  def varLenMemorySizeBytes(sc: SparkContext): (String, PhotonMetric) =
    "varLenMemorySizeBytes" -> createSizeMetric(sc, "num bytes used for var-len data",
      ExecNodeMetric.Tag.VAR_LEN_MEMORY_SIZE_BYTES)

  def columnToRowPivotTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "columnToRowPivotTimeNs" -> createNsTimingMetric(sc, "time taken to convert columns to rows",
      ExecNodeMetric.Tag.COLUMN_TO_ROW_PIVOT_TIME_NS)
  def memoryReservationTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "memoryReservationTimeNs" -> createNsTimingMetric(sc, "time taken to reserve memory",
      ExecNodeMetric.Tag.MEMORY_RESERVATION_TIME_NS)

  def sortTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "sortTimeNs" -> createNsTimingMetric(sc,
      "time taken to sort rows by partition ID (part of shuffle file write)",
      ExecNodeMetric.Tag.SORT_TIME_NS)
  def fileIoWaitTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "fileIoWaitTimeNs" -> createNsTimingMetric(sc,
      "time taken waiting on file write IO (part of shuffle file write)",
      ExecNodeMetric.Tag.FILE_IO_WAIT_TIME_NS)

  def compressionTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "compressionTimeNs" -> createNsTimingMetric(sc,
      "time taken to compress data (part of shuffle file write)",
      ExecNodeMetric.Tag.COMPRESSION_TIME_NS)
  def decompressionTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "decompressionTimeNs" -> createNsTimingMetric(sc, "time taken to decompress data",
      ExecNodeMetric.Tag.DECOMPRESSION_TIME_NS)
  def shuffleRowToColumnPivotTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "rowToColumnPivotTimeNs" -> createNsTimingMetric(sc,
      "time taken to convert columns to rows (part of shuffle file write)",
      ExecNodeMetric.Tag.ROW_TO_COLUMN_PIVOT_TIME_NS)
  def shuffleAccumulationTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "accumulationTimeNs" -> createNsTimingMetric(sc, "time taken to accumulate rows",
      ExecNodeMetric.Tag.SHUFFLE_ACCUMULATION_TIME_NS)
  def shuffleRuntimeFilterBuildTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "runtimeFilterBuildTimeNs" -> createNsTimingMetric(sc, "time taken to build runtime filter",
      ExecNodeMetric.Tag.SHUFFLE_RUNTIME_FILTER_BUILD_TIME_NS)
  def shuffleRuntimeFilterWriteTimeNs(sc: SparkContext): (String, PhotonMetric) =
    "runtimeFilterWriteTimeNs" -> createNsTimingMetric(sc, "time taken to output runtime filter",
      ExecNodeMetric.Tag.SHUFFLE_RUNTIME_FILTER_WRITE_TIME_NS)
  /**
   * The compressed and uncompressed runtime filter sizes below are separate size metrics with
   * their own keys.
   */
  def shuffleRuntimeFilterBytes(sc: SparkContext): (String, PhotonMetric) =
    "runtimeFilterBytes" -> createSizeMetric(sc, "runtime filter compressed output size in bytes",
      ExecNodeMetric.Tag.SHUFFLE_RUNTIME_FILTER_BYTES)
  def shuffleRuntimeFilterUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
    "runtimeFilterUncompressedBytes" ->
      createSizeMetric(sc, "runtime filter uncompressed output size in bytes",
        ExecNodeMetric.Tag.SHUFFLE_RUNTIME_FILTER_UNCOMPRESSED_BYTES)

  // bloom filter stats
  def bloom1NumInputRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom1NumInputRows" -> createMetric(sc, "bloom filter 1 - number of input rows",
      ExecNodeMetric.Tag.BLOOM_1_NUM_INPUT_ROWS)
  /**
   * Skipped and filtered row counts are separate sums, kept apart from the number of input rows.
   */
  def bloom1NumSkippedRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom1NumSkippedRows" -> createMetric(sc, "bloom filter 1 - number of rows skipped",
      ExecNodeMetric.Tag.BLOOM_1_NUM_SKIPPED_ROWS)
  def bloom1NumFilteredRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom1NumFilteredRows" -> createMetric(sc, "bloom filter 1 - number of rows filtered out",
      ExecNodeMetric.Tag.BLOOM_1_NUM_FILTERED_ROWS)
  /**
   * Uses a min metric, so the merged value is the lowest saturation any task reported, not an
   * aggregate.
   */
  def bloom1SaturationPercent(sc: SparkContext): (String, PhotonMetric) =
    "bloom1SaturationPercent" -> createMinMetric(sc, "bloom filter 1 - saturation percentage",
      ExecNodeMetric.Tag.BLOOM_1_SATURATION_PERCENT)
  def bloom1ProbeTime(sc: SparkContext): (String, PhotonMetric) =
    "bloom1ProbeTime" -> createNsTimingMetric(sc, "bloom filter 1 - probe time",
      ExecNodeMetric.Tag.BLOOM_1_PROBE_TIME)
  /**
   * Also a min metric, so the merged bloom size is the smallest size any task reported.
   */
  def bloom1Size(sc: SparkContext): (String, PhotonMetric) =
    "bloom1Size" -> createMinMetric(sc, "bloom filter 1 - size in bytes",
      ExecNodeMetric.Tag.BLOOM_1_SIZE)

  /**
   * The second and third bloom filter groups repeat the first group's six metrics and merge rules,
   * each with its own keys and tags.
   */
  def bloom2NumInputRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom2NumInputRows" -> createMetric(sc, "bloom filter 2 - number of input rows",
      ExecNodeMetric.Tag.BLOOM_2_NUM_INPUT_ROWS)
  def bloom2NumSkippedRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom2NumSkippedRows" -> createMetric(sc, "bloom filter 2 - number of rows skipped",
      ExecNodeMetric.Tag.BLOOM_2_NUM_SKIPPED_ROWS)
  def bloom2NumFilteredRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom2NumFilteredRows" -> createMetric(sc, "bloom filter 2 - number of rows filtered out",
      ExecNodeMetric.Tag.BLOOM_2_NUM_FILTERED_ROWS)
  def bloom2SaturationPercent(sc: SparkContext): (String, PhotonMetric) =
    "bloom2SaturationPercent" -> createMinMetric(sc, "bloom filter 2 - saturation percentage",
      ExecNodeMetric.Tag.BLOOM_2_SATURATION_PERCENT)
  def bloom2ProbeTime(sc: SparkContext): (String, PhotonMetric) =
    "bloom2ProbeTime" -> createNsTimingMetric(sc, "bloom filter 2 - probe time",
      ExecNodeMetric.Tag.BLOOM_2_PROBE_TIME)
  def bloom2Size(sc: SparkContext): (String, PhotonMetric) =
    "bloom2Size" -> createMinMetric(sc, "bloom filter 2 - size in bytes",
      ExecNodeMetric.Tag.BLOOM_2_SIZE)

  def bloom3NumInputRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom3NumInputRows" -> createMetric(sc, "bloom filter 3 - number of input rows",
      ExecNodeMetric.Tag.BLOOM_3_NUM_INPUT_ROWS)
  def bloom3NumSkippedRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom3NumSkippedRows" -> createMetric(sc, "bloom filter 3 - number of rows skipped",
      ExecNodeMetric.Tag.BLOOM_3_NUM_SKIPPED_ROWS)
  def bloom3NumFilteredRows(sc: SparkContext): (String, PhotonMetric) =
    "bloom3NumFilteredRows" -> createMetric(sc, "bloom filter 3 - number of rows filtered out",
      ExecNodeMetric.Tag.BLOOM_3_NUM_FILTERED_ROWS)
  def bloom3SaturationPercent(sc: SparkContext): (String, PhotonMetric) =
    "bloom3SaturationPercent" -> createMinMetric(sc, "bloom filter 3 - saturation percentage",
      ExecNodeMetric.Tag.BLOOM_3_SATURATION_PERCENT)
  def bloom3ProbeTime(sc: SparkContext): (String, PhotonMetric) =
    "bloom3ProbeTime" -> createNsTimingMetric(sc, "bloom filter 3 - probe time",
      ExecNodeMetric.Tag.BLOOM_3_PROBE_TIME)
  def bloom3Size(sc: SparkContext): (String, PhotonMetric) =
    "bloom3Size" -> createMinMetric(sc, "bloom filter 3 - size in bytes",
      ExecNodeMetric.Tag.BLOOM_3_SIZE)

  /**
   * FileScan and ParquetScan both use the key ioWaitTime and the IO_WAIT_TIME tag and differ only
   * in the display name.
   */
  object FileScan {
    def ioWaitTime(sc: SparkContext): (String, PhotonMetric) =
      "ioWaitTime" -> createNsTimingMetric(sc, "I/O wait time",
        ExecNodeMetric.Tag.IO_WAIT_TIME)
  }

  // Metrics for Parquet scan
  object ParquetScan {
    // Timings
    def ioWaitTime(sc: SparkContext): (String, PhotonMetric) =
      "ioWaitTime" -> createNsTimingMetric(sc, "executor time IO wait",
        ExecNodeMetric.Tag.IO_WAIT_TIME)
    def footerIOWaitTime(sc: SparkContext): (String, PhotonMetric) =
      "footerIOWaitTime" -> createNsTimingMetric(sc, "executor time IO wait - footers",
        ExecNodeMetric.Tag.FOOTER_IO_WAIT_TIME)
    /**
     * Count metric starting at 0, unlike the -1 start of the timing metrics around it.
     */
    def footerCloudStoreReqs(sc: SparkContext): (String, PhotonMetric) =
      "footerCloudStoreReqs" -> createCountMetric(sc, "cloud storage requests to fetch parquet " +
        "footer", ExecNodeMetric.Tag.FOOTER_CLOUD_STORE_REQS)
    def fullFileOrColumnIOWaitTime(sc: SparkContext): (String, PhotonMetric) =
      "fullFileOrColumnIOWaitTime" ->
        createNsTimingMetric(sc, "executor time IO wait - full files + column data",
          ExecNodeMetric.Tag.COLUMN_IO_WAIT_TIME)
    /**
     * The positional true is the experimental flag.
     */
    def aetherMetadataIOWaitTime(sc: SparkContext): (String, PhotonMetric) =
      "aetherMetadataIOWaitTime" ->
        createNsTimingMetric(sc, "executor time IO wait - Aether metadata",
          ExecNodeMetric.Tag.AETHER_METADATA_IO_WAIT_TIME, true)
    def cpuTime(sc: SparkContext): (String, PhotonMetric) =
      "cpuTime" -> createNsTimingMetric(sc, "executor time CPU", ExecNodeMetric.Tag.CPU_TIME)
    /**
     * Separate nanosecond timing from cpuTime, with its own key and tag.
     */
    def cpuTimeUnaccounted(sc: SparkContext): (String, PhotonMetric) =
      "cpuTimeUnaccounted" ->
        createNsTimingMetric(sc, "executor time CPU - other",
          ExecNodeMetric.Tag.CPU_TIME_UNACCOUNTED)
    def footerDecodeTime(sc: SparkContext): (String, PhotonMetric) =
      "footerDecodeTime" -> createNsTimingMetric(sc, "executor time CPU - decoding footers",
        ExecNodeMetric.Tag.FOOTER_DECODE_TIME)
    def columnDecodeTime(sc: SparkContext): (String, PhotonMetric) =
      "columnDecodeTime" -> createNsTimingMetric(sc, "executor time CPU - decoding columns",
        ExecNodeMetric.Tag.COLUMN_DECODE_TIME)
    def pageDecompressionTime(sc: SparkContext): (String, PhotonMetric) =
      "pageDecompressionTime" ->
        createNsTimingMetric(sc, "executor time CPU - decompressing pages",
          ExecNodeMetric.Tag.PAGE_DECOMPRESSION_TIME)
    def deletionVectorsDecodeTime(sc: SparkContext): (String, PhotonMetric) =
      "deletionVectorsDecodeTime" ->
        createNsTimingMetric(sc, "executor time CPU - decoding deletion vectors",
          ExecNodeMetric.Tag.DELETION_VECTORS_DECODE_TIME_NS)

    // Row groups
    def bytesToReadBeforeFiltering(sc: SparkContext): (String, PhotonMetric) =
      "bytesToReadBeforeFiltering" ->
        createSizeMetric(sc, "size of row groups before filtering",
          ExecNodeMetric.Tag.BYTES_TO_READ_BEFORE_FILTERING)
    /**
     * Registered under the key numRowGroups, not under the method's name.
     */
    def numRowGroupsBeforeFiltering(sc: SparkContext): (String, PhotonMetric) =
      "numRowGroups" -> createMetric(sc, "row groups in files to read total",
        ExecNodeMetric.Tag.NUM_ROW_GROUPS_BEFORE_FILTERING)
    def numRowGroupsRead(sc: SparkContext): (String, PhotonMetric) =
      "numRowGroupsRead" -> createMetric(sc, "row groups read actual",
        ExecNodeMetric.Tag.NUM_ROW_GROUPS_READ)

    // Filters
    def numRowsSkippedWithStats(sc: SparkContext): (String, PhotonMetric) =
      "numRowsSkippedWithStats" -> createMetric(sc, "rows skipped via stats filtering",
        ExecNodeMetric.Tag.NUM_ROWS_SKIPPED_WITH_STATS)
    def numRowGroupsSkippedWithStats(sc: SparkContext): (String, PhotonMetric) =
      "numRowGroupsSkippedWithStats" ->
        createMetric(sc, "row groups skipped via stats filtering",
          ExecNodeMetric.Tag.NUM_ROW_GROUPS_SKIPPED_WITH_STATS)
    def numRowGroupsSkippedWithLazyMaterialization(sc: SparkContext): (String, PhotonMetric) =
      "numRowGroupsSkippedWithLazyMaterialization" ->
        createMetric(sc, "row groups skipped via lazy materialization",
          ExecNodeMetric.Tag.NUM_ROW_GROUPS_SKIPPED_VIA_LAZY_MATERIALIZATION)
    def numRowGroupsUsingLazyMaterialization(sc: SparkContext): (String, PhotonMetric) =
      "numRowGroupsUsingLazyMaterialization" ->
        createMetric(sc, "row groups using lazy materialization",
          ExecNodeMetric.Tag.NUM_ROW_GROUPS_USING_LAZY_MATERIALIZATION)

    // Data Filters
    val numRowsScannedKey = "numRowsScanned"
    /**
     * Keyed by numRowsScannedKey, so callers can look this metric up without repeating the string.
     */
    def numRowsScanned(sc: SparkContext): (String, PhotonMetric) =
      numRowsScannedKey -> createMetric(sc, "rows scanned",
        ExecNodeMetric.Tag.NUM_ROWS_SCANNED)
    def numRowsFilteredByDataFilters(sc: SparkContext): (String, PhotonMetric) =
      "numRowsFilteredByDataFilters" -> createMetric(sc,
        "data filters - rows skipped", ExecNodeMetric.Tag.NUM_ROWS_FILTERED_BY_DATA_FILTERS)
    /**
     * Batch and row-group counts for data filters are separate sums alongside the row count above.
     */
    def numBatchesFilteredByDataFilters(sc: SparkContext): (String, PhotonMetric) =
      "numBatchesFilteredByDataFilters" -> createMetric(sc,
        "data filters - batches skipped",
        ExecNodeMetric.Tag.NUM_BATCHES_FILTERED_BY_DATA_FILTERS)
    def numRowGroupsFilteredByDataFilters(sc: SparkContext): (String, PhotonMetric) =
      "numRowGroupsFilteredByDataFilters" ->
        createMetric(sc, "data filters - row groups filtered",
          ExecNodeMetric.Tag.NUM_ROW_GROUPS_FILTERED_BY_DATA_FILTERS)
    def filterTime(sc: SparkContext): (String, PhotonMetric) =
      "filterTime" -> createNsTimingMetric(sc, "executor time CPU - applying data filters",
        ExecNodeMetric.Tag.FILTER_TIME)

    // Filter Stats
    def numDictionaryEncodedScalarColumnsWithFilters(sc: SparkContext): (String, PhotonMetric) =
      "numDictionaryEncodedScalarColumnsWithFilters" ->
        createMetric(sc, "columns with filters - dictionary encoded",
          ExecNodeMetric.Tag.NUM_DICTIONARY_ENCODED_SCALAR_COLUMNS_WITH_FILTERS,
          experimental = true)
    /**
     * Experimental, like the dictionary-encoded variant above it.
     */
    def numScalarColumnsWithFilters(sc: SparkContext): (String, PhotonMetric) =
      "numScalarColumnsWithFilters" ->
        createMetric(sc, "columns with filters",
          ExecNodeMetric.Tag.NUM_SCALAR_COLUMNS_WITH_FILTERS,
          experimental = true)
    def dictionaryFilterEvaluationTime(sc: SparkContext): (String, PhotonMetric) =
      "dictionaryFilterEvaluationTime" ->
        createNsTimingMetric(sc, "executor time CPU - applying dictionary filters",
          ExecNodeMetric.Tag.DICTIONARY_FILTERING_EVALUATION_TIME)
    def dictionaryFilteringNumRowGroupsSkipped(sc: SparkContext): (String, PhotonMetric) =
      "dictionaryFilteringNumRowGroupsSkipped" ->
        createMetric(sc, "row groups skipped via dictionary filtering",
          ExecNodeMetric.Tag.DICTIONARY_FILTERING_NUM_ROW_GROUPS_SKIPPED)
    /**
     * The eligible, evaluated and not-evaluated row-group counts for dictionary filtering are all
     * experimental sums.
     */
    def dictionaryFilteringNumRowGroupsEligible(sc: SparkContext): (String, PhotonMetric) =
      "dictionaryFilteringNumRowGroupsEligible" ->
        createMetric(sc, "dictionary filtering - num row groups eligible",
          ExecNodeMetric.Tag.DICTIONARY_FILTERING_NUM_ROW_GROUPS_ELIGIBLE, experimental = true)
    def dictionaryFilteringNumRowGroupsEvaluated(sc: SparkContext): (String, PhotonMetric) =
      "dictionaryFilteringNumRowGroupsEvaluated" ->
        createMetric(sc, "dictionary filtering - num row groups evaluated",
          ExecNodeMetric.Tag.DICTIONARY_FILTERING_NUM_ROW_GROUPS_EVALUATED, experimental = true)
    def dictionaryFilteringNumRowGroupsNotEvaluatedDictionarySize(sc: SparkContext)
    : (String, PhotonMetric) =
      "dictionaryFilteringNumRowGroupsNotEvaluatedDictionarySize" ->
        createMetric(sc, "dictionary filtering - num row groups not evaluated - dictionary size",
          ExecNodeMetric.Tag.DICTIONARY_FILTERING_NUM_ROW_GROUPS_NOT_EVALUATED_DICTIONARY_SIZE,
          experimental = true)

    // Optimized fetch
    def numSmallFilesFetched(sc: SparkContext): (String, PhotonMetric) =
      "numSmallFilesFetched" ->
        createMetric(sc, "optimized small file fetches (single IO for full file)",
          ExecNodeMetric.Tag.NUM_SMALL_FILES_FETCHED)

    /**
     * Keys come from FileSourceScanLike's constants, so these metrics use the same names as that
     * scan's cache metrics. Only cacheHitsBytes, cacheMissesBytes and cacheWriteTime are not
     * experimental; every other entry passes true positionally.
     */
    object Cache {
      def cacheHitsBytes(sc: SparkContext): (String, PhotonMetric) =
        // Size metric, so hit bytes display as 0 until a task records some.
        FileSourceScanLike.CACHE_HITS -> createSizeMetric(sc, "cache hits size",
          ExecNodeMetric.Tag.CACHE_HITS_BYTES)
      def cacheHitsUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_HITS_UNCOMPRESSED ->
          createSizeMetric(sc, "cache hits size (uncompressed)",
            ExecNodeMetric.Tag.CACHE_HITS_UNCOMPRESSED_BYTES, true)
      def cacheMissesBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_MISSES -> createSizeMetric(sc, "cache misses size",
          ExecNodeMetric.Tag.CACHE_MISSES_BYTES)
      def cacheMissesUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_MISSES_UNCOMPRESSED ->
          createSizeMetric(sc, "cache misses size (uncompressed)",
            ExecNodeMetric.Tag.CACHE_MISSES_UNCOMPRESSED_BYTES, true)
      def cacheTrueMissesBytes(sc: SparkContext): (String, PhotonMetric) =
        // True, partial and rescheduled misses each get a compressed and an uncompressed size
        // metric, all experimental.
        FileSourceScanLike.CACHE_TRUE_MISSES -> createSizeMetric(sc, "cache true misses size",
          ExecNodeMetric.Tag.CACHE_TRUE_MISSES_BYTES, true)
      def cacheTrueMissesUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_TRUE_MISSES_UNCOMPRESSED ->
          createSizeMetric(sc, "cache true misses size (uncompressed)",
            ExecNodeMetric.Tag.CACHE_TRUE_MISSES_UNCOMPRESSED_BYTES, true)
      def cachePartialMissesBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_PARTIAL_MISSES ->
          createSizeMetric(sc, "cache partial misses size",
            ExecNodeMetric.Tag.CACHE_PARTIAL_MISSES_BYTES, true)
      def cachePartialMissesUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_PARTIAL_MISSES_UNCOMPRESSED ->
          createSizeMetric(sc, "cache partial misses size (uncompressed)",
            ExecNodeMetric.Tag.CACHE_PARTIAL_MISSES_UNCOMPRESSED_BYTES, true)
      def cacheRescheduledMissesBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_RESCHEDULED_MISSES ->
          createSizeMetric(sc, "cache rescheduled misses size",
            ExecNodeMetric.Tag.CACHE_RESCHEDULED_MISSES_BYTES, true)
      def cacheRescheduledMissesUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_RESCHEDULED_MISSES_UNCOMPRESSED ->
          createSizeMetric(sc, "cache rescheduled misses size (uncompressed)",
            ExecNodeMetric.Tag.CACHE_RESCHEDULED_MISSES_UNCOMPRESSED_BYTES, true)
      def cacheWritesBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_WRITES -> createSizeMetric(sc, "cache writes size",
          ExecNodeMetric.Tag.CACHE_WRITES_BYTES, true)
      def cacheWritesUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_WRITES_UNCOMPRESSED ->
          createSizeMetric(sc, "cache writes size (uncompressed)",
            ExecNodeMetric.Tag.CACHE_WRITES_UNCOMPRESSED_BYTES, true)
      /**
       * The stored compressed and stored uncompressed sizes are distinct from the compressed and
       * uncompressed write sizes above.
       */
      def cacheWritesStoredCompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_WRITES_STORED_COMPRESSED ->
          createSizeMetric(sc, "cache writes stored compressed size",
            ExecNodeMetric.Tag.CACHE_WRITES_STORED_COMPRESSED_BYTES, true)
      def cacheWritesStoredUncompressedBytes(sc: SparkContext): (String, PhotonMetric) =
        FileSourceScanLike.CACHE_WRITES_STORED_UNCOMPRESSED ->
          createSizeMetric(sc, "cache writes stored uncompressed size",
            ExecNodeMetric.Tag.CACHE_WRITES_STORED_UNCOMPRESSED_BYTES, true)
      /**
       * The only timing metric in Cache, and the only one keyed by a string literal instead of a
       * FileSourceScanLike constant.
       */
      def cacheWriteTime(sc: SparkContext): (String, PhotonMetric) =
        "cacheWriteTime" ->
          createNsTimingMetric(sc, "executor time CPU - cache operations",
            ExecNodeMetric.Tag.CACHE_WRITE_TIME)
    }
  }

  /**
   * Keys come from FileSourceScanExec's constants. Every count here, byte totals included, uses
   * the count type, which starts at 0 rather than the size type's -1; the two time metrics are
   * nanosecond timings.
   */
  object DeletionVectors {
    def numRead(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_NUM_DELETION_VECTORS_READ ->
        createCountMetric(sc, "number of deletion vectors read",
          ExecNodeMetric.Tag.DELETION_VECTORS_NUM_READ)
    def numReadFromMemoryCache(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_NUM_DELETION_VECTORS_READ_MEM_CACHE ->
        createCountMetric(sc, "number of deletion vectors read from memory cache",
          ExecNodeMetric.Tag.DELETION_VECTORS_NUM_READ_FROM_MEMORY_CACHE)
    def numReadFromDiskCache(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_NUM_DELETION_VECTORS_READ_DISK_CACHE ->
        createCountMetric(sc, "number of deletion vectors read from disk cache",
          ExecNodeMetric.Tag.DELETION_VECTORS_NUM_READ_FROM_DISK_CACHE)

    def numRowsRead(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_NUM_DELETION_VECTOR_ROWS_READ ->
        createCountMetric(sc, "number of deletion vector rows read",
          ExecNodeMetric.Tag.DELETION_VECTORS_ROWS_READ)
    def numRowsReadFromMemoryCache(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_NUM_DELETION_VECTOR_ROWS_READ_MEM_CACHE ->
        createCountMetric(sc, "number of deletion vector rows read from memory cache",
          ExecNodeMetric.Tag.DELETION_VECTORS_ROWS_READ_FROM_MEMORY_CACHE)
    def numRowsReadFromDiskCache(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_NUM_DELETION_VECTOR_ROWS_READ_DISK_CACHE ->
        createCountMetric(sc, "number of deletion vector rows read from disk cache",
          ExecNodeMetric.Tag.DELETION_VECTORS_ROWS_READ_FROM_DISK_CACHE)

    /**
     * Byte totals use the count type, so value shows their plain sum starting from 0.
     */
    def numBytesRead(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_DELETION_VECTORS_READ_BYTES ->
        createCountMetric(sc, "size of deletion vectors read",
          ExecNodeMetric.Tag.DELETION_VECTORS_BYTES_READ)
    def numBytesReadFromMemoryCache(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_DELETION_VECTORS_READ_BYTES_MEM_CACHE ->
        createCountMetric(sc, "size of deletion vectors read from memory cache",
          ExecNodeMetric.Tag.DELETION_VECTORS_BYTES_READ_FROM_MEMORY_CACHE)
    def numBytesReadFromDiskCache(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_DELETION_VECTORS_READ_BYTES_DISK_CACHE ->
        createCountMetric(sc, "size of deletion vectors read from disk cache",
          ExecNodeMetric.Tag.DELETION_VECTORS_BYTES_READ_FROM_DISK_CACHE)

    def readTimeNs(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_DELETION_VECTOR_READ_TIME_NS ->
        createNsTimingMetric(sc, "time spent reading deletion vectors",
          ExecNodeMetric.Tag.DELETION_VECTORS_READ_TIME_NS)
    /**
     * IO wait time for deletion vectors, kept apart from the read time above it.
     */
    def fetchWaitTimeNs(sc: SparkContext): (String, PhotonMetric) =
      FileSourceScanExec.METRIC_DELETION_VECTOR_FETCH_WAIT_TIME_NS ->
        createNsTimingMetric(sc, "executor time IO wait - deletion vectors",
          ExecNodeMetric.Tag.DELETION_VECTORS_IO_WAIT_TIME_NS)
  }

  /**
   * Splits one scan's time and row counts between the fast path and the fallback path; the row
   * counts are sums and the times are nanosecond timings.
   */
  object JsonScan {
    def photonFastPathTime(sc: SparkContext): (String, PhotonMetric) =
      "photonFastPathTime" -> createNsTimingMetric(sc, "time in Photon fast path",
        ExecNodeMetric.Tag.FAST_PATH_TIME)
    def sparkFallbackPathTime(sc: SparkContext): (String, PhotonMetric) =
      "sparkFallbackPathTime" -> createNsTimingMetric(sc, "time in Spark fallback path",
        ExecNodeMetric.Tag.FALLBACK_PATH_TIME)
    /**
     * Keyed as photonFastPathOutputRows, which differs from the method name.
     */
    def photonFastPathRows(sc: SparkContext): (String, PhotonMetric) =
      "photonFastPathOutputRows" -> createMetric(sc,
        "number of rows processed through Photon fast-path",
        ExecNodeMetric.Tag.FAST_PATH_NUM_OUTPUT_ROWS)
    def sparkFallbackRows(sc: SparkContext): (String, PhotonMetric) =
      "sparkFallbackOutputRows" -> createMetric(sc,
        "number of rows processed through Spark fallback",
        ExecNodeMetric.Tag.FALLBACK_PATH_NUM_OUTPUT_ROWS)
  }

  def numUncompressedBytesRead(sc: SparkContext): (String, PhotonMetric) =
    "numUncompressedBytesRead" -> createSizeMetric(sc, "num uncompressed bytes read",
      ExecNodeMetric.Tag.NUM_UNCOMPRESSED_BYTES_READ)
  /**
   * Size metric for written bytes; the uncompressed variant below is tracked separately.
   */
  def numBytesWritten(sc: SparkContext): (String, PhotonMetric) =
    "numBytesWritten" -> createSizeMetric(sc, "num bytes written",
      ExecNodeMetric.Tag.NUM_BYTES_WRITTEN)
  def numUncompressedBytesWritten(sc: SparkContext): (String, PhotonMetric) =
    "numUncompressedBytesWritten" -> createSizeMetric(sc, "num uncompressed bytes written",
      ExecNodeMetric.Tag.NUM_UNCOMPRESSED_BYTES_WRITTEN)

  // Spilling
  def numBytesSpilled(sc: SparkContext): (String, PhotonMetric) =
    "numBytesSpilled" ->
      createSizeMetric(sc, "num bytes spilled to disk due to memory pressure",
        ExecNodeMetric.Tag.NUM_BYTES_SPILLED)
  /**
   * Left-side and right-side spill sizes are separate size metrics next to the overall total
   * above.
   */
  def numBytesSpilledFromLeft(sc: SparkContext): (String, PhotonMetric) =
    "numBytesSpilledFromLeft" ->
      createSizeMetric(sc, "num bytes spilled from left side",
        ExecNodeMetric.Tag.NUM_BYTES_SPILLED_FROM_LEFT)
  def numBytesSpilledFromRight(sc: SparkContext): (String, PhotonMetric) =
    "numBytesSpilledFromRight" ->
      createSizeMetric(sc, "num bytes spilled from right side",
        ExecNodeMetric.Tag.NUM_BYTES_SPILLED_FROM_RIGHT)

  def numUncompressedBytesSpilled(sc: SparkContext): (String, PhotonMetric) =
    "numUncompressedBytesSpilled" ->
      createSizeMetric(sc, "num uncompressed bytes spilled",
        ExecNodeMetric.Tag.NUM_UNCOMPRESSED_BYTES_SPILLED)
  def numUncompressedBytesSpilledFromLeft(sc: SparkContext): (String, PhotonMetric) =
    "numUncompressedBytesSpilledFromLeft" ->
      createSizeMetric(sc, "num uncompressed bytes spilled from left side",
        ExecNodeMetric.Tag.NUM_UNCOMPRESSED_BYTES_SPILLED_FROM_LEFT)
  def numUncompressedBytesSpilledFromRight(sc: SparkContext): (String, PhotonMetric) =
    "numUncompressedBytesSpilledFromRight" ->
      createSizeMetric(sc, "num uncompressed bytes spilled from right side",
        ExecNodeMetric.Tag.NUM_UNCOMPRESSED_BYTES_SPILLED_FROM_RIGHT)

  /**
   * Row counts for spills are plain sums starting at 0, unlike the byte sizes, which start at -1.
   */
  def numRowsSpilled(sc: SparkContext): (String, PhotonMetric) =
    "numRowsSpilled" -> createMetric(sc, "num rows spilled to disk due to memory pressure",
      ExecNodeMetric.Tag.NUM_ROWS_SPILLED)
  def numRowsSpilledFromLeft(sc: SparkContext): (String, PhotonMetric) =
    "numRowsSpilledFromLeft" -> createMetric(sc, "num rows spilled from left side",
      ExecNodeMetric.Tag.NUM_ROWS_SPILLED_FROM_LEFT)
  def numRowsSpilledFromRight(sc: SparkContext): (String, PhotonMetric) =
    "numRowsSpilledFromRight" -> createMetric(sc, "num rows spilled from right side",
      ExecNodeMetric.Tag.NUM_ROWS_SPILLED_FROM_RIGHT)

  /**
   * Sum of spill events across tasks.
   */
  def spillEvents(sc: SparkContext): (String, PhotonMetric) =
    "spillEvents" -> createMetric(sc, "num spills to disk due to memory pressure",
      ExecNodeMetric.Tag.SPILL_EVENTS)
  def shuffleSpillFileMergeTime(sc: SparkContext): (String, PhotonMetric) =
    "shuffleSpillFileMergeTime" ->
      createNsTimingMetric(sc, "time for merging spill files in shuffle",
        ExecNodeMetric.Tag.SHUFFLE_SPILL_FILE_MERGE_TIME)
  /**
   * Nanosecond timing for producing shuffle files, separate from the spill file merge time above.
   */
  def shuffleFileWriteTime(sc: SparkContext): (String, PhotonMetric) =
    "shuffleFileWriteTime" ->
      createNsTimingMetric(sc, "total time spent producing shuffle files",
        ExecNodeMetric.Tag.SHUFFLE_FILE_WRITE_TIME)

  /**
   * Uses the average type, so merging adds per-task depths instead of keeping the largest: depths
   * 2 and 3 merge to 5.
   */
  def maxSpillRecursionDepth(sc: SparkContext): (String, PhotonMetric) =
    "maxSpillRecursionDepth" -> createAverageMetric(sc, "max spill recursion depth",
      ExecNodeMetric.Tag.MAX_SPILL_RECURSION_DEPTH)
  def numSpillPartitionsCreated(sc: SparkContext): (String, PhotonMetric) =
    "numSpillPartitionsCreated" -> createMetric(sc, "num spill partitions created",
      ExecNodeMetric.Tag.NUM_SPILL_PARTITIONS_CREATED)
  /**
   * Sum of spill partitions with role reversal, separate from the count of spill partitions
   * created above.
   */
  def numSpillPartitionsWithRoleReversal(sc: SparkContext): (String, PhotonMetric) =
    "numSpillPartitionsWithRoleReversal" ->
      createMetric(sc, "num spill partitions with role reversal",
        ExecNodeMetric.Tag.NUM_SPILL_PARTITIONS_WITH_ROLE_REVERSAL)

  def numHashBailouts(sc: SparkContext): (String, PhotonMetric) =
    "numHashBailouts" ->
      createMetric(sc, "num hash bailouts", ExecNodeMetric.Tag.NUM_HASH_BAILOUTS)

  /**
   * Size metric, so merging adds each task's peak rather than keeping the largest one.
   */
  def peakMemoryUsage(sc: SparkContext): (String, PhotonMetric) =
    "peakMemoryUsage" ->
      createSizeMetric(sc, "peak memory usage", ExecNodeMetric.Tag.PEAK_MEMORY_USAGE_BYTES)

  // Sort
  def addBatchTime(sc: SparkContext): (String, PhotonMetric) =
    "addBatchTime" ->
      createNsTimingMetric(sc, "time spent adding rows to sorter",
        ExecNodeMetric.Tag.ADD_BATCH_TIME)
  def inCacheSortTime(sc: SparkContext): (String, PhotonMetric) =
    "inCacheSortTime" ->
      createNsTimingMetric(sc, "time spent sorting data (in-memory only)",
        ExecNodeMetric.Tag.IN_CACHE_SORT_TIME)
  def spillTime(sc: SparkContext): (String, PhotonMetric) =
    "spillTime" -> createNsTimingMetric(sc, "time spent spilling", ExecNodeMetric.Tag.SPILL_TIME)
  def spilledMergeTime(sc: SparkContext): (String, PhotonMetric) =
    "spillMergeTime" ->
      createNsTimingMetric(sc, "total time spent merging spilled runs",
        ExecNodeMetric.Tag.SPILL_MERGE_TIME)
  def inMemoryMergeTime(sc: SparkContext): (String, PhotonMetric) =
    "inMemoryMergeTime" ->
      createNsTimingMetric(sc, "total time spent merging in-memory runs",
        ExecNodeMetric.Tag.IN_MEMORY_MERGE_TIME)
  def inputSizeBytes(sc: SparkContext): (String, PhotonMetric) =
    "inputSizeBytes" -> createSizeMetric(sc, "total size of input rows in bytes",
      ExecNodeMetric.Tag.INPUT_SIZE_BYTES)
  /**
   * Size metric, so merging sums the per-task values rather than keeping a maximum.
   */
  def maxSpilledBatchSizeBytes(sc: SparkContext): (String, PhotonMetric) =
    "maxSpilledBatchSizeBytes" -> createSizeMetric(sc, "Max column batch size (bytes) sort spilled",
      ExecNodeMetric.Tag.MAX_SPILLED_BATCH_SIZE_BYTES)
  /**
   * Average type, so the merged value is the sum of the per-task values.
   */
  def numSpillBuffers(sc: SparkContext): (String, PhotonMetric) =
    "numSpillBuffers" -> createAverageMetric(sc, "Number of spill buffers allocated for a " +
      "merge tree", ExecNodeMetric.Tag.NUM_SPILL_BUFFERS)
  /**
   * The min and max produced batch sizes also use the average type, so merging adds them rather
   * than keeping a minimum or maximum.
   */
  def minProducedBatchSize(sc: SparkContext): (String, PhotonMetric) =
    "minProducedBatchSize" -> createAverageMetric(sc, "Min batch size (rows) produced in " +
      "the sort node", ExecNodeMetric.Tag.MIN_PRODUCED_BATCH_SIZE)
  def maxProducedBatchSize(sc: SparkContext): (String, PhotonMetric) =
    "maxProducedBatchSize" -> createAverageMetric(sc, "Max batch size (rows) produced in " +
      "the sort node", ExecNodeMetric.Tag.MAX_PRODUCED_BATCH_SIZE)
  /**
   * Sum metric: any task that adds a positive value makes the merged value positive.
   */
  def ovcIsUsed(sc: SparkContext): (String, PhotonMetric) =
    "ovcIsUsed" -> createMetric(sc, "Set if OVC is used in the merge tree",
      ExecNodeMetric.Tag.OVC_IS_USED)

  // Window
  def numWindowPartitions(sc: SparkContext): (String, PhotonMetric) =
    "numPartitions" -> createMetric(sc, "num window partitions",
      ExecNodeMetric.Tag.NUM_WINDOW_PARTITIONS)
  /**
   * Partition-by, order-by, garbage collection and deep-copy times for windows are separate
   * nanosecond timings.
   */
  def windowPartitionByTime(sc: SparkContext): (String, PhotonMetric) =
    "windowPartitionByTime" ->
      createNsTimingMetric(sc, "time spent processing PARTITION BY columns",
        ExecNodeMetric.Tag.CUMULATIVE_WINDOW_PARTITION_BY_TIME)
  def windowOrderByTime(sc: SparkContext): (String, PhotonMetric) =
    "windowOrderByTime" ->
      createNsTimingMetric(sc, "time spent processing ORDER BY columns",
        ExecNodeMetric.Tag.CUMULATIVE_WINDOW_ORDER_BY_TIME)
  def windowGcTime(sc: SparkContext): (String, PhotonMetric) =
    "windowGcTime" -> createNsTimingMetric(sc, "time spent during garbage collection",
      ExecNodeMetric.Tag.CUMULATIVE_WINDOW_GC_TIME)
  def windowBatchDeepCopyTime(sc: SparkContext): (String, PhotonMetric) =
    "windowBatchDeepCopyTime" -> createNsTimingMetric(sc, "time spent deep copying batches",
      ExecNodeMetric.Tag.BATCH_DEEP_COPY_TIME_NS)

  // Shuffle
  def numShufflePartitions(sc: SparkContext): (String, PhotonMetric) =
    "numShufflePartions" -> createMaxMetric(sc, "number of partitions",
      ExecNodeMetric.Tag.NUM_SHUFFLE_PARTITIONS)

  // Aether
  def aetherCacheHitSize(sc: SparkContext): (String, PhotonMetric) =
    "aetherCacheHitSize" ->
      createSizeMetric(sc, "Aether cache hit size",
        ExecNodeMetric.Tag.AETHER_CACHE_HIT_SIZE, experimental = true)

  /**
   * Experimental sum metric, paired with the experimental Aether cache hit size above.
   */
  def aetherDiscoveredFiles(sc: SparkContext): (String, PhotonMetric) =
    "aetherDiscoveredFiles" ->
      createMetric(sc, "Aether discovered files",
        ExecNodeMetric.Tag.AETHER_DISCOVERED_FILES, experimental = true)

  // Compaction
  def numCompactedBatches(sc: SparkContext): (String, PhotonMetric) =
    "numCompactedBatches" -> createMetric(sc, "num compacted batches",
      ExecNodeMetric.Tag.NUM_COMPACTED_BATCHES)

  /**
   * Sum of compacted rows, alongside the sum of compacted batches above it.
   */
  def numCompactedRows(sc: SparkContext): (String, PhotonMetric) =
    "numCompactedRows" -> createMetric(sc, "num compacted rows",
      ExecNodeMetric.Tag.NUM_COMPACTED_ROWS)

  /**
   * Nanosecond timing for compaction, starting at -1 and summed across tasks.
   */
  def compactionTime(sc: SparkContext): (String, PhotonMetric) =
    "compactionTime" -> createNsTimingMetric(sc, "time spent compacting batches",
      ExecNodeMetric.Tag.COMPACTION_TIME_NS)
}
