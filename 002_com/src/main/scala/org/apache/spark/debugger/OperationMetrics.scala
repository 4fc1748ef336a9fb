package org.apache.spark.debugger

/**
 * The cloud storage requests of the tasks of an operation, summed: bytes sent and received, the
 * number of requests and their total duration, and the retries with their total delay.
 */
case class OperationCloudStorageMetrics(
    var requestBytesCount: Long = 0L,
    var responseBytesCount: Long = 0L,
    var requestCount: Long = 0L,
    var requestMsDuration: Long = 0L,
    var retryCount: Long = 0L,
    var retryDelayMsDuration: Long = 0L)

/**
 * What an operation has triggered so far: jobs, stages and tasks, their cloud storage requests,
 * and the Delta tables that its queries scanned, with their files and bytes.
 */
case class OperationMetrics(
    var numOfJobTriggered: Int = 0,
    var numOfStageTriggered: Int = 0,
    var numOfTaskTriggered: Int = 0,
    cloudStorageMetrics: OperationCloudStorageMetrics = OperationCloudStorageMetrics(),
    var numOfScannedDeltaTables: Int = 0,
    var numOfScannedFilesInDeltaTables: Long = 0L,
    var numOfScannedBytesInDeltaTables: Long = 0L)
