package com.nortevik.sql.streaming.state

import java.util.UUID

/**
 * Names one micro-batch of one query run: the batch id together with the run id.
 */
case class MicroBatchId(batchId: Long, runId: UUID)
