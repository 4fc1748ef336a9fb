// Stand-in for the private Spark fork's PathIdentifier: the identifier of a table named by its
// path (for example delta.`/some/dir`) rather than by a namespace and a name. Callers only tell it
// apart from name-based identifiers.
package org.apache.spark.sql.connector.catalog

/**
 * An identifier whose name is a table path; it has no namespace.
 */
case class PathIdentifier(path: String) extends Identifier {
  override def namespace(): Array[String] = Array.empty

  override def name(): String = path
}
