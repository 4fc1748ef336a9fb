package com.nortevik.sql.optimizer

import com.nortevik.sql.DatabricksTestSession
import com.nortevik.sql.expressions.{NormalizeToUnsignedLong, RangeBloomFilterMightContainValue}
import com.nortevik.sql.expressions.aggregate.RangeBloomFilterAggregate

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.{BoundReference, Literal}
import org.apache.spark.sql.catalyst.optimizer.{InjectRuntimeFilterEdge => InjectRuntimeFilter, StaticBloomFilterInjectionCriteria}
import org.apache.spark.sql.catalyst.plans.logical.Filter
import org.apache.spark.sql.types.{BinaryType, IntegerType}

/**
 * Range Bloom filters, as the "InjectRuntimeRangeBloomFilter" batch of DatabricksEdge makes them
 * through [[RangeBloomFilterFactory]]: the factory is off by default, and once on, the large side
 * of a join gets a range Bloom filter predicate built from the small side; the filter keeps the
 * values it was built from and drops those outside its range.
 */
class RangeBloomFilterInjectionSuite {

  @Test
  def rangeBloomFilterOnLargeSideKeepsRows(): Unit = {
    val spark = DatabricksTestSession.getOrCreate()
    spark.conf.set("spark.sql.adaptive.enabled", "false")
    spark.conf.set("spark.sql.autoBroadcastJoinThreshold", "-1")
    spark.conf.set("spark.sql.optimizer.runtime.bloomFilter.applicationSideScanSizeThreshold", "1")
    try {
      val fact = spark.range(1000).selectExpr("CAST(id % 100 AS INT) AS k").groupBy("k").count()
      val dim = spark.range(100).selectExpr("CAST(id AS INT) AS id").where("id < 3")
      val plan = fact.join(dim, fact("k") === dim("id")).queryExecution.analyzed
      val rule = InjectRuntimeFilter(StaticBloomFilterInjectionCriteria, RangeBloomFilterFactory)

      // Off by default.
      assertTrue(rule(plan).fastEquals(plan))

      spark.conf.set("spark.sql.optimizer.runtime.rangeBloomFilter.enabled", "true")
      val injected = rule(plan)
      val filters = injected.collect {
        case f @ Filter(_: RangeBloomFilterMightContainValue, _) => f
      }
      assertEquals(1, filters.size)
      assertTrue(filters.head.child.output.exists(_.name == "k"))

      val rows = spark.sessionState.executePlan(injected).executedPlan.executeCollect()
        .map(r => (r.getInt(0), r.getLong(1), r.getInt(2))).sorted.toSeq
      assertEquals(Seq((0, 10L, 0), (1, 10L, 1), (2, 10L, 2)), rows)
    } finally {
      spark.stop()
    }
  }

  @Test
  def filterHoldsItsRangeAndValues(): Unit = {
    val key = NormalizeToUnsignedLong(BoundReference(0, IntegerType, nullable = true))
    val agg = new RangeBloomFilterAggregate(key, Literal(100L))
    val buffer = agg.createAggregationBuffer()
    Seq(-5, 3, 40).foreach(v => agg.update(buffer, InternalRow(v)))
    agg.update(buffer, InternalRow(null))
    // Partial filters merge into one holding both ranges.
    val other = agg.createAggregationBuffer()
    agg.update(other, InternalRow(70))
    val bytes = agg.eval(agg.merge(buffer, other)).asInstanceOf[Array[Byte]]

    def mightContain(v: Any): Any =
      RangeBloomFilterMightContainValue(Literal(bytes, BinaryType), key).eval(InternalRow(v))
    Seq(-5, 3, 40, 70).foreach(v => assertEquals(true, mightContain(v), s"value $v"))
    // Below the smallest (a negative value stays below once normalized) and above the largest.
    assertEquals(false, mightContain(-6))
    assertEquals(false, mightContain(Int.MinValue))
    assertEquals(false, mightContain(71))
    assertNull(mightContain(null))
    assertNull(RangeBloomFilterMightContainValue(Literal(null, BinaryType), key)
      .eval(InternalRow(3)))
  }

  @Test
  def normalizedValuesKeepTheirOrderUnsigned(): Unit = {
    val values = Seq(Long.MinValue, -1L, 0L, 1L, Long.MaxValue)
    val normalized = values.map(v => NormalizeToUnsignedLong(Literal(v)).eval().asInstanceOf[Long])
    assertEquals(normalized, normalized.sortWith(java.lang.Long.compareUnsigned(_, _) < 0))
    assertFalse(NormalizeToUnsignedLong.supportDataTypes.contains(BinaryType))
  }
}
