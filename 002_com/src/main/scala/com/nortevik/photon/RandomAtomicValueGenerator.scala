/*
 * Base for scalar generators: each filter picks one of seven comparisons uniformly and compares
 * the column with the value as a literal of the given data type.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.expressions.Literal
import org.apache.spark.sql.types.DataType

abstract class RandomAtomicValueGenerator(rand: Random, dataType: DataType)
  extends RandomValueGenerator {

  private val PREDICATE_FUNCTIONS: Seq[(Column, Column) => Column] = Seq(
    (x, y) => x === y,
    (x, y) => x <=> y,
    (x, y) => x =!= y,
    (x, y) => x < y,
    (x, y) => x <= y,
    (x, y) => x > y,
    (x, y) => x >= y
  )

  override def randomFilter(c: Column, value: Any): Column = {
    val predicateFn =
      PREDICATE_FUNCTIONS(rand.nextInt(PREDICATE_FUNCTIONS.length))
    // The literal takes the declared data type rather than one inferred from the value.
    val expr = new Column(Literal.create(value, dataType))
    predicateFn(c, expr)
  }
}
