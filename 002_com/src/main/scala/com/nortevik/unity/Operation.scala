package com.nortevik.unity

/**
 * The access that storage credentials are registered for on a path.
 */
sealed trait Operation

/** Reading files. */
case object Read extends Operation

/** Writing files. */
case object Write extends Operation
