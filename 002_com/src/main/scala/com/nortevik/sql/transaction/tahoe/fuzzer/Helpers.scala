package com.nortevik.sql.transaction.tahoe.fuzzer

import scala.collection.immutable.TreeSet
import scala.reflect.ClassTag

import org.apache.spark.sql.Column
import org.apache.spark.sql.functions.{lit, when}

private[fuzzer] object Helpers {

  /**
   * Selects an integer between the provided min and max.
   */
  def randomIntBetween(min: Int, max: Int, rand: scala.util.Random): Int = {
    require(max >= min)
    // nextInt's bound is exclusive, so the +1 makes max reachable: min 2, max 5 gives nextInt(4) +
    // 2, in 2..5.
    rand.nextInt(max - min + 1) + min
  }

  /**
   * Selects a single item from the given array.
   */
  def randomValue[T](values: Array[T], rand: scala.util.Random): T = {
    val index = rand.nextInt(values.length)
    values(index)
  }

  /**
   * Select and remove a single value from the given `Set`
   */
  def removeRandomValueFromSet[T](
      set: TreeSet[T], rand: scala.util.Random): (T, TreeSet[T]) = {
    require(set.nonEmpty)
    val splitN = rand.nextInt(set.size)
    val (beginning, end) = set.splitAt(splitN)
    // splitN is below set.size, so end always holds at least the selected element.
    val selected = end.head
    val endRemaining = end.tail
    val remaining = beginning ++ endRemaining
    selected -> remaining
  }

  /**
   * Samples between 'minNumber' and 'maxNumber' elements from the given `Iterable`. The
   * elements will be distinct (determined by index, not equality).
   */
  def randomUpToNFrom[T: ClassTag](iter: Iterable[T], maxNumber: Int, rand: scala.util.Random,
      minNumber: Int = 1): Iterable[T] = {
    require(minNumber > 0)
    require(minNumber <= maxNumber)
    val data = iter.toArray
    require(minNumber <= data.length)
    val n = randomIntBetween(minNumber, maxNumber, rand)
    // maxNumber is not capped by the data size, so n can cover every element; then all are
    // returned.
    if (n >= data.length) {
      return data
    }
    val resultIndices = collection.mutable.HashSet.empty[Int]
    // The set drops repeated indices, so the drawn indices are distinct.
    while (resultIndices.size < n) {
      resultIndices += rand.nextInt(data.length)
    }
    resultIndices.map(index => data(index))
  }

  /**
   * Creates a random `Permutation` of the given `Iterable`.
   */
  def dataPermutation[T](iter: Iterable[T], rand: scala.util.Random): Permutation[T] = {
    val inData = iter.toSeq
    val outData = rand.shuffle(inData)
    val mapper = inData.zip(outData).toMap
    Permutation(mapper)
  }
}

object Permutation {
  /**
   * The condition is always false, so this branch never matches; it only seeds the fold.
   */
  final val NEUTRAL_WHEN_CASE = when(lit(false), null)
}

case class Permutation[T](mapping: Map[T, T]) {

  def toCaseExpression(inputColumn: Column): Column = {
    val caseExpression = mapping.toSeq.foldLeft(Permutation.NEUTRAL_WHEN_CASE) {
      case (accumulator, current) =>
        accumulator.when(inputColumn.equalTo(current._1), current._2)
    }
    // Values absent from the mapping pass through unchanged.
    caseExpression.otherwise(inputColumn)
  }
}
