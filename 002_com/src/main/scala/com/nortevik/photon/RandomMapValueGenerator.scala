/*
 * Builds random maps with distinct keys from nested key and value generators. The size is drawn
 * the way array lengths are, duplicate keys are dropped, and one value is generated for each
 * remaining key. Filters are always true.
 */
package com.nortevik.photon

import scala.collection.mutable
import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.util.{ArrayBasedMapData, GenericArrayData}
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types._

/**
 * RandomMapValueGenerator will just generate random maps with distinct keys, without predicate
 * pushdowns.
 *   randomFilter will always return lit(true)
 */
class RandomMapValueGenerator(
    rand: Random,
    mapType: MapType,
    keyGen: RandomValueGenerator,
    valueGen: RandomValueGenerator,
  ) extends RandomValueGenerator {

  private val EMPTY_MAP_PROBABILITY = 0.1
  private val LARGE_MAP_PROBABILITY = 0.001
  private val MAX_SMALL_MAP_SIZE = 10
  private val MAX_LARGE_MAP_SIZE = 10000

  override def next: Any = {
    val u = rand.nextDouble()
    // Below 0.1 the map is empty; from 0.1 to 0.101 up to 9999 keys are drawn; otherwise up to 9
    // are drawn. Dropping duplicates can shrink this further.
    val maxSize =
      if (u < EMPTY_MAP_PROBABILITY) {
        0
      } else if (u - EMPTY_MAP_PROBABILITY < LARGE_MAP_PROBABILITY) {
        rand.nextInt(MAX_LARGE_MAP_SIZE)
      } else {
        rand.nextInt(MAX_SMALL_MAP_SIZE)
      }
    // Keeps the first element of each group that shares f(x), preserving order.
    def distinctBy(a: Array[Any])(f: Any => Any): Array[Any] = {
      val builder = mutable.ArrayBuilder.make[Any]
      val seen = mutable.HashSet.empty[Any]
      for (x <- a) {
        if (seen.add(f(x))) {
          builder += x
        }
      }
      builder.result()
    }
    val keysWithDuplicates = Array.fill(maxSize)(keyGen.next)
    val keyType = mapType.keyType
    val keys = (keyType match {
      // Special handling for float/double due to NaNs
      case FloatType => distinctBy(keysWithDuplicates) {
        // Comparing bit patterns treats every NaN as one key, since NaN is never == to itself, and
        // keeps 0.0 and -0.0 apart.
        x => java.lang.Float.floatToIntBits(x.asInstanceOf[Float])
      }
      case DoubleType => distinctBy(keysWithDuplicates) {
        x => java.lang.Double.doubleToLongBits(x.asInstanceOf[Double])
      }
      case BinaryType => distinctBy(keysWithDuplicates) {
        // Arrays compare by reference, so their content is compared as a Seq.
        _.asInstanceOf[Array[Byte]].toSeq
      }
      case _ => keysWithDuplicates.distinct
    }).asInstanceOf[Array[Any]]
    new ArrayBasedMapData(
      new GenericArrayData(keys),
      new GenericArrayData(Array.fill(keys.length)(valueGen.next))
    )
  }

  override def randomFilter(c: Column, value: Any): Column = {
    // Pushdowns are not generated for MapType
    lit(true)
  }
}
