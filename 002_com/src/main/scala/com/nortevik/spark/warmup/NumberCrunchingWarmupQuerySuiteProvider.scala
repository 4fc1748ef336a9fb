/*
 * Supplies a single SQL warmup built only from generated ranges, so it reads no tables and ignores
 * the suite configuration.
 */
package com.nortevik.spark.warmup

import org.apache.spark.sql.{DataFrame, SQLContext}

/** A test suite that executes some number-crunching arithmetic operations. */
case class NumberCrunchingWarmupQuerySuiteProvider() extends WarmupQuerySuiteProvider {
  override def getWarmupQueries(
      sqlContext: SQLContext,
      querySuiteConf: Map[String, String]): Seq[(String, DataFrame)] = {
    // The range self-join gives 2000 rows (x, [x]), and UNION adds ids 0 to 999 with null lists as
    // distinct rows. The non-equi join then pairs each c1 below 1500 with every smaller c3, so c1
    // = 5 yields five rows.
    List(
      ("number crunching without tables", sqlContext.sql(
        """
                         |select c1, c2, c3 from
                         |(
                         |  SELECT t2.x as c1, collect_list(t3.x) as c2
                         |    FROM (SELECT t1.id as x FROM range(2000) as t1) as t2
                         |      JOIN  (SELECT t1.id as x FROM range(2000) as t1) as t3
                         |      ON t2.x = t3.x
                         |    GROUP BY t2.x
                         |  UNION
                         |  SELECT t4.id as c1, null as c2 FROM range(1000) t4
                         |)
                         |join (
                         |  SELECT t5.id as c3 FROM range(2000) as t5
                         |)
                         |on c1 > c3
                         |WHERE c1 < 1500
                         |""".stripMargin))
    )
  }
}
