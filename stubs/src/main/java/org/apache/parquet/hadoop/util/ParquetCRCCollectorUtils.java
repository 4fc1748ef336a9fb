// Stand-in for the private Parquet fork's ParquetCRCCollectorUtils, the collector of the
// page-level CRC stats of the Parquet files written, which stock Parquet lacks.
package org.apache.parquet.hadoop.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParquetCRCCollectorUtils {
  /** One page's CRC and sizes, as the writer of the file reported them. */
  public static class PageCRCEntry {
    public final long crc;
    public final long compressedSize;
    public final long uncompressedSize;
    public final long rowCount;

    PageCRCEntry(long crc, long compressedSize, long uncompressedSize, long rowCount) {
      this.crc = crc;
      this.compressedSize = compressedSize;
      this.uncompressedSize = uncompressedSize;
      this.rowCount = rowCount;
    }
  }

  private static final Map<String, List<PageCRCEntry>> entries = new ConcurrentHashMap<>();

  /** Adds the page's entry to the entries of `filePath` when collection is `enabled`. */
  public static void addPageCRCEntryToCollectorIfNeeded(
      boolean enabled,
      long crc,
      long compressedSize,
      long uncompressedSize,
      long rowCount,
      String filePath) {
    if (enabled) {
      entries.computeIfAbsent(filePath, p -> Collections.synchronizedList(new ArrayList<>()))
          .add(new PageCRCEntry(crc, compressedSize, uncompressedSize, rowCount));
    }
  }

  /** Drops the entries of `filePath` when collection is `enabled`. */
  public static void removePageEntriesIfNeeded(boolean enabled, String filePath) {
    if (enabled) {
      entries.remove(filePath);
    }
  }

  /** The entries collected for `filePath`, in the order they were added. */
  public static List<PageCRCEntry> getPageEntries(String filePath) {
    return entries.getOrDefault(filePath, Collections.emptyList());
  }
}
