// Stand-in for the private Spark fork's SessionCatalog members for functions defined in another
// language: a temporary one is registered in the function registry, built as a call of the
// function in its sandbox; a persistent one is created in the catalog service (Unity Catalog),
// which the session catalog of the runtime reaches. Callers import
// `org.apache.spark.sql.catalyst.catalog.SessionCatalogUserDefinedFunctionEdge._`.
package org.apache.spark.sql.catalyst.catalog

import com.nortevik.sql.analyzer.ExternalUDFExpression
import com.nortevik.sql.catalyst.catalog.{ExternalUserDefinedFunction, UserDefinedFunction}
import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog

import org.apache.spark.sql.AnalysisExceptionEdge

object SessionCatalogUserDefinedFunctionEdge {
  implicit class SessionCatalogUserDefinedFunctionEdgeOps(catalog: SessionCatalog) {

    /** Registers `function` as a temporary function, replacing one of its name if asked. */
    def registerExternalUserDefinedFunction(
        function: ExternalUserDefinedFunction,
        dropIfExists: Boolean): Unit = {
      val name = function.name.funcName
      if (!dropIfExists && catalog.isTemporaryFunction(function.name)) {
        throw AnalysisExceptionEdge(s"Temporary function '$name' already exists")
      }
      catalog.registerFunction(
        CatalogFunction(function.name, function.getClass.getName, Nil),
        overrideIfExists = true,
        functionBuilder = Some(children => ExternalUDFExpression(function, children)))
    }

    /** Creates `function` in the catalog service. */
    def createUserDefinedFunction(function: UserDefinedFunction, ignoreIfExists: Boolean): Unit =
      catalog match {
        case c: ManagedCatalogSessionCatalog =>
          c.managedCatalog.createUserDefinedFunction(function, ignoreIfExists)
        case _ =>
          throw AnalysisExceptionEdge(
            s"Function ${function.name} can only be created in Unity Catalog")
      }
  }
}
