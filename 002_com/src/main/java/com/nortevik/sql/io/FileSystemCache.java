/*
 * Returns Hadoop FileSystem objects, reusing one per scheme and authority so repeated lookups skip
 * Path.getFileSystem; paths with a non-default SAM registered always bypass the cache.
 */
package com.nortevik.sql.io;

import com.nortevik.spark.util.UsageLogging;
import com.nortevik.unity.SAMRegistry;

import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * We don't want to call Path.getFileSystem every time we need a FileSystem object.
 * Cache the file system in a concurrentHashMap.
 */
public class FileSystemCache implements UsageLogging {
    private final Configuration configuration;
    private final Map<String, FileSystem> cachedFileSystem = new ConcurrentHashMap<>();

    public FileSystemCache(Configuration configuration) {
        this.configuration = configuration;
    }

    public FileSystem getFileSystemMaybeCached(Path path) throws IOException {
        if (SAMRegistry.isNonDefaultSAMRegistered(path)) {
            return path.getFileSystem(configuration);
        }
        URI uri = path.toUri();
        // Cache by scheme and authority
        String cacheKey = uri.getScheme() + "://" + uri.getAuthority();
        FileSystem res = cachedFileSystem.computeIfAbsent(cacheKey, key -> {
                    try {
                        return path.getFileSystem(configuration);
                    } catch (IOException e) {
                        // Returning null from computeIfAbsent stores no mapping, so a failed
                        // lookup is retried on the next call and reported below as an IOException.
                        return null;
                    }
                });
        if (res != null) {
            return res;
        } else {
            throw new IOException("getFileSystem call failed for path: " + path);
        }
    }
}
