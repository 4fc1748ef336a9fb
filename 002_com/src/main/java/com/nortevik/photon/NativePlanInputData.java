/*
 * Holds the inputs a native plan reads, keyed by integer source id in five maps: input streams,
 * runtime-filter streams, columnar batches, scan inputs and row batch iterators. Each constructor
 * or factory fills one map for one source, merge folds another holder into this one, and the
 * getters hand out an input by id. close releases the iterators and scan inputs listed in its own
 * comment.
 */
package com.nortevik.photon;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.spark.sql.vectorized.ColumnarBatch;

// Repository for input data incorporated into a plan
public class NativePlanInputData implements AutoCloseable {
  private final HashMap<Integer, CloseableIterator<NativeInputStream>> inputStreamIteratorMap
      = new HashMap<>();
  private final HashMap<Integer, CloseableIterator<ColumnarBatch>> columnBatchIteratorMap
      = new HashMap<>();
  private final HashMap<Integer, NativeScanInputData> scanInputsHashMap = new HashMap<>();
  private final HashMap<Integer, NativeRowBatchIterator> nativeRowBatchIteratorMap
      = new HashMap<>();

  private final HashMap<Integer, CloseableIterator<NativeInputStream>>
      runtimeFilterInputStreamIteratorMap = new HashMap<>();

  public NativePlanInputData() {
  }

  /**
   * Each constructor registers a single source; a holder with several sources is built up through
   * merge.
   */
  public NativePlanInputData(
      int sourceId,
      CloseableIterator<ColumnarBatch> columnBatchIterator) {
    columnBatchIteratorMap
        .put(sourceId, columnBatchIterator);
  }

  public NativePlanInputData(int sourceId, NativeRowBatchIterator iterator) {
    nativeRowBatchIteratorMap.put(sourceId, iterator);
  }

  public NativePlanInputData(
      int sourceId,
      NativeScanInputData scanInputs) {
    scanInputsHashMap.put(sourceId, scanInputs);
  }

  /**
   * When nonRuntimeFilter is true the stream is registered as a regular input stream, and when
   * false as a runtime-filter stream; each kind is fetched only by its matching getter.
   */
  public static NativePlanInputData fromInputStreamIterator(int sourceId,
      CloseableIterator<NativeInputStream> inputStreamIterator, boolean nonRuntimeFilter) {
    NativePlanInputData input = new NativePlanInputData();
    if (nonRuntimeFilter) {
      input.inputStreamIteratorMap.put(sourceId, inputStreamIterator);
    } else {
      input.runtimeFilterInputStreamIteratorMap.put(sourceId, inputStreamIterator);
    }
    return input;
  }

  /**
   * The asserts run only when Java assertions are enabled; otherwise an unknown id returns null.
   */
  public CloseableIterator<NativeInputStream> getInputStreamIterator(int sourceId) {
    CloseableIterator<NativeInputStream> iterator = inputStreamIteratorMap.get(sourceId);
    assert (iterator != null);
    return iterator;
  }

  public CloseableIterator<NativeInputStream> getRuntimeFilterStreamIterator(int sourceId) {
    CloseableIterator<NativeInputStream> iterator =
        runtimeFilterInputStreamIteratorMap.get(sourceId);
    assert (iterator != null);
    return iterator;
  }

  public NativeColumnBatchIterator getColumnBatchIterator(int sourceId) {
    CloseableIterator<ColumnarBatch> iterator = columnBatchIteratorMap.get(sourceId);
    assert (iterator != null);
    // Each call wraps the stored iterator in a new NativeColumnBatchIterator with its own
    // converter, so two calls for the same id give two wrappers over one underlying iterator.
    return new NativeColumnBatchIterator(iterator, new ToNativeColumnBatchConverter());
  }

  public NativeScanInputData getScanInputData(int sourceId) {
    NativeScanInputData inputData = scanInputsHashMap.get(sourceId);
    assert (inputData != null);
    return inputData;
  }

  public NativeRowBatchIterator getRowBatchIterator(int sourceId) {
    NativeRowBatchIterator iterator = nativeRowBatchIteratorMap.get(sourceId);
    assert (iterator != null);
    return iterator;
  }

  /**
   * For a shared source id, stream and batch iterators are concatenated with this side first. Scan
   * inputs and row batch iterators from other replace existing ones. Runtime filter iterators are
   * concatenated the same way.
   */
  public NativePlanInputData merge(NativePlanInputData other) {
    // Map.merge stores other's iterator when the id is new and concatenates otherwise; for
    // example, this = [a] and other = [b] for id 1 gives an iterator over a, then b.
    for (Map.Entry<Integer, CloseableIterator<NativeInputStream>> entry :
        other.inputStreamIteratorMap.entrySet()) {
      this.inputStreamIteratorMap
          .merge(
              entry.getKey(), entry.getValue(), (iter1, iter2) ->
                  iter1.concat(iter2));
    }
    for (Map.Entry<Integer, CloseableIterator<ColumnarBatch>> entry :
        other.columnBatchIteratorMap.entrySet()) {
      this.columnBatchIteratorMap.merge(
          entry.getKey(), entry.getValue(), (iter1, iter2) -> iter1.concat(iter2));
    }
    for (Map.Entry<Integer, CloseableIterator<NativeInputStream>> entry :
        other.runtimeFilterInputStreamIteratorMap.entrySet()) {
      this.runtimeFilterInputStreamIteratorMap.merge(
          entry.getKey(), entry.getValue(), (iter1, iter2) -> iter1.concat(iter2));
    }

    scanInputsHashMap.putAll(other.scanInputsHashMap);
    nativeRowBatchIteratorMap.putAll(other.nativeRowBatchIteratorMap);
    return this;
  }

  /**
   * Closes every column-batch iterator, then every input-stream iterator, then every runtime filter
   * stream iterator, then the JSON readers of every scan input; an exception from one close stops
   * the rest.
   */
  @Override
  public void close() throws Exception {
    for (Iterator<CloseableIterator<ColumnarBatch>> it = columnBatchIteratorMap.values().iterator();
        it.hasNext();) {
      CloseableIterator<ColumnarBatch> iter = it.next();
      iter.close();
    }
    for (Iterator<CloseableIterator<NativeInputStream>> it = inputStreamIteratorMap.values().iterator();
        it.hasNext();) {
      CloseableIterator<NativeInputStream> iter = it.next();
      iter.close();
    }
    for (CloseableIterator<NativeInputStream> iter : runtimeFilterInputStreamIteratorMap.values()) {
      iter.close();
    }
    for (NativeScanInputData scanInputs : scanInputsHashMap.values()) {
      scanInputs.close();
    }
  }
}
