package com.nortevik.photon

import com.nortevik.photon.FunctionCategory.Category
import com.nortevik.photon.DbrRelease.DbrRelease

/**
 * Metadata about scalar expressions
 *
 * @param release DBR release of this expression
 * @param categories Categories that this expression belongs to
 * @param internalName Internal name of this expression
 * @param photonProtoTags List of Photon proto tags for this expression
 * @param sqlFunctions List of SQL functions that give rise to this expression
 */
case class FunctionMetadata (
                              release: DbrRelease,
                              categories: Seq[Category],
                              internalName: String,
                              photonProtoTags: Seq[String],
                              sqlFunctions: Seq[String])
