package com.nortevik.sql.io.parquet;

import com.nortevik.spark.DatabricksSparkConf;
import com.nortevik.spark.util.MetricDefinitions;
import com.nortevik.spark.util.TagDefinitions;
import com.nortevik.spark.util.UsageLogging;

import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.schema.LogicalTypeAnnotation;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.spark.sql.types.DataType;

import scala.collection.immutable.Map;

/**
 * Logs the incompatibility of a column read into a given Spark data type. The incompatibility could be columns stored
 * as one Parquet Primitive Type but mapped to a different Parquet Logical Type, which might lead to an incorrect read.
 * This class log these reads for one column at most once. To use it, initialize this class in the constructor of the
 * VectorizedFieldReader, and call recordIncompatibility with required info.
 */
public class ReadTypeIncompatibilityLogger implements UsageLogging {
  // Record the columns we have logged incompatibility before
  private final Set<String> loggedIncompatibleTypeColumns;

  private final String readerName;
  /**
   * Shared by every instance; it stays open to setting while it is still null.
   */
  private static volatile String clusterId = null;

  public ReadTypeIncompatibilityLogger(VectorizedFieldReader creator) {
      loggedIncompatibleTypeColumns = new HashSet<>();
      readerName = creator.getClass().getSimpleName();
  }

  public static void setClusterID(Configuration config) {
    // The first non-null config fixes the value. A config lacking the key leaves it null for a
    // later call to fill.
    if (clusterId == null && config != null) {
      clusterId = config.get(DatabricksSparkConf.Profiler$.MODULE$.CLUSTER_ID().key());
    }
  }

  public void recordIncompatibility(
      ColumnDescriptor columnDescriptor, DataType descriptorDataType) {

    final String columnName = String.join(".", columnDescriptor.getPath());
    // add() returns false for a name already seen, so each dotted column path is logged at most
    // once per logger.
    if (!loggedIncompatibleTypeColumns.add(columnName)) {
      return;
    }
    PrimitiveType columnType = columnDescriptor.getPrimitiveType();
    LogicalTypeAnnotation logicalTypeAnnotation = columnType.getLogicalTypeAnnotation();
    // clusterId may still be null if setClusterID never found a value.
    recordEvent(
        MetricDefinitions.EVENT_PARQUET_READ_TYPE_INCOMPATIBILITY(),
        (Map) new Map.Map4(
            TagDefinitions.TAG_DBR_CLUSTER_ID(), clusterId,
            TagDefinitions.TAG_DESCRIPTOR_DATA_TYPE(), String.valueOf(logicalTypeAnnotation),
            TagDefinitions.TAG_COLUMN_DATA_TYPE(), String.valueOf(descriptorDataType),
            TagDefinitions.TAG_PARQUET_READER_NAME(), readerName),
        columnName,
        false);
  }
}
