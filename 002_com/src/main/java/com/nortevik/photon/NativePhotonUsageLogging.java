/*
 * Exposes PhotonUsageLogger's event recording as a static entry point, passing the metric, tags,
 * blob and privacy flag straight through.
 */
package com.nortevik.photon;

import com.nortevik.spark.util.PhotonUsageLogger;

import java.util.Map;

public class NativePhotonUsageLogging extends PhotonUsageLogger {
  public static void recordPhotonEvent(
      String metric,
      Map<String, String> tags,
      String blob,
      boolean isPrivate) {
    recordPhotonEventImpl(metric, tags, blob, isPrivate);
  }
}
