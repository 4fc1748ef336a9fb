/*
 * Carries what a scan needs: the serialized file partition, file-error flags, metrics, Hadoop
 * configuration and row index filter providers, which createIOBroker passes to a new
 * NativeIOBroker. It also makes JSON readers on demand from an optional factory and keeps them so
 * that close can close them.
 */
package com.nortevik.photon;

import com.nortevik.sql.catalyst.BadFilesWriter;
import com.nortevik.sql.io.RowIndexFilterProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Function1;
import scala.Option;

// Repository for information required to execute a Scan node.
public class NativeScanInputData {

  private static final Logger logger = LoggerFactory.getLogger(NativeScanInputData.class);

  private final byte[] filePartitionBytes;
  private final Function1<String, String> generateFileNotFoundHint;
  private final NativeIOBrokerMetrics brokerMetrics;

  private final Configuration hadoopConf;
  private final Option<BadFilesWriter> badFilesWriter;
  private final boolean ignoreMissingFiles;
  private final boolean ignoreCorruptFiles;
  private final boolean canUseLazyMaterialization;
  private final Map<String, RowIndexFilterProvider> rowIndexFilterProviderMap;
  // A factory method to create a JSON reader of {@link NativeJsonReader}.
  // Photon can create a reader with this method when reading JSON files on Photon.
  private final Option<Supplier<NativeJsonReader>> readerFactory;
  // The readers made by createJsonReader, closed with this input data.
  private final List<NativeJsonReader> jsonReaders = new ArrayList<>();

  public NativeScanInputData(
      byte[] filePartitionBytes,
      Function1<String, String> generateFileNotFoundHint,
      NativeIOBrokerMetrics brokerMetrics,
      Option<BadFilesWriter> badFilesWriter,
      boolean ignoreMissingFiles,
      boolean ignoreCorruptFiles,
      boolean canUseLazyMaterialization,
      Map<String, RowIndexFilterProvider> rowIndexFilterProviderMap,
      Configuration hadoopConf,
      Option<Supplier<NativeJsonReader>> readerFactory) {
    this.filePartitionBytes = filePartitionBytes;

    this.generateFileNotFoundHint = generateFileNotFoundHint;
    this.brokerMetrics = brokerMetrics;
    this.badFilesWriter = badFilesWriter;
    this.ignoreMissingFiles = ignoreMissingFiles;
    this.ignoreCorruptFiles = ignoreCorruptFiles;
    this.canUseLazyMaterialization = canUseLazyMaterialization;
    this.rowIndexFilterProviderMap = rowIndexFilterProviderMap;
    this.hadoopConf = hadoopConf;
    this.readerFactory = readerFactory;
  }

  public byte[] getSerializedFilePartition() {
    return filePartitionBytes;
  }

  public boolean canUseLazyMaterialization() {
    return canUseLazyMaterialization;
  }

  // Assumes there is a JSON reader factory method.
  public NativeJsonReader createJsonReader() {
    // This is checked only when assertions are enabled; without a factory, Option.get throws
    // NoSuchElementException.
    assert this.readerFactory.nonEmpty();
    Supplier<NativeJsonReader> readerSupplier = this.readerFactory.get();
    NativeJsonReader reader = readerSupplier.get();
    // Recorded so that close releases it together with the other readers.
    jsonReaders.add(reader);
    return reader;
  }

  /**
   * Closes the JSON readers made by createJsonReader.
   */
  public void close() {
    for (NativeJsonReader reader : jsonReaders) {
      reader.close();
    }
    // Clearing the list means a later close call does not close these readers again.
    jsonReaders.clear();
  }

  /**
   * Each call builds a new broker from the stored settings, always passing false as the last
   * argument.
   */
  public NativeIOBroker createIOBroker() {
    return new NativeIOBroker(
        brokerMetrics,
        hadoopConf,
        generateFileNotFoundHint,
        badFilesWriter,
        ignoreMissingFiles,
        ignoreCorruptFiles,
        rowIndexFilterProviderMap,
        false);
  }
}
