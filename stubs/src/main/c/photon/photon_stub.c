/*
 * Stands in for the native Photon engine library (libphoton.so) behind the @native methods of
 * com.nortevik.photon.JniApiImpl. It holds no engine: initialisation succeeds and reports the
 * layout of the batch structs below as PhotonProperties, every expression and check is accepted,
 * and a plan keeps the callback objects it was given, checks for cancellation through its
 * NativeTaskContext when opened and produces no batches.
 */
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>

/* The batch layout the JVM side reads through the offsets in PhotonProperties. */
struct VarLenVal {
  int32_t len;
  const char *data;
};

struct ColumnVector {
  void *data;
  uint8_t *nulls;
  uint8_t has_nulls;
  int32_t num_children;
  struct ColumnVector *children;
  int32_t *offsets;
  int32_t *lengths;
  void *dict;
  int32_t dict_size;
  int32_t dict_element_size;
};

struct ActiveRows {
  int32_t *data;
  int32_t size;
};

struct ColumnBatch {
  struct ColumnVector *vectors;
  int32_t num_cols;
  int32_t num_rows;
  struct ActiveRows active_rows;
};

/* One plan made by createPlan: the callbacks it was given, as global references. */
struct Plan {
  jobject task_context;
  jobject mem_consumer;
};

JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_initNative(
    JNIEnv *env, jobject self, jstring log_dir, jlong memcpy_time_ns, jlong memcpy_bytes,
    jbyteArray to_lower_mapping, jbyteArray to_upper_mapping) {
}

/* Appends field `field` (varint wire type) with value `value` to buf; returns the new length. */
static int put_int_field(uint8_t *buf, int pos, int field, uint32_t value) {
  uint32_t tag = (uint32_t) field << 3;
  do {
    uint8_t b = tag & 0x7f;
    tag >>= 7;
    buf[pos++] = tag ? (b | 0x80) : b;
  } while (tag);
  do {
    uint8_t b = value & 0x7f;
    value >>= 7;
    buf[pos++] = value ? (b | 0x80) : b;
  } while (value);
  return pos;
}

JNIEXPORT jbyteArray JNICALL Java_com_nortevik_photon_JniApiImpl_getPhotonPropertiesProtoBytes(
    JNIEnv *env, jobject self) {
  uint32_t values[] = {
    sizeof(struct ColumnBatch),
    offsetof(struct ColumnBatch, vectors),
    offsetof(struct ColumnBatch, num_cols),
    offsetof(struct ColumnBatch, num_rows),
    offsetof(struct ColumnBatch, active_rows),
    offsetof(struct ActiveRows, data),
    offsetof(struct ActiveRows, size),
    sizeof(struct ColumnVector),
    offsetof(struct ColumnVector, data),
    offsetof(struct ColumnVector, nulls),
    offsetof(struct ColumnVector, has_nulls),
    offsetof(struct ColumnVector, num_children),
    offsetof(struct ColumnVector, children),
    offsetof(struct ColumnVector, offsets),
    offsetof(struct ColumnVector, lengths),
    offsetof(struct ColumnVector, dict),
    offsetof(struct ColumnVector, dict_size),
    offsetof(struct ColumnVector, dict_element_size),
    sizeof(struct VarLenVal),
    offsetof(struct VarLenVal, data),
    offsetof(struct VarLenVal, len),
  };
  uint8_t buf[256];
  int len = 0;
  for (int i = 0; i < (int) (sizeof(values) / sizeof(values[0])); i++) {
    len = put_int_field(buf, len, i + 1, values[i]);
  }
  jbyteArray bytes = (*env)->NewByteArray(env, len);
  (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) buf);
  return bytes;
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_photon_JniApiImpl_isExprSupported(
    JNIEnv *env, jobject self, jint op, jbyte ret_type, jint num_args, jbyte arg1_type,
    jbyte arg2_type, jbyte arg3_type, jint arg_prop) {
  return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_photon_JniApiImpl_createPlan(
    JNIEnv *env, jobject self, jbyteArray task_bytes, jbyteArray plan_bytes, jobject task_context,
    jobject mem_consumer, jobject input_data, jobject data_writer, jobject file_reader_factory,
    jobject file_listing_broker, jobject shuffle_broker, jobject other_shuffle_broker,
    jobject spill_broker, jobject broadcast_manager, jobject ref_holder, jstring crash_message) {
  struct Plan *plan = calloc(1, sizeof(struct Plan));
  plan->task_context = task_context ? (*env)->NewGlobalRef(env, task_context) : NULL;
  plan->mem_consumer = mem_consumer ? (*env)->NewGlobalRef(env, mem_consumer) : NULL;
  return (jlong) (intptr_t) plan;
}

JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_deletePlan(
    JNIEnv *env, jobject self, jlong root) {
  struct Plan *plan = (struct Plan *) (intptr_t) root;
  if (plan->task_context) (*env)->DeleteGlobalRef(env, plan->task_context);
  if (plan->mem_consumer) (*env)->DeleteGlobalRef(env, plan->mem_consumer);
  free(plan);
}

/* Opening checks for cancellation: NativeTaskContext.killTaskIfInterrupted(planId, site). */
JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_open(
    JNIEnv *env, jobject self, jlong root) {
  struct Plan *plan = (struct Plan *) (intptr_t) root;
  if (plan->task_context) {
    jclass cls = (*env)->GetObjectClass(env, plan->task_context);
    jmethodID kill = (*env)->GetMethodID(env, cls, "killTaskIfInterrupted", "(II)V");
    if (kill) (*env)->CallVoidMethod(env, plan->task_context, kill, 0, 0);
  }
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_photon_JniApiImpl_hasNext(
    JNIEnv *env, jobject self, jlong root) {
  return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_photon_JniApiImpl_getNext(
    JNIEnv *env, jobject self, jlong root) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_photon_JniApiImpl_hasNextShuffleOutputForAether(
    JNIEnv *env, jobject self, jlong root) {
  return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_com_nortevik_photon_JniApiImpl_getNextShuffleOutputForAether(
    JNIEnv *env, jobject self, jlong root) {
  return NULL;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_photon_JniApiImpl_peakMemUsage(
    JNIEnv *env, jobject self, jlong root) {
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_photon_JniApiImpl_peakUntrackedMemUsage(
    JNIEnv *env, jobject self, jlong root) {
  return 0;
}

/* The plan holds no memory, so nothing is freed. */
JNIEXPORT jlong JNICALL Java_com_nortevik_photon_JniApiImpl_spill(
    JNIEnv *env, jobject self, jlong root, jlong bytes_to_spill) {
  return 0;
}

JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_close(
    JNIEnv *env, jobject self, jlong root) {
}

JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_deleteBroadcastHashedRelation(
    JNIEnv *env, jobject self, jlong ptr) {
}

JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_deleteBroadcastBufferedRelation(
    JNIEnv *env, jobject self, jlong ptr) {
}

JNIEXPORT void JNICALL Java_com_nortevik_photon_JniApiImpl_deleteBroadcastBufferedBinary(
    JNIEnv *env, jobject self, jlong ptr) {
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_photon_JniApiImpl_isValidRe2Regex(
    JNIEnv *env, jobject self, jbyteArray regex) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_photon_JniApiImpl_isValidRe2Replace(
    JNIEnv *env, jobject self, jbyteArray regex, jbyteArray replace) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_photon_JniApiImpl_isValidAbseilTimeZone(
    JNIEnv *env, jobject self, jbyteArray time_zone) {
  return JNI_TRUE;
}

/* The stand-in has no native streams: every read is at end of stream. */
JNIEXPORT jint JNICALL Java_com_nortevik_photon_JniApiImpl_readFromStream(
    JNIEnv *env, jobject self, jlong stream, jbyteArray buffer, jint off, jint len) {
  return -1;
}

/*
 * The unified disk cache (com.nortevik.sql.io.caching.NativeDiskCache), which the engine library
 * holds when it is loaded: the stand-in keeps no entries, so a cache made by create reports its
 * size limit and no usage or entries, and drains at once.
 */
struct DiskCacheStub {
  jlong max_usage;
};

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_create(
    JNIEnv *env, jobject self, jobjectArray dirs, jlong guaranteed_usage_bytes,
    jdouble guaranteed_utilization, jlong min_available_disk_size, jstring tracefile) {
  struct DiskCacheStub *cache = malloc(sizeof(struct DiskCacheStub));
  cache->max_usage = guaranteed_usage_bytes;
  return (jlong)(intptr_t)cache;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_dispose(
    JNIEnv *env, jobject self, jlong ptr) {
  free((struct DiskCacheStub *)(intptr_t)ptr);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_getMaxUsage(
    JNIEnv *env, jobject self, jlong ptr) {
  return ((struct DiskCacheStub *)(intptr_t)ptr)->max_usage;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_setMaxUsage(
    JNIEnv *env, jobject self, jlong ptr, jlong size) {
  ((struct DiskCacheStub *)(intptr_t)ptr)->max_usage = size;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_usage(
    JNIEnv *env, jobject self, jlong ptr) {
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_footerUsage(
    JNIEnv *env, jobject self, jlong ptr) {
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_columnChunkUsage(
    JNIEnv *env, jobject self, jlong ptr) {
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_footerEntries(
    JNIEnv *env, jobject self, jlong ptr) {
  return 0;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_columnChunkEntries(
    JNIEnv *env, jobject self, jlong ptr) {
  return 0;
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_drain(
    JNIEnv *env, jobject self, jlong ptr, jlong deadline_s, jint ns) {
  return JNI_TRUE;
}

/*
 * Pinning a column chunk of the unified disk cache, as a stale file's entries are dropped: the
 * stand-in keeps no entries, so the handle pins nothing, and removing or unpinning it does nothing.
 */
JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_pinColumnChunk(
    JNIEnv *env, jobject self, jlong ptr, jstring filepath, jlong modtime, jlong column_offset) {
  return 0;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_remove(
    JNIEnv *env, jobject self, jlong ptr, jlong entry) {
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_unpin(
    JNIEnv *env, jobject self, jlong ptr, jlong entry) {
}
