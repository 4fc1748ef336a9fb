package com.nortevik.sql.serialization.marshalling

/** Converts values of type A to their proto message P and back. */
trait Marshaller[A, P] {
  def toProto(a: A, ctx: MarshallingContext): P

  def fromProto(p: P, ctx: MarshallingContext): A
}

/**
 * A marshaller for some of the values of type A: tryToProto and tryFromProto give None for the
 * values and messages it does not handle, so that the context can ask the next marshaller.
 */
trait PartialMarshaller[A, P] {
  def tryToProto(a: A, ctx: MarshallingContext): Option[P]

  def tryFromProto(p: P, ctx: MarshallingContext): Option[A]
}
