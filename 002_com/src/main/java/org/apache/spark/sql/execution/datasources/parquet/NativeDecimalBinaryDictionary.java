/*
 * Copies a Parquet BINARY decimal dictionary into off-heap slots whose width the superclass
 * derives from the decimal precision. The constructor walks the page's length-prefixed values,
 * checks each length and sign-extends each big-endian value to the slot width. decodeToBinary
 * copies one slot back into a reused heap array. If construction throws, the off-heap memory is
 * freed first.
 */
package org.apache.spark.sql.execution.datasources.parquet;

import java.io.IOException;

import org.apache.parquet.bytes.BytesUtils;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.spark.unsafe.Platform;

public class NativeDecimalBinaryDictionary extends NativeDecimalDictionary {

    private byte[] cachedBinaryBytes = null;

    public NativeDecimalBinaryDictionary(DictionaryPage dictionaryPage, PrimitiveType parquetType)
        throws IOException {

        super(dictionaryPage, parquetType);
        try {
            byte[] bytes = dictionaryPage.getBytes().toByteArray();
            cachedBinaryBytes = new byte[getElementSize()];

            // The expanded dictionary must be able to hold all value bytes without their length prefixes.
            int elementSize = getElementSize();
            if (numElements * elementSize < bytes.length - numElements * 4) {
                throw new IOException("Expanded dictionary is smaller than binary dictionary: " +
                        "expanded dict size bytes=" + numElements * elementSize +
                        ", binary dictionary size bytes=" + bytes.length);
            }
            int offset = 0;

            for (int i = 0; i < numElements; ++i) {
                long elemPtr = getElementAddress(i);
                // Each value is a 4-byte little-endian length followed by that many bytes; a zero
                // length or one wider than a slot cannot be sign-extended into the slot, so it is
                // rejected.
                int lengthOfStr = BytesUtils.readIntLittleEndian(bytes, offset);
                if (lengthOfStr > elementSize || lengthOfStr <= 0) {
                    throw new IOException("BINARY value has invalid length " + lengthOfStr +
                            ", elementSize=" + elementSize);
                }
                offset += 4;
                if (lengthOfStr > bytes.length - offset) {
                    throw new IOException("BINARY value has length " + lengthOfStr +
                            " exceeding the remaining dictionary page size " + (bytes.length - offset));
                }
                // The first byte is the most significant, so its sign picks the fill: with 8-byte
                // slots, bytes FF 85 become FF FF FF FF FF FF FF 85, the same negative number.
                byte signByte = bytes[offset];
                Platform.setMemory(elemPtr, signByte >= 0 ? (byte) 0 : (byte) -1, elementSize);
                Platform.copyMemory(bytes,  Platform.BYTE_ARRAY_OFFSET + offset, null,
                        elemPtr + elementSize -  lengthOfStr,  lengthOfStr);
                offset += lengthOfStr;
            }
        } catch (Throwable t) {
            // Frees the block allocated by the superclass constructor, so a rejected page does not
            // leave native memory behind.
            close();
            throw t;
        }
    }

    @Override
    public Binary decodeToBinary(int index) {
        long elemPtr = getElementAddress(index);
        // We reuse the same array, its length is the native element size.
        if (cachedBinaryBytes == null) {
            cachedBinaryBytes = new byte[getElementSize()];
        }
        // Load the value
        Platform.copyMemory(null, elemPtr, cachedBinaryBytes, Platform.BYTE_ARRAY_OFFSET,
                getElementSize());
        // The Binary wraps the shared array, so the next call overwrites its bytes; a caller that
        // keeps it must copy it first.
        return Binary.fromReusedByteArray(cachedBinaryBytes, 0, getElementSize());
    }
}
