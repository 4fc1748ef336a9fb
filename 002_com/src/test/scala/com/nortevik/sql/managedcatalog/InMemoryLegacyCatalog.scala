package com.nortevik.sql.managedcatalog

import org.apache.hadoop.conf.Configuration

import org.apache.spark.sql.catalyst.analysis.{FunctionRegistry, TableFunctionRegistry}
import org.apache.spark.sql.catalyst.catalog.{
  DummyFunctionResourceLoader,
  FunctionExpressionBuilder,
  GlobalTempViewManager,
  InMemoryCatalog,
  SessionCatalogImpl
}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.parser.CatalystSqlParser

/**
 * The legacy (built-in) session catalog that the tests put under a managed-catalog session
 * catalog: an in-memory external catalog with the built-in functions, and no function resources.
 */
object InMemoryLegacyCatalog {
  def apply(hadoopConf: Configuration): SessionCatalogImpl = new SessionCatalogImpl(
    () => new InMemoryCatalog(),
    () => new GlobalTempViewManager("global_temp"),
    FunctionRegistry.builtin.clone(),
    TableFunctionRegistry.builtin.clone(),
    hadoopConf,
    CatalystSqlParser,
    DummyFunctionResourceLoader,
    new FunctionExpressionBuilder {
      override def makeExpression(
          name: String, clazz: Class[_], input: Seq[Expression]): Expression =
        throw new UnsupportedOperationException(name)
    })
}
