package com.nortevik.sql.transaction.tahoe.commands.copy

import org.apache.spark.sql.catalyst.plans.logical.LeafCommand

/**
 * A parsed COPY INTO statement, before it is resolved against its target table: the source
 * location, the optional name of the storage credential that reads it, and the options of the
 * source's file format.
 */
case class CopyIntoStatementEdge(
    source: String,
    sourceCredential: Option[String],
    formatOptions: Map[String, String]) extends LeafCommand
