/*
 * Holds a table's identifier and its Spark Table metadata as plain constructor values, with no
 * behavior beyond returning them.
 */
package com.nortevik.service

import java.util.{Map => JMap, Set => JSet}

import org.apache.spark.sql.connector.catalog._
import org.apache.spark.sql.connector.expressions.Transform
import org.apache.spark.sql.types.StructType

class V2TablePlaceholder(
    val identifier: Identifier,
    override val name: String,
    override val schema: StructType,
    override val partitioning: Array[Transform],
    override val properties: JMap[String, String],
    override val capabilities: JSet[TableCapability]) extends Table
