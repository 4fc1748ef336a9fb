package com.nortevik.photon;

import org.apache.spark.unsafe.types.UTF8String;

/**
 * A UTF8String whose base, offset and length can be changed after construction, so one instance
 * can be reused to view different memory regions.
 */
public final class MutableUTF8String extends UTF8String {
    /**
     * Nothing is copied: the string reads the given memory directly, so that memory must stay
     * valid while this view is in use.
     */
    public void setAddress(Object base, long offset, int numBytes) {
        super.base = base;
        super.offset = offset;
        super.numBytes = numBytes;
    }
}
