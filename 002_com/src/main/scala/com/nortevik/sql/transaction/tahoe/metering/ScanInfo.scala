package com.nortevik.sql.transaction.tahoe.metering

import com.nortevik.spark.util.TagDefinition

/** Represents a single scan in a query */
case class ScanInfo(
    scanType: String,
    metrics: Map[String, Long],
    additionalTags: Map[TagDefinition, String])
