package com.nortevik.sql.serialization.marshalling

import java.util.Base64

import com.google.protobuf.{CodedInputStream, MessageLite}

/** Base64 text forms of proto messages, as they are logged. */
object ProtoUtils {

  /** The serialized message, base64 encoded. */
  def toBase64(message: MessageLite): String = {
    Base64.getEncoder.encodeToString(message.toByteArray)
  }

  /** Decodes base64 text written by toBase64 and parses the message with the given parser. */
  def fromBase64[T](base64: String, parse: CodedInputStream => T): T = {
    parse(CodedInputStream.newInstance(Base64.getDecoder.decode(base64)))
  }
}
