/*
 * Keeps a column chunk's metadata, the file metadata, the read options and the prefetched input
 * stream that holds the chunk's bytes. Each createPageReader call hands all four to a new
 * PrefetchedPageReader.
 */
package com.nortevik.sql.io.parquet.prefetching;

import java.io.IOException;

import org.apache.parquet.ParquetReadOptions;
import org.apache.parquet.hadoop.metadata.ColumnChunkMetaData;
import org.apache.parquet.hadoop.metadata.FileMetaData;

/**
 * Creates page readers for a column chunk whose bytes were read by the ParquetPrefetchQueue.
 */
class PrefetchedColumnChunkReader {
    private final ColumnChunkMetaData column;
    private final FileMetaData fileMetaData;
    /**
     * The stream holding this chunk's prefetched bytes; every page reader this object creates is
     * given this same stream.
     */
    private final PrefetchedConsecutiveChunksInputStream inputStream;
    private final ParquetReadOptions options;

    PrefetchedColumnChunkReader(
            ColumnChunkMetaData column,
            FileMetaData fileMetaData,
            PrefetchedConsecutiveChunksInputStream inputStream,
            ParquetReadOptions options) {
        this.column = column;
        this.fileMetaData = fileMetaData;
        this.inputStream = inputStream;
        this.options = options;
    }

    /**
     * Repeated calls create separate page readers that all share the one input stream passed to
     * the constructor.
     */
    PrefetchedPageReader createPageReader() throws IOException {
        return new PrefetchedPageReader(
                column,
                fileMetaData,
                inputStream,
                options
        );
    }
}
