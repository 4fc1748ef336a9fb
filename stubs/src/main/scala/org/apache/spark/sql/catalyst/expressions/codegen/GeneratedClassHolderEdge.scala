// Stand-in for the private Spark fork's GeneratedClassHolder, the compiled class that
// `CodeGenerator.compile` returns. Stock Spark 3.4 calls the same thing GeneratedClass; callers
// import `org.apache.spark.sql.catalyst.expressions.codegen.GeneratedClassHolderEdge.GeneratedClassHolder`.
package org.apache.spark.sql.catalyst.expressions.codegen

object GeneratedClassHolderEdge {
  type GeneratedClassHolder = GeneratedClass
}
