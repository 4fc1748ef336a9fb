package com.nortevik.photon

import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.SparkContextEdge._
import org.apache.spark.sql.{DatabricksSparkSession, SparkSession}

import com.nortevik.sql.DatabricksSQLConf.PHOTON_ENABLED

/** The Photon sessions of the photon suites. */
object PhotonTestSession {

  /**
   * Runs `f` on a session from a context of its own on `master`, with Photon and off-heap memory
   * on, the UI off and `settings`; the context is stopped at the end.
   */
  def withSession(master: String, settings: (String, String)*)(f: SparkSession => Unit): Unit = {
    SparkContext.getActive.foreach(_.stop())
    val conf = new SparkConf().setMaster(master)
      .set("spark.ui.enabled", "false")
      .set(PHOTON_ENABLED.key, "true")
      .set("spark.memory.offHeap.enabled", "true").set("spark.memory.offHeap.size", "64m")
      .setAll(settings)
    val spark = DatabricksSparkSession.getOrCreate(conf)
    try f(spark) finally spark.stop()
  }
}
