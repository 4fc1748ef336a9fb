/*
 * Picks the fixed slot width for decimal dictionaries from the column's declared precision and
 * hands it to the off-heap base class.
 */
package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.spark.sql.types.DecimalType;

public abstract class NativeDecimalDictionary extends NativeDictionary {
    public NativeDecimalDictionary(DictionaryPage dictionaryPage, PrimitiveType parquetType)
            throws IOException {
        super(dictionaryPage, parquetDecimalTypeToSize(parquetType));
    }

    /**
     * Get the native array's data type size (bytes) for the given parquet type.
     */
    private static int parquetDecimalTypeToSize(PrimitiveType parquetType) throws IOException {
        // Precision up to 9 fits in 4 bytes, up to 18 in 8, and anything larger up to the maximum
        // in 16; for example, precision 12 maps to 8.
        int precision = parquetType.getDecimalMetadata().getPrecision();
        if (precision < 0 || precision > DecimalType.MAX_PRECISION()) {
            throw new IOException("Decimal value has unsupported precision " + precision);
        } else if (precision <= 9) {
            return 4;
        } else if (precision <= 18) {
            return 8;
        } else {
            return 16;
        }
    }
}
