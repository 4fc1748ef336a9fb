/*
 * Declares typed config entries read from the SparkConf, grouped into nested objects by area. Most
 * are built with `ConfigBuilderEdge` and either get a default or are optional, returning None when
 * unset. The Unity group is the exception: two of its entries are built with
 * `SQLConf.buildStaticConf`, and one reuses the entry of `DatabricksStaticSQLConf`. Sessions can
 * read these through their SQLConf but cannot set them per session. Each nested object is a
 * separate Scala object, so its entries are created when that object is first accessed.
 */
package com.nortevik.spark

import com.nortevik.sql.DatabricksStaticSQLConf

import org.apache.spark.internal.config.ConfigBuilderEdge
import org.apache.spark.sql.internal.SQLConf

/**
 * Spark configurations of the runtime, read from the SparkConf. The few that sessions also read
 * through their SQLConf are static SQL confs, so both reads see the same value.
 */
object DatabricksSparkConf {

  /**
   * Defaults to false, so remote caching happens only where the key is set to true.
   */
  val MULTICLUSTER_RESULT_CACHE_ENABLED =
    ConfigBuilderEdge("spark.databricks.resultCache.multiCluster.enabled")
      .doc("Whether query results are also cached remotely, for other clusters.")
      .booleanConf
      .createWithDefault(false)

  /**
   * Optional, so reading an unset key gives None rather than a class name.
   */
  val CLOUD_PRESIGNED_URL_REQUESTER_CLASS_NAME =
    ConfigBuilderEdge("spark.databricks.cloudFetch.presignedUrlRequester.className")
      .doc("The class, with a no-argument constructor, that requests presigned URLs for cloud " +
        "fetch.")
      .stringConf
      .createOptional

  /**
   * Every entry in this group defaults to false, Nil or the empty string, so none of these
   * settings are on unless the cluster sets them.
   */
  object PythonSecurity {

    val ENABLE_PROCESS_ISOLATION =
      ConfigBuilderEdge("spark.databricks.pyspark.enableProcessIsolation")
        .doc("Whether each user's Python code runs in a process of its own.")
        .booleanConf
        .createWithDefault(false)

    /**
     * The doc ties this entry to the process isolation of `ENABLE_PROCESS_ISOLATION`, but it is
     * read as a separate key with its own default.
     */
    val ENABLE_DBCONNECT_PROCESS_ISOLATION =
      ConfigBuilderEdge("spark.databricks.pyspark.dbconnect.enableProcessIsolation")
        .doc("Whether remote clients may connect while process isolation is on.")
        .booleanConf
        .createWithDefault(false)

    val SHOULD_RUN_AS_LOW_PRIVILEGE_USER =
      ConfigBuilderEdge("spark.databricks.pyspark.shouldRunAsLowPrivilegeUser")
        .doc("Whether each session's Python code runs as a low-privilege user of its own.")
        .booleanConf
        .createWithDefault(false)

    val ENABLE_DF_ACLS =
      ConfigBuilderEdge("spark.databricks.pyspark.enableDfAcls")
        .doc("Whether table access control applies to DataFrame operations.")
        .booleanConf
        .createWithDefault(false)

    val ENABLE_DF_ACLS_FILE_ACCESS =
      ConfigBuilderEdge("spark.databricks.pyspark.enableDfAclsFileAccess")
        .doc("Whether file paths are checked by table access control.")
        .booleanConf
        .createWithDefault(false)

    val ONLY_ALLOW_TRUSTED_FILESYSTEMS =
      ConfigBuilderEdge("spark.databricks.pyspark.onlyAllowTrustedFilesystems")
        .doc("Whether queries may only read and write trusted file systems.")
        .booleanConf
        .createWithDefault(false)

    /**
     * Read as a comma-separated list, so a value such as "a.FS,b.FS" becomes Seq("a.FS", "b.FS").
     * The default is Nil.
     */
    val TRUSTED_FILESYSTEMS =
      ConfigBuilderEdge("spark.databricks.pyspark.trustedFilesystems")
        .doc("The canonical class names of the file systems that credential passthrough may " +
          "delegate to.")
        .stringConf
        .toSequence
        .createWithDefault(Nil)

    /**
     * Its key is under the passthrough prefix rather than the pyspark one, as are the four
     * class-name entries that follow.
     */
    val ENABLE_CREDENTIAL_PASSTHROUGH =
      ConfigBuilderEdge("spark.databricks.passthrough.enabled")
        .doc("Whether the user's own cloud credentials are passed through to storage.")
        .booleanConf
        .createWithDefault(false)

    /**
     * These class-name entries have string defaults, so reading them yields a string even when
     * unset, unlike the optional entries.
     */
    val ADLS_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.passthrough.adls.tokenProviderClassName")
        .doc("The ADLS access token provider class of credential passthrough.")
        .stringConf
        .createWithDefault("")

    val ADLS_GEN2_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.passthrough.adls.gen2.tokenProviderClassName")
        .doc("The ADLS Gen2 access token provider class of credential passthrough.")
        .stringConf
        .createWithDefault("")

    val S3A_CREDENTIAL_PASSTHROUGH_TOKEN_PROVIDER_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.passthrough.s3a.tokenProviderClassName")
        .doc("The S3A credentials provider class of credential passthrough.")
        .stringConf
        .createWithDefault("")

    val S3A_CREDENTIAL_PASSTHROUGH_THREAD_POOL_EXECUTOR_FACTORY_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.passthrough.s3a.threadPoolExecutor.factory.class")
        .doc("The S3A thread pool executor factory class of credential passthrough.")
        .stringConf
        .createWithDefault("")
  }

  /**
   * The static entries of this group are listed by `SQLConf.isStaticConfigKey`, so
   * `SparkClient.isSupportedSetting` rejects them even though their keys start with the
   * spark.databricks prefix.
   */
  object UnityCatalog {

    /** The same entry as the static SQL conf's: one key is registered once. */
    val UNITY_CATALOG_ENABLED = DatabricksStaticSQLConf.UNITY_CATALOG_ENABLED

    /**
     * A static SQL conf, so it is fixed for the whole application and a session cannot change it.
     */
    val UNITY_CATALOG_VOLUMES_ENABLED =
      SQLConf.buildStaticConf("spark.databricks.unityCatalog.volumes.enabled")
        .doc("Whether volumes and their SQL are on.")
        .booleanConf
        .createWithDefault(false)

    val UNITY_CREDENTIAL_SCOPE_ENABLED =
      SQLConf.buildStaticConf("spark.databricks.unityCatalog.credentialScope.enabled")
        .doc("Whether storage paths get their credentials from the catalog service.")
        .booleanConf
        .createWithDefault(false)

    /**
     * The default names an in-memory client class, so reading this entry always yields a class
     * name.
     */
    val CLIENT_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.unityCatalog.client.className")
        .doc("The ManagedCatalogClient class, with a no-argument constructor, that reaches the " +
          "catalog service. It must be set before the client is first used.")
        .stringConf
        .createWithDefault("com.nortevik.sql.managedcatalog.InMemoryManagedCatalogClient")

    val PRESIGNED_URL_CLIENT_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.unityCatalog.presignedUrlClient.className")
        .doc("The PresignedUrlHttpClient class, with a no-argument constructor.")
        .stringConf
        .createWithDefault(
          "com.nortevik.sql.managedcatalog.command.personalstage.PresignedUrlHttpClientImpl")

    val UTILS_CLASS_NAME =
      ConfigBuilderEdge("spark.databricks.unityCatalog.utils.className")
        .doc("The UnityCatalogUtils class, with a no-argument constructor.")
        .stringConf
        .createWithDefault("com.nortevik.sql.managedcatalog.UnityCatalogUtilsImpl")

    /**
     * Seven schemes by default. Setting the key replaces the whole list rather than adding to it.
     */
    val CREDENTIAL_SCOPE_FILE_SCHEMES =
      ConfigBuilderEdge("spark.databricks.unityCatalog.credentialScope.fileSchemes")
        .doc("The lower-case path schemes that may be external locations of the catalog service.")
        .stringConf
        .toSequence
        .createWithDefault(Seq("s3", "s3a", "s3n", "wasb", "wasbs", "abfs", "abfss"))

    /**
     * Nil by default, so no further schemes are added unless the key is set.
     */
    val UCS_ASSERTION_FILE_SCHEMES =
      ConfigBuilderEdge("spark.databricks.unityCatalog.credentialScope.assertionFileSchemes")
        .doc("In tests, further lower-case path schemes registered as external locations.")
        .stringConf
        .toSequence
        .createWithDefault(Nil)
  }

  object Profiler {

    /**
     * Optional, so it is None when the cluster sets no id.
     */
    val CLUSTER_ID =
      ConfigBuilderEdge("spark.databricks.clusterUsageTags.clusterId")
        .doc("The id of the cluster.")
        .stringConf
        .createOptional
  }

  object Scheduler {

    /**
     * Read with `longConf`, so the value is a plain byte count such as 1073741824, not a size
     * string. Unset gives None.
     */
    val DRIVER_LOCAL_MAX_RESULT_SIZE =
      ConfigBuilderEdge("spark.databricks.scheduler.driverLocalMaxResultSize")
        .doc("The most disk, in bytes, the results of a query may take on the driver.")
        .longConf
        .createOptional

    object TaskSchedulingLanes {

      /**
       * Defaults to false, so tasks share one lane unless this is set.
       */
      val SCHEDULER_FAST_LANE_ENABLED =
        ConfigBuilderEdge("spark.databricks.scheduler.taskSchedulingLanes.fastLane.enabled")
          .doc("Whether short tasks are scheduled on a fast lane of their own.")
          .booleanConf
          .createWithDefault(false)
    }
  }

  object AioaLazyConfigConf {

    /**
     * In seconds: the default 300 is five minutes.
     */
    val INDEPENDENT_WARMUP_QUERIES_TIMEOUT =
      ConfigBuilderEdge("spark.databricks.aioa.warmup.independentQueriesTimeout")
        .doc("The time, in seconds, the warmup queries may run.")
        .intConf
        .createWithDefault(300)

    /**
     * Kept as one string, since this is not a list entry. The reader must split the
     * comma-separated suite names itself.
     */
    val INDEPENDENT_WARMUP_QUERIES_SUITE =
      ConfigBuilderEdge("spark.databricks.aioa.warmup.independentQueriesSuite")
        .doc("The comma-separated names of the warmup query suites to run.")
        .stringConf
        .createOptional

    /**
     * Optional, so it is None when no base path is set.
     */
    val INDEPENDENT_DELTA_READING_WARMUP_QUERIES_BASEPATH =
      ConfigBuilderEdge("spark.databricks.aioa.warmup.independentDeltaReadingQueriesBasePath")
        .doc("The base path of the tables the delta_reading warmup queries read.")
        .stringConf
        .createOptional
  }
}
