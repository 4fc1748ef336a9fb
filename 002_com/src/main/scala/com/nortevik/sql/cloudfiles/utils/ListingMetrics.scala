/*
 * Records one listing's progress as a debugger Symptom: the stream id, listing context, path, last
 * marker and count of files listed, with status defaulting to IN_PROGRESS.
 */
package com.nortevik.sql.cloudfiles.utils

import org.apache.hadoop.fs.Path

import org.apache.spark.debugger.Symptom

import com.nortevik.sql.cloudfiles.utils.ListingContext.ListingContext
import com.nortevik.sql.cloudfiles.utils.ListingStatus.ListingStatus

case class ListingMetrics(
    streamIdOp: Option[String],
    listingCtx: ListingContext,
    path: Path,
    marker: Option[Path],
    counter: Long,
    listingStatus: ListingStatus = ListingStatus.IN_PROGRESS)
    extends Symptom {
  /**
   * The message leaves out listingStatus and prints streamIdOp as an Option, for example Some(id).
   */
  override def getMessage(componentString: String): String =
    s"""
       |($componentString) Stream $streamIdOp is listing $path with marker = $marker
       | in ${listingCtx} ListingContext with ${counter} files listed.
       |""".stripMargin
}
