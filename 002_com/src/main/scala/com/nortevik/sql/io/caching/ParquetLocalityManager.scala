package com.nortevik.sql.io.caching

import java.io._
import java.nio.ByteBuffer

import com.nortevik.sql.{DatabricksSQLConf => Conf}
import com.nortevik.sql.util.{ExternalMap, InMemoryExternalMap, RocksDBExternalMap}
import com.google.common.primitives.UnsignedLongs
import org.apache.commons.io.FileUtils
import org.apache.spark.SparkContext
import org.apache.spark.internal.Logging
import org.apache.spark.scheduler.{SparkListener, SparkListenerTaskEnd}
import org.apache.spark.scheduler.TaskSchedulerInternalEdge._
import org.apache.spark.sql.execution.FileSplit
import org.apache.spark.sql.execution.datasources.PartitionedFile
import org.apache.spark.sql.execution.datasources.PartitionedFileEdge._
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.SparkContextEdge._
import org.apache.spark.executor.InputMetricsEdge._

import scala.collection.mutable
import com.nortevik.spark.util.SparkDatabricksProgressReporter

/**
 * This component attempts to maximize cache locality under the assumption that all parquet files
 * are cached. The main use case this is designed for is the following: Given a table that is
 * either too large to fit on a single node's cache, or perhaps large enough to evict other
 * entries, maximize reading from the cache without thrashing.
 *   - Parquet file splits are assigned to a host the first time a query reads the split, and the
 *     assignment is saved to the external map. This assignment is also used for all subsequent
 *     queries that read the same split.
 *   - Each split keeps a bounded list of hosts, ordered by the most recent access. Hosts without
 *     live executors are ignored when the stored locations are read.
 *   - In-memory or RocksDB is used as an ExternalMap depending on how the assignments map is
 *     reset.
 */
object ParquetLocalityManager extends Logging {

  type HostName = String

  /**
   * Mapping of [[CachingUtils.getFileSplitKey()]] to the list of hostnames assigned to this
   * split, sorted by the most recent access.
   *
   * @param externalMapPath the directory to use for RocksDB
   */
  private[caching] class AssignmentsMap(externalMapPath: File) {
    private var underlyingMap: ExternalMap[Long, List[HostName]] = _
    private var path: Option[File] = None

    // A new map is backed by RocksDB. An in-memory map is only used after reset(true).
    reset(false)

    /**
     * Replaces the underlying map with a new, empty one, either in memory or backed by RocksDB
     */
    private[caching] def reset(useInMemoryMap: Boolean): Unit = synchronized {
      val oldMap = underlyingMap
      val oldPath = path
      if (!useInMemoryMap) {
        // Each RocksDB map gets a fresh directory named after the current time.
        path = Some(new File(externalMapPath.getAbsolutePath, System.nanoTime().toString))
        underlyingMap = new RocksDBExternalMap(path.get.getAbsolutePath,
          AssignmentsMap.serializeLong,
          AssignmentsMap.serializeHostNames,
          AssignmentsMap.deserializeHostNames)
      } else {
        path = None
        underlyingMap = new InMemoryExternalMap[Long, List[HostName]]()
      }
      if (oldMap != null) oldMap.close()
      oldPath.foreach(FileUtils.deleteQuietly)
    }

    /**
     * @return the size of the assignments map on disk
     */
    def getDiskUsage(): Long = {
      path.map(FileUtils.sizeOfDirectory).getOrElse(0L)
    }

    /**
     * @param key the key to look up in the map
     * @param default this will be evaluated and returned if the key is not found in the map
     * @return the value corresponding to the key, or the default value
     */
    def getOrDefault(key: Long, default: => List[HostName]): List[HostName] = synchronized {
      val res = underlyingMap.get(key)
      // A null from the underlying map means the key is absent.
      if (res == null) default else res
    }

    /**
     * Acts as an unconditional put into the map
     *
     * @param key the key to put into the map
     * @param value the value to put into the map
     */
    def put(key: Long, value: List[HostName]): Unit = synchronized {
      underlyingMap.put(key, value)
    }

    /**
     * Acts as an unconditional get from the map
     *
     * @param key the key to look up in the map
     * @return the value corresponding to the key, or null if the map contains no mapping for the key
     */
    def get(key: Long): List[HostName] = synchronized {
      underlyingMap.get(key)
    }
  }
  object AssignmentsMap {

    /**
     * Writes the key as 8 bytes, big-endian by ByteBuffer's default. For example, 1L becomes seven
     * zero bytes followed by 0x01.
     */
    private[caching] def serializeLong(x: Long) : Array[Byte] = {
      val buffer: ByteBuffer = ByteBuffer.allocate(java.lang.Long.BYTES)
      buffer.putLong(x)
      buffer.array
    }

    /**
     * The format is a 4-byte host count, then each host as writeUTF output: a 2-byte length
     * followed by modified UTF-8. An empty list gives 4 zero bytes. writeUTF throws
     * UTFDataFormatException if a host encodes to more than 65535 bytes. DataOutputStream keeps no
     * buffer of its own, so the bytes are already in out without a flush.
     */
    private[caching] def serializeHostNames(hosts: List[HostName]) : Array[Byte] = {
      val out: ByteArrayOutputStream = new ByteArrayOutputStream(64)
      val dOut: DataOutputStream = new DataOutputStream(out)
      dOut.writeInt(hosts.length)
      hosts.foreach(dOut.writeUTF)
      out.toByteArray
    }

    /**
     * This is the inverse of serializeHostNames. Hosts come back in their stored order, so the
     * most-recent-first ordering survives a round trip.
     */
    private[caching] def deserializeHostNames(bytes: Array[Byte]) : List[HostName] = {
      val in = new DataInputStream(new ByteArrayInputStream(bytes))
      val numHosts = in.readInt()
      val hosts = new Array[String](numHosts)
      for (i <- 0 until numHosts) {
        hosts(i) = in.readUTF()
      }
      hosts.toList
    }

    // Order [[CachedSplitAssignment]] by their key, compared as unsigned longs.
    // Assignments with equal keys compare as equal.
    private[caching] object KeyOrdering extends Ordering[CachedSplitAssignment] {
      def compare(a: CachedSplitAssignment, b: CachedSplitAssignment): Int = {
        UnsignedLongs.compare(a.key, b.key)
      }
    }

    // Same as above but for tuples where the key is the first argument of the tuple.
    private[caching] object TupleKeyIdxOrdering
      extends Ordering[(CachedSplitAssignment, /* chunkIdx */ Option[Long])] {
      def compare(
          a: (CachedSplitAssignment, Option[Long]),
          b: (CachedSplitAssignment, Option[Long])): Int = {
        UnsignedLongs.compare(a._1.key, b._1.key)
      }
    }

  }

  val BUCKETED_SCAN_MAX_PARTITION_BYTES_KEY =
    "databricks.bucketedScan.maxPartitionBytes"

  private val maxLocationsPerSplit: Int = 3

  val random = new scala.util.Random

  // Created on demand. Location is determined by
  // [[CachingUtils.createLocalityAssignmentsDirectory]].
  private lazy val externalMapPath = CachingUtils.createLocalityAssignmentsDirectory()

  /**
   * The directory and the map are created on first use.
   */
  private[caching] lazy val assignments = new AssignmentsMap(externalMapPath)

  def getAssignedLocations(
      path: String,
      start: Long,
      length: Long,
      basePath: Option[String],
      basePathHash: Option[Int]): List[HostName] = {
    assignments.get(CachingUtils.getFileSplitKey(path, start, length, basePath, basePathHash))
  }

  object LocalityManagerListener extends SparkListener {

    private var sparkContext: SparkContext = _

    /**
     * Registering the same context again is a no-op, and a null context is ignored. A different
     * context takes over the listener from the old one.
     */
    def register(sc: SparkContext): Unit = synchronized {
      if (sc != null) {
        if (sparkContext == null || !sparkContext.equals(sc)) {
          if (sparkContext != null) {
            sparkContext.removeSparkListener(this)
          }
          sparkContext = sc
          sparkContext.addSparkListener(this)
        }
      }
    }

    /**
     * On receiving a task ending event, get the cached split keys from the task and record the
     * task's host as the most recently used location of each split. The stored locations are
     * written back to the external map only if they changed.
     */
    override def onTaskEnd(taskEnd: SparkListenerTaskEnd): Unit = {
      // Task end events can carry null taskMetrics, and such tasks are skipped.
      if (taskEnd.taskMetrics != null) {
        val cachedFileSplits = taskEnd.taskMetrics.inputMetrics.cachedFileSplits
        if (cachedFileSplits.nonEmpty) {
          val location = taskEnd.taskInfo.host
          // Live hosts come from the context last passed to register().
          val hostsWithExecutorsAlive = getHostsWithExecutorsAlive(sparkContext)
          val newAssignments =
              cachedFileSplits.map { split =>
                // Untracked splits are only logged here; they still get the task's host recorded
                // below.
                if (assignments.get(split) == null) {
                  logInfo(s"ParquetLocalityManager detected a split key" +
                    s" ($split) that is not tracked")
                }
                new CachedSplitAssignment(hostsWithExecutorsAlive, split)
              }
          // Process the assignments in key order.
          newAssignments.sorted(AssignmentsMap.KeyOrdering)
            .foreach { csa =>
              // The task's host becomes the head even if it has no live executor, because
              // updateMostRecentLocation does not filter by live hosts.
              csa.readAndSetLocations()
              // update the recently accessed locations, evict older locations if necessary
              csa.updateMostRecentLocation(location)
            }
        }
      }
    }
  }

  /**
   * Convenience class to hold all of the cache locality information for a particular file split.
   *
   * @param hostsWithExecutorsAlive the workers in the cluster used to populate the cache
   * @param key the key for the given PartitionedFile
   */
  class CachedSplitAssignment(
      hostsWithExecutorsAlive: Set[HostName],
      val key: Long,
      val partFile: PartitionedFile = null) {

    /**
     * Convenience constructor to ensure that the key is calculated consistently
     */
    def this(hostsWithExecutorsAlive: Set[HostName], partFile: PartitionedFile) {
      this(
        hostsWithExecutorsAlive,
        CachingUtils.getFileSplitKey(
          partFile.filePath.toString,
          partFile.start,
          partFile.length,
          partFile.getBasePath,
          partFile.getBasePathKey),
        partFile
      )
    }

    /**
     * @return an equal copy of this object. We do this instead of implementing equals and hashCode,
     *         as copies of CachedSplitAssignments should not be added to Hashtables
     */
    def copy(): CachedSplitAssignment = {
      val ret = new CachedSplitAssignment(hostsWithExecutorsAlive, key, partFile)
      // Only immutable lists are shared, so mutating the copy's fields never changes the source.
      ret.updatedLocations = updatedLocations
      ret.storedLocations = storedLocations
      ret.targetLocation = targetLocation
      ret
    }

    private var storedLocations: List[HostName] = null
    private[caching] var updatedLocations: List[HostName] = null

    var targetLocation: HostName = null
    /**
     * @return true if there is a single cached location for this file split
     */
    def hasSingleLocation: Boolean = {
      updatedLocations != null && updatedLocations.size == 1
    }

    /**
     * @return true if there are cached locations for this file split
     */
    def hasCachedLocations: Boolean = {
      updatedLocations != null && updatedLocations.nonEmpty
    }

    /**
     * @return the size of the given file split, 0L if unset
     */
    def size: Long = if (partFile != null) partFile.length else 0L

    /**
     * Set the given stored locations, keeping only hosts with live executors as updated locations
     *
     * @param locations the list of stored locations to set
     */
    def setLocations(locations: List[HostName]): Unit = {
      storedLocations = locations
      // Hosts without a live executor are dropped from the working list but stay in
      // storedLocations. For example, stored [A,B,C] with B dead gives updated [A,C], and a later
      // save writes [A,C].
      updatedLocations = storedLocations.filter(hostsWithExecutorsAlive.contains)
      targetLocation = null
    }

    /**
     * Read the stored locations from the external map
     */
    def readAndSetLocations(): Unit = {
      setLocations(
        assignments.getOrDefault(key, List[HostName]()))
    }

    /**
     * Every method that reads or changes locations requires readAndSetLocations() or
     * setLocations() to have run first.
     */
    private def checkLocationsRead(): Unit = {
      if (storedLocations == null || updatedLocations == null) {
        throw new IllegalStateException("readAndSetLocations() has not been called.")
      }
    }

    /**
     * Save the updated locations for the given split assignment if they differ from the stored ones
     */
    def saveOrUpdateLocations(): Unit = {
      checkLocationsRead()
      // List equality is structural, so the map is written only when the contents or order
      // actually changed.
      if (storedLocations != updatedLocations) {
        assignments.put(key, updatedLocations)
      }
    }

    /**
     * Update assigned cache locations to include the given host. Trigger a save for the new
     * assignment
     *
     * Locations in the assignment are ordered by most recently used. This puts the given
     * location at the head, to indicate it was the most recently used, and evicts the oldest
     * locations if the list of locations is too long
     *
     * @param recentLocation the host that was recently used
     */
    def updateMostRecentLocation(recentLocation: HostName): Unit = {
      checkLocationsRead()
      // performance optimization, if we are already the most recent location, don't update
      if (updatedLocations.nonEmpty && updatedLocations.head == recentLocation) {
        saveOrUpdateLocations()
      } else {
        // The list is kept at most maxLocationsPerSplit long, with the newest host first. For
        // example, [A,B,C] with D gives [D,A,B], and [A,B,C] with B gives [B,A,C].
        updatedLocations = recentLocation :: updatedLocations
          .filter(_ != recentLocation).take(maxLocationsPerSplit - 1)
        saveOrUpdateLocations()
      }
    }

    /**
     * Set the target location to the best possible location for this given file split and
     * mark that location as the most recently used
     *
     * @param loadTracker the LoadTracker to use, to calculate the host that would experience the
     *                    least load
     */
    def pickBestLocation(loadTracker: LoadTracker): Unit = {
      checkLocationsRead()
      targetLocation = loadTracker.getLeastLoaded(updatedLocations)
      // if updatedLocations was empty, then we want to set updatedLocations to
      // the new targetLocation.
      if (updatedLocations.isEmpty) {
        // A split with no usable location takes the least loaded host as its only location, and
        // the following save persists that first assignment.
        updatedLocations = List(targetLocation)
      }
    }

    /**
     * Set the target location as the given host. Insert the host in the head of the updated
     * locations if it is not already present.
     *
     * @param location the host to set
     */
    def pickGivenLocation(location: HostName): Unit = {
      checkLocationsRead()
      targetLocation = location
      // If the targetLocation is not already in updatedLocations,
      // insert it in the beginning of updatedLocations.
      if (!updatedLocations.contains(targetLocation)) {
        updatedLocations = targetLocation +: updatedLocations
      }
    }

    /**
     * Set the target location to the best possible location for this given file split and
     * mark that location as the most recently used.
     *
     * @param loadTracker the LoadTracker to use, to calculate the host that would experience the
     *                    least load
     * @param iterationIndex indicates that we are assigning a replica in this iteration. This
     *                       method assumes that it is called on consecutive iteration indices
     *                       starting at 0. If iterationIndex is less than the number of
     *                       updatedLocations, then we assign locations based on ordering of
     *                       updatedLocations. Otherwise, we assign locations which do not have
     *                       this split.
     */
    def pickBestLocationMultipleReplicas(
        loadTracker: LoadTracker, iterationIndex: Int): Unit = {
      checkLocationsRead()
      targetLocation = {
        if (iterationIndex < updatedLocations.size) {
          updatedLocations(iterationIndex)
        } else {
          // Once iterationIndex runs past the existing locations, the pick is made among live
          // hosts that do not yet hold this split. If every live host holds it, the diff is empty,
          // and the globally least loaded host is used. That host is already in the list, so
          // nothing is prepended.
          loadTracker.getLeastLoaded(hostsWithExecutorsAlive.diff(updatedLocations.toSet).toSeq)
        }
      }
      // If the targetLocation is not already in updatedLocations, insert it in the
      // beginning of updatedLocations.
      if (!updatedLocations.contains(targetLocation)) {
        // A new host is only added when iterationIndex >= size, and it raises size by one. So
        // later indices still point at the same existing hosts. For example, [A] gives A at i=0;
        // at i=1 a new Y makes [Y,A]; at i=2 the pick is again among hosts other than Y and A.
        updatedLocations = targetLocation +: updatedLocations
      }
    }
  }

  /**
   * If set non null, this is returned as a result of
   * getHostsWithExecutorsAlive() instead of the actual value.
   */
  var hostsWithExecutorsAliveOverride: Set[HostName] = null

  private[caching] def getHostsWithExecutorsAlive(sc: SparkContext): Set[HostName] =
    if (hostsWithExecutorsAliveOverride != null) {
      hostsWithExecutorsAliveOverride
    } else {
      // The scheduler must be a TaskSchedulerInternal, or this cast throws ClassCastException.
      sc.taskScheduler.asInstanceOf[TaskSchedulerInternal].getHostsWithExecutorsAlive
    }

  /**
   * Given the current load of the cluster (from loadTracker) determine the
   * best location for this particular file split.
   *
   * @return the best assigned location for the given split
   */
  private def pickBestLocationForSplit(
      loadTracker: LoadTracker,
      assignment: CachedSplitAssignment): HostName = {
    assignment.pickBestLocation(loadTracker)
    assignment.saveOrUpdateLocations()
    loadTracker.addLoad(assignment.targetLocation, assignment.size)
    assignment.targetLocation
  }

  /**
   * Pick the given host for this file split.
   */
  private def pickGivenLocationForSplit(
      loadTracker: LoadTracker,
      assignment: CachedSplitAssignment,
      location: HostName) = {
    assignment.pickGivenLocation(location)
    assignment.saveOrUpdateLocations()
    loadTracker.addLoad(assignment.targetLocation, assignment.size)
  }

  /**
   * Picks the best location for the given chunk of splits, prioritizing locations that hold
   * the most splits of the chunk.
   *
   * The cached locations of the splits in this chunk are ordered by how many splits have them.
   * If there is a location at position iterationIndex in this ordering, every split of the chunk
   * is assigned to it. Otherwise, the first split of the chunk picks its best location for this
   * iteration via pickBestLocationMultipleReplicas(), and all other splits follow it.
   *
   * @param loadTracker: LoadTracker
   * @param chunkOfSplits: Seq[CachedSplitAssignment]
   * @param iterationIndex: Int = Iteration count
   */
  private def pickBestLocationForChunksOfSplitsWithReplicas(
      loadTracker: LoadTracker,
      chunkOfSplits: Seq[CachedSplitAssignment],
      iterationIndex: Int): Unit = {
    val numSplitsWithSameLocation = mutable.Map.empty[HostName, Int]
    for (split <- chunkOfSplits) {
      val ls = split.updatedLocations
      if (ls != null && ls.nonEmpty) {
        ls.foreach(loc => numSplitsWithSameLocation
          .put(loc, numSplitsWithSameLocation.getOrElse(loc, 0) + 1))
      }
    }

    // Order locations by the most number of splits
    val locationsOrderedByMostNumSplits =
      // Hosts with equal counts keep the iteration order of the mutable map, which is not fixed.
      numSplitsWithSameLocation.toSeq.sortBy(-_._2)

    if (iterationIndex < locationsOrderedByMostNumSplits.size) {
      // Assign the whole chunk to the location at this iteration's position in
      // `locationsOrderedByMostNumSplits`.
      // Note, ordering of `locationsOrderedByMostNumSplits` can be different for
      // different chunks.
      chunkOfSplits.foreach { x =>
        // The whole chunk goes to one host. pickGivenLocation prepends the host to any split that
        // did not already list it.
        pickGivenLocationForSplit(loadTracker, x,
          locationsOrderedByMostNumSplits(iterationIndex)._1)
      }
    } else {
      // Non-existing replicas, so just assign the first split best location for that iteration.
      // All of the chunk should follow this assignment.
      val chosenSplit = chunkOfSplits.head
      // The first split chooses its host like an unchunked split, and the rest of the chunk reuses
      // that host.
      pickBestLocationMultipleReplicas(loadTracker, Seq(chosenSplit), iterationIndex)
      val hostNameToAssign = chosenSplit.targetLocation
      chunkOfSplits.tail.foreach { x =>
        pickGivenLocationForSplit(
          loadTracker, x, hostNameToAssign)
      }
    }
  }

  /**
   * Updates the target location for each split. Updates corresponding entries in updatedLocations
   * List.
   */
  private def pickBestLocationMultipleReplicas(
      loadTracker: LoadTracker,
      splitAssignments: Seq[CachedSplitAssignment],
      iterationIndex: Int) = {
    splitAssignments.foreach { assignment =>
      assignment.pickBestLocationMultipleReplicas(loadTracker, iterationIndex)
      assignment.saveOrUpdateLocations()
      loadTracker.addLoad(assignment.targetLocation, assignment.size)
    }
  }

  /**
   * @return the size of the assignments map on disk
   */
  def getDiskUsage(): Long = assignments.getDiskUsage()

  /**
   * Reset the assignments map.
   */
  def resetAssignmentsMap(useInMemoryMap: Boolean = false): Unit = {
    assignments.reset(useInMemoryMap)
  }

  /**
   * Class to determine which cluster nodes have the lowest load, where load is defined as the
   * total assigned bytes to the particular node.
   *
   * @param hostNames the cluster nodes
   * Concurrency: No concurrency concerns when using this class. All accesses should be from a
   *              single thread.
   */
  class LoadTracker(hostNames: Seq[HostName]) {

    /**
     * Mapping from hostNames seq to their current relative load
     */
    private val loadPerHost: mutable.HashMap[HostName, Long] = mutable.HashMap(hostNames.map((_, 0L)): _*)

    /**
     * Helper case class to keep track of a given hosts's load.
     */
    private case class LoadQueueElem(hostName: HostName, priority: Long)

    /**
     * PriorityQueue dequeues the largest key first, so negating the load puts the lowest load at
     * the head. For example, loads 0 and 100 give keys 0 and -100, and the host with load 0 comes
     * out first.
     */
    private def loadQueueOrd(l: LoadQueueElem) = -1L * l.priority

    /**
     * Updated on demand via updateLoadQueue(). Users are expected to invoke that method before each
     * use.
     */
    private val loadQueue: mutable.PriorityQueue[LoadQueueElem] = {
      // this ordering ensures that in the beginning, the queue ordering is random
      mutable.PriorityQueue(scala.util.Random.shuffle(hostNames.map(LoadQueueElem(_, 0L))): _*)(
        Ordering.by(loadQueueOrd))
    }

    def addLoad(hostName: HostName, load: Long): Unit = {
      // hostName must be one the tracker was built with; otherwise loadPerHost(hostName) throws.
      loadPerHost.update(hostName, loadPerHost(hostName) + load)
    }

    def getLoad(hostName: HostName): Long = {
      loadPerHost(hostName)
    }

    /**
     * Updates the load queue to reflect current load.
     */
    private def updateLoadQueue(): Unit = {
      // Queue entries keep the load from when they were enqueued, and addLoad does not touch the
      // queue. A stale head is re-enqueued with its current load until the head's recorded load
      // matches. When added loads are never negative, current loads only grow, so a matching head
      // is truly the least loaded.
      while (loadQueue.head.priority != loadPerHost(loadQueue.head.hostName)) {
        val hostName = loadQueue.dequeue().hostName
        loadQueue.enqueue(LoadQueueElem(hostName, loadPerHost(hostName)))
      }
    }

    /**
     * @param hostNames A list of hosts. If this list is empty, this function picks the least
     *                  loaded worker. Otherwise, it picks the least loaded worker among hostNames.
     * @return the host which is the least loaded out of the ones provided.
     */
    def getLeastLoaded(hostNames: Seq[HostName]): HostName = {
      if (hostNames.isEmpty) {
        // With no candidates, the least loaded host in the whole cluster is picked.
        updateLoadQueue()
        loadQueue.head.hostName
      } else {
        hostNames.reduce((host1, host2) => {
          // loadPerHost lookups throw NoSuchElementException for a host the tracker was not built
          // with. Callers pass hosts drawn from the live-host set the tracker was created from.
          val load1 = loadPerHost(host1)
          val load2 = loadPerHost(host2)
          // Ties are broken by a coin flip, so equally loaded hosts do not always resolve to the
          // first in the sequence.
          if (load1 < load2 || (load1 == load2 && random.nextBoolean())) {
            host1
          } else {
            host2
          }
        })
      }
    }
  }

  /**
   * Assign multiple replicas for each split. All the splits will have exactly
   * numReplicas locations assigned, so numReplicas should be at most the number of workers.
   *
   * We assign 0th replica to all files, using `pickBestLocationMultipleReplicas` method
   * (so that 0th replica placement respects load balancing of the cluster.)
   * Then we assign 1st replica to all files, 2nd replica to all files and so on.
   *
   * @param: loadTracker: Load tracker implementation to keep track of load for each worker.
   * @param: newAssignments: List of all the splits.
   * @param: numReplicas: Number of replicas to assign for each file.
   *
   * @return : Seq[CachedSplitAssignment]
   *   Sequence of cached split assignment containing assigned locations for each file.
   *   The files occur in same order as in the newAssignment Seq.
   */
  private def cacheMultipleReplicas(
      loadTracker: LoadTracker,
      newAssignments: Seq[CachedSplitAssignment],
      numReplicas: Int): Seq[CachedSplitAssignment] = {

    // Each iteration after the first works on copies, so every replica has its own targetLocation.
    // The flatMap therefore yields numReplicas entries per split, and the split lands in that many
    // host buckets. Copies inherit updatedLocations, so iteration i sees the hosts chosen in
    // iterations 0 to i-1.
    var currentAssignments = newAssignments
    (0 until numReplicas).flatMap { i =>
      if (i != 0) {
        // We need a copy since CachedSplitAssignment are mutable.
        // Last iterations results should not be reused.
        currentAssignments = currentAssignments.map(sourceSplitAssignment =>
          sourceSplitAssignment.copy())
      }
      // The order is reshuffled on each iteration, so the splits that claim the least loaded hosts
      // first vary between replicas.
      pickBestLocationMultipleReplicas(loadTracker, random.shuffle(currentAssignments), i)
      currentAssignments
    }
  }

  /**
   * This function is same as the previous function, except that it's locality-aware on the chunk
   * level for further performance improvement. The only difference in this function is that
   * the splits of a chunk prioritize the most common existing cached location among the splits
   * of the chunk on `i`th iteration.
   *
   * To accomplish this, chunks with multiple splits are treated in the same fashion as that of
   * splits with multiple replica. An ordering of most common location exists. If such a location
   * exists, we select this for the chunk. Otherwise, the first split of the chunk picks its best
   * location for the iteration and other splits in this chunk follow the location of the first
   * split.
   *
   * @param: loadTracker: Load tracker implementation to keep track of load for each worker.
   * @param: newAssignments: List of all the splits along with their corresponding chunk index.
   * @param: numReplicas: Number of replicas to assign for each file.
   *
   * @return : Seq[CachedSplitAssignment]
   *   Sequence of cached split assignment containing assigned locations for each file.
   *
   * @see [[cacheMultipleReplicas]] for additional details.
   *
   */
  private def cacheMultipleReplicasWithLocalityAwareness(
      loadTracker: LoadTracker,
      newAssignments: Seq[(CachedSplitAssignment, /* chunkIdx */ Option[Long])],
      numReplicas: Int): Seq[CachedSplitAssignment] = {

    // Since we want to treat chunks with multiple splits in the same way as multiple splits,
    // we create a mapping of chunkIdx to a sequence of CachedSplitAssignments.
    var currentAssignments: Map[Option[Long], Seq[CachedSplitAssignment]] =
      // All splits without a chunk index fall into the single None group.
      newAssignments.groupBy(_._2).map { case (id, assignments) =>
        (id, assignments.map(_._1))
      }

    (0 until numReplicas).flatMap { i =>

      if (i != 0) {
        currentAssignments = currentAssignments.map { case (id, sourceSplitAssignments) =>
          (id, sourceSplitAssignments.map(sourceSplitAssignment => sourceSplitAssignment.copy()))
        }
      }

      // Now we treat splits and chunks with splits in the same way.
      // We randomly order the chunks.
      random.shuffle(currentAssignments.toSeq).foreach {
        // None implies that it's not a chunk of splits, therefore we directly assign
        // `i`th replica randomly.
        case (None, assignments) =>
          pickBestLocationMultipleReplicas(loadTracker, random.shuffle(assignments), i)
        // Since we have chunks, we first order them based on most frequent cached locations in the
        // chunk.
        case (Some(_), assignments) =>
          pickBestLocationForChunksOfSplitsWithReplicas(loadTracker, assignments, i)
      }
      currentAssignments.values.flatten
    }
  }

  /**
   * Helper method to pick the best possible cache location while ensuring that the current
   * splits are more important than the existing ones
   */
  private def balanceLoadAcrossCluster(
      loadTracker: LoadTracker,
      newAssignments: Seq[CachedSplitAssignment]): Seq[CachedSplitAssignment] = {
    // If there is only one cache location, we need to respect that, to maximize cache usage
    // If there are no cache locations, the order does not matter
    val (withSingleLocation, withMultipleLocations) =
      // Splits with exactly one cached host are placed first, so its load is counted before splits
      // with other choices pick. The returned order follows this partition, not the input order.
      newAssignments.partition(_.hasSingleLocation)
    withSingleLocation.foreach(pickBestLocationForSplit(loadTracker, _))
    withMultipleLocations.foreach(pickBestLocationForSplit(loadTracker, _))
    withSingleLocation ++ withMultipleLocations
  }

  /**
   * Helper method to pick the best possible cache location while ensuring that the current
   * splits are more important than the existing ones.
   *
   * This is a wrapper for splits which understands the chunk index mapping to splits.
   */
  private def balanceLoadAcrossClusterWithLocalityAwareness(
      loadTracker: LoadTracker,
      newAssignments: Seq[(CachedSplitAssignment, /* chunkIdx (unique only per file) */ Option[Long])])
    : Seq[CachedSplitAssignment] = {

    // If there is only one cache location, we need to respect that, to maximize cache usage
    // If there are no cache locations, the order does not matter
    val (withSingleLocation, withMultipleLocations) =
      // Splits with no cached location also land in withMultipleLocations, because
      // hasSingleLocation is false for an empty list.
      newAssignments.partition(_._1.hasSingleLocation)

    withSingleLocation.foreach(split =>
      pickBestLocationForSplit(loadTracker, split._1))

    val chunkToHostMapping = mutable.Map.empty[Long, HostName]

    withMultipleLocations.foreach {

      case (assignment, None) =>
        pickBestLocationForSplit(loadTracker, assignment)

      case (assignment, Some(chunkIndex)) =>
        // Only the first split of a chunk that has cached locations fixes the chunk's host. Later
        // cached splits in that chunk still pick their own best host.
        if (assignment.hasCachedLocations) {
          val chosenLocation =
            pickBestLocationForSplit(loadTracker, assignment)
          if (!chunkToHostMapping.contains(chunkIndex)) {
            chunkToHostMapping += chunkIndex -> chosenLocation
          }
        } else {
          // A split of a chunk with nothing cached follows the chunk's host if one is set.
          // Otherwise it picks the least loaded host and sets that host for the chunk.
          chunkToHostMapping.get(chunkIndex) match {
            case Some(hostname) =>
              pickGivenLocationForSplit(
                loadTracker, assignment, hostname)

            case None =>
              chunkToHostMapping += chunkIndex -> pickBestLocationForSplit(loadTracker, assignment)
          }
        }
    }
    (withSingleLocation ++ withMultipleLocations).map(_._1)
  }

  /**
   * Given a sequence of file splits, return a mapping from the file splits for each execution host
   */
  def bucketByHost(
      sc: SparkContext,
      partFiles: Seq[PartitionedFile]): Map[HostName, Seq[PartitionedFile]] = {
    bucketByHost(sc, partFiles, None)
  }

  /**
   * Given a sequence of file splits, return a mapping from the file splits for each execution host.
   *
   * @note Even when [[cacheSelectNumReplicas]] is provided, some desired locations might not be able
   *       to added as replicas to CachedSplitAssignment. We still cache the splits, but can't
   *       guarantee that. However, this method guarantees that if replicas are added to the
   *       CachedSplitAssignments, then that exact replication is specified by the argument.

   * @param cacheSelectNumReplicas number of replicas (if provided) to use for the splits.
   */
  def bucketByHost(
      sc: SparkContext,
      partFiles: Seq[PartitionedFile],
      cacheSelectNumReplicas: Option[Int]): Map[HostName, Seq[PartitionedFile]] = {
     SparkDatabricksProgressReporter.withStatusCode(
        statusCode = "IO_CACHE_FILE_SPLIT_LOCATION_CHECK",
        defaultMessage =
          "Determining location of DBIO file fragments. This operation can take some time.") {
      LocalityManagerListener.register(sc)
      val hostsWithExecutorsAlive = getHostsWithExecutorsAlive(sc)
      if (hostsWithExecutorsAlive.isEmpty) {
        // This happens when we have no executor. In that case just return the input files.
        Map(null.asInstanceOf[HostName] -> partFiles)
      } else {
        val newAssignments =
          partFiles.map(new CachedSplitAssignment(hostsWithExecutorsAlive, _))
            .sorted(AssignmentsMap.KeyOrdering)
        // Load the current assignments. This is required to guarantee stability in the locality-aware
        // mapping.
        newAssignments.foreach(_.readAndSetLocations())

        val loadTracker = new LoadTracker(hostsWithExecutorsAlive.toSeq)
        val effectiveNumReplicas =
          // The replica count is capped at the number of live hosts, so every replica iteration
          // can normally find a host not yet holding the split. Some(0) or a negative value
          // reaches cacheMultipleReplicas and yields no assignments, so the returned map is empty.
          cacheSelectNumReplicas.map(Math.min(_, hostsWithExecutorsAlive.size))
        val finalAssignments = effectiveNumReplicas match {
          case None =>
            balanceLoadAcrossCluster(loadTracker, newAssignments)
          // A single replica is placed exactly as when no replica count is given.
          case Some(numReplicas) if numReplicas == 1 =>
            balanceLoadAcrossCluster(loadTracker, newAssignments)
          case Some(numReplicas) =>
            cacheMultipleReplicas(loadTracker, newAssignments, numReplicas)
        }
        finalAssignments
          .groupBy(_.targetLocation)
          // Reversing ordering so that the largest size files are read first
          .mapValues(_.map(_.partFile).sortBy(_.length)(Ordering.Long.reverse))
      }
    }
  }

  /**
   * Given a sequence of file splits, return a mapping from the file splits for each execution host
   *
   * @note This method differs from [[bucketByHost]] in that it pays attention to chunk indices
   * when they are provided with [[FileSplit]].
   * @note Even when [[cacheSelectNumReplicas]] is provided, some desired locations might not be able
   *       to added as replicas to CachedSplitAssignment. We still cache the splits, but can't
   *       guarantee that. However, this method guarantees that if replicas are added to the
   *       CachedSplitAssignments, then that exact replication is specified by the argument.

   * @param cacheSelectNumReplicas number of replicas (if provided) to use for the splits.
   */
  def bucketByHostWithSplitLocalityAwareness(
      sc: SparkContext,
      partFiles: Seq[FileSplit],
      cacheSelectNumReplicas: Option[Int] = None): Map[HostName, Seq[PartitionedFile]] =
    SparkDatabricksProgressReporter.withStatusCode(
      statusCode = "IO_CACHE_FILE_SPLIT_LOCATION_CHECK",
      defaultMessage =
        "Determining location of DBIO file fragments. This operation can take some time.") {
      LocalityManagerListener.register(sc)
      val hostsWithExecutorsAlive = getHostsWithExecutorsAlive(sc)
      if (hostsWithExecutorsAlive.isEmpty) {
        // This happens when we have no executor. In that case just return the input files.
        Map(null.asInstanceOf[HostName] -> partFiles.map(_.partitionedFile))
      } else {
        val splits = partFiles
          .map(p => (new CachedSplitAssignment(hostsWithExecutorsAlive, p.partitionedFile), p.chunkIndex))
          .sorted(AssignmentsMap.TupleKeyIdxOrdering)
        // Load the current assignments. This is required to guarantee stability in the locality-aware
        // mapping.
        splits.foreach(_._1.readAndSetLocations())
        // Group the splits by chunk index so that splits of the same chunk are adjacent.
        val newAssignments = splits.groupBy(_._2).values.flatten.toSeq

        val loadTracker = new LoadTracker(hostsWithExecutorsAlive.toSeq)
        val effectiveNumReplicas =
          cacheSelectNumReplicas.map(Math.min(_, hostsWithExecutorsAlive.size))
        val finalAssignments = effectiveNumReplicas match {
          case None =>
            balanceLoadAcrossClusterWithLocalityAwareness(loadTracker, newAssignments)
          case Some(numReplicas) if numReplicas == 1 =>
            balanceLoadAcrossClusterWithLocalityAwareness(loadTracker, newAssignments)
          case Some(numReplicas) =>
            cacheMultipleReplicasWithLocalityAwareness(loadTracker, newAssignments, numReplicas)
        }
        finalAssignments
          .groupBy(_.targetLocation)
          // Reversing ordering so that the largest size files are read first
          .mapValues(_.map(_.partFile).sortBy(_.length)(Ordering.Long.reverse))
      }
    }

    /**
     * Helper method to find the best possible cache locations for a
     * partition among multiple locations for the splits.
     *
     * @param assignments split assignments of the [[PartitionedFile]]s in a partition
     * @return Hosts on which more than the majority threshold of the data is cached, most data
     *         first, or `null` if there is no such host or majority awareness is disabled
     */
  private def pickBestLocationForPartition(
      assignments: Seq[CachedSplitAssignment]): Seq[HostName] = {
    val majorityRatioThreshold = SQLConf.get.getConf(
      Conf.BUCKETED_SCAN_MAJORITY_RATIO_THRESHOLD)
    // majority cache awareness is disabled, skip assignment
    if (majorityRatioThreshold < 0) {
      // A negative threshold disables the check, and the result is null rather than an empty
      // sequence.
      return null
    }

    val dataAmountAtLocation = mutable.Map.empty[HostName, Long].withDefaultValue(0L)
    var totalDataAmount = 0L

    assignments.foreach { a =>
      val fileSize = a.partFile.length
      totalDataAmount += fileSize
      a.updatedLocations.foreach { loc =>
        dataAmountAtLocation(loc) += fileSize
      }
    }

    // A host qualifies only if it holds strictly more than this amount. For example, with 1000
    // bytes in total and a ratio of 0.5, a host with 600 bytes qualifies and one with 500 does
    // not. One split counts toward every host it lists, so several hosts can pass. At most
    // maxLocationsPerSplit hosts are returned.
    val majorityDataThreshold = totalDataAmount * majorityRatioThreshold
    val locationsWithMostData = dataAmountAtLocation.toSeq
      .filter(_._2 > majorityDataThreshold)
      .sortBy(-_._2)
      .take(maxLocationsPerSplit).map(_._1)

    // return null if no location holds more than the threshold
    if (locationsWithMostData.isEmpty) {
      null
    } else {
      locationsWithMostData
    }
  }

  /**
   * Given a sequence of file splits, find which host has most of the data
   * cached for this partition.
   * If a majority host can be found, return it.
   * Otherwise, return null
   */
  def findHostForPartition(sc: SparkContext, partFiles: Seq[PartitionedFile]): Seq[HostName] =
    SparkDatabricksProgressReporter.withStatusCode(
        statusCode = "IO_CACHE_FILE_SPLIT_LOCATION_CHECK",
        defaultMessage =
          "Determining location of DBIO file fragments. This operation can take some time.") {
      LocalityManagerListener.register(sc)
      val hostsWithExecutorsAlive = getHostsWithExecutorsAlive(sc)
      // If we have no executor, we can't determine the host for this partition
      if (hostsWithExecutorsAlive.isEmpty) {
        // With no live executors there is nothing to pick, and the result is null.
        return null
      }
      // get located information for all splits
      val newAssignments =
        partFiles
          .map(f => new CachedSplitAssignment(hostsWithExecutorsAlive, f))
          .sorted(AssignmentsMap.KeyOrdering)

      newAssignments.foreach(_.readAndSetLocations())
      pickBestLocationForPartition(newAssignments)
  }
}
