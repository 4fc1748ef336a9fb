package com.nortevik.photon;

public class NativeExceptionBroker {
  /**
   * This never returns normally. It always rethrows t, with the native frames spliced into its
   * stack trace.
   */
  public static void AugmentAndThrow(Throwable t, StackTraceElement[] nseArray) throws Throwable {
    // Construct a new stack trace for the exception that includes the native stack trace
    // elements.
    //
    // If the tail of the exception's stack trace matches the current Java stack (i.e. the
    // exception was thrown below the current caller), the native elements are inserted at the
    // point where the two stacks meet.
    //
    // Otherwise the new stack trace is the exception's own stack trace, followed by the native
    // elements, followed by the current Java stack (without this method's own frame).
    StackTraceElement[] newJavaStackTrace;
    StackTraceElement[] originalStackTrace = t.getStackTrace();
    StackTraceElement[] currentJavaStackTrace = (new Throwable()).getStackTrace();
    // currentJavaStackTrace[0] is this method's own frame, so length - 1 is the caller depth. For
    // example, with 10 original frames and 4 current frames, skip is 7, and the caller frame is
    // compared with originalStackTrace[7].
    int skipOriginalJavaStackTraceElement = originalStackTrace.length -
        (currentJavaStackTrace.length - 1);
    boolean detectJavaReThrow = false;
    // A negative skip means t's trace is shallower than the caller stack, so it cannot end in it.
    if (skipOriginalJavaStackTraceElement >= 0 &&
        skipOriginalJavaStackTraceElement <= originalStackTrace.length) {
      if (currentJavaStackTrace[1].toString().equals(
          originalStackTrace[skipOriginalJavaStackTraceElement].toString())) {
        detectJavaReThrow = true;
      }
    }
    if (detectJavaReThrow) {
      newJavaStackTrace =
          new StackTraceElement[originalStackTrace.length + nseArray.length];
      int destPos = 0;
      for (int i = 0; i < skipOriginalJavaStackTraceElement; ++i) {
        newJavaStackTrace[destPos++] = originalStackTrace[i];
      }
      for (int i = 0; i < nseArray.length;  ++i) {
        newJavaStackTrace[destPos++] = nseArray[i];
      }
      for (int i = skipOriginalJavaStackTraceElement;
          i < originalStackTrace.length; ++i) {
        newJavaStackTrace[destPos++] = originalStackTrace[i];
      }
    } else {
      // Without a matching tail, the whole caller stack is appended after the native frames. Only
      // this method's frame is dropped.
      newJavaStackTrace =
          new StackTraceElement[originalStackTrace.length +
              nseArray.length + (currentJavaStackTrace.length-1)];

      int destPos = 0;
      for (int i = 0; i < originalStackTrace.length; ++i) {
        newJavaStackTrace[destPos++] = originalStackTrace[i];
      }
      for (int i = 0; i < nseArray.length;  ++i) {
        newJavaStackTrace[destPos++] = nseArray[i];
      }
      for (int i = 1; i < currentJavaStackTrace.length; ++i) {
        newJavaStackTrace[destPos++] = currentJavaStackTrace[i];
      }
    }
    t.setStackTrace(newJavaStackTrace);
    throw t;
  }
}
