/*
 * Turns the prefetched bytes of one column chunk into Parquet pages. The constructor seeks to the
 * chunk's start and reads each page's header and then its compressed body. It keeps the dictionary
 * page apart and queues data pages in file order. readDictionaryPage and readPage then decompress
 * each page when it is asked for. Each page is handed out at most once: the dictionary is cleared
 * after its first read, and data pages are polled off their queues.
 */
package com.nortevik.sql.io.parquet.prefetching;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.bytes.BytesInput;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DataPageV2;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.column.statistics.Statistics;
import org.apache.parquet.compression.CompressionCodecFactory.BytesInputDecompressor;
import org.apache.parquet.format.DataPageHeader;
import org.apache.parquet.format.DataPageHeaderV2;
import org.apache.parquet.format.DictionaryPageHeader;
import org.apache.parquet.format.PageHeader;
import org.apache.parquet.format.Util;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.io.ParquetDecodingException;

/**
 * Reads the pages of one column chunk from prefetched bytes. The page headers and the compressed
 * page bytes are read from the stream when the reader is created; each page is decompressed when
 * it is returned.
 */
class PrefetchedPageReader implements PageReader {
  /**
   * Shared by all instances; it converts encodings and statistics from the Thrift page headers.
   */
  private static final ParquetMetadataConverter converter = new ParquetMetadataConverter();

  private final ColumnChunkMetaData column;
  private final FileMetaData fileMetaData;
  private final BytesInputDecompressor decompressor;
  /**
   * The two queues are kept in step: each data page adds one header and one body, and readPage
   * polls one of each.
   */
  private final Queue<PageHeader> dataPageHeaders = new ArrayDeque<>();
  private final Queue<BytesInput> dataPageBytes = new ArrayDeque<>();
  /**
   * Taken from the chunk metadata, not summed from the pages, so it also bounds the read loop
   * below.
   */
  private final long totalValueCount;
  private PageHeader dictionaryPageHeader = null;
  private BytesInput dictionaryPageBytes = null;

  PrefetchedPageReader(
      ColumnChunkMetaData column,
      FileMetaData fileMetaData,
      PrefetchedConsecutiveChunksInputStream inputStream,
      ParquetReadOptions options) throws IOException {
    this.column = column;
    this.fileMetaData = fileMetaData;
    this.decompressor = options.getCodecFactory().getDecompressor(column.getCodec());
    this.totalValueCount = column.getValueCount();

    // Positions are file offsets. For a chunk starting at 4000 with a total size of 1000, pages
    // are read until position 5000.
    inputStream.seek(column.getStartingPos());
    long end = column.getStartingPos() + column.getTotalSize();
    long valuesRead = 0;
    // Pages are read until all values of the chunk are seen, and never past the chunk's end.
    while (valuesRead < totalValueCount && inputStream.getPos() < end) {
      PageHeader header = Util.readPageHeader(inputStream);
      // The whole compressed body is read even for page types that are skipped, so the stream
      // stays on the next header.
      byte[] bytes = new byte[header.getCompressed_page_size()];
      inputStream.readFully(bytes, 0, bytes.length);
      switch (header.type) {
        case DICTIONARY_PAGE:
          dictionaryPageHeader = header;
          dictionaryPageBytes = BytesInput.from(bytes);
          break;
        case DATA_PAGE:
          dataPageHeaders.add(header);
          dataPageBytes.add(BytesInput.from(bytes));
          // For a chunk of 300 values in pages of 100, the loop stops after the third data page,
          // even if bytes remain before end.
          valuesRead += header.getData_page_header().getNum_values();
          break;
        case DATA_PAGE_V2:
          dataPageHeaders.add(header);
          dataPageBytes.add(BytesInput.from(bytes));
          valuesRead += header.getData_page_header_v2().getNum_values();
          break;
        default:
          // Index pages and unknown pages carry no values.
          break;
      }
    }
  }

  @Override
  public long getTotalValueCount() {
    return totalValueCount;
  }

  @Override
  public DictionaryPage readDictionaryPage() {
    // Null when the chunk has no dictionary page or it was already returned.
    if (dictionaryPageHeader == null) {
      return null;
    }
    DictionaryPageHeader header = dictionaryPageHeader.getDictionary_page_header();
    try {
      BytesInput bytes = decompressor.decompress(
          dictionaryPageBytes, dictionaryPageHeader.getUncompressed_page_size());
      return new DictionaryPage(
          bytes,
          header.getNum_values(),
          converter.getEncoding(header.getEncoding()));
    } catch (IOException e) {
      throw new ParquetDecodingException("could not decompress dictionary page", e);
    } finally {
      // Cleared in finally, so a later call returns null even if decompression failed.
      dictionaryPageHeader = null;
      dictionaryPageBytes = null;
    }
  }

  @Override
  public DataPage readPage() {
    // An empty queue gives null, which tells the caller that no data pages are left.
    PageHeader pageHeader = dataPageHeaders.poll();
    if (pageHeader == null) {
      return null;
    }
    BytesInput bytes = dataPageBytes.poll();
    try {
      // In a V1 page the whole body is compressed, and it decompresses to uncompressed_page_size
      // bytes.
      if (pageHeader.isSetData_page_header()) {
        DataPageHeader header = pageHeader.getData_page_header();
        return new DataPageV1(
            decompressor.decompress(bytes, pageHeader.getUncompressed_page_size()),
            header.getNum_values(),
            pageHeader.getUncompressed_page_size(),
            statistics(header.getStatistics()),
            converter.getEncoding(header.getRepetition_level_encoding()),
            converter.getEncoding(header.getDefinition_level_encoding()),
            converter.getEncoding(header.getEncoding()));
      } else {
        DataPageHeaderV2 header = pageHeader.getData_page_header_v2();
        // A V2 body holds repetition levels, then definition levels, then data. With 10 and 20
        // level bytes, the slices are 0–9, 10–29, and 30 onward.
        int levelsSize =
            header.getRepetition_levels_byte_length() + header.getDefinition_levels_byte_length();
        byte[] all = bytes.toByteArray();
        BytesInput repetitionLevels =
            BytesInput.from(all, 0, header.getRepetition_levels_byte_length());
        BytesInput definitionLevels = BytesInput.from(
            all, header.getRepetition_levels_byte_length(),
            header.getDefinition_levels_byte_length());
        BytesInput data = BytesInput.from(all, levelsSize, all.length - levelsSize);
        // In a V2 page only the data after the levels is compressed, and only when is_compressed.
        if (header.isIs_compressed()) {
          // The levels count toward the page's uncompressed size: an uncompressed size of 1030
          // with 30 level bytes gives 1000 data bytes.
          data = decompressor.decompress(
              data, pageHeader.getUncompressed_page_size() - levelsSize);
        }
        // Built as uncompressed because the data has already been decompressed above.
        return DataPageV2.uncompressed(
            header.getNum_rows(),
            header.getNum_nulls(),
            header.getNum_values(),
            repetitionLevels,
            definitionLevels,
            converter.getEncoding(header.getEncoding()),
            data,
            statistics(header.getStatistics()));
      }
    } catch (IOException e) {
      throw new ParquetDecodingException("could not decompress page", e);
    }
  }

  /**
   * The file's created_by string is passed so the converter can take the writer that produced
   * these statistics into account.
   */
  private Statistics<?> statistics(org.apache.parquet.format.Statistics statistics) {
    return converter.fromParquetStatistics(
        fileMetaData.getCreatedBy(), statistics, column.getPrimitiveType());
  }
}
