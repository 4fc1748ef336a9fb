package com.nortevik.sql.execution.safespark

import org.apache.spark.sql.catalyst.InternalRow

import scala.concurrent.Future

/**
 * Iterator class with support for dispatch-ahead; while we are returning the current
 * array of results, the next array is already being prepared.
 */
class PrefetchBatchRowIterator(batchedResult: Iterator[Future[Iterator[InternalRow]]],
                               awaitBatchResult: Future[Iterator[InternalRow]] => Iterator[InternalRow]
                              ) extends Iterator[InternalRow] {
  /**
   * The first future is pulled at construction, so one batch is always requested ahead of the
   * batch being read.
   */
  private var prefetchedBatch: Option[Future[Iterator[InternalRow]]] = nextBatch()
  private var curBatch: Option[Iterator[InternalRow]] = None

  override def hasNext: Boolean = {
    // After each next(), curBatch is either None or still has rows, because nextRow clears it once
    // drained.
    curBatch.exists(_.hasNext) || prefetchedBatch.isDefined
  }

  override def next(): InternalRow = {
    curBatch match {
      case None =>
        prefetchedBatch match {
          case Some(batch) =>
            // Update our batches, fetching the next result set
            prefetchedBatch = nextBatch()

            // Await the current batch (blocks, likely already filled)
            curBatch = Some(awaitBatchResult(batch))
            nextRow(curBatch.get)
          case None =>
            throw new NoSuchElementException
        }
      case Some(outputBatch) => nextRow(outputBatch)
    }
  }

  private def nextRow(outputBatch: Iterator[InternalRow]): InternalRow = {
    // Take the first element
    assert(outputBatch.hasNext)
    val row = outputBatch.next()

    // If the current batch is exhausted, clear it so the next call moves to the prefetched batch.
    if (!outputBatch.hasNext) {
      curBatch = None
    }
    row
  }

  /**
   * @return The next batch result, if it exists.
   */
  private def nextBatch(): Option[Future[Iterator[InternalRow]]] = {
    if (batchedResult.hasNext) {
      // The future is taken without waiting on it; it is awaited only when next() promotes it to
      // the current batch.
      Some(batchedResult.next())
    } else {
      None
    }
  }
}
