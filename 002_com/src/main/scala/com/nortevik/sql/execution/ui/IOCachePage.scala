package com.nortevik.sql.execution.ui

import javax.servlet.http.HttpServletRequest

import scala.xml.Node

import org.apache.spark.internal.Logging
import org.apache.spark.ui.{UIUtilsEdge => UIUtils, WebUIPageEdge => WebUIPage}
import org.apache.spark.util.{UtilsEdge => Utils}

class IOCachePage(listener: IOCacheListener) extends WebUIPage("iocache") with Logging {
  private val nodeStatsTableHeader = Seq(
    "Host",
    "Disk Usage",
    "Max Disk Usage Limit",
    "Percent Disk Usage",
    "Metadata Cache Size",
    "Max Metadata Cache Size Limit",
    "Percent Metadata Usage",
    "Data Read from IO Cache (Cache Hits, Compressed)",
    "Data Written to IO Cache (Compressed)",
    "Cache Misses (Compressed)",
    "True Cache Misses",
    "Partial Cache Misses",
    "Rescheduling Cache Misses",
    "Cache Hit Ratio",
    "Number of Local Scan Tasks",
    "Number of Rescheduled Scan Tasks"
  )

  private def nodeStatsTableRow(stats: IoCachePerNodeStats): Seq[Node] =
    <tr>
      <td>{stats.hostname}</td>
      <td>{Utils.bytesToString(stats.diskUsage)}</td>
      <td>{Utils.bytesToString(stats.maxDiskUsage)}</td>
      <td>{stats.percentDiskUsage + " %"}</td>
      <td>{Utils.bytesToString(stats.metadataSize)}</td>
      <td>{Utils.bytesToString(stats.maxMetadataSize)}</td>
      <td>{stats.percentMetadataSize + " %"}</td>
      <td>{Utils.bytesToString(stats.cacheHitsCompressed)}</td>
      <td>{Utils.bytesToString(stats.cacheWritesCompressed)}</td>
      <td>{Utils.bytesToString(stats.cacheMissesCompressed)}</td>
      <td>{Utils.bytesToString(stats.cacheTrueMissesCompressed)}</td>
      <td>{Utils.bytesToString(stats.cachePartialMissesCompressed)}</td>
      <td>{Utils.bytesToString(stats.cacheRescheduledMissesCompressed)}</td>
      <td>{stats.percentCacheHitRatio + " %"}</td>
      <td>{stats.numLocalScanTasks.toString}</td>
      <td>{stats.numNonLocalScanTasks.toString}</td>
    </tr>

  // The per-node table is omitted entirely when no node uses any cache disk space.
  private def renderNodeStatsTable(stats: Seq[IoCachePerNodeStats]): Seq[Node] =
    if (stats.map(_.diskUsage).sum == 0) {
      Seq.empty[Node]
    } else {
      val clusterStats = IoCachePerNodeStats.getClusterStats(stats)
      <div>
        {UIUtils.listingTable(nodeStatsTableHeader, nodeStatsTableRow, stats.toList :+ clusterStats,
        id = Some("io-cache-node-stats"), sortable = false)}
      </div>
    }

  private def lifetimeStatsTableHeader(showRepeatedReads: Boolean) = Seq(
      "Data Read from External Filesystem (All Formats)",
      "Data Read from IO Cache (Cache Hits, Compressed)",
      "Data Written to IO Cache (Compressed)",
      "Cache Misses (Compressed)",
      "True Cache Misses",
      "Partial Cache Misses",
      "Rescheduling Cache Misses",
      "Cache Hit Ratio",
      "Number of Local Scan Tasks",
      "Number of Rescheduled Scan Tasks"
  ) ++ (if (showRepeatedReads) Seq("Estimated Size of Repeatedly Read Data") else Seq.empty) ++ Seq(
      "Cache Metadata Manager Peak Disk Usage"
  )

  private def lifetimeStatsTableRow(showRepeatedReads: Boolean): IoCacheLifetimeStats => Seq[Node] = {
    stats =>
      val estRepeatedReadsStr =
        s"${Utils.bytesToString(stats.estRepeatedReadsLo)} (${stats.percentEstRepeatedReadsLo} %) - " +
        s"${Utils.bytesToString(stats.estRepeatedReadsHi)} (${stats.percentEstRepeatedReadsHi} %)"
      <tr>
        <td>{Utils.bytesToString(stats.totalReads)}</td>
        <td>{Utils.bytesToString(stats.cacheHitsCompressed)}</td>
        <td>{Utils.bytesToString(stats.cacheWritesCompressed)}</td>
        <td>{Utils.bytesToString(stats.cacheMissesCompressed)}</td>
        <td>{Utils.bytesToString(stats.cacheTrueMissesCompressed)}</td>
        <td>{Utils.bytesToString(stats.cachePartialMissesCompressed)}</td>
        <td>{Utils.bytesToString(stats.cacheRescheduledMissesCompressed)}</td>
        <td>{stats.percentCacheHitRatio + " %"}</td>
        <td>{stats.numLocalScanTasks.toString}</td>
        <td>{stats.numNonLocalScanTasks.toString}</td>
        {if (showRepeatedReads) <td>{estRepeatedReadsStr}</td>}
        <td>{Utils.bytesToString(stats.localityMgrDiskUsage)}</td>
      </tr>
  }

  private def renderLifetimeStatsTable(stats: IoCacheLifetimeStats): Seq[Node] = {
    val showRepeatedReads = stats.estRepeatedReadsLo + stats.estRepeatedReadsHi > 0
    <div>
      {UIUtils.listingTable(lifetimeStatsTableHeader(showRepeatedReads),
        lifetimeStatsTableRow(showRepeatedReads), List(stats),
        id = Some("io-cache-lifetime-stats"), sortable = false)}
    </div>
  }

  override def render(request: HttpServletRequest): Seq[Node] = {
    <h4>Parquet IO Cache</h4> ++
    renderNodeStatsTable(listener.getIoCachePerNodeStats()) ++
    renderLifetimeStatsTable(listener.getIoCacheLifetimeStats())
  }
}
