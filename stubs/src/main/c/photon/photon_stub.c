/*
 * Stands in for the native Photon engine library (libphoton.so) behind the @native methods of
 * com.nortevik.photon.JniApiImpl. It holds no engine: initialisation succeeds and reports the
 * layout of the batch structs below as PhotonProperties, every expression and check is accepted,
 * and a plan keeps the callback objects it was given, checks for cancellation through its
 * NativeTaskContext when opened and produces no batches. It also stands in for the unified disk
 * cache that the engine library holds (NativeDiskCache and its page reader and writers), in
 * memory.
 */
#include <jni.h>
#include <stddef.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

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

/*
 * A native input stream: `length` bytes at `data`, read from `position` on. The stand-in runs no
 * plan, so it makes no streams itself; one laid out this way is read through.
 */
struct InputStream {
  const uint8_t *data;
  int64_t length;
  int64_t position;
};

JNIEXPORT jint JNICALL Java_com_nortevik_photon_JniApiImpl_readFromStream(
    JNIEnv *env, jobject self, jlong stream, jbyteArray buffer, jint off, jint len) {
  struct InputStream *in = (struct InputStream *) (intptr_t) stream;
  if (in == NULL || in->position >= in->length) return -1;
  int64_t n = in->length - in->position;
  if (n > len) n = len;
  (*env)->SetByteArrayRegion(
      env, buffer, off, (jsize) n, (const jbyte *) (in->data + in->position));
  in->position += n;
  return (jint) n;
}

/*
 * The unified disk cache (com.nortevik.sql.io.caching.NativeDiskCache), which the engine library
 * holds when it is loaded. The stand-in keeps its entries in memory, not on the local disks it is
 * given, and evicts nothing: an entry is a key (its kind, file path, modification time, offset and
 * length) and the bytes that the fetch callback of the first get wrote to it. A handle is the
 * pinned entry itself; a removed entry is found no more and is freed once it is unpinned.
 */
enum EntryKind { KIND_RANGE, KIND_FOOTER, KIND_COLUMN_CHUNK, KIND_KEY };

struct Entry {
  struct Entry *next;
  uint8_t *key;
  jsize key_len;
  int kind;
  uint8_t *data;
  jlong size;
  int has_data;
  int pins;
  int removed;
};

struct DiskCacheStub {
  jlong max_usage;
  pthread_mutex_t lock;
  struct Entry *entries;
};

/* The bytes a fetch callback appends through a DiskCache.Writer, or a page writer's pages. */
struct Buffer {
  uint8_t *data;
  jlong size;
  jlong capacity;
};

static void buffer_append(struct Buffer *buf, const void *data, jlong len) {
  if (buf->size + len > buf->capacity) {
    jlong capacity = buf->capacity == 0 ? 256 : buf->capacity;
    while (capacity < buf->size + len) {
      capacity *= 2;
    }
    buf->data = realloc(buf->data, capacity);
    buf->capacity = capacity;
  }
  memcpy(buf->data + buf->size, data, len);
  buf->size += len;
}

static struct DiskCacheStub *cache_of(jlong ptr) {
  return (struct DiskCacheStub *)(intptr_t)ptr;
}

static void free_entry(struct Entry *entry) {
  free(entry->key);
  free(entry->data);
  free(entry);
}

/* Finds the entry of the key that was not removed, or adds one without data; pins it. */
static jlong pin_key(struct DiskCacheStub *cache, int kind, const uint8_t *key, jsize key_len) {
  pthread_mutex_lock(&cache->lock);
  struct Entry *entry = cache->entries;
  while (entry != NULL && (entry->removed || entry->kind != kind || entry->key_len != key_len ||
                           memcmp(entry->key, key, key_len) != 0)) {
    entry = entry->next;
  }
  if (entry == NULL) {
    entry = calloc(1, sizeof(struct Entry));
    entry->key = malloc(key_len > 0 ? key_len : 1);
    memcpy(entry->key, key, key_len);
    entry->key_len = key_len;
    entry->kind = kind;
    entry->next = cache->entries;
    cache->entries = entry;
  }
  entry->pins++;
  pthread_mutex_unlock(&cache->lock);
  return (jlong)(intptr_t)entry;
}

/* Pins the entry keyed by the file path, modification time, offset and length. */
static jlong pin_file(JNIEnv *env, jlong ptr, int kind, jstring filepath, jlong modtime,
                      jlong offset, jlong length) {
  const char *path = (*env)->GetStringUTFChars(env, filepath, NULL);
  size_t path_len = strlen(path);
  jsize key_len = (jsize)(path_len + 1 + 3 * sizeof(jlong));
  uint8_t *key = malloc(key_len);
  memcpy(key, path, path_len + 1);
  memcpy(key + path_len + 1, &modtime, sizeof(jlong));
  memcpy(key + path_len + 1 + sizeof(jlong), &offset, sizeof(jlong));
  memcpy(key + path_len + 1 + 2 * sizeof(jlong), &length, sizeof(jlong));
  (*env)->ReleaseStringUTFChars(env, filepath, path);
  jlong entry = pin_key(cache_of(ptr), kind, key, key_len);
  free(key);
  return entry;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_create(
    JNIEnv *env, jobject self, jobjectArray dirs, jlong guaranteed_usage_bytes,
    jdouble guaranteed_utilization, jlong min_available_disk_size, jstring tracefile) {
  struct DiskCacheStub *cache = calloc(1, sizeof(struct DiskCacheStub));
  cache->max_usage = guaranteed_usage_bytes;
  pthread_mutex_init(&cache->lock, NULL);
  return (jlong)(intptr_t)cache;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_dispose(
    JNIEnv *env, jobject self, jlong ptr) {
  struct DiskCacheStub *cache = cache_of(ptr);
  struct Entry *entry = cache->entries;
  while (entry != NULL) {
    struct Entry *next = entry->next;
    free_entry(entry);
    entry = next;
  }
  pthread_mutex_destroy(&cache->lock);
  free(cache);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_getMaxUsage(
    JNIEnv *env, jobject self, jlong ptr) {
  return cache_of(ptr)->max_usage;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_setMaxUsage(
    JNIEnv *env, jobject self, jlong ptr, jlong size) {
  cache_of(ptr)->max_usage = size;
}

/* The bytes (count 0) or the number of entries (count 1) held, of one kind or of all (-1). */
static jlong tally(jlong ptr, int kind, int count) {
  struct DiskCacheStub *cache = cache_of(ptr);
  jlong total = 0;
  pthread_mutex_lock(&cache->lock);
  for (struct Entry *entry = cache->entries; entry != NULL; entry = entry->next) {
    if (entry->has_data && !entry->removed && (kind < 0 || entry->kind == kind)) {
      total += count ? 1 : entry->size;
    }
  }
  pthread_mutex_unlock(&cache->lock);
  return total;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_usage(
    JNIEnv *env, jobject self, jlong ptr) {
  return tally(ptr, -1, 0);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_footerUsage(
    JNIEnv *env, jobject self, jlong ptr) {
  return tally(ptr, KIND_FOOTER, 0);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_columnChunkUsage(
    JNIEnv *env, jobject self, jlong ptr) {
  return tally(ptr, KIND_COLUMN_CHUNK, 0);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_footerEntries(
    JNIEnv *env, jobject self, jlong ptr) {
  return tally(ptr, KIND_FOOTER, 1);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_columnChunkEntries(
    JNIEnv *env, jobject self, jlong ptr) {
  return tally(ptr, KIND_COLUMN_CHUNK, 1);
}

/* Nothing is written in the background, so there is nothing to wait for. */
JNIEXPORT jboolean JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_drain(
    JNIEnv *env, jobject self, jlong ptr, jlong deadline_s, jint ns) {
  return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_pinRange(
    JNIEnv *env, jobject self, jlong ptr, jstring filepath, jlong modtime, jlong offset,
    jlong length) {
  return pin_file(env, ptr, KIND_RANGE, filepath, modtime, offset, length);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_pinFooter(
    JNIEnv *env, jobject self, jlong ptr, jstring filepath, jlong modtime) {
  return pin_file(env, ptr, KIND_FOOTER, filepath, modtime, 0, 0);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_pinColumnChunk(
    JNIEnv *env, jobject self, jlong ptr, jstring filepath, jlong modtime, jlong column_offset) {
  return pin_file(env, ptr, KIND_COLUMN_CHUNK, filepath, modtime, column_offset, 0);
}

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_pin(
    JNIEnv *env, jobject self, jlong ptr, jbyteArray key) {
  jsize key_len = (*env)->GetArrayLength(env, key);
  jbyte *bytes = (*env)->GetByteArrayElements(env, key, NULL);
  jlong entry = pin_key(cache_of(ptr), KIND_KEY, (const uint8_t *)bytes, key_len);
  (*env)->ReleaseByteArrayElements(env, key, bytes, JNI_ABORT);
  return entry;
}

JNIEXPORT jbyteArray JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_key(
    JNIEnv *env, jobject self, jlong entry_ptr) {
  struct Entry *entry = (struct Entry *)(intptr_t)entry_ptr;
  jbyteArray key = (*env)->NewByteArray(env, entry->key_len);
  (*env)->SetByteArrayRegion(env, key, 0, entry->key_len, (const jbyte *)entry->key);
  return key;
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_has(
    JNIEnv *env, jobject self, jlong ptr, jlong entry_ptr) {
  struct DiskCacheStub *cache = cache_of(ptr);
  pthread_mutex_lock(&cache->lock);
  jboolean has = ((struct Entry *)(intptr_t)entry_ptr)->has_data ? JNI_TRUE : JNI_FALSE;
  pthread_mutex_unlock(&cache->lock);
  return has;
}

/*
 * Returns the entry's bytes as a direct buffer. An entry without bytes is filled by the fetch
 * callback of the options, through a DiskCache.Writer; without one, the result is null. An
 * exception thrown by the callback is passed on and the entry stays empty.
 */
JNIEXPORT jobject JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_get(
    JNIEnv *env, jobject self, jlong ptr, jlong entry_ptr, jobject opts) {
  struct DiskCacheStub *cache = cache_of(ptr);
  struct Entry *entry = (struct Entry *)(intptr_t)entry_ptr;
  pthread_mutex_lock(&cache->lock);
  int has_data = entry->has_data;
  pthread_mutex_unlock(&cache->lock);
  if (!has_data) {
    jclass opts_class = (*env)->GetObjectClass(env, opts);
    jmethodID fetch_getter = (*env)->GetMethodID(
        env, opts_class, "fetch", "()Lcom/nortevik/sql/io/caching/DiskCache$Fetcher;");
    jobject fetcher = (*env)->CallObjectMethod(env, opts, fetch_getter);
    if ((*env)->ExceptionCheck(env) || fetcher == NULL) {
      return NULL;
    }
    struct Buffer buf = {NULL, 0, 0};
    jclass writer_class = (*env)->FindClass(env, "com/nortevik/sql/io/caching/DiskCache$Writer");
    jmethodID writer_init = (*env)->GetMethodID(env, writer_class, "<init>", "(J)V");
    jobject writer = (*env)->NewObject(env, writer_class, writer_init, (jlong)(intptr_t)&buf);
    jclass fetcher_class = (*env)->GetObjectClass(env, fetcher);
    jmethodID fetch = (*env)->GetMethodID(
        env, fetcher_class, "fetch", "(Lcom/nortevik/sql/io/caching/DiskCache$Writer;)V");
    (*env)->CallVoidMethod(env, fetcher, fetch, writer);
    if ((*env)->ExceptionCheck(env)) {
      free(buf.data);
      return NULL;
    }
    pthread_mutex_lock(&cache->lock);
    if (entry->has_data) {
      /* Another get filled the entry meanwhile. */
      free(buf.data);
    } else {
      entry->data = buf.data;
      entry->size = buf.size;
      entry->has_data = 1;
    }
    pthread_mutex_unlock(&cache->lock);
  }
  /* A direct buffer needs an address even when the entry holds no bytes. */
  static uint8_t empty;
  return (*env)->NewDirectByteBuffer(env, entry->size > 0 ? (void *)entry->data : &empty,
                                     entry->size);
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_remove(
    JNIEnv *env, jobject self, jlong ptr, jlong entry_ptr) {
  struct DiskCacheStub *cache = cache_of(ptr);
  pthread_mutex_lock(&cache->lock);
  ((struct Entry *)(intptr_t)entry_ptr)->removed = 1;
  pthread_mutex_unlock(&cache->lock);
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeDiskCache_00024_unpin(
    JNIEnv *env, jobject self, jlong ptr, jlong entry_ptr) {
  struct DiskCacheStub *cache = cache_of(ptr);
  struct Entry *entry = (struct Entry *)(intptr_t)entry_ptr;
  pthread_mutex_lock(&cache->lock);
  if (--entry->pins == 0 && entry->removed) {
    struct Entry **link = &cache->entries;
    while (*link != entry) {
      link = &(*link)->next;
    }
    *link = entry->next;
    free_entry(entry);
  }
  pthread_mutex_unlock(&cache->lock);
}

/* com.nortevik.sql.io.caching.NativeWriter: appends to the buffer of a fetch callback's writer. */
JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativeWriter_00024_append(
    JNIEnv *env, jobject self, jlong writer, jbyteArray data, jint offset, jint length) {
  jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
  buffer_append((struct Buffer *)(intptr_t)writer, bytes + offset, length);
  (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

/*
 * com.nortevik.sql.io.caching.NativePageWriter: each page goes to the writer as its length (4
 * bytes), whether it is stored decompressed (1 byte), then its header and data as given. The
 * stand-in compresses and decompresses nothing: a page of an uncompressed column (Parquet codec
 * 0) is stored decompressed, any other as the compressed page it is.
 */
struct PageWriterStub {
  struct Buffer *out;
  uint8_t decompressed;
};

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativePageWriter_00024_create(
    JNIEnv *env, jobject self, jlong writer, jint codec, jdouble min_compression_ratio) {
  struct PageWriterStub *page_writer = malloc(sizeof(struct PageWriterStub));
  page_writer->out = (struct Buffer *)(intptr_t)writer;
  page_writer->decompressed = codec == 0;
  return (jlong)(intptr_t)page_writer;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativePageWriter_00024_dispose(
    JNIEnv *env, jobject self, jlong ptr) {
  free((struct PageWriterStub *)(intptr_t)ptr);
}

JNIEXPORT jboolean JNICALL Java_com_nortevik_sql_io_caching_NativePageWriter_00024_addPage(
    JNIEnv *env, jobject self, jlong ptr, jbyteArray header, jbyteArray data) {
  struct PageWriterStub *page_writer = (struct PageWriterStub *)(intptr_t)ptr;
  struct Buffer *buf = page_writer->out;
  jsize header_len = (*env)->GetArrayLength(env, header);
  jsize data_len = (*env)->GetArrayLength(env, data);
  int32_t len = header_len + data_len;
  buffer_append(buf, &len, sizeof(len));
  buffer_append(buf, &page_writer->decompressed, 1);
  jbyte *bytes = (*env)->GetByteArrayElements(env, header, NULL);
  buffer_append(buf, bytes, header_len);
  (*env)->ReleaseByteArrayElements(env, header, bytes, JNI_ABORT);
  bytes = (*env)->GetByteArrayElements(env, data, NULL);
  buffer_append(buf, bytes, data_len);
  (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
  return page_writer->decompressed ? JNI_TRUE : JNI_FALSE;
}

/* com.nortevik.sql.io.caching.NativePageReader: reads back the pages NativePageWriter stored. */
struct PageReaderStub {
  uint8_t *data;
  jlong size;
  jlong pos;
  jlong last;
};

JNIEXPORT jlong JNICALL Java_com_nortevik_sql_io_caching_NativePageReader_00024_create(
    JNIEnv *env, jobject self, jobject data) {
  struct PageReaderStub *reader = calloc(1, sizeof(struct PageReaderStub));
  reader->data = (*env)->GetDirectBufferAddress(env, data);
  reader->size = (*env)->GetDirectBufferCapacity(env, data);
  return (jlong)(intptr_t)reader;
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativePageReader_00024_dispose(
    JNIEnv *env, jobject self, jlong ptr) {
  free((struct PageReaderStub *)(intptr_t)ptr);
}

JNIEXPORT jobject JNICALL Java_com_nortevik_sql_io_caching_NativePageReader_00024_readPage(
    JNIEnv *env, jobject self, jlong ptr) {
  struct PageReaderStub *reader = (struct PageReaderStub *)(intptr_t)ptr;
  if (reader->pos + 5 > reader->size) {
    return NULL;
  }
  int32_t len;
  memcpy(&len, reader->data + reader->pos, sizeof(len));
  jboolean decompressed = reader->data[reader->pos + 4] ? JNI_TRUE : JNI_FALSE;
  jobject bytes = (*env)->NewDirectByteBuffer(env, reader->data + reader->pos + 5, len);
  reader->last = reader->pos;
  reader->pos += 5 + len;
  jclass page_class =
      (*env)->FindClass(env, "com/nortevik/sql/io/caching/DiskCache$PageReader$Page");
  jmethodID page_init =
      (*env)->GetMethodID(env, page_class, "<init>", "(Ljava/nio/ByteBuffer;Z)V");
  return (*env)->NewObject(env, page_class, page_init, bytes, decompressed);
}

JNIEXPORT void JNICALL Java_com_nortevik_sql_io_caching_NativePageReader_00024_reset(
    JNIEnv *env, jobject self, jlong ptr) {
  struct PageReaderStub *reader = (struct PageReaderStub *)(intptr_t)ptr;
  reader->pos = reader->last;
}
