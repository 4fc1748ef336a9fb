package org.apache.spark.sql

import com.nortevik.sql.managedcatalog.{ManagedCatalog, ManagedCatalogSessionCatalog}

import org.apache.spark.SparkConf
import org.apache.spark.sql.catalyst.catalog.{
  FunctionExpressionBuilder,
  SessionCatalog,
  SessionCatalogImpl
}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.execution.SparkSqlParser
import org.apache.spark.sql.internal.{SessionState, SessionStateBuilder}

/**
 * A local session whose session catalog is the managed catalog's, over the given managed catalog,
 * as the runtime's session-state builder makes it (which is not in the build yet). It lives in
 * Spark's package for SparkSession's constructor.
 */
class ManagedCatalogTestSession(managedCatalog: ManagedCatalog)
  extends SparkSession(ManagedCatalogTestSession.context()) {

  override lazy val sessionState: SessionState = {
    val session = this
    new SessionStateBuilder(session, None) {
      override protected lazy val catalog: SessionCatalog = {
        val legacy = new SessionCatalogImpl(
          () => session.sharedState.externalCatalog,
          () => session.sharedState.globalTempViewManager,
          functionRegistry,
          tableFunctionRegistry,
          session.sparkContext.hadoopConfiguration,
          new SparkSqlParser(),
          resourceLoader,
          new FunctionExpressionBuilder {
            override def makeExpression(
                name: String, clazz: Class[_], input: Seq[Expression]): Expression =
              throw new UnsupportedOperationException(name)
          })
        new ManagedCatalogSessionCatalog(
          session.sparkContext.hadoopConfiguration, legacy, managedCatalog)
      }
    }.build()
  }
}

object ManagedCatalogTestSession {
  private def context() = SparkSession.builder()
    .config(new SparkConf()
      .setMaster("local[2]")
      .setAppName("ManagedCatalogTestSession")
      .set("spark.ui.enabled", "false"))
    .getOrCreate()
    .sparkContext
}
