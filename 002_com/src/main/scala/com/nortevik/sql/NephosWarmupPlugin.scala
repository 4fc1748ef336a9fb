package com.nortevik.sql

import java.util.{Map => JMap}

import org.apache.spark.api.plugin.{DriverPlugin, ExecutorPlugin, PluginContext, SparkPlugin}

/**
 * Warms up each executor as it starts, before its first task (see [[NephosWarmupHelper]]). The
 * start names it in `spark.plugins`.
 */
class NephosWarmupPlugin extends SparkPlugin {
  override def driverPlugin(): DriverPlugin = null

  override def executorPlugin(): ExecutorPlugin = new ExecutorPlugin {
    override def init(ctx: PluginContext, extraConf: JMap[String, String]): Unit =
      NephosWarmupHelper.warmupExecutor()
  }
}
