// Stand-in for the private Spark fork's SessionCatalogImpl, the concrete session catalog behind its
// SessionCatalog: in stock Spark 3.4 that is SessionCatalog itself, built here with the same
// arguments, which it keeps so that a catalog wrapping it can be built over the same ones.
package org.apache.spark.sql.catalyst.catalog

import org.apache.hadoop.conf.Configuration

import org.apache.spark.sql.catalyst.analysis.{FunctionRegistry, TableFunctionRegistry}
import org.apache.spark.sql.catalyst.parser.ParserInterface

class SessionCatalogImpl(
    val externalCatalogBuilder: () => ExternalCatalog,
    val globalTempViewManagerBuilder: () => GlobalTempViewManager,
    val functionRegistry: FunctionRegistry,
    val tableFunctionRegistry: TableFunctionRegistry,
    val hadoopConf: Configuration,
    val parser: ParserInterface,
    val functionResourceLoader: FunctionResourceLoader,
    val functionExpressionBuilder: FunctionExpressionBuilder)
  extends SessionCatalog(
    externalCatalogBuilder,
    globalTempViewManagerBuilder,
    functionRegistry,
    tableFunctionRegistry,
    hadoopConf,
    parser,
    functionResourceLoader,
    functionExpressionBuilder)
