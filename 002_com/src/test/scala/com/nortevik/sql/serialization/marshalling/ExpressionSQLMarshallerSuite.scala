/*
 * Expressions are written by toSQLStruct into a flat buffer of ExpressionSQLStruct, with the root
 * first at index 0 under parent -1 and each nested part recording its parent's index.
 * fromSQLStruct rebuilds the top-level expressions from that buffer, and no subqueries need
 * resolving. Data types use the same parent-first layout. Tests cover a planned projection list,
 * complex and null literals, an expression with no struct of its own, a partial aggregate, a
 * user-defined type whose classes are absent, and the evaluation of two binning predicates.
 */
package com.nortevik.sql.serialization.marshalling

import scala.collection.mutable.ArrayBuffer

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import com.nortevik.sql.expressions.{PointInRange, RangeOverlap}
import org.apache.spark.SparkConf
import org.apache.spark.sql.DatabricksSparkSession
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.aggregate.{AggregateExpression, Partial, Sum}
import org.apache.spark.sql.execution.{BaseSubqueryExec, ProjectExec}
import org.apache.spark.sql.types._

/**
 * Expressions and data types go to their flat SQL structs, where nested parts refer to each
 * other by index, and back.
 */
class ExpressionSQLMarshallerSuite {

  /**
   * Empty because none of the tested expressions holds a subquery.
   */
  private val noSubqueries = Map.empty[Long, BaseSubqueryExec]

  /**
   * Marshals with parent -1 so the root lands at index 0, then returns the buffer together with
   * the first rebuilt expression.
   */
  private def roundTrip(e: Expression): (ArrayBuffer[ExpressionSQLStruct], Expression) = {
    val arr = ArrayBuffer.empty[ExpressionSQLStruct]
    val root = ExpressionSQLMarshaller.toSQLStruct(e, arr, -1)
    assertEquals(0, root)
    (arr, ExpressionSQLMarshaller.fromSQLStruct(arr, noSubqueries).head)
  }

  @Test
  def projectionOfASessionQueryRoundTrips(): Unit = {
    val spark = DatabricksSparkSession.getOrCreate(new SparkConf().setMaster("local[1]")
      .setAppName("ExpressionSQLMarshallerSuite").set("spark.ui.enabled", "false"))
    // `id + 1` is planned as a ProjectExec whose list holds an Alias around the addition, which is
    // why the root's tag is ALIAS.
    val projectList = spark.range(5).selectExpr("id + 1").queryExecution.executedPlan.collectFirst {
      case p: ProjectExec => p.projectList
    }.get
    projectList.foreach { e =>
      val (arr, back) = roundTrip(e)
      assertEquals("ALIAS", arr.head.tag)
      assertEquals(-1, arr.head.parentId)
      assertTrue(arr.tail.forall(_.parentId >= 0))
      assertEquals(e, back)
    }
  }

  @Test
  def dataTypesAreWrittenParentFirst(): Unit = {
    val dt = StructType.fromDDL("a INT, b ARRAY<STRING>")
    val arr = ArrayBuffer.empty[DataTypeSQLStruct]
    assertEquals(0, DataTypeSQLMarshaller.toSQLStruct(dt, arr, -1))
    // Traced: the struct sits at 0 with parent -1, the INT field at 1 and the ARRAY at 2 both have
    // parent 0, and the STRING element at 3 has parent 2; the struct's fields list points at
    // indices 1 and 2.
    assertEquals(Seq(-1, 0, 0, 2), arr.map(_.parentId))
    assertEquals(Seq(1, 2), arr.head.fields)
    assertEquals(Seq(dt), DataTypeSQLMarshaller.fromSQLStruct(arr))
  }

  @Test
  def complexLiteralsRoundTrip(): Unit = {
    val literals = Seq(
      Literal.create(Seq(1, 2, 3), ArrayType(IntegerType)),
      Literal.create(Map("k" -> 1L), MapType(StringType, LongType)),
      Literal.create(Decimal(BigDecimal("12.50"), 10, 2), DecimalType(10, 2)),
      Literal.create(null, StringType))
    literals.foreach { l =>
      // Literal equality compares value and type, so the null's StringType and the decimal's
      // precision and scale must come back too.
      assertEquals(l, roundTrip(l)._2)
    }
  }

  @Test
  def expressionWithoutAStructBecomesUnknown(): Unit = {
    val attr = AttributeReference("s", StringType)()
    // Upper has no struct of its own, so it is written with the UNDEFINED tag and rebuilt as an
    // UnknownExpression holding its class name, true, NullType and its child.
    val (arr, back) = roundTrip(Upper(attr))
    assertEquals("UNDEFINED", arr.head.tag)
    assertEquals(UnknownExpression("Upper", true, NullType, Seq(attr)), back)
  }

  @Test
  def aggregateKeepsItsModeAndResultId(): Unit = {
    val agg = AggregateExpression(Sum(AttributeReference("v", LongType)()), Partial, false)
    assertEquals(agg, roundTrip(agg)._2)
  }

  @Test
  def rangeOverlapMatchesOnlyInTheBinWhereTheOverlapStarts(): Unit = {
    // With bin width 2.0, the overlap of [1,5] and [3,8] starts at 3, and 3 / 2.0 floors to bin 1,
    // so bin 1 gives true and bin 2 false; [1,3] and [3,8] meet only at 3 and give false.
    def overlap(bin: Long, s1: Long, e1: Long, s2: Long, e2: Long): Any =
      RangeOverlap(Literal(bin), Literal(s1), Literal(e1), Literal(s2), Literal(e2), 2.0)
        .eval(InternalRow.empty)
    assertEquals(true, overlap(1, 1, 5, 3, 8))
    assertEquals(false, overlap(2, 1, 5, 3, 8))
    assertEquals(false, overlap(1, 1, 3, 3, 8))
    val e = RangeOverlap(Literal(1L), Literal(1L), Literal(5L), Literal(3L), Literal(8L), 2.0)
    assertEquals(e, roundTrip(e)._2)
  }

  @Test
  def pointInRangeMatchesInThePointsBin(): Unit = {
    // For the range [1,5] with width 2.0, point 4 falls in bin 2 and not in bin 1, point 5 is at
    // the range end and gives false, and a null point gives null.
    def inRange(bin: Long, point: Long): Any =
      PointInRange(Literal(bin), Literal(point), Literal(1L), Literal(5L), 2.0)
        .eval(InternalRow.empty)
    assertEquals(true, inRange(2, 4))
    assertEquals(false, inRange(1, 4))
    assertEquals(false, inRange(2, 5))
    assertNull(PointInRange(Literal(2L), Literal(null, LongType), Literal(1L), Literal(5L), 2.0)
      .eval(InternalRow.empty))
  }

  @Test
  def userDefinedTypeOfAnUnknownClassKeepsItsNamesAndSqlType(): Unit = {
    // The UDT struct names classes that do not exist, and its Some(1) points at index 1, the
    // STRING simple type, as its SQL type; rebuilding yields an UnknownUDT keeping both names and
    // StringType.
    val arr = Seq(
      DataTypeSQLStruct(-1, fields = Seq(1), userDefinedType = Some(UDTSQLStruct(
        JavaClassSQLStruct("no.such.Udt"), JavaClassSQLStruct("no.such.User"), null, null,
        Some(1)))),
      DataTypeSQLStruct(0, simpleType = Some(SimpleDataTypeSQLStruct("STRING_TYPE"))))
    assertEquals(Seq(UnknownUDT("no.such.Udt", "no.such.User", null, null, StringType)),
      DataTypeSQLMarshaller.fromSQLStruct(arr))
  }
}
