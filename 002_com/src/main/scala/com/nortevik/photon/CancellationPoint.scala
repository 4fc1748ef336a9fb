package com.nortevik.photon

import com.nortevik.photon.proto.TaskCancellationPoint

/**
 * A cancellation point where our photon task should cancel itself when a cancellation is requested.
 */
case class CancellationPoint(
  // pass test name to propagate this point all the way to the cancellation checkpoint in the test
  testName: String,
  // photon exec node ID (in Spark UI) under which this cancellation point was triggered
  sparkPlanId: Int,
  // task cancellation point
  site: TaskCancellationPoint
)
