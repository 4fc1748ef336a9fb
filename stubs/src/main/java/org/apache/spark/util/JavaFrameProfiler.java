// Stand-in for a class that the private Spark fork added: the Java form of the frame profiler,
// which runs a named block of Java code and logs the time it takes at DEBUG.
package org.apache.spark.util;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JavaFrameProfiler {

  private static final Logger LOG = LoggerFactory.getLogger(JavaFrameProfiler.class);

  /** A block that returns a value and may throw the checked exception E. */
  @FunctionalInterface
  public interface Body<T, E extends Exception> {
    T run() throws E;
  }

  private JavaFrameProfiler() {
  }

  /** Runs {@code body} as the frame {@code frameName} of {@code className}. */
  public static <T, E extends Exception> T record(
      String className, String frameName, Body<T, E> body) throws E {
    long startNs = System.nanoTime();
    try {
      return body.run();
    } finally {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Frame {}.{} took {} ms", className, frameName,
            TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs));
      }
    }
  }
}
