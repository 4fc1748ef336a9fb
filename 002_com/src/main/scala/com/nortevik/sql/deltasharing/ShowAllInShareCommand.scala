package com.nortevik.sql.deltasharing

import com.nortevik.sql.managedcatalog.ManagedCatalogSessionCatalog.SessionStateEdgeOps

import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.catalyst.expressions.{Attribute, AttributeReference}
import org.apache.spark.sql.execution.command.LeafRunnableCommand
import org.apache.spark.sql.types.{LongType, StringType}

/**
 * SHOW ALL IN SHARE share: one (name, type, shared_object, added_at, added_by, comment) row for
 * each data object of the share.
 */
case class ShowAllInShareCommand(shareName: String)
  extends LeafRunnableCommand with DeltaSharingCommand {
  override val output: Seq[Attribute] = Seq(
    AttributeReference("name", StringType, nullable = false)(),
    AttributeReference("type", StringType, nullable = false)(),
    AttributeReference("shared_object", StringType, nullable = false)(),
    AttributeReference("added_at", LongType, nullable = false)(),
    AttributeReference("added_by", StringType, nullable = false)(),
    AttributeReference("comment", StringType)())

  override def run(sparkSession: SparkSession): Seq[Row] = {
    val name = formatObjectName(sparkSession, shareName)
    val share = sparkSession.sessionState.managedCatalogSessionCatalog.managedCatalog
      .getShare(name, includeSharedData = true)
    // An object shared under another name is listed by that name.
    share.sharedDataObjects.map { obj =>
      Row(obj.sharedAs.getOrElse(obj.name), obj.dataObjectType, obj.name, obj.addedAt,
        obj.addedBy, obj.comment.orNull)
    }
  }
}
