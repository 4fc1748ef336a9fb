/*
 * Records a file's modification time exactly once, from either a cached value or a fresh
 * FileStatus, and marks which source it came from; isStale compares a cache-sourced instance with
 * a fresh one.
 */
package com.nortevik.sql.io.parquet;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.apache.hadoop.fs.FileStatus;

// Holds a file's modification time, taken either from a FileStatus or from the cache.
public class FileStatsContainer {
    /**
     * Marks that no time has been set yet; both setters assert it is still this value, so each
     * instance is set at most once.
     */
    private static final long UNKNOWN = -1l;

    private long modificationTime = UNKNOWN;
    @JsonIgnore
    private FileStatus fileStatus = null;
    private boolean fromCachedFile;

    public FileStatsContainer() {}

    FileStatsContainer(FileStatus fileStatus) {
        setFromFileStatus(fileStatus);
    }

    /**
     * Leaves fileStatus null, so getFileStatus returns null for instances filled from the cache.
     */
    void setFromCache(long modificationTime) {
        assert this.modificationTime == UNKNOWN;

        this.modificationTime = modificationTime;
        fromCachedFile = true;
    }

    public void setFromFileStatus(FileStatus fileStatus) {
        assert this.modificationTime == UNKNOWN;

        this.fileStatus = fileStatus;
        this.modificationTime = fileStatus.getModificationTime();
        fromCachedFile = false;
    }

    public boolean isSetFromCache() {
        assert this.modificationTime != UNKNOWN;
        return fromCachedFile;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public FileStatus getFileStatus() {
        return fileStatus;
    }

    /**
     * True if the cached modification time differs from the other one's.
     */
    boolean isStale(FileStatsContainer other) {
        // With a cached time of 1000 and a fresh time of 1200 this returns true; equal times
        // return false.
        assert this.isSetFromCache();
        assert !other.isSetFromCache();

        return this.modificationTime != other.modificationTime;
    }

    @Override
    public String toString() {
        return "modificationTime: " + modificationTime + ", fromCachedFile: " + fromCachedFile;
    }
}
