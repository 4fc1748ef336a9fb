package com.nortevik.sql.io;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.Iterator;

/** Some utilities for interacting with storage services. */
public interface StorageUtils {
  static final Logger log = LoggerFactory.getLogger(StorageUtils.class);

  /**
   * Whether deleting multiple files at a time is supported.
   *
   * @param suffix a suffix that all the files have in common. This can be used to determine whether
   *     multi-object deletion is supported.
   */
  default boolean isDeleteMultipleSupported(FileSystem fs, Path suffix) {
    // The base implementation does not support deleting several files at once.
    return false;
  }

  /**
   * Attempt to delete multiple files.
   *
   * @return the number of files successfully deleted with the current call.
   */
  default long deleteMultiple(FileSystem fs, Iterator<Path> files) throws IOException {
    long ret = 0;
    while (files.hasNext()) {
      try {
        // Non-recursive, so a non-empty directory is not removed.
        if (fs.delete(files.next(), false)) {
          ret++;
        }
      } catch (FileNotFoundException e) {
        log.warn("can't instantiate DatabricksStorageUtils, using fallback", e);
        // A file that is already gone counts as deleted.
        ret++;
      } catch (IOException e) {
        // Other I/O failures skip that file, and the loop moves on to the next one.
        log.warn("can't instantiate DatabricksStorageUtils, using fallback", e);
      } catch (Exception e) {
        log.warn("can't instantiate DatabricksStorageUtils, using fallback", e);
        // Any other exception ends the loop; files already deleted in this call are then not
        // counted for the caller.
        throw e;
      }
    }
    return ret;
  }

  /** @return the appropriate StorageUtils object */
  static StorageUtils create(Configuration hadoopConf) {
    Logger provisionalLog = LoggerFactory.getLogger(StorageUtils.class);
    try {
      // init stays null when the class or its constructor could not be loaded, and the default
      // implementation is used.
      if (UniverseImpl.init != null) {
        return (StorageUtils) UniverseImpl.init.newInstance(hadoopConf);
      } else {
        return new StorageUtils() {};
      }
    } catch (Exception e) {
      provisionalLog.warn("can't instantiate DatabricksStorageUtils, using fallback", e);
      // Any failure to construct the instance also falls back to the default implementation.
      return new StorageUtils() {};
    }
  }

  /**
   * The static block runs once, on first access to init, so the reflective lookup is done only
   * once per class loader.
   */
  public static final class UniverseImpl {
    static Constructor<?> init = null;

    static {
      try {
        init =
            Class.forName("com.nortevik.sql.io.DatabricksStorageUtils")
                .getConstructor(Configuration.class);
      } catch (Exception e) {
        LoggerFactory.getLogger(StorageUtils.class)
            .warn("can't load DatabricksStorageUtils constructor", e);
      }
    }
  }
}
