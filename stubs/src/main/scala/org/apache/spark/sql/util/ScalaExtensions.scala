// Stand-in for an object of the private Spark fork that holds implicit extensions of Scala's
// collections and options. The files that import it here call none of its members.
package org.apache.spark.sql.util

object ScalaExtensions
