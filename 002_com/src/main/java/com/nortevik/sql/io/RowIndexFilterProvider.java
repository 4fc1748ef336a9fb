package com.nortevik.sql.io;

import com.nortevik.sql.transaction.tahoe.storage.dv.SerializedBitmap;

import org.apache.hadoop.conf.Configuration;

/**
 * Gives a filter built from a Hadoop configuration, or a serialized form to rebuild on another
 * node.
 */
public interface RowIndexFilterProvider {
  RowIndexFilter retrieve(Configuration hadoopConf);
  // Serialize the underlying DV data into an object with a stable serialization format that can
  // be deserialized and reconstructed on a remote node
  SerializedBitmap retrieveSerialized(Configuration hadoopConf);

  long getSize();
  long getCardinality();

  String getUniqueId();
  RowIndexFilterType getRowIndexFilterType();
}
