package com.nortevik.photon;

import com.nortevik.spark.util.ExecutorFrameProfiler;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.spark.SparkEnv;
import org.apache.spark.SparkException;
import org.apache.spark.TaskContext;
import org.apache.spark.api.java.StorageLevelsEdge;
import org.apache.spark.storage.BlockId;
import org.apache.spark.storage.BroadcastBinaryBlockId;
import org.apache.spark.storage.BroadcastBlockId;
import org.apache.spark.storage.JoinRelationBlockId;
import org.apache.spark.util.TaskCompletionListener;
import org.apache.spark.util.Utils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.reflect.ClassTag;

/**
 * Manager to pass the broadcast relation to native across multiple Tasks running on the same Executor.
 * A broadcast should be done only once. Fetching the relation should be multithreaded while putting
 * should involve the lock.
 */
class BroadcastRelationManager {

  // Executor-side broadcasts have negative broadcast ids and are stored under a JoinRelationBlockId.
  // All other broadcasts use a BroadcastBlockId.
  private static boolean isExecutorSideBroadcast(long broadcastId) {
    // A negative broadcast id is what marks an executor-side broadcast. Every other id, including
    // zero, goes to the BroadcastBlockId path.
    return broadcastId < 0;
  }

  /**
   * This is volatile so that the double-checked read in getInstance cannot see a reference to a
   * partly constructed manager.
   */
  private static volatile BroadcastRelationManager instance = null;
  private static final Logger logger = LoggerFactory.getLogger(BroadcastRelationManager.class);

  /**
   * The buffered flag is checked first, so for binaries the broadcastId is ignored and the key
   * depends only on nodeId. For example, getBlockId(-1, 7, true) and getBlockId(5, 7, true) give
   * the same BroadcastBinaryBlockId(7).
   */
  public static BlockId getBlockId(long broadcastId, long nodeId, boolean buffered) {
    if (buffered) {
      return new BroadcastBinaryBlockId(nodeId);
    } else if (isExecutorSideBroadcast(broadcastId)) {
      return new JoinRelationBlockId(nodeId);
    } else {
      // For example, broadcast 3 and node 7 are stored under BroadcastBlockId(3, "photon_7"), so
      // relations of different nodes in one broadcast do not collide.
      return new BroadcastBlockId(broadcastId, "photon_" + nodeId);
    }
  }

  /**
   * The second null check inside the monitor stops two threads that both saw null from creating
   * two managers.
   */
  public static BroadcastRelationManager getInstance() {
    if (instance == null) {
      synchronized (BroadcastRelationManager.class) {
        if (instance == null) {
          instance = new BroadcastRelationManager();
        }
      }
    }
    return instance;
  }

  private BroadcastRelationManager() {}

  // Lock map <nodeId, lockObject>
  private final ConcurrentHashMap<Long, Object> lockMap = new ConcurrentHashMap<>();

  /**
   * Binary locks are kept apart from relation locks so that holding one kind for a nodeId never
   * blocks the other kind for the same nodeId.
   */
  private final ConcurrentHashMap<Long, Object> binaryDataLockMap = new ConcurrentHashMap<>();

  // Class tags for storing items in the BlockManager.
  private final ClassTag<PhotonHashedRelation> hashedRelationTag =
      ClassTag.apply(PhotonHashedRelation.class);
  private final ClassTag<PhotonBufferedRelation> bufferedRelationTag =
      ClassTag.apply(PhotonBufferedRelation.class);
  private final ClassTag<PhotonBufferedBinary> bufferedBinaryTag =
      ClassTag.apply(PhotonBufferedBinary.class);

  /**
   * This lock is not reentrant and not tied to a thread. A second acquireLock for a nodeId that is
   * already held blocks until some caller releases it.
   */
  public void acquireLock(long nodeId) throws InterruptedException {
    ExecutorFrameProfiler.recordStart("Executor", "BroadcastRelationManager.lock");
    acquireLockInternal(nodeId, lockMap);
  }

  public void releaseLock(long nodeId) {
    releaseLockInternal(nodeId, lockMap);
    ExecutorFrameProfiler.recordEnd("Executor", "BroadcastRelationManager.lock");
  }

  public void acquireBinaryLock(long nodeId) throws InterruptedException {
    ExecutorFrameProfiler.recordStart("Executor", "BroadcastRelationManager.lockBinary");
    acquireLockInternal(nodeId, binaryDataLockMap);
  }

  public void releaseBinaryLock(long nodeId) {
    releaseLockInternal(nodeId, binaryDataLockMap);
    ExecutorFrameProfiler.recordEnd("Executor", "BroadcastRelationManager.lockBinary");
  }

  /**
   * Whoever inserts the map entry holds the lock. Waiters block on the monitor of that entry until
   * it is removed, then loop back and race again with putIfAbsent.
   */
  private void acquireLockInternal(long nodeId, ConcurrentHashMap<Long, Object> lockMap) throws InterruptedException {
    Long nodeIdObj = nodeId;
    while (true) {
      Object stagingLockObj = lockMap.putIfAbsent(nodeIdObj, new Object());
      // getOrPutIfAbsent
      if (stagingLockObj == null) {
        // Acquired the lock.
        return;
      } else {
        synchronized (stagingLockObj) {
          // This is a blocking call.
          while (lockMap.get(nodeIdObj) == stagingLockObj) {
            stagingLockObj.wait();
          }
        }
      }
    }
  }

  private void releaseLockInternal(long nodeId, ConcurrentHashMap<Long, Object> lockMap) {

    // The entry is removed before notifying, so woken waiters see it gone. This must follow a
    // matching acquire: otherwise remove returns null and synchronized throws a
    // NullPointerException.
    Object lockObj = lockMap.remove(nodeId);
    synchronized (lockObj) {
      lockObj.notifyAll();
    }
  }

  /**
   * Gets a broadcast hash relation for the node specified by nodeId. Returns a pointer to the hash
   * relation; the added reader is removed when the current task completes.
   *
   * @param broadcastId identifier for the broadcast; negative for executor-side broadcasts.
   * @param nodeId identifies the hash relation within the cluster that broadcasted it.
   * @param holder a reference holder that keeps the returned dataset alive
   * @return a pointer to the hashed relation, or 0 if it is not stored.
   */
  public long getHashedRelation(long broadcastId, long nodeId,
                                       RefHolder holder) throws IllegalStateException {
    ExecutorFrameProfiler.recordStart("Executor", "BroadcastRelationManager.getHashedRelation");

    BlockId id = getBlockId(broadcastId, nodeId, false);
    SparkEnv env = SparkEnv.get();
    Option<PhotonHashedRelation> relation =
        (Option<PhotonHashedRelation>) env.blockManager().getSingle(id, hashedRelationTag);
    if (relation.isEmpty()) {
      ExecutorFrameProfiler.recordEnd("Executor", "BroadcastRelationManager.getHashedRelation");
      return 0;
    } else {
      // Each reader added here is matched by the removal at task completion, and the holder keeps
      // the JVM object reachable meanwhile.
      relation.get().addReader();
      TaskContext taskContext = TaskContext.get();
      holder.add(relation.get());
      taskContext.addTaskCompletionListener((TaskCompletionListener) context ->
          relation.get().removeReader());
      ExecutorFrameProfiler.recordEnd("Executor", "BroadcastRelationManager.getHashedRelation");
      return relation.get().ptr();
    }
  }

  /**
   * Puts a broadcast hash relation for the node specified by nodeId.
   *
   * @param broadcastId identifier for the broadcast; negative for executor-side broadcasts.
   * @param nodeId identifies the hash relation within the cluster that broadcasted it.
   * @param relationPtr a pointer to the hashed relation.
   * @param size the size of the hashed relation in bytes.
   * @throws SparkException if the relation could not be stored in the BlockManager.
   */
  public void putHashedRelation(long broadcastId, long nodeId, long relationPtr,
                                       long size, RefHolder holder)
      throws SparkException {
    ExecutorFrameProfiler.recordStart("Executor", "BroadcastRelationManager.putHashedRelation");

    PhotonHashedRelation relation =
        new PhotonHashedRelation(broadcastId, nodeId, relationPtr, size);

    logger.info(String.format("Registering Photon hash relation with size %s, EBHJ enabled: %s",
        Utils.bytesToString(size), String.valueOf(isExecutorSideBroadcast(broadcastId))));

    // Two readers are added. The creator task drops one at completion, and the other is not
    // removed here, so the relation outlives its creator while it is stored.
    relation.addReader();
    relation.addReader();
    holder.add(relation);
    BlockId id = getBlockId(broadcastId, nodeId, false);
    SparkEnv env = SparkEnv.get();

    // The false argument is tellMaster, so the block is not reported to the driver and stays local
    // to this executor's BlockManager.
    boolean stored = env.blockManager()
        .putSingle(id, relation, StorageLevelsEdge.OFF_HEAP_ONLY_DESER, false, hashedRelationTag);
    TaskContext taskContext = TaskContext.get();

    // The broadcast creator task holds one of the two references, which is removed once the task
    // completes.
    taskContext.addTaskCompletionListener((TaskCompletionListener) context ->
        relation.removeReader());

    ExecutorFrameProfiler.recordEnd("Executor", "BroadcastRelationManager.putHashedRelation");

    // The completion listener is registered before this throw, so the creator's reader is released
    // even when storing fails.
    if (!stored) {
      throw new SparkException(putRelationFailedMessage(nodeId, size));
    }
  }

  /**
   * Gets a broadcast buffered relation for the node specified by nodeId. The added reader is
   * removed when the current task completes.
   *
   * @param broadcastId identifier for the broadcast; negative for executor-side broadcasts.
   * @param nodeId identifies the buffered relation within the cluster that broadcasted it.
   * @return a pointer to the buffered relation, or 0 if it is not stored.
   */
  public long getBufferedRelation(long broadcastId, long nodeId, RefHolder holder)
      throws IllegalStateException {

    BlockId id = getBlockId(broadcastId, nodeId, false);
    SparkEnv env = SparkEnv.get();
    Option<PhotonBufferedRelation> relation =
        (Option<PhotonBufferedRelation>) env.blockManager().getSingle(id, bufferedRelationTag);

    if (relation.isEmpty()) {
      return 0;
    } else {
      relation.get().addReader();
      TaskContext taskContext = TaskContext.get();
      holder.add(relation.get());
      taskContext.addTaskCompletionListener((TaskCompletionListener) context ->
          relation.get().removeReader());
      return relation.get().ptr();
    }
  }

  /**
   * Puts a broadcast buffered relation for the node specified by nodeId.
   *
   * @param broadcastId identifier for the broadcast; negative for executor-side broadcasts.
   * @param nodeId identifies the buffered relation within the cluster that broadcasted it.
   * @param relationPtr a pointer to the buffered relation.
   * @param size the size of the buffered relation in bytes.
   * @throws SparkException if the relation could not be stored in the BlockManager.
   */
  public void putBufferedRelation(long broadcastId, long nodeId, long relationPtr,
                                         long size, RefHolder holder)
      throws SparkException {

    PhotonBufferedRelation relation =
        new PhotonBufferedRelation(broadcastId, nodeId, relationPtr, size);

    logger.info(String.format("Registering Photon buffered relation with size %s, EBJ enabled: %s",
        Utils.bytesToString(size), String.valueOf(isExecutorSideBroadcast(broadcastId))));

    relation.addReader();
    relation.addReader();
    holder.add(relation);
    BlockId id = getBlockId(broadcastId, nodeId, false);
    SparkEnv env = SparkEnv.get();

    boolean stored = env.blockManager()
        .putSingle(id, relation, StorageLevelsEdge.OFF_HEAP_ONLY_DESER, false, bufferedRelationTag);
    TaskContext taskContext = TaskContext.get();

    // The broadcast creator task holds one of the two references, which is removed once the task
    // completes.
    taskContext.addTaskCompletionListener((TaskCompletionListener) context ->
        relation.removeReader());

    if (!stored) {
      throw new SparkException(putRelationFailedMessage(nodeId, size));
    }
  }

  /**
   * Gets a broadcast buffered binary for the node specified by nodeId. The added reader is removed
   * when the current task completes.
   *
   * @param nodeId identifies the buffered binary within the cluster that broadcasted it.
   * @return a pointer to the buffered binary, or 0 if it is not stored.
   */
  public long getBufferedBinary(long nodeId, RefHolder holder) throws IllegalStateException {
    // The -1 has no effect because buffered is true, so only nodeId selects the block.
    BlockId id = getBlockId(-1L, nodeId, true);
    SparkEnv env = SparkEnv.get();
    Option<PhotonBufferedBinary> relation =
        (Option<PhotonBufferedBinary>) env.blockManager().getSingle(id, bufferedBinaryTag);

    if (relation.isEmpty()) {
      return 0;
    } else {
      relation.get().addReader();
      holder.add(relation.get());
      TaskContext taskContext = TaskContext.get();
      taskContext.addTaskCompletionListener((TaskCompletionListener) context ->
          relation.get().removeReader());
      return relation.get().ptr();
    }
  }

  /**
   * Puts a broadcast buffered binary for the node specified by nodeId.
   *
   * @param nodeId identifies the buffered binary within the cluster that broadcasted it.
   * @param relationPtr a pointer to the buffered binary.
   * @param size the size of the buffered binary in bytes.
   * @throws SparkException if the binary could not be stored in the BlockManager.
   */
  public void putBufferedBinary(long nodeId, long relationPtr, long size, RefHolder holder)
      throws SparkException {

    PhotonBufferedBinary relation = new PhotonBufferedBinary(nodeId, relationPtr, size);
    logger.info(String.format("Registering Photon buffered binary with size %s",
        Utils.bytesToString(size)));
    relation.addReader();
    relation.addReader();
    holder.add(relation);
    BlockId id = getBlockId(-1, nodeId, true);
    SparkEnv env = SparkEnv.get();

    boolean stored = env.blockManager()
        .putSingle(id, relation, StorageLevelsEdge.OFF_HEAP_ONLY_DESER, false, bufferedBinaryTag);
    TaskContext taskContext = TaskContext.get();

    // The broadcast creator task holds one of the two references, which is removed once the task
    // completes.
    taskContext.addTaskCompletionListener((TaskCompletionListener) context ->
        relation.removeReader());

    if (!stored) {
      throw new SparkException(putBinaryFailedMessage(nodeId, size));
    }
  }

  private String putBinaryFailedMessage(long nodeId, long size) {
    return "Photon broadcast binary of size " + Utils.bytesToString(size) + " for " + nodeId +
        " was too large to store in the BlockManager. Disable Photon for this query using 'set " +
        "spark.databricks.photon.enabled=false'.";
  }

  private String putRelationFailedMessage(long nodeId, long size) {
    return "Photon broadcast relation of size " + Utils.bytesToString(size) + " for node " +
        nodeId + " was too large to store in the BlockManager. Disable broadcasts for this query " +
        "using 'set spark.sql.autoBroadcastJoinThreshold=-1', or disable Photon using 'set " +
        "spark.databricks.photon.enabled=false'.";
  }
}
