package com.nortevik.photon;

import org.apache.spark.unsafe.types.UTF8String;
import org.apache.spark.unsafe.types.UTF8StringEdge;

/**
 * A UTF8String whose base, offset and length can be changed after construction, so one instance
 * can be reused to view different memory regions. Stock UTF8String is final, so this holds the
 * string it changes ({@link #utf8String()}), for the callers that need a UTF8String.
 */
public final class MutableUTF8String {
    private final UTF8String utf8String = UTF8String.fromAddress(null, 0, 0);

    /**
     * Nothing is copied: the string reads the given memory directly, so that memory must stay
     * valid while this view is in use.
     */
    public void setAddress(Object base, long offset, int numBytes) {
        UTF8StringEdge.setAddress(utf8String, base, offset, numBytes);
    }

    public UTF8String utf8String() {
        return utf8String;
    }

    @Override
    public String toString() {
        return utf8String.toString();
    }
}
