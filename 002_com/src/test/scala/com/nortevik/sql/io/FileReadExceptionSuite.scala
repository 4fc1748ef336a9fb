package com.nortevik.sql.io

import org.apache.spark.sql.internal.SQLConf
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
 * A file read error names the file, redacted by the session's redaction pattern, and appends the
 * hint when there is one.
 */
class FileReadExceptionSuite {

  @Test
  def namesTheRedactedFileAndTheHint(): Unit = {
    val cause = new java.io.IOException("boom")
    val plain = FileReadException.fileReadError("p", null, cause)
    assertEquals("Error while reading file p.", plain.getMessage)
    assertSame(cause, plain.getCause)
    assertEquals("Error while reading file p. Retry", FileReadException.fileReadError("p", "Retry",
      cause).getMessage)

    val conf = new SQLConf()
    conf.setConfString("spark.sql.redaction.string.regex", "secret")
    SQLConf.withExistingConf(conf) {
      assertEquals("Error while reading file s3://*********(redacted)/f.",
        FileReadException.fileReadError("s3://secret/f", null, cause).getMessage)
    }
  }
}
