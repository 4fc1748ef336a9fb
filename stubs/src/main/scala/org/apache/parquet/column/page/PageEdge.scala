// Stand-in for the private Parquet fork, which kept a page's compressed bytes on the page after it
// was read, as `Page.getCompressedBytes`. Stock Parquet keeps no such copy, so it reads as null,
// the value the callers take for "not kept". Callers import
// `org.apache.parquet.column.page.PageEdge.PageEdgeOps` (Java callers call the static method).
package org.apache.parquet.column.page

import org.apache.parquet.bytes.BytesInput

object PageEdge {
  implicit class PageEdgeOps(page: Page) {
    /** The page's bytes as stored in the file, or null when they were not kept. */
    def getCompressedBytes: BytesInput = PageEdge.getCompressedBytes(page)
  }

  /** For Java callers: the page's bytes as stored in the file, or null when they were not kept. */
  def getCompressedBytes(page: Page): BytesInput = null
}
