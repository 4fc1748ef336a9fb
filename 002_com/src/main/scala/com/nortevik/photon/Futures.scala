package com.nortevik.photon

import java.util.concurrent.{CompletableFuture, Future}

/** Futures of results that are already at hand. */
object Futures {

  /** A future that is already done with `value`. */
  def complete[T](value: T): Future[T] = CompletableFuture.completedFuture(value)
}
