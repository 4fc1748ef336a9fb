/*
 * Builds struct values as rows of values from the nested field generators, and filters on one
 * random field by name using that field's generator.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow
import org.apache.spark.sql.types.StructType

class RandomStructValueGenerator(
    rand: Random,
    structType: StructType,
    fieldGens: Seq[RandomValueGenerator]) extends RandomValueGenerator {

  override def next: Any = InternalRow.fromSeq(fieldGens.map(_.next))

  override def randomFilter(c: Column, value: Any): Column = {
    // There must be at least one field, and the value must be a row made by next.
    val fieldIndex = rand.nextInt(fieldGens.length)
    fieldGens(fieldIndex).randomFilter(
      c.getItem(structType.fields(fieldIndex).name),
      value.asInstanceOf[GenericInternalRow].values(fieldIndex)
    )
  }
}
