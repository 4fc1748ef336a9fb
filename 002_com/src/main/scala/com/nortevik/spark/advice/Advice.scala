package com.nortevik.spark.advice

import org.apache.spark.SparkConf

import com.nortevik.spark.util.CloudUtils

/**
 * A piece of advice for a query, shown in the Spark UI. Its text is made of components (a
 * header, plain text, links to the documentation).
 */
trait Advice {
  /** Short name of the kind of advice, used in usage logs. */
  def adviceTag: String

  /** Version of the advice text. */
  def version: Int = 1

  def components: Seq[AdviceComponent]
}

/** A part of the text of an [[Advice]]. */
sealed trait AdviceComponent {
  /** The component as a map, for logging as JSON. */
  def toMap: Map[String, String]
}

/** The bold heading of an advice. */
case class AdviceHeader(text: String) extends AdviceComponent {
  override def toString: String = text

  override def toMap: Map[String, String] = Map("type" -> "header", "text" -> text)
}

/** Plain text of an advice. */
case class AdviceText(text: String) extends AdviceComponent {
  override def toString: String = text

  override def toMap: Map[String, String] = Map("type" -> "text", "text" -> text)
}

/**
 * A link to a page of the documentation.
 *
 * @param text the text of the link
 * @param path the page, relative to the documentation of the cluster's cloud
 */
case class AdviceDocsLink(text: String, path: String) extends AdviceComponent {
  override def toString: String = text

  override def toMap: Map[String, String] =
    Map("type" -> "docsLink", "text" -> text, "path" -> path)
}

object AdviceDocsLink {
  /** The link, relative to the documentation, to the page for the cloud the cluster runs on. */
  def generateUrl(link: AdviceDocsLink, conf: SparkConf): String = {
    val cloud = Seq("aws", "azure", "gcp").find {
      case "aws" => CloudUtils.isAWS(conf)
      case "azure" => CloudUtils.isAzure(conf)
      case _ => CloudUtils.isGCP(conf)
    }
    (cloud.toSeq :+ link.path.stripPrefix("/")).mkString("/")
  }
}

/** Names a set of tables in an advice text. */
private[advice] object TableNames {
  def apply(tables: Set[String]): String = tables.toSeq.sorted.mkString(", ")
}

/** The query reads the same remote data repeatedly: the disk cache would serve it locally. */
case object UseDBIOCacheAdvice extends Advice {
  override def adviceTag: String = "useDBIOCache"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Disk cache"),
    AdviceText("This query read much data from remote storage more than once. Enabling the disk " +
      "cache keeps local copies of the files and speeds up repeated reads. "),
    AdviceDocsLink("Learn more", "optimizations/disk-cache.html"))
}

/** Part of the query ran on Photon. */
case class AcceleratedWithPhotonAdvice(
    numPhotonizedOperators: Long,
    numTotalOperators: Long,
    numPhotonizedStages: Long,
    numTotalStages: Long,
    photonStageDuration: Long,
    queryDurationMs: Long) extends Advice {
  override def adviceTag: String = "acceleratedWithPhoton"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Photon"),
    AdviceText(s"$numPhotonizedOperators of $numTotalOperators operators and " +
      s"$numPhotonizedStages of $numTotalStages stages of this query ran on Photon, for " +
      s"$photonStageDuration ms of a query that took $queryDurationMs ms. "),
    AdviceDocsLink("Learn more", "runtime/photon.html"))
}

/** Listing the files of these non-Delta tables took long: Delta tables keep their file list. */
case class UseDeltaInsteadOfHiveAdvice(tables: Set[String]) extends Advice {
  override def adviceTag: String = "useDeltaInsteadOfHive"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Delta"),
    AdviceText(s"Listing the files of ${TableNames(tables)} took a long time. Converting to " +
      "Delta avoids listing files on every read. "),
    AdviceDocsLink("Learn more", "delta/index.html"))
}

/** A selective filter read much of these tables: Z-ordering them on the filtered columns helps. */
case class UseZOrderTableAdvice(tables: Set[String]) extends Advice {
  override def adviceTag: String = "useZOrderTable"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Z-order"),
    AdviceText(s"A selective filter on ${TableNames(tables)} read much more data than it kept. " +
      "Z-ordering the table on the filtered columns lets reads skip files. "),
    AdviceDocsLink("Learn more", "delta/data-skipping.html"))
}

/** These Delta tables have many small files: OPTIMIZE compacts them. */
case class OptimizeDeltaTableAdvice(tables: Set[String]) extends Advice {
  override def adviceTag: String = "optimizeDeltaTable"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Small files"),
    AdviceText(s"${TableNames(tables)} has many small files. Running OPTIMIZE compacts them " +
      "into larger files and speeds up reads. "),
    AdviceDocsLink("Learn more", "delta/optimize.html"))
}

/** These non-Delta tables have many small files: Delta and OPTIMIZE would compact them. */
case class OptimizeTableAdvice(tables: Set[String]) extends Advice {
  override def adviceTag: String = "optimizeTable"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Small files"),
    AdviceText(s"${TableNames(tables)} has many small files. Converting it to Delta and running " +
      "OPTIMIZE compacts them into larger files and speeds up reads. "),
    AdviceDocsLink("Learn more", "delta/optimize.html"))
}

/** Advice sent by the pandas API on Spark. */
case class PandasOnSparkAdvice(message: String) extends Advice {
  override def adviceTag: String = "pandasOnSpark"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Pandas API on Spark"),
    AdviceText(message))
}

/** Both sides of a join sample the same uncached plan, as randomSplit does. */
case object RandomSplitAdvice extends Advice {
  override def adviceTag: String = "randomSplit"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("randomSplit"),
    AdviceText("The splits of randomSplit are recomputed from the input each time they are " +
      "used, so they may overlap or miss rows when the input is not deterministic. Cache the " +
      "input before splitting it. "))
}

/** A range join's bin generator gave many more rows than it was given. */
case class RangeJoinGeneratorExplosionAdvice(inputRows: Long, outputRows: Long) extends Advice {
  override def adviceTag: String = "rangeJoinGeneratorExplosion"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Range join"),
    AdviceText(s"The range join optimization turned $inputRows rows into $outputRows rows. A " +
      "larger bin size would give fewer rows. "),
    AdviceDocsLink("Learn more", "optimizations/range-join.html"))
}

/** The share recipient is in another cloud than the provider. */
case class DeltaSharingRecipientOutOfCloudAdvice(
    recipientCloud: String,
    recipientRegion: String,
    providerCloud: String,
    providerRegion: String) extends Advice {
  override def adviceTag: String = "deltaSharingRecipientOutOfCloud"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Delta Sharing"),
    AdviceText(s"The recipient is in $recipientCloud $recipientRegion and the provider in " +
      s"$providerCloud $providerRegion. Reads across clouds may incur egress costs. "))
}

/** The share recipient is in another region than the provider. */
case class DeltaSharingRecipientOutOfRegionAdvice(
    recipientRegion: String,
    providerRegion: String) extends Advice {
  override def adviceTag: String = "deltaSharingRecipientOutOfRegion"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Delta Sharing"),
    AdviceText(s"The recipient is in region $recipientRegion and the provider in region " +
      s"$providerRegion. Reads across regions may incur egress costs. "))
}

/** The native Parquet writer ignored these Parquet options. */
case class ParquetConfigNotSupportedByNativeWriterAdvice(unsupportedOptions: Set[String])
  extends Advice {
  override def adviceTag: String = "parquetConfigNotSupportedByNativeWriter"

  override def components: Seq[AdviceComponent] = Seq(
    AdviceHeader("Parquet writer"),
    AdviceText("The Photon Parquet writer does not support these options, which were not " +
      s"applied: ${unsupportedOptions.toSeq.sorted.mkString(", ")}. "))
}
