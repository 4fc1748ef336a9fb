/*
 * Wraps a list of attributes in a single case class value.
 */
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.catalyst.expressions.Attribute

case class WriteAttributes(attrs: Seq[Attribute])
