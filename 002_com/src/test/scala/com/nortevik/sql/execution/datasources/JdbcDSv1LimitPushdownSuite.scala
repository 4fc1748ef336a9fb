/*
 * Applies the JdbcDSv1LimitPushdown rule by hand to optimized plans. The plans read an H2
 * in-memory table of ten rows through Spark's JDBC source, split into two partitions by ID. A
 * pushed limit shows up as a LimitedJDBCRelation in the rewritten plan. Plans the rule must leave
 * alone come back equal to their input.
 */
package com.nortevik.sql.execution.datasources

import java.sql.DriverManager

import com.nortevik.sql.DatabricksTestSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import org.apache.spark.sql.{DataFrame, DatasetEdge}
import org.apache.spark.sql.catalyst.plans.logical.LogicalPlan
import org.apache.spark.sql.execution.datasources.LogicalRelation
import org.apache.spark.sql.execution.datasources.jdbc.JDBCRelationEdge.LimitedJDBCRelation
import org.apache.spark.sql.sources.Filter

/**
 * A LIMIT right over a JDBC relation, or over a projection of one, is pushed into the relation's
 * queries; a LIMIT over a filter, or over another relation, is not.
 */
class JdbcDSv1LimitPushdownSuite {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open. This is
   * needed because table() closes its connection before Spark reads.
   */
  private val url = "jdbc:h2:mem:JdbcDSv1LimitPushdownSuite;DB_CLOSE_DELAY=-1"

  private def table(): DataFrame = {
    val connection = DriverManager.getConnection(url)
    try {
      val statement = connection.createStatement()
      // IF NOT EXISTS plus the DELETE mean every call to table() leaves exactly rows 0 through 9.
      statement.execute("CREATE TABLE IF NOT EXISTS T (ID INT, NAME VARCHAR(10))")
      statement.execute("DELETE FROM T")
      val insert = connection.prepareStatement("INSERT INTO T VALUES (?, ?)")
      (0 until 10).foreach { id =>
        insert.setInt(1, id)
        insert.setString(2, s"n$id")
        insert.executeUpdate()
      }
    } finally {
      connection.close()
    }
    // Bounds 0 to 10 with two partitions give a stride of 5. Each partition therefore covers five
    // IDs.
    DatabricksTestSession.getOrCreate().read.format("jdbc")
      .option("url", url)
      .option("dbtable", "T")
      .option("partitionColumn", "ID")
      .option("lowerBound", "0")
      .option("upperBound", "10")
      .option("numPartitions", "2")
      .load()
  }

  /**
   * Collects every LimitedJDBCRelation in the plan, wherever it sits.
   */
  private def limitedRelations(plan: LogicalPlan): Seq[LimitedJDBCRelation] = plan.collect {
    case LogicalRelation(r: LimitedJDBCRelation, _, _, _) => r
  }

  @Test
  def limitIsPushedIntoTheJdbcRelation(): Unit = {
    val df = table()
    val spark = df.sparkSession
    val pushed = JdbcDSv1LimitPushdown(df.limit(3).queryExecution.optimizedPlan)
    val relation = limitedRelations(pushed).head
    assertEquals(3, relation.limit)
    // Each of the two partitions asks the database for at most three of its five rows.
    assertEquals(6L, relation.buildScan(Array("ID"), Array.empty[Filter]).count())
    // The scan yields 6 rows but only 3 are collected, so the limit still applies above the
    // relation.
    assertEquals(3, DatasetEdge.ofRows(spark, pushed).collect().length)
    // Running the rule on its own output changes nothing, so the limit is not pushed a second
    // time.
    assertEquals(pushed, JdbcDSv1LimitPushdown(pushed))

    val projected = JdbcDSv1LimitPushdown(df.select("NAME").limit(4).queryExecution.optimizedPlan)
    // A projection between the limit and the relation does not block the pushdown.
    assertEquals(Seq(4), limitedRelations(projected).map(_.limit))
    assertEquals(4, DatasetEdge.ofRows(spark, projected).collect().length)
  }

  @Test
  def limitOverAFilterOrAnotherRelationStays(): Unit = {
    val filtered = table().filter("ID > 6").limit(2).queryExecution.optimizedPlan
    // The filter sits between the limit and the relation, so the plan is returned unchanged.
    assertEquals(filtered, JdbcDSv1LimitPushdown(filtered))
    val range = DatabricksTestSession.getOrCreate().range(10).toDF()
      .limit(2).queryExecution.optimizedPlan
    assertEquals(range, JdbcDSv1LimitPushdown(range))
  }
}
