/*
 * Checks that FileEventSourceOffset survives being written to JSON and read back through
 * SerializedOffset, both with a last input path and without one.
 */
package com.nortevik.sql.cloudfiles.options

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.execution.streaming.SerializedOffset

/**
 * A file-event offset survives its JSON form in the checkpoint.
 */
class FileEventSourceOffsetSuite {

  @Test
  def offsetRoundTripsThroughJson(): Unit = {
    val offset = FileEventSourceOffset(5, Some(2), lastInputPath = Some("s3://b/k"))
    assertEquals(offset, FileEventSourceOffset(SerializedOffset(offset.json())))
    // Without a lastInputPath the default value also comes back equal.
    assertEquals(FileEventSourceOffset(5, Some(2)),
      FileEventSourceOffset(SerializedOffset(FileEventSourceOffset(5, Some(2)).json())))
  }
}
