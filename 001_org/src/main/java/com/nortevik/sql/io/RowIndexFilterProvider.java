/*
 * Declares one method that derives a RowIndexFilter from a Hadoop Configuration.
 */
package com.nortevik.sql.io;

import org.apache.hadoop.conf.Configuration;

public interface RowIndexFilterProvider {
  RowIndexFilter retrieve(Configuration configuration);
}
