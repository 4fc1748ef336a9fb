/*
 * Hands out spill files made through Spark's disk block manager and tracks each one under its
 * absolute path, which is the same string returned to the caller. That path is the key
 * deleteSpillFile expects, and cleanupResources deletes whatever is still tracked.
 */
package com.nortevik.photon;

import java.io.File;
import java.util.HashMap;

import org.apache.spark.SparkEnv;
import org.apache.spark.storage.TempLocalBlockId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class NativeSpillBroker {
    private static final Logger logger =
            LoggerFactory.getLogger(NativeSpillBroker.class);
    // a BlockId holds a uniquified abstract name and a host file path
    private HashMap<String, Tuple2<TempLocalBlockId, File>> spillFiles;
    public NativeSpillBroker() {
        spillFiles = new HashMap<>();
    }

    public String createSpillFile() {
        Tuple2<TempLocalBlockId, File> tuple = SparkEnv.get().blockManager()
                .diskBlockManager().createTempLocalBlock();
        spillFiles.put(tuple._2.getAbsolutePath(), tuple);
        return tuple._2.getAbsolutePath();
    }

    private void deleteSpillFileFromDisk(String fileName) {
        File f = spillFiles.get(fileName)._2;
        if (f != null && f.exists()) {
            if (!f.delete()) {
                logger.error("Unable to delete spill file {}", f.getPath());
            }
        }
    }

    public void deleteSpillFile(String fileName) {
        // Disk deletion runs before the map removal because the helper finds the file through the
        // map; a failed delete is only logged and the entry is dropped anyway.
        deleteSpillFileFromDisk(fileName);
        spillFiles.remove(fileName);
    }

    public void cleanupResources() {
        // The helper only reads the map, so walking the key set here is fine; the map is cleared
        // once the loop ends.
        for (String fileName: spillFiles.keySet()) {
            deleteSpillFileFromDisk(fileName);
        }
        spillFiles.clear();
    }

}
