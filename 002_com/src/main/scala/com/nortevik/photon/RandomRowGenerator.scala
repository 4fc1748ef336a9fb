/*
 * Combines one generator per column into rows and builds random filters as conjunctions of
 * per-column filters; the companion pairs schema fields with data patterns to create those
 * generators.
 */
package com.nortevik.photon

import scala.util.Random

import org.apache.spark.sql.Column
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.functions.lit
import org.apache.spark.sql.types.StructType

class RandomRowGenerator(colGens: Seq[RandomValueGenerator]) extends Serializable {

  def next: InternalRow = {
    InternalRow.fromSeq(colGens.map(_.next))
  }

  def randomFilter(rand: Random, columns: Seq[Column]): Column = {
    assert(columns.length == colGens.length)
    // Each column contributes a conjunct with 10% probability.
    columns.zip(colGens).filter { p =>
      rand.nextDouble() < 0.1
    }.map { p =>
      val (c, gen) = p
      // Uses a fresh value, which advances that column's generator, so building filters shifts
      // later rows; when no column is chosen, the fold yields lit(true).
      gen.randomFilter(c, gen.next)
    }.fold(lit(true)) {
      (left, right) => left && right
    }
  }
}

object RandomRowGenerator {
  def apply(
      rand: Random, schema: StructType, patterns: Seq[RandomDataPattern.Value]): RandomRowGenerator = {
    assert(schema.size == patterns.size)
    new RandomRowGenerator(
      schema.fields.zip(patterns).map { p =>
        val (field, pattern) = p
        RandomValueGenerator(rand, field.dataType, field.nullable, pattern)
      }
    )
  }
}
