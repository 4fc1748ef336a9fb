/*
 * Declares a holder for ParquetMetadata and a Long-to-Long map. Its constructor is private, so
 * instances can come only from createFromBytes. Every member, the factory included, throws
 * UnsupportedOperationException.
 */
package com.nortevik.sql.io.parquet;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;

public class ParquetFooterWrapper {
    private ParquetFooterWrapper(ParquetMetadata metadata, Map<Long, Long> rowGroupOffsetToRowIdx) {
      throw new UnsupportedOperationException();
    }

    public ParquetMetadata getParquetMetadata() { throw new UnsupportedOperationException(); }

    public Map<Long, Long> getRowGroupOffsetToRowIdx() { throw new UnsupportedOperationException(); }

    /**
     * Takes raw footer bytes, an encryption flag, a configuration, a converter and a metadata
     * filter, and throws before using any of them.
     */
    public static ParquetFooterWrapper createFromBytes(byte[] footerBytes, boolean isEncrypted,
        Configuration configuration, ParquetMetadataConverter converter,
        ParquetMetadataConverter.MetadataFilter filter) throws IOException {
      throw new UnsupportedOperationException();
    }
}
