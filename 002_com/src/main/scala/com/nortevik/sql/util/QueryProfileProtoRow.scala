/*
 * Holds one query profile as a flat row of submit and completion times, workspace and cluster
 * identity, version labels and a payload kept as a Base64 string.
 */
package com.nortevik.sql.util

case class QueryProfileProtoRow(
    id: String,
    timeSubmitted: java.sql.Timestamp,
    timeCompleted: java.sql.Timestamp,
    workspaceId: String,
    date: java.sql.Date,
    clusterId: String,
    clusterNodeType: String,
    universeCommit: String,
    dbrCommit: String,
    sparkVersion: String,
    protoBase64: String,
    organization: String,
    sparkImageLabel: String)
