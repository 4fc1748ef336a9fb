package com.nortevik.sql.util

/** Extensions of Scala values. */
object ScalaExtensions {

  implicit class AnyExt[T](val value: T) extends AnyVal {

    /** Runs `pf` on the value when it is defined there; does nothing otherwise. */
    def condDo(pf: PartialFunction[T, Unit]): Unit = pf.applyOrElse(value, (_: T) => ())
  }

  implicit class OptionExt[T](val option: Option[T]) extends AnyVal {

    /** Runs `f` on the value of the option when it has one. */
    def ifDefined(f: T => Unit): Unit = option.foreach(f)
  }
}
