/*
 * Lets a file-backed logical relation carry extra metadata attributes, appending them to its
 * output and returning them as its metadata output.
 */
package org.apache.spark.sql.execution.datasources

import org.apache.spark.sql.catalyst.expressions.AttributeReference

trait LogicalRelationWithCustomMetadata extends LogicalRelation {

  var customMetadata: Option[Seq[AttributeReference]] = None

  def withCustomMetadataColumns(metadata: Seq[AttributeReference]): LogicalRelation = {
    this.relation match {
      case _: HadoopFsRelation =>
        customMetadata = Some(metadata)
        this.copy(output = output ++ metadataOutput)
      case _ => this
    }
  }

  /**
   * Lazy, so the first read fixes this value.
   */
  override lazy val metadataOutput: Seq[AttributeReference] = customMetadata.getOrElse(Nil)
}
