package com.nortevik.sql.streaming.state

/**
 * Where the async state commit of a micro-batch stands.
 */
sealed trait MicroBatchStateCommitStatus

/** Not every state store has reported yet. */
case object IN_PROGRESS extends MicroBatchStateCommitStatus

/** Every state store of the micro-batch committed. */
case object COMMITTED extends MicroBatchStateCommitStatus

/** A state store failed to commit, or an executor with pending commits left. */
case object COMMIT_FAILED extends MicroBatchStateCommitStatus
