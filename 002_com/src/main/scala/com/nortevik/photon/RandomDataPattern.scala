package com.nortevik.photon

import org.apache.spark.sql.types._
import org.apache.spark.sql.types.IntegralTypeEdge.IntegralType

object RandomDataPattern extends Enumeration {
  type RandomDataPattern = Value

  val Id = Value("id")
  val Consecutive = Value("consecutive")
  val RepeatedRuns = Value("repeated runs")
  val Random = Value("random")
  val Duplicates = Value("duplicate")
  val AllNulls = Value("all nulls")

  // Defines an appropriate set of patterns for each data type
  // nullable determines whether we should include AllNulls in the options
  def supportedPatternsForType(
      dataType: DataType,
      nullable: Boolean = true): Seq[RandomDataPattern] = {
    val dataTypes = dataType match {
      case BooleanType =>
        Seq(Random, RepeatedRuns)
      // This case must come before NumericType, which would also match integral types. Consecutive
      // is offered only for types that getValue handles.
      case _: IntegralType | _: DateType | _: TimestampType =>
        Seq(Consecutive, RepeatedRuns, Random, Duplicates)
      case _: NumericType =>
        Seq(Random, Duplicates, RepeatedRuns)
      case _: StringType | _: BinaryType =>
        Seq(Random, Duplicates, RepeatedRuns)
      case _: StructType | _: ArrayType | _: MapType | _: MyTypeUDT =>
        Seq(Random)
    }
    if (nullable) dataTypes ++ Seq(AllNulls) else dataTypes
  }

  // Defines an appropriate set of nullable column option for each data pattern
  def supportedNullableOptionsForPattern(dataPattern: RandomDataPattern): Seq[Boolean] = {
    dataPattern match {
      // AllNulls is offered only with true, matching the assert(nullable) in
      // RandomValueGenerator.apply.
      case AllNulls => Seq(true)
      case Consecutive | Duplicates => Seq(false, true)
      case _ => Seq(true, false)
    }
  }
}
