package com.nortevik.sql.io.parquet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.HadoopReadOptions;
import org.apache.parquet.crypto.FileDecryptionProperties;
import org.apache.parquet.crypto.InternalFileDecryptor;
import org.apache.parquet.crypto.ParquetCryptoRuntimeException;
import org.apache.parquet.format.FileCryptoMetaData;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileWriter;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

/**
 * A cached Parquet footer that supports parsing metadata objects from the footer
 * buffer without reading from the filesystem.
 *
 * Unlike ParquetFileReader, this splits the wrapping of metadata objects in a file input
 * stream into the parseMetadata() method so that parse metadata from cached Parquet file
 * footers is possible.
 */
public class Footer {
  /**
   * Read as a little-endian int so it compares directly with the tail int, which is read from a
   * little-endian buffer.
   */
  private static final int MAGIC =
    ByteBuffer.wrap(ParquetFileWriter.MAGIC)
      .order(ByteOrder.LITTLE_ENDIAN).getInt();

  /**
   * Tail magic of a file whose footer is encrypted; built in the same byte order as MAGIC.
   */
  private static final int EFMAGIC =
    ByteBuffer.wrap(ParquetFileWriter.EFMAGIC)
      .order(ByteOrder.LITTLE_ENDIAN).getInt();

  private static ParquetMetadataConverter converter = new ParquetMetadataConverter();

  private final byte[] bytes;

  private final FileDecryptionProperties decryptProps;

  private ParquetMetadata unfilteredMetadata = null;

  /**
   * Decryption properties are resolved once here; the bytes are kept as given and must end with
   * the 4-byte footer length and the tail magic.
   */
  public Footer(Configuration configuration, byte[] bytes) {
    decryptProps =
      HadoopReadOptions.builder(configuration).build().getDecryptionProperties();
    this.bytes = bytes;
  }

  public static long checkFileLen(FileStatus stat) throws IOException {
    long fileLen = stat.getLen();

    // A shorter file cannot hold a leading magic, the 4-byte footer length and the tail magic.
    if (fileLen < (4 + 4 + ParquetFileWriter.MAGIC.length)) {
      Path path = stat.getPath();
      throw new IOException(
        path + " is not a Parquet file (length is too low: " + fileLen + ")");
    }
    return fileLen;
  }

  /**
   * stagingBytes must end with the last bytes of the file. The result counts the length field and
   * the tail magic: a stored length of 1000 gives 1008.
   */
  public static int getFooterLength(FileStatus stat, byte[] stagingBytes)
      throws IOException {
    assert stagingBytes.length >= 8;

    ByteBuffer footerBuffer = ByteBuffer.wrap(stagingBytes)
      .order(ByteOrder.LITTLE_ENDIAN);

    // The last 8 bytes are the footer length followed by the tail magic.
    footerBuffer.position(footerBuffer.capacity() - 8);

    // The 4 bytes before the tail magic hold the length of the footer metadata
    int footerLength = footerBuffer.getInt();

    // footer length is the footer bytes + length + magic size
    footerLength += 4 + ParquetFileWriter.MAGIC.length;

    // Check last 4 bytes are magic
    int magic = footerBuffer.getInt();
    // Both plain and encrypted-footer files are accepted here; isEncrypted() tells them apart
    // later.
    if (magic != MAGIC && magic != EFMAGIC) {
      byte[] remaining = Arrays.copyOfRange(
        stagingBytes, stagingBytes.length - 4, stagingBytes.length);

      Path path = stat.getPath();
      throw new IOException(path +
        " is not a Parquet file. Expected magic number " +
        "at tail, but found " + Arrays.toString(remaining));
    }

    return footerLength;
  }
  /**
   * Chop off the footer bytes from the passed in bytes.
   */
  public static byte[] getFooterBytes(FileStatus stat, byte[] stagingBytes)
      throws IOException {
    int fl = getFooterLength(stat, stagingBytes);
    // The staging read must cover the whole footer; the message shows where the footer would start
    // in the file.
    if (fl > stagingBytes.length) {
      long fileLen = stat.getLen();
      throw
        new IOException("corrupted file: the footer index is not within the file: " +
          (fileLen - fl));
    }

    // An exact fit is returned without copying, so the caller's array becomes the footer.
    if (fl == stagingBytes.length) {
      return stagingBytes;
    } else {
      return Arrays.copyOfRange(
        stagingBytes, stagingBytes.length - fl, stagingBytes.length);
    }
  }

  public byte[] getBytes() {
    return bytes;
  }

  /*
   * Returns true if the footer is encrypted, false otherwise.
   */
  public boolean isEncrypted() {
    ByteBuffer footerBuffer = ByteBuffer.wrap(bytes)
      .order(ByteOrder.LITTLE_ENDIAN);

    // Only the last 4 bytes are inspected, so bytes must hold at least 4.
    footerBuffer.position(footerBuffer.capacity() - 4);

    // Check last 4 bytes
    int magic = footerBuffer.getInt();
    if (magic == EFMAGIC) {
      return true;
    } else if (magic == MAGIC) {
      return false;
    } else {
      byte[] remaining = Arrays.copyOfRange(
        bytes, bytes.length - 4, bytes.length);

      throw new IllegalArgumentException(
        "Not a Parquet footer. Expected magic number at tail, but found " +
          Arrays.toString(remaining));
    }
  }

  /**
   * Parse the full ParquetMetadata object out of the footer.
   * @see #parseMetadata(ParquetMetadataConverter.MetadataFilter)
   */
  public ParquetMetadata parseMetadata() throws IOException {
    return parseMetadata(ParquetMetadataConverter.NO_FILTER);
  }

  /**
   * Parse the ParquetMetadata object out of the footer.
   * @param filter the filter to apply to row groups
   * @return the parsed ParquetMetadata object
   * @throws IOException if the footer can not be parsed
   */
  public ParquetMetadata parseMetadata(ParquetMetadataConverter.MetadataFilter filter)
      throws IOException {
    ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
    InternalFileDecryptor fileDecryptor = null;
    // For an encrypted footer the crypto metadata comes first in the stream and must be consumed
    // before the converter reads the footer itself.
    boolean encryptedFooterMode = isEncrypted();
    if (encryptedFooterMode) {
      if (null != decryptProps) {
        fileDecryptor = new InternalFileDecryptor(decryptProps);
      }
      if (null == fileDecryptor) {
        throw new ParquetCryptoRuntimeException(
          "Trying to read file with encrypted footer. No keys available");
      }
      FileCryptoMetaData fileCryptoMetaData =
        Util.readFileCryptoMetaData(stream);
      fileDecryptor.setFileCryptoMetaData(
        fileCryptoMetaData.getEncryption_algorithm(), true,
        fileCryptoMetaData.getKey_metadata());
    }

    // Start of the footer length field, since bytes ends with that field and the tail magic: for
    // 1008 bytes this is 1000.
    int footerIndex = bytes.length - 8;

    ParquetMetadata metaData =
      converter.readParquetMetadata(
        stream, filter, fileDecryptor, encryptedFooterMode, footerIndex);

    // A filtered result must not replace the full one used by parseRowGroupOffsetToRowIdx.
    if (filter == ParquetMetadataConverter.NO_FILTER) {
      // Only store the full metadata
      unfilteredMetadata = metaData;
    }

    return metaData;
  }

  /**
   * Parse the footer for the row group starting offset to row index offset, which is
   * simply generated by accumulating the row count starting from 0 over all row groups.
   */
  public Map<Long, Long> parseRowGroupOffsetToRowIdx(Configuration configuration)
      throws IOException {
    if (unfilteredMetadata == null) {
      this.parseMetadata(ParquetMetadataConverter.NO_FILTER);
    }

    // Computing the row groups offset, order is according to the list
    Map<Long, Long> rowGroupRowIndexOffset = new HashMap<>();
    // Offsets accumulate in file order: groups of 100 and 50 rows map to 0 and 100. Groups with
    // the same starting position would keep only the last entry.
    long rowIndexOffset = 0;
    for (int i = 0; i < unfilteredMetadata.getBlocks().size(); i++) {
      BlockMetaData block = unfilteredMetadata.getBlocks().get(i);
      rowGroupRowIndexOffset.put(block.getStartingPos(), rowIndexOffset);
      rowIndexOffset += block.getRowCount();
    }

    return Collections.unmodifiableMap(rowGroupRowIndexOffset);
  }
}
