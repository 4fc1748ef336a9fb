/*
 * Immutable record of ten fields, all strings except the java.sql.Date, compared and copied by
 * value as a case class.
 */
package com.nortevik.sql.util

case class UsageLogsRow(
    workspaceId: String,
    date: java.sql.Date,
    clusterId: String,
    clusterNodeType: String,
    universeCommit: String,
    dbrCommit: String,
    sparkVersion: String,
    protoBase64: String,
    organization: String,
    sparkImageLabel: String
    )
