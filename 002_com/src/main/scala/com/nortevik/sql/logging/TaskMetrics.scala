/*
 * Holds Spark task metrics as a flat set of counters plus four nested groups, for input, output,
 * shuffle read and shuffle write. Each group's companion object has its own toProto, fromProto and
 * fromApi. The top-level converters copy the scalar fields and delegate each group to the matching
 * companion method. No unit conversion happens anywhere: values are copied unchanged, and only the
 * proto setter names record the expected units.
 */
package com.nortevik.sql.logging

import com.nortevik.sql.logging.TaskMetrics.{InputMetrics, OutputMetrics, ShuffleReadMetrics, ShuffleWriteMetrics}

/**
 * Encapsulation of Spark's task metrics.
 */
case class TaskMetrics(
    executorDeserializeTime: Long,
    executorDeserializeCpuTime: Long,
    executorRunTime: Long,
    executorCpuTime: Long,
    resultSize: Long,
    jvmGcTime: Long,
    resultSerializationTime: Long,
    memoryBytesSpilled: Long,
    diskBytesSpilled: Long,
    peakExecutionMemory: Long,
    inputMetrics: InputMetrics,
    outputMetrics: OutputMetrics,
    shuffleReadMetrics: ShuffleReadMetrics,
    shuffleWriteMetrics: ShuffleWriteMetrics)

object TaskMetrics {
  /**
   * A field-by-field copy. The Ms and Ns suffixes on the setters show that deserialize, run and GC
   * times go out as milliseconds, while the two CPU times go out as nanoseconds, so a source in
   * another unit must be converted before this call.
   */
  def toProto(tm: TaskMetrics): com.nortevik.sql.serialization.protobuf.TaskMetrics = {
    com.nortevik.sql.serialization.protobuf.TaskMetrics.newBuilder
        .setExecutorDeserializeTimeMs(tm.executorDeserializeTime)
        .setExecutorDeserializeCpuTimeNs(tm.executorDeserializeCpuTime)
        .setExecutorRunTimeMs(tm.executorRunTime)
        .setExecutorCpuTimeNs(tm.executorCpuTime)
        .setResultSize(tm.resultSize)
        .setJvmGcTimeMs(tm.jvmGcTime)
        .setResultSerializationTimeMs(tm.resultSerializationTime)
        .setMemoryBytesSpilled(tm.memoryBytesSpilled)
        .setDiskBytesSpilled(tm.diskBytesSpilled)
        .setPeakExecutionMemory(tm.peakExecutionMemory)
        .setInputMetrics(InputMetrics.toProto(tm.inputMetrics))
        .setOutputMetrics(OutputMetrics.toProto(tm.outputMetrics))
        .setShuffleReadMetrics(ShuffleReadMetrics.toProto(tm.shuffleReadMetrics))
        .setShuffleWriteMetrics(ShuffleWriteMetrics.toProto(tm.shuffleWriteMetrics))
        .build()
  }

  /**
   * Inverse of toProto. Protobuf's Java getters return a default instance for an unset nested
   * message, so a missing group yields zero counters here rather than an error.
   */
  def fromProto(proto: com.nortevik.sql.serialization.protobuf.TaskMetrics): TaskMetrics = {
    TaskMetrics(
        proto.getExecutorDeserializeTimeMs,
        proto.getExecutorDeserializeCpuTimeNs,
        proto.getExecutorRunTimeMs,
        proto.getExecutorCpuTimeNs,
        proto.getResultSize,
        proto.getJvmGcTimeMs,
        proto.getResultSerializationTimeMs,
        proto.getMemoryBytesSpilled,
        proto.getDiskBytesSpilled,
        proto.getPeakExecutionMemory,
        InputMetrics.fromProto(proto.getInputMetrics),
        OutputMetrics.fromProto(proto.getOutputMetrics),
        ShuffleReadMetrics.fromProto(proto.getShuffleReadMetrics),
        ShuffleWriteMetrics.fromProto(proto.getShuffleWriteMetrics))
  }

  /**
   * Builds from Spark's API metrics object, taking each value as reported. The only computed field
   * is produced in ShuffleReadMetrics.fromApi.
   */
  def fromApi(tm: org.apache.spark.status.api.v1.TaskMetrics): TaskMetrics = {
    TaskMetrics(
        tm.executorDeserializeTime,
        tm.executorDeserializeCpuTime,
        tm.executorRunTime,
        tm.executorCpuTime,
        tm.resultSize,
        tm.jvmGcTime,
        tm.resultSerializationTime,
        tm.memoryBytesSpilled,
        tm.diskBytesSpilled,
        tm.peakExecutionMemory,
        InputMetrics.fromApi(tm.inputMetrics),
        OutputMetrics.fromApi(tm.outputMetrics),
        ShuffleReadMetrics.fromApi(tm.shuffleReadMetrics),
        ShuffleWriteMetrics.fromApi(tm.shuffleWriteMetrics))
  }

  case class InputMetrics(bytesRead: Long, recordsRead: Long)
  case class OutputMetrics(bytesWritten: Long, recordsWritten: Long)
  /**
   * bytesRead is not read from Spark: fromApi fills it in, and the proto stores it so that
   * fromProto returns it without recomputing.
   */
  case class ShuffleReadMetrics(
      remoteBlocksFetched: Long,
      localBlocksFetched: Long,
      fetchWaitTime: Long,
      remoteBytesRead: Long,
      remoteBytesReadToDisk: Long,
      localBytesRead: Long,
      recordsRead: Long,
      bytesRead: Long)
  case class ShuffleWriteMetrics(bytesWritten: Long, writeTime: Long, recordsWritten: Long)

  /**
   * Each group companion follows the same three-converter pattern as TaskMetrics, copying fields
   * one to one.
   */
  object InputMetrics {
    def toProto(im: InputMetrics): com.nortevik.sql.serialization.protobuf.TaskMetrics.InputMetrics = {
      com.nortevik.sql.serialization.protobuf.TaskMetrics.InputMetrics.newBuilder
        .setBytesRead(im.bytesRead)
        .setRecordsRead(im.recordsRead)
        .build
    }

    def fromProto(
        proto: com.nortevik.sql.serialization.protobuf.TaskMetrics.InputMetrics): InputMetrics = {
      InputMetrics(proto.getBytesRead, proto.getRecordsRead)
    }

    def fromApi(im: org.apache.spark.status.api.v1.InputMetrics): InputMetrics = {
      InputMetrics(im.bytesRead, im.recordsRead)
    }
  }

  object OutputMetrics {
    def toProto(om: OutputMetrics): com.nortevik.sql.serialization.protobuf.TaskMetrics.OutputMetrics = {
      com.nortevik.sql.serialization.protobuf.TaskMetrics.OutputMetrics.newBuilder
        .setBytesWritten(om.bytesWritten)
        .setRecordsWritten(om.recordsWritten)
        .build
    }

    def fromProto(
        proto: com.nortevik.sql.serialization.protobuf.TaskMetrics.OutputMetrics): OutputMetrics = {
      OutputMetrics(proto.getBytesWritten, proto.getRecordsWritten)
    }

    def fromApi(om: org.apache.spark.status.api.v1.OutputMetrics): OutputMetrics = {
      OutputMetrics(om.bytesWritten, om.recordsWritten)
    }
  }

  object ShuffleReadMetrics {
    /**
     * fetchWaitTime goes out through the FetchWaitTimeMs setter, so it is treated as milliseconds.
     */
    def toProto(srm: ShuffleReadMetrics): com.nortevik.sql.serialization.protobuf.TaskMetrics.ShuffleReadMetrics = {
      com.nortevik.sql.serialization.protobuf.TaskMetrics.ShuffleReadMetrics.newBuilder
        .setRemoteBlocksFetched(srm.remoteBlocksFetched)
        .setLocalBlocksFetched(srm.localBlocksFetched)
        .setFetchWaitTimeMs(srm.fetchWaitTime)
        .setRemoteBytesRead(srm.remoteBytesRead)
        .setRemoteBytesReadToDisk(srm.remoteBytesReadToDisk)
        .setLocalBytesRead(srm.localBytesRead)
        .setRecordsRead(srm.recordsRead)
        .setBytesRead(srm.bytesRead)
        .build
    }

    def fromProto(proto: com.nortevik.sql.serialization.protobuf.TaskMetrics.ShuffleReadMetrics): ShuffleReadMetrics = {
      ShuffleReadMetrics(
          proto.getRemoteBlocksFetched,
          proto.getLocalBlocksFetched,
          proto.getFetchWaitTimeMs,
          proto.getRemoteBytesRead,
          proto.getRemoteBytesReadToDisk,
          proto.getLocalBytesRead,
          proto.getRecordsRead,
          proto.getBytesRead)
    }

    /**
     * bytesRead is derived as remoteBytesRead plus localBytesRead; for example, 300 remote and 200
     * local bytes give 500. remoteBytesReadToDisk is not added to the sum.
     */
    def fromApi(srm: org.apache.spark.status.api.v1.ShuffleReadMetrics): ShuffleReadMetrics = {
      ShuffleReadMetrics(
          srm.remoteBlocksFetched,
          srm.localBlocksFetched,
          srm.fetchWaitTime,
          srm.remoteBytesRead,
          srm.remoteBytesReadToDisk,
          srm.localBytesRead,
          srm.recordsRead,
          srm.remoteBytesRead + srm.localBytesRead)
    }
  }

  object ShuffleWriteMetrics {
    /**
     * writeTime goes out through the WriteTimeNs setter, so it is treated as nanoseconds, unlike
     * the millisecond fetchWaitTime on the read side.
     */
    def toProto(swm: ShuffleWriteMetrics): com.nortevik.sql.serialization.protobuf.TaskMetrics.ShuffleWriteMetrics = {
      com.nortevik.sql.serialization.protobuf.TaskMetrics.ShuffleWriteMetrics.newBuilder
        .setBytesWritten(swm.bytesWritten)
        .setWriteTimeNs(swm.writeTime)
        .setRecordsWritten(swm.recordsWritten)
        .build
    }

    def fromProto(
        proto: com.nortevik.sql.serialization.protobuf.TaskMetrics.ShuffleWriteMetrics): ShuffleWriteMetrics = {
      ShuffleWriteMetrics(
          proto.getBytesWritten,
          proto.getWriteTimeNs,
          proto.getRecordsWritten)
    }

    /**
     * A plain copy of Spark's three shuffle write counters, with no derived field as in
     * ShuffleReadMetrics.
     */
    def fromApi(swm: org.apache.spark.status.api.v1.ShuffleWriteMetrics): ShuffleWriteMetrics = {
      ShuffleWriteMetrics(
          swm.bytesWritten,
          swm.writeTime,
          swm.recordsWritten)
    }
  }
}
