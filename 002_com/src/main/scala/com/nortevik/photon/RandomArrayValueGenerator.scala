/*
 * Builds random arrays whose elements come from a nested generator, and filters that test one
 * random element or, for empty arrays, the size.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.util.GenericArrayData
import org.apache.spark.sql.functions.size
import org.apache.spark.sql.types.ArrayType

class RandomArrayValueGenerator(
    rand: Random,
    arrayType: ArrayType,
    elementGen: RandomValueGenerator)
  extends RandomValueGenerator {

  private val EMPTY_ARRAY_PROBABILITY = 0.1
  private val LARGE_ARRAY_PROBABILITY = 0.001
  private val MAX_SMALL_ARRAY_LENGTH = 10
  private val MAX_LARGE_ARRAY_LENGTH = 10000

  override def next: Any = {
    val u = rand.nextDouble()
    // For u below 0.1 the array is empty; for u in [0.1, 0.101) the length is drawn from 0 to
    // 9999; otherwise it is drawn from 0 to 9, so u = 0.1005 picks the large branch.
    val length =
      if (u < EMPTY_ARRAY_PROBABILITY) {
        0
      } else if (u - EMPTY_ARRAY_PROBABILITY < LARGE_ARRAY_PROBABILITY) {
        rand.nextInt(MAX_LARGE_ARRAY_LENGTH)
      } else {
        rand.nextInt(MAX_SMALL_ARRAY_LENGTH)
      }
    new GenericArrayData(Array.fill(length)(elementGen.next))
  }

  override def randomFilter(c: Column, value: Any): Column = {
    val arrayValue = value.asInstanceOf[GenericArrayData]
    if (arrayValue.numElements > 0) {
      val index = rand.nextInt(arrayValue.numElements)
      elementGen.randomFilter(c.getItem(index), arrayValue.get(index, arrayType.elementType))
    } else {
      size(c) === 0
    }
  }
}
