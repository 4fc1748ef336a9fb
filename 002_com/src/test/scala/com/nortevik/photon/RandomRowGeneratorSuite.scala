package com.nortevik.photon

import scala.util.Random

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String

/**
 * Test data of the Photon writer tests: random rows of a schema, one pattern a column, and the
 * patterns each type allows.
 */
class RandomRowGeneratorSuite {
  import RandomDataPattern.{AllNulls, Consecutive, Duplicates, Id, RepeatedRuns,
    supportedNullableOptionsForPattern, supportedPatternsForType}

  private val schema = StructType(Seq(
    StructField("id", LongType, nullable = false),
    StructField("i", IntegerType, nullable = false),
    StructField("s", StringType),
    StructField("n", DoubleType),
    StructField("st", StructType(Seq(StructField("a", IntegerType))), nullable = false)))

  @Test
  def rowsFollowTheSchemaAndTheColumnsPatterns(): Unit = {
    val gen = RandomRowGenerator(new Random(1), schema,
      Seq(Id, Consecutive, Duplicates, AllNulls, RandomDataPattern.Random))
    val rows = Seq.fill(50)(gen.next)
    assertTrue(rows.forall(_.numFields == schema.size))
    // The id column counts from 0, a consecutive one goes up by one.
    assertEquals((0L until 50L).toSeq, rows.map(_.getLong(0)))
    rows.sliding(2).foreach { case Seq(a, b) => assertEquals(a.getInt(1) + 1, b.getInt(1)) }
    // All nulls, whatever the type.
    assertTrue(rows.forall(_.isNullAt(3)))
    // Duplicates come from a small pool, so values repeat.
    val strings = rows.map(r => if (r.isNullAt(2)) null else r.get(2, StringType))
    assertTrue(strings.distinct.size < strings.size)
    assertTrue(strings.filter(_ != null).forall(_.isInstanceOf[UTF8String]))
    assertTrue(rows.forall(r => r.getStruct(4, 1) != null))
  }

  @Test
  def theSameSeedGivesTheSameRows(): Unit = {
    def rows(seed: Long) = {
      val gen = RandomRowGenerator(new Random(seed), schema,
        Seq(Id, RepeatedRuns, RandomDataPattern.Random, RandomDataPattern.Random,
          RandomDataPattern.Random))
      Seq.fill(20)(gen.next.copy()).map(_.toSeq(schema))
    }
    assertEquals(rows(7), rows(7))
  }

  @Test
  def patternsAndNullabilityOfEachType(): Unit = {
    assertEquals(Seq(RandomDataPattern.Random, RepeatedRuns),
      supportedPatternsForType(BooleanType, nullable = false))
    assertEquals(Seq(Consecutive, RepeatedRuns, RandomDataPattern.Random, Duplicates, AllNulls),
      supportedPatternsForType(DateType))
    assertEquals(Seq(RandomDataPattern.Random, Duplicates, RepeatedRuns),
      supportedPatternsForType(DoubleType, false))
    assertEquals(Seq(RandomDataPattern.Random, AllNulls),
      supportedPatternsForType(ArrayType(IntegerType)))
    assertEquals(Seq(true), supportedNullableOptionsForPattern(AllNulls))
    assertEquals(Seq(false, true), supportedNullableOptionsForPattern(Consecutive))
    // A column that cannot be null has no all-null pattern.
    assertThrows(classOf[AssertionError], () => {
      RandomValueGenerator(new Random(1), IntegerType, nullable = false, AllNulls)
      ()
    })
    // A schema needs one pattern a column.
    assertThrows(classOf[AssertionError], () => {
      RandomRowGenerator(new Random(1), schema, Seq(Id))
      ()
    })
  }
}
