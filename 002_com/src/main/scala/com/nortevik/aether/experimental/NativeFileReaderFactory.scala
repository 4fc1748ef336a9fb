package com.nortevik.aether.experimental

/**
 * Turns a protobuf-serialized reader description into a NativeFileReader.
 */
trait NativeFileReaderFactory {
  /**
   * Creates a native file reader from a serialized file reader protobuf.
   */
  def create(protoFileReader: Array[Byte]): NativeFileReader
}
