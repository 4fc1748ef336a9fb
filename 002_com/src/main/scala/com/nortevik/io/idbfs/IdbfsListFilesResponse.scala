/*
 * Immutable case class value wrapping a sequence of PresignedUrlPath entries imported from
 * IdbfsFileSystem.
 */
package com.nortevik.io.idbfs

import com.nortevik.io.idbfs.IdbfsFileSystem.PresignedUrlPath

case class IdbfsListFilesResponse(
    files: Seq[PresignedUrlPath])
