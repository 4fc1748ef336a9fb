package com.nortevik.sql.serialization.marshalling

/**
 * Converts values of type A to their flat SQL struct S, whose nested parts refer to each other by
 * index so that the struct can be stored as a Spark table row.
 */
trait SQLStructMarshaller[A, S] {
  def toSQLStruct(a: A): S

  def fromSQLStruct(s: S): A
}
