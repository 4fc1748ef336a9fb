package com.nortevik.sql.transaction.tahoe.sample

import org.apache.spark.sql.RuntimeConfigEdge.RuntimeConfigEdgeOps
import org.apache.spark.sql.functions.input_file_name
import java.io.FileNotFoundException
import java.util.{Date, UUID}

import com.nortevik.sql.transaction.tahoe._
import com.nortevik.sql.transaction.tahoe.actions.Metadata
import com.nortevik.sql.transaction.tahoe.metering.DeltaLogging
import com.nortevik.sql.transaction.tahoe.sources.DeltaSQLConf
import org.apache.hadoop.fs.Path

import scala.util.Try
import scala.util.control.NonFatal
import org.apache.spark.util.{UtilsEdge => Utils}
import org.apache.spark.util.ClockEdge.{Clock, SystemClock}
import com.nortevik.sql.transaction.tahoe.util.{FileNames, JsonUtils}

/** Represent the current state of Delta table sample files */
trait Sampling extends DeltaLogging {
  self: DeltaLog =>

  /**
   * Location where all sample files are saved.
   */
  private val SAMPLE_DIR: Path = new Path(dataPath, "_samples")

  /**
   * The path to the file that holds metadata about the most recent sampleFile completion.
   */
  private val LAST_SAMPLE_PATH: Path = new Path(SAMPLE_DIR, "_last_sample")

  /**
   * Cached sample metadata of this delta table.
   * None means it has not been loaded yet; Some(None) means there is no sample.
   */
  @volatile protected var sampleCache: Option[Option[SampleMetadata]] = None

  /**
   * Retention period of sample files in milliseconds, used by deleteStaleSamples.
   */
  def sampleRetentionMillis(metadata: Metadata): Long = {
    DeltaConfigs.getMilliSeconds(DeltaConfigs.SAMPLE_RETENTION.fromMetaData(metadata))
  }

  /** Returns the sampled metadata of the table, If no metadata, returns None */
  def sampleMetadata: Option[SampleMetadata] = {
    // Loaded at most once; after that only collectSample and dropSample change the cached value. A
    // corrupt file is cached as "no sample".
    sampleCache.getOrElse {
      try {
        val sample = store.read(LAST_SAMPLE_PATH, newDeltaHadoopConf())
        sampleCache = Some(Some { JsonUtils.mapper.readValue[SampleMetadata](sample.head) })
        sampleCache.get
      } catch {
        case _: FileNotFoundException =>
          // sample metadata file does not exist
          sampleCache = Some(None)
          None
        case NonFatal(_) =>
          // sample metadata file is corrupted
          logError(s"Sample metadata file $LAST_SAMPLE_PATH is corrupt.")
          sampleCache = Some(None)
          None
      }
    }
  }

  /** Collects and writes sample metainfo with sample data file to underlying filesystem */
  def collectSample(snapshot: Snapshot): Unit = recordDeltaOperation(this, "delta.sample.collect") {
    // The sample data is written before _last_sample, so a failed write leaves the previous
    // metadata pointing at complete data.
    val sampleMetadata = writeSample(snapshot)
    store.write(LAST_SAMPLE_PATH, Iterator(JsonUtils.toJson(sampleMetadata)), overwrite = true,
      newDeltaHadoopConf())
    sampleCache = Some(Some { sampleMetadata })
  }

  private[tahoe] def collectSample(): Unit = {
    collectSample(unsafeVolatileSnapshot)
  }

  /**
   * Writes out sample files from the delta table having the given `version`,
   * returns sample metainfo.
   *
   * The sample size is controlled by config of `DELTA_SAMPLE_SIZE`.
   *
   */
  private def writeSample(snapshot: Snapshot): SampleMetadata = {
    val sampleSize = spark.conf.get(DeltaSQLConf.DELTA_SAMPLE_SIZE)
    // Zero-padding the version to 20 digits makes names sort in version order, e.g. version 42
    // gives "00000000000000000042_<uuid>"; the UUID keeps repeat samples of one version apart,
    // since the write refuses existing paths.
    val sampleName = "%020d_%s".format(snapshot.version, UUID.randomUUID())
    val samplePath = new Path(SAMPLE_DIR, sampleName).toString

    val files = snapshot.allFiles.collect()
    val df = createDataFrame(snapshot, files, false)

    val tableRows = df.count()
    // Rate is sampleSize / tableRows, e.g. 1000 / 50000 = 0.02; tables at or under sampleSize,
    // including empty ones, are kept whole.
    val samplingRate = if (tableRows > sampleSize && tableRows > 0) {
      (1.0 * sampleSize) / tableRows
    } else {
      1.0
    }
    // Tag every sampled row with the data file it was read from.
    val samplingSeed = if (Utils.isTesting) 1000L else Utils.random.nextLong()
    val sampleDF = df.sample(samplingRate, samplingSeed)
        .withColumn("_deltaFilePath", input_file_name()).repartition(1) // one file per table.

    sampleDF.write.mode("errorifexists").format("parquet").save(samplePath)
    // Counted from the written data because sampling by fraction only approximates the rate.
    val sampleRows = spark.read.parquet(samplePath).count()

    SampleMetadata(snapshot.version, samplePath, sampleDF.schema.json, tableRows, sampleRows)
  }

  /** Drops the sample of the table, ie. deletes LAST_SAMPLE_PATH, Keep the sample data. */
  def dropSample(): Unit = recordDeltaOperation(this, "delta.sample.drop") {
    // Failures from the delete are swallowed; the cache is cleared regardless.
    val fs = LAST_SAMPLE_PATH.getFileSystem(newDeltaHadoopConf())
    // drop sample, no delete files
    Try{fs.delete(LAST_SAMPLE_PATH, true)}

    // Set to None so that no sample is reported after this
    sampleCache = Some(None)
  }

  /**
   * Delete the sample files that are older than the sample retention period. If the table
   * has an active sample, the most recent of these files is kept.
   *
   * @param metadata The metadata of the snapshot of a Delta table to be GCed
   *
   */
  def deleteStaleSamples(metadata: Metadata, clock: Clock = new SystemClock): Unit =
    recordDeltaOperation(this, "delta.gc.samples") {
    val hadoopConf = newDeltaHadoopConf()
    val fs = LAST_SAMPLE_PATH.getFileSystem(hadoopConf)
    val samplePath = new Path(dataPath, "_samples")
    if (fs.exists(samplePath)) {
      // With the clock at 10,000,000 ms and a retention of 3,600,000 ms, files modified before
      // 6,400,000 ms are candidates.
      val sampleCutOffTime = clock.getTimeMillis() - sampleRetentionMillis(metadata)
      val formattedDate = new Date(sampleCutOffTime).toGMTString
      logInfo(s"Starting the deletion of sample files with " +
          s"stale threshold $formattedDate")
      // expired sample inactive files
      val coldSamples = store.listFrom(FileNames.sampleFile(samplePath, 0), hadoopConf)
        .filter(f => f.getPath.getName != "_last_sample" &&
          f.getModificationTime < sampleCutOffTime)
        .toSeq
      val staleSamples = if (sampleMetadata.isDefined) {
        // evict latest cold sample, which correspond to _last_sample
        if (coldSamples.nonEmpty) {
          // The newest expired file is kept since it may be the one _last_sample refers to.
          val latestColdSample = coldSamples.maxBy(_.getModificationTime)
          coldSamples.filter(_.getModificationTime < latestColdSample.getModificationTime)
        } else {
          Nil
        }
      } else {
        // no active sample
        coldSamples
      }
      // delete stale sample
      val ret = staleSamples.map(f => fs.delete(f.getPath, true))
      logInfo(s"Deleted ${ret.size} sample files " +
        s"older than the stale threshold $formattedDate")
    }
  }

  def getSampleCache: Option[Option[SampleMetadata]] = sampleCache
}
