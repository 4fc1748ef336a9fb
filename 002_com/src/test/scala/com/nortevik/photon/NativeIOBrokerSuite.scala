package com.nortevik.photon

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.unsafe.Platform

/** The file reads that a Photon scan asks the IO broker for, as the native engine calls them. */
class NativeIOBrokerSuite {

  @Test
  def theStatusAndARangeOfAFileComeBackThroughNativeMemory(): Unit = {
    val file = Files.createTempFile("broker", ".bin")
    Files.write(file, "hello world".getBytes(UTF_8))
    val metrics = new NativeIOBrokerMetrics(None, None, None, None, None, None, None)
    val broker = new NativeIOBroker(metrics, new Configuration(), true)
    val out = Platform.allocateMemory(24)
    try {
      broker.getFileStatus(file.toUri.toString, out, out + 8, out + 16)
      assertEquals(11L, Platform.getLong(null, out))
      assertEquals(Files.getLastModifiedTime(file).toMillis, Platform.getLong(null, out + 8))

      val buffer = ByteBuffer.allocateDirect(5)
      val request = broker.readRangeRequest(Platform.getLong(null, out + 16), 6, buffer)
      broker.consumeReadRangeRequest(request)
      buffer.flip()
      val bytes = new Array[Byte](5)
      buffer.get(bytes)
      assertEquals("world", new String(bytes, UTF_8))
    } finally {
      Platform.freeMemory(out)
      broker.close()
    }
  }
}
